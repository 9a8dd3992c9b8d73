package com.melvinia.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvinia.MelviNia;
import com.melvinia.compat.AccessoriesCompat;
import com.melvinia.compat.CuriosCompat;
import com.melvinia.numen.Recipes;
import com.melvinia.platform.fabric.loader.FabricLoader;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;
import com.melvinia.util.ItemTypeHelper;
import com.melvinia.value.SummonCost;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Singleton reload listener mapping items to class lists. Every reload or sync replaces the lists,
 * the blacklist and the lookup cache as a whole.
 */
public class ClassMappingManager implements SimpleSynchronousResourceReloadListener {
    public static final ClassMappingManager INSTANCE = new ClassMappingManager();

    /**
     * How class naming should be applied to items matching this mapping.
     */
    public enum NamingMode {
        PREFIX,
        SUFFIX,
        BOTH
    }

    /**
     * A class entry in a mapping (classId from ClassManager), with an optional
     * per-mapping weight override.
     */
    public record ClassEntry(String classId, Integer weightOverride) {
        /**
         * Gets the effective weight (override or class default).
         */
        public int getWeight() {
            if (weightOverride != null) {
                return weightOverride;
            }
            // Fall back to class default weight
            ClassManager.ClassDef classDef = ClassManager.INSTANCE.getClass(classId);
            // The weight is looked up at call time, so it follows the current class snapshot. 100
            // is used when the class is unknown or disabled.
            return classDef != null ? classDef.rollWeight : 100;
        }
    }

    /**
     * Per-attribute override supplied in a mapping file. {@code min}/{@code max}/{@code weight}
     * may each be null.
     */
    public record AttributeOverride(
        Double min,
        Double max,
        Integer weight
    ) {}

    /**
     * A tag-based or item-based mapping.
     */
    public static class TagMapping {
        public final String tag;        // Item/registry tag (e.g. "minecraft:swords", "c:bows")
        public final String item;       // Direct item ID (e.g., "minecraft:netherite_sword")
        public final List<ClassEntry> classes;
        public final NamingMode namingMode;  // null = respect class setting, non-null = override
        public final Set<String> excludeAttributes;  // Attributes to exclude from rolling (e.g., "minecraft:generic.attack_speed")
        public final Map<String, AttributeOverride> attributeOverrides;  // Per-attribute overrides
        public final Double attributeMultiplier; // Multiplier applied to all attribute values (null = 1.0)
        public final Map<String, Double> itemMultipliers; // Per-item multipliers, resolved by forItem in getMapping
        public Double numen;             // Per-tag override for numen
        public boolean summonBlocked;    // When true, items matching this tag cannot be bound to summons
        private String name;           // File name without extension, set after loading

        public TagMapping(String tag, String item, List<ClassEntry> classes, NamingMode namingMode, Set<String> excludeAttributes, Map<String, AttributeOverride> attributeOverrides, Double attributeMultiplier, Map<String, Double> itemMultipliers) {
            this.tag = tag;
            this.item = item;
            this.classes = classes;
            this.namingMode = namingMode;
            this.excludeAttributes = excludeAttributes;
            this.attributeOverrides = attributeOverrides;
            this.attributeMultiplier = attributeMultiplier;
            this.itemMultipliers = itemMultipliers;
        }

        /**
         * Returns a per-item copy with the per-item multiplier resolved (the item's entry in
         * {@link #itemMultipliers} overrides the tag-level {@link #attributeMultiplier}), or
         * this instance unchanged if no per-item entry exists.
         */
        TagMapping forItem(Identifier itemId) {
            // Keys are full item ids as strings, e.g. "minecraft:netherite_sword".
            Double perItem = itemMultipliers == null ? null : itemMultipliers.get(itemId.toString());
            if (perItem == null) {
                return this;
            }
            // The copy must carry every field set after construction (name, numen, summonBlocked).
            // A field added to TagMapping but not copied here would be lost for items with a
            // per-item multiplier.
            TagMapping resolved = new TagMapping(tag, item, classes, namingMode, excludeAttributes, attributeOverrides, perItem, itemMultipliers);
            resolved.name = name;
            resolved.numen = numen;
            resolved.summonBlocked = summonBlocked;
            return resolved;
        }

        public String getName() {
            return name;
        }

        void setName(String name) {
            this.name = name;
        }

