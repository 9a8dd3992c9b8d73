// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;

/** All namespaces of a list of packs (lowest first). */
public class MultiPackResourceManager extends FallbackResourceManager {
    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        super(type, null);
        packs.forEach(this::push);
    }

    /**
     * The game's own pack first ("vanilla", built in: the folder vanilla/ beside the classes), then
     * one pack per classpath root (directory or jar) that has a data/ or assets/ folder, in
     * classpath order; each is "mod/&lt;root name&gt;" from PackSource.DEFAULT.
     */
    public static MultiPackResourceManager fromClasspath(PackType type) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = MultiPackResourceManager.class.getClassLoader();
        Set<Path> roots = new LinkedHashSet<>();
        List<PackResources> packs = new ArrayList<>();
        try {
            URL vanilla = loader.getResource("vanilla/data");
            if (vanilla != null) packs.add(new PathPackResources(
                    new PackLocationInfo("vanilla", Component.literal("Minecraft"), PackSource.BUILT_IN), rootOf(vanilla, "data")));
            for (String dir : new String[] {"data", "assets"}) {
                Enumeration<URL> urls = loader.getResources(dir);
                while (urls.hasMoreElements()) roots.add(rootOf(urls.nextElement(), dir));
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the classpath for packs", e);
        }
        roots.forEach(r -> packs.add(new PathPackResources(
                new PackLocationInfo("mod/" + r.toUri(), Component.literal(r.toString()), PackSource.DEFAULT), r)));
        return new MultiPackResourceManager(type, packs);
    }

    private static Path rootOf(URL url, String dir) throws URISyntaxException, IOException {
        URI uri = url.toURI();
        if ("jar".equals(uri.getScheme())) {
            String s = uri.toString();
            URI jar = URI.create(s.substring(0, s.indexOf("!/") + 2));
            try {
                FileSystems.newFileSystem(jar, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // Already open: reuse it below.
            }
            return FileSystems.getFileSystem(jar).getPath("/");
        }
        return Path.of(uri).getParent();
    }
}
