// Stand-in for Minecraft 26.x (common side): the advancements read from data/<ns>/advancement/**.json (parent and criterion names).
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAdvancementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerAdvancementManager");

    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    public void load(ResourceManager resources) {
        advancements.clear();
        FileToIdConverter files = FileToIdConverter.json("advancement");
        for (Map.Entry<Identifier, Resource> e : files.listMatchingResources(resources).entrySet()) {
            Identifier id = files.fileToId(e.getKey());
            try (Reader r = e.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                Optional<Identifier> parent = json.has("parent") ? Optional.of(Identifier.parse(json.get("parent").getAsString())) : Optional.empty();
                ArrayList<String> criteria = new ArrayList<>(json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : java.util.Set.of());
                advancements.put(id, new AdvancementHolder(id, new Advancement(parent, criteria)));
            } catch (Exception ex) {
                LOGGER.error("Couldn't parse advancement {}", id, ex);
            }
        }
    }

    public AdvancementHolder get(Identifier id) { return advancements.get(id); }
}
