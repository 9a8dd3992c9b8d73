// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Loaded: minecraft, neoforge and melvinia; other mods (jei, accessories, curios) only once add()ed.
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        add(new ModContainer("minecraft", "26.1"));
        add(new ModContainer("neoforge", "26.1"));
        add(new ModContainer("melvinia", melviniaVersion()));
    }

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * NeoForge's list has no public add; this stub lets callers register containers, replacing any
     * earlier one with the same id.
     */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** The version of the [[mods]] entry "melvinia" in META-INF/neoforge.mods.toml, or "0.0.0". */
    private static String melviniaVersion() {
        try (InputStream in = ModList.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) return "0.0.0";
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("modId\\s*=\\s*\"melvinia\"[^\\[]*?version\\s*=\\s*\"([^\"]*)\"").matcher(toml);
            return m.find() ? m.group(1) : "0.0.0";
        } catch (IOException e) {
            return "0.0.0";
        }
    }
}
