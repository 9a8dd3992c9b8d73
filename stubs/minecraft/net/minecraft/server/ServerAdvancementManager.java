// Stand-in for Minecraft 26.x (common side): the advancements read from data/<ns>/advancement/**.json (parent and criteria, each read by
// its trigger's codec).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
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
                Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
                if (json.has("criteria")) {
                    for (Map.Entry<String, JsonElement> c : json.getAsJsonObject("criteria").entrySet()) {
                        criteria.put(c.getKey(), criterion(c.getValue().getAsJsonObject()));
                    }
                }
                advancements.put(id, new AdvancementHolder(id, new Advancement(parent, criteria)));
            } catch (Exception ex) {
                LOGGER.error("Couldn't parse advancement {}", id, ex);
            }
        }
    }

    public AdvancementHolder get(Identifier id) { return advancements.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }

    /** The criterion's trigger by its id and its "conditions" read by that trigger's codec; an unknown trigger fails the advancement. */
    private static Criterion<?> criterion(JsonObject json) {
        String id = json.get("trigger").getAsString();
        CriterionTrigger<?> trigger = CriteriaTriggers.byId(Identifier.parse(id));
        if (trigger == null) throw new IllegalStateException("No criterion trigger called " + id);
        return criterion(trigger, json.has("conditions") ? json.get("conditions") : new JsonObject());
    }

    private static <T> Criterion<T> criterion(CriterionTrigger<T> trigger, JsonElement conditions) {
        return new Criterion<>(trigger, trigger.codec().parse(JsonOps.INSTANCE, conditions).getOrThrow(IllegalStateException::new));
    }
}