        /**
         * Checks if this mapping matches the given item.
         */
        public boolean matches(ItemStack stack) {
            if (item != null) {
                // Direct item match - compare registry keys
                Identifier itemKey = BuiltInRegistries.ITEM.getKey(stack.getItem());
                Identifier mappingIdentifier = Identifier.tryParse(item);
                return mappingIdentifier != null && itemKey.equals(mappingIdentifier);
            } else if (tag != null) {
                // Registry tag match (e.g. "minecraft:swords", "c:bows")
                Identifier tagId = Identifier.tryParse(tag);
                // A malformed tag or item id parses to null and never matches.
                return tagId != null && stack.is(TagKey.<Item>create(Registries.ITEM, tagId));
            }
            return false;
        }

        /**
         * Checks if this mapping has a naming mode override.
         */
        public boolean hasNamingModeOverride() {
            return namingMode != null;
        }
    }

    // TagMappings split by type, loaded once per resource manager reload.
    // Lookup priority: items first, then tags.
    //
    // Volatile so cross-thread reads always see the freshly-built
    // snapshot; the reload listener writes the volatile fields as
    // part of applying the new data.
    private volatile Map<Identifier, Optional<TagMapping>> mappingCache = new ConcurrentHashMap<>();
    private volatile Set<Identifier> blacklistedItems = Set.of();
    private volatile List<TagMapping> itemMappings = List.of();   // Direct item mappings (high priority)
    private volatile List<TagMapping> tagMappings = List.of();    // Tag-based mappings (lower priority)

