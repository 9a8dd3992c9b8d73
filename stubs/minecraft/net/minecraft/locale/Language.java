// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Translations by key. The default instance reads every assets/&lt;ns&gt;/lang/en_us.json on the classpath. */
public abstract class Language {
    private static volatile Language instance;

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                // The game fills its default language from its own lang/en_us.json alone when the
                // class loads; this stub waits for the first call and merges en_us.json from every
                // namespace on the classpath.
                if (instance == null) instance = loadDefault(MultiPackResourceManager.fromClasspath(PackType.CLIENT_RESOURCES));
                l = instance;
            }
        }
        return l;
    }

    /** en_us from every namespace of the given resources (later packs override earlier ones). */
    public static Language loadDefault(ResourceManager resources) {
        Map<String, String> table = new HashMap<>();
        for (String ns : resources.getNamespaces()) {
            for (Resource r : resources.getResourceStack(net.minecraft.resources.Identifier.fromNamespaceAndPath(ns, "lang/en_us.json"))) {
                try (Reader reader = r.openAsReader()) {
                    JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
                } catch (Exception e) {
                    System.err.println("Skipping bad language file " + ns + ":lang/en_us.json: " + e);
                }
            }
        }
        return fromMap(table);
    }

    public static Language fromMap(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return copy.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return copy.containsKey(key);
            }
        };
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }
}
