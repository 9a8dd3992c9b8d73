// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads data/&lt;ns&gt;/tags/&lt;registry&gt;/**.json ({"replace": bool, "values": ["id", "#tag",
 * {"id": "..", "required": false}]}) from every pack, lowest first, and binds the resolved tags
 * into each registry (replacing its previous tags). Missing elements and tags are skipped.
 */
public final class TagLoader {
    private TagLoader() {
    }

    public static void loadTagsForExistingRegistries(ResourceManager resources, RegistryAccess registries) {
        registries.registries().forEach(r -> {
            if (r instanceof MappedRegistry<?> m) load(resources, m);
        });
    }

    public static <T> void load(ResourceManager resources, MappedRegistry<T> registry) {
        FileToIdConverter files = FileToIdConverter.json(Registries.tagsDirPath(registry.key()));
        Map<Identifier, List<String>> raw = new LinkedHashMap<>();
        files.listMatchingResourceStacks(resources).forEach((file, stack) -> {
            Identifier tag = files.fileToId(file);
            List<String> entries = new ArrayList<>();
            for (Resource res : stack) {
                try (Reader reader = res.openAsReader()) {
                    JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
                    if (o.has("replace") && o.get("replace").getAsBoolean()) entries.clear();
                    // Object entries give only their id and "required" is never read, so a missing
                    // element or tag is just skipped; the game instead drops the whole tag and
                    // logs the missing references unless the entry says "required": false.
                    if (o.has("values")) for (JsonElement e : o.getAsJsonArray("values"))
                        entries.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                } catch (Exception e) {
                    System.err.println("Skipping bad tag file " + file + " in " + res.sourcePackId() + ": " + e);
                }
            }
            raw.put(tag, entries);
        });
        Map<Identifier, List<Holder<T>>> resolved = new HashMap<>();
        for (Identifier tag : raw.keySet()) resolve(registry, tag, raw, resolved, new HashSet<>());
        Map<TagKey<T>, List<Holder<T>>> bound = new LinkedHashMap<>();
        resolved.forEach((id, members) -> bound.put(TagKey.create(registry.key(), id), members));
        registry.bindTags(bound);
    }

    private static <T> List<Holder<T>> resolve(MappedRegistry<T> registry, Identifier tag, Map<Identifier, List<String>> raw,
            Map<Identifier, List<Holder<T>>> done, Set<Identifier> visiting) {
        List<Holder<T>> known = done.get(tag);
        if (known != null) return known;
        Set<Holder<T>> members = new LinkedHashSet<>();
        if (visiting.add(tag)) {
            for (String entry : raw.getOrDefault(tag, List.of())) {
                if (entry.startsWith("#")) {
                    Identifier ref = Identifier.tryParse(entry.substring(1));
                    if (ref != null && raw.containsKey(ref)) members.addAll(resolve(registry, ref, raw, done, visiting));
                    else if (ref != null) registry.get(TagKey.create(registry.key(), ref)).ifPresent(n -> n.forEach(members::add));
                } else {
                    Identifier id = Identifier.tryParse(entry);
                    if (id != null) registry.get(id).ifPresent(members::add);
                }
            }
            visiting.remove(tag);
        }
        List<Holder<T>> list = List.copyOf(members);
        done.put(tag, list);
        return list;
    }
}