    // Raw JSON kept per file so it can be re-sent to clients untouched
    // (see applySynced).
    private volatile Map<String, String> rawMappings = Map.of();
    private volatile String rawBlacklist = "";

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "mapping_loader");
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        publish(
            DataTable.readDir(manager, "class_mappings", "class_mappings/", true),
            DataTable.readFile(manager, "class_mappings/blacklisted_from_classes.txt", false)
        );
    }

    /**
     * Parses and atomically publishes a mapping/blacklist set into the volatile
     * snapshot fields. Used by both the resource reload and the sync receiver
     * ({@link #applySynced}). Blacklist lines starting with # are comments;
     * invalid item ids are skipped with a warning.
     */
    private void publish(Map<String, String> mappingFiles, String blacklistText) {
        Set<Identifier> blacklist = ConcurrentHashMap.newKeySet();
        // Splitting on "\n" leaves a trailing "\r" on CRLF lines, which trim removes. An empty
        // blacklistText yields one empty line, which is skipped.
        for (String line : blacklistText.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            Identifier id = Identifier.tryParse(line);
            if (id != null) {
                blacklist.add(id);
            } else {
                MelviNia.LOGGER.warn("Blacklist entry '{}' is not a valid item id; it is skipped", line);
            }
        }

        List<TagMapping> items = new ArrayList<>();
        List<TagMapping> tags = new ArrayList<>();
        for (var entry : DataTable.decodeAll(mappingFiles, ClassCodecs::decodeMapping, "class_mappings").entrySet()) {
            TagMapping mapping = entry.getValue();
            String rawName = entry.getKey();
            // Both separators are handled. Example: "class_mappings/swords.json" gives the name
            // "swords". Files with the same base name in different folders get the same name, and
            // getMappingByName returns the first of them.
            int slash = Math.max(rawName.lastIndexOf('/'), rawName.lastIndexOf('\\'));
            String fileName = rawName.substring(slash + 1);
            mapping.setName(fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - 5) : fileName);

            // A mapping with an item goes to the item list even when it also names a tag. This
            // matches matches(), which ignores the tag once item is set.
            if (mapping.item != null) {
                items.add(mapping);
            } else {
                tags.add(mapping);
            }
        }

        // Fresh cache seeded with the blacklist; built in a local, then
        // published atomically below.
        Map<Identifier, Optional<TagMapping>> newCache = new ConcurrentHashMap<>();
        for (Identifier id : blacklist) {
            newCache.put(id, Optional.empty());
        }

        blacklistedItems = Set.copyOf(blacklist);
        itemMappings = Collections.unmodifiableList(items);
        tagMappings = Collections.unmodifiableList(tags);
        // Unmodifiable LinkedHashMap so iteration order is preserved for
        // re-serialization (server) and re-decoding (client).
        rawMappings = Collections.unmodifiableMap(new LinkedHashMap<>(mappingFiles));
        rawBlacklist = blacklistText;
        // The new cache starts empty apart from the blacklist, so results cached from the previous
        // data are dropped. SummonCost is then invalidated so its values are recomputed against
        // the new mappings.
        mappingCache = newCache;
        SummonCost.invalidate();
    }

    /** Client: install the server-sent mapping JSONs and blacklist. */
    public void applySynced(Map<String, String> mappingFiles, String blacklistText) {
        publish(mappingFiles, blacklistText);
    }

    /** Server: raw mapping JSONs for syncing. */
    public Map<String, String> snapshotRawMappings() {
        return rawMappings;
    }

    /** Server: raw blacklisted_from_classes.txt content for syncing. */
    public String snapshotRawBlacklist() {
        return rawBlacklist;
    }

    /** Auto-detected tags from static rules (no JSON required). */
    private static final Set<String> AUTO_DETECTED = Set.of(
        "minecraft:swords", "minecraft:axes", "minecraft:maces",
        "c:tridents", "c:bows", "c:crossbows", "c:fishing_rods",
        "minecraft:pickaxes", "minecraft:shovels", "minecraft:hoes",
        "c:shields",
        "minecraft:head_armor", "minecraft:chest_armor",
        "minecraft:leg_armor", "minecraft:foot_armor"
    );

    /**
     * Warns for every tag-based mapping file whose tag matches nothing.
     */
    public void warnUnmatchedTags() {
        for (TagMapping m : tagMappings) {
            // Only tag-based mappings are checked; item mappings are never warned about here.
            if (matchesNothing(m)) {
                MelviNia.LOGGER.warn(
                    "[data] class_mappings/{}.json names {}, which does not exist; no item gets this mapping",
                    m.getName(), m.tag
                );
            }
        }
    }

    private static boolean matchesNothing(TagMapping m) {
        Identifier id = Identifier.tryParse(m.tag);
        if (id == null) {
            return true; // malformed tag id never matches
        }
        // A populated item tag is non-empty.
        if (BuiltInRegistries.ITEM.get(TagKey.<Item>create(Registries.ITEM, id)).isPresent()) {
            return false;
        }
        if (AUTO_DETECTED.contains(m.tag)) {
            return false;
        }
        // Accessory slot namespaces are resolved at runtime by the compat layers.
        String ns = id.getNamespace();
        if (ns.equals("accessories") || ns.equals("curios")) {
            return false;
        }
        // A file whose tag is still the one it ships with is not flagged.
        if (m.tag.equals(shippedTag(m.getName()))) {
            return false;
        }
        // An empty core tag is flagged.
        if (ns.equals("minecraft") || ns.equals("c")) {
            return true;
        }
        // Other namespaces: only flag when the mod is installed and no compat
        // layer is loaded.
        if (!FabricLoader.getInstance().isModLoaded(ns)) {
            return false;
        }
        // Flagged only when neither Accessories nor Curios compat is loaded to resolve the tag at
        // runtime.
        return !(AccessoriesCompat.isLoaded() || CuriosCompat.isLoaded());
    }

    /**
     * The tag a mapping file ships with, or null if the file is not bundled or
     * has no tag.
     */
    @Nullable
    private static String shippedTag(String name) {
        // Reads from the classpath. A missing file, invalid JSON or a non-string tag all return
        // null, so the file is treated as not shipped.
        try (InputStream in = ClassMappingManager.class.getResourceAsStream(
                "/data/melvinia/class_mappings/" + name + ".json")) {
            if (in == null) {
                return null;
            }
            JsonObject root = JsonParser.parseReader(
                new InputStreamReader(in, StandardCharsets.UTF_8)
            ).getAsJsonObject();
            if (!root.has("tag")) {
                return null;
            }
            return root.get("tag").getAsString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Looks up the appropriate mapping for an item.
     *
     * Resolution priority: item mappings (direct item matches), then tag mappings
     * (registry tag matches), then the auto-detected kind tag.
     *
     * @param level used for accessory slot detection; may be null
     */
    @Nullable
    public TagMapping getMapping(ItemStack stack, @Nullable Level level) {
        // Empty stacks return before the cache, so nothing is stored for them.
        if (stack.isEmpty()) return null;

        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());

        // Blacklisted items never get a mapping.
        if (blacklistedItems.contains(itemId)) {
            return null;
        }

        // The volatile field is read once so the lookup and the put below use the same map. If
        // publish swaps in a new cache meanwhile, the put lands in the old map and is dropped with
        // it.
        Map<Identifier, Optional<TagMapping>> localCache = mappingCache;
        Optional<TagMapping> cached = localCache.get(itemId);
        if (cached != null) {
            return cached.orElse(null);
        }

        // Reset the compat failure flags so failures of this lookup can be seen.
        AccessoriesCompat.clearLookupFailed();
        CuriosCompat.clearLookupFailed();

        TagMapping mapping = findMapping(stack, level);
        if (mapping != null) {
            // forItem runs before caching, so the cache holds the copy with the per-item
            // multiplier, not the shared tag mapping.
            mapping = mapping.forItem(itemId);
        }

        // Cache only a found mapping or a lookup made with a level, and never a
        // negative caused by a failed compat lookup, which may succeed later.
        boolean transientNegative = mapping == null && (AccessoriesCompat.lastLookupFailed() || CuriosCompat.lastLookupFailed());
        if ((mapping != null || level != null) && !transientNegative) {
            localCache.put(itemId, Optional.ofNullable(mapping));
        }
        return mapping;
    }

    /**
     * Finds the mapping for an item based on priority order: the first matching
     * direct item mapping, then the first matching tag mapping, then the tag
     * mapping named by the auto-detected kind.
     */
    @Nullable
    private TagMapping findMapping(ItemStack stack, @Nullable Level level) {
        // 1. Check direct item mappings
        for (TagMapping mapping : itemMappings) {
            // First match wins, in the order decodeAll returned the files, so two mappings
            // covering one item resolve by that order.
            if (mapping.matches(stack)) return mapping;
        }

        // 2. Check registry tag mappings (minecraft:swords, c:bows, etc.)
        for (TagMapping mapping : tagMappings) {
            if (mapping.matches(stack)) return mapping;
        }

        // 3. Fall back to the auto-detected kind tag (swords, axes, bows, …),
        //    so an item needs no per-item mapping to be classified by what it is.
        String kind = autoDetectTag(stack, level);
        if (kind != null) {
            for (TagMapping mapping : tagMappings) {
                // Matched by exact tag string, so this only finds a mapping file whose tag is
                // literally the detected kind, e.g. "c:bows".
                if (kind.equals(mapping.tag)) return mapping;
            }
        }

        return null;
    }

    @Nullable
    private String autoDetectTag(ItemStack stack, @Nullable Level level) {
        Item item = stack.getItem();
        // Checks run in this order and the first hit wins. An item passing several checks (e.g.
        // sword and axe) gets the earlier kind.
        if (ItemTypeHelper.isSword(item)) return "minecraft:swords";
        if (ItemTypeHelper.isAxe(item)) return "minecraft:axes";
        if (item instanceof MaceItem) return "minecraft:maces";
        if (item instanceof TridentItem) return "c:tridents";
        if (item instanceof BowItem) return "c:bows";
        if (item instanceof CrossbowItem) return "c:crossbows";
        if (item instanceof FishingRodItem) return "c:fishing_rods";
        if (ItemTypeHelper.isPickaxe(item)) return "minecraft:pickaxes";
        if (ItemTypeHelper.isShovel(item)) return "minecraft:shovels";
        if (ItemTypeHelper.isHoe(item)) return "minecraft:hoes";
        if (item instanceof ShieldItem) return "c:shields";
        // Armor by real armor slot only.
        EquipmentSlot realSlot = ItemTypeHelper.realArmorSlot(item);
        if (realSlot != null) {
            return switch (realSlot) {
                case HEAD -> "minecraft:head_armor";
                case CHEST -> "minecraft:chest_armor";
                case LEGS -> "minecraft:leg_armor";
                case FEET -> "minecraft:foot_armor";
                // Non-armor slots such as the main hand give no kind, and they also skip accessory
                // detection.
                default -> null;
            };
        }
        // Modded accessories (Curios / Accessories): the slot tag reported by the
        // compat layer is the kind. This needs a level, so it is skipped without one.
        if (level != null) {
            // Accessories is asked before Curios, so its slot tag wins when both report one.
            if (AccessoriesCompat.isLoaded()) {
                String tag = AccessoriesCompat.getAccessorySlotTag(stack, level);
                if (tag != null) return tag;
            }
            if (CuriosCompat.isLoaded()) {
                String tag = CuriosCompat.getAccessorySlotTag(stack, level);
                if (tag != null) return tag;
            }
        }
        return null;
    }

    /**
     * Whether an item may not be bound to a summon: set when its matching
     * mapping carries the summon-blocked flag.
     */
    public boolean isSummonBlocked(ItemStack stack) {
        // Recipes.world() supplies the level. When it is null, the lookup skips accessory
        // detection and a miss is not cached.
        TagMapping mapping = getMapping(stack, Recipes.world());
        return mapping != null && mapping.summonBlocked;
    }

    /**
     * The Numen an operator declared on the item's mapping ("numen"), or null when its mapping
     * declares none or it has no mapping.
     */
    @Nullable
    public Double declaredNumen(ItemStack stack) {
        TagMapping mapping = getMapping(stack, Recipes.world());
        return mapping == null ? null : mapping.numen;
    }

    /**
     * The auto-detected kind tag of an item, without accessory slot detection,
     * or null for a null or empty stack or an unrecognized item.
     */
    @Nullable
    public String detectKind(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        // Passing no level skips accessory detection, so accessory items give null here.
        return autoDetectTag(stack, null);
    }

    /** All item- and tag-keyed mappings, item mappings first. */
    public List<TagMapping> getAllMappings() {
        // A fresh list on every call; changing it does not affect the loaded mappings.
        List<TagMapping> all = new ArrayList<>(itemMappings.size() + tagMappings.size());
        all.addAll(itemMappings);
        all.addAll(tagMappings);
        return all;
    }

    /**
     * Returns the TagMapping whose file name (without extension) matches
     * {@code name}, or null if no loaded mapping carries that name.
     */
    @Nullable
    public TagMapping getMappingByName(String name) {
        // Item mappings are searched first, so a name shared with a tag mapping returns the item
        // one.
        for (TagMapping m : itemMappings) {
            if (name.equals(m.getName())) return m;
        }
        for (TagMapping m : tagMappings) {
            if (name.equals(m.getName())) return m;
        }
        return null;
    }

    /**
     * Lists display names (see {@link #formatMappingName}) of all mappings whose
     * class list contains {@code classId}.
     *
     * Tag mappings take precedence over item mappings: when a class has
     * one or more tag-based mappings, those names are returned and item
     * mappings are skipped. Item mappings are returned only when no tag
     * mapping covers the class.
     */
    public List<String> getMappingNamesForClass(String classId) {
        List<String> tagMatches = new ArrayList<>();
        List<String> itemMatches = new ArrayList<>();
        for (TagMapping mapping : getAllMappings()) {
            boolean includes = false;
            for (ClassEntry entry : mapping.classes) {
                if (entry.classId().equals(classId)) {
                    includes = true;
                    break;
                }
            }
            if (!includes) {
                continue;
            }
            if (mapping.tag != null) {
                tagMatches.add(formatMappingName(mapping));
            } else if (mapping.item != null) {
                itemMatches.add(formatMappingName(mapping));
            }
        }
        // A class on any tag mapping reports only those names. Item mappings show up only for
        // classes that no tag mapping lists.
        return tagMatches.isEmpty() ? itemMatches : tagMatches;
    }

    /**
     * Derives a Title-Case display name from a mapping's item or tag id, e.g.
     * {@code "curios:head"} → "Head". Underscores become spaces. Falls back to
     * the file name when the mapping has neither.
     */
    private static String formatMappingName(TagMapping mapping) {
        // The item id is preferred over the tag.
        String source = mapping.item != null ? mapping.item : mapping.tag;
        if (source == null) {
            return mapping.getName();
        }
        // Drop the namespace.
        int colon = source.indexOf(':');
        // Example: "minecraft:netherite_sword" gives "Netherite Sword" and "c:fishing_rods" gives
        // "Fishing Rods". A double underscore leaves an empty word and so two spaces; trailing
        // underscores are dropped by split.
        String path = colon >= 0 ? source.substring(colon + 1) : source;
        String[] words = path.split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            if (!words[i].isEmpty()) {
                sb.append(Character.toUpperCase(words[i].charAt(0)));
                if (words[i].length() > 1) {
                    sb.append(words[i].substring(1));
                }
            }
        }
        return sb.toString();
    }
}
