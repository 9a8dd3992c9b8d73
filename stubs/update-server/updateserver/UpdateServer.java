// Stand-in for the platforms' version API (Modrinth, CurseForge) that the mod's UpdateChecker asks: answers with a given version.
package updateserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Point settings.json's updateCheck.api at url(); each platform's query gets its own answer shape. */
public final class UpdateServer implements AutoCloseable {
    private final HttpServer server;
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private volatile String version;

    private UpdateServer(String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // port 0: a free port
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().toString();
            queries.add(query);
            String body = query.startsWith("/v2/project/") && query.endsWith("/version")
                    ? "[{\"version_number\":\"" + this.version + "\"}]"
                    : query.startsWith("/v1/mods/search?")
                    ? "{\"data\":[{\"latestFiles\":[{\"displayName\":\"" + this.version + "\"}]}]}"
                    : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Starts on a free port and points updateCheck.api in the given settings.json (made if absent) at it. */
    public static UpdateServer pointSettingsAt(Path settings, String version) throws IOException {
        UpdateServer server = new UpdateServer(version);
        JsonObject root = Files.exists(settings) ? JsonParser.parseString(Files.readString(settings)).getAsJsonObject() : new JsonObject();
        if (!root.has("updateCheck")) root.add("updateCheck", new JsonObject());
        root.getAsJsonObject("updateCheck").addProperty("api", server.url());
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, root.toString());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The path and query of every request, in arrival order. */
    public List<String> queries() {
        return queries;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
