// Stand-in for Minecraft 26.x (common side): reads a loot table JSON file (the common entry, function and condition types).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.entries.CompositeEntryBase;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.entries.NestedLootTable;
import net.minecraft.world.level.storage.loot.functions.ExplorationMapFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.predicates.MatchTool;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/** Unknown function types are skipped; unknown condition types fail the file. */
public final class LootTableParser {
    private LootTableParser() {}

    public static LootTable parse(JsonObject json) {
        // Only "pools" is read, and in each pool only its entries, conditions, functions and
        // rolls: table-level "functions" and a pool's "bonus_rolls", which Minecraft both applies,
        // are dropped.
        return new LootTable(list(json, "pools", o -> new LootPool(list(o, "entries", LootTableParser::entry),
            list(o, "conditions", LootTableParser::condition), list(o, "functions", LootTableParser::function), number(o.get("rolls"), 1))));
    }

    private static LootPoolEntryContainer entry(JsonObject o) {
        String type = Identifier.parse(o.get("type").getAsString()).getPath();
        List<LootItemCondition> conditions = list(o, "conditions", LootTableParser::condition);
        List<LootItemFunction> functions = list(o, "functions", LootTableParser::function);
        int weight = o.has("weight") ? o.get("weight").getAsInt() : 1, quality = o.has("quality") ? o.get("quality").getAsInt() : 0;
        return switch (type) {
            case "item" -> {
                Identifier id = Identifier.parse(o.get("name").getAsString());
                Holder<Item> item = BuiltInRegistries.ITEM.get(id).map(h -> (Holder<Item>) h)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown item " + id));
                yield new LootItem(item, weight, quality, conditions, functions);
            }
            case "empty" -> new EmptyLootItem(weight, quality, conditions, functions);
            case "loot_table" -> new NestedLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(o.get("value").getAsString())),
                weight, quality, conditions, functions);
            case "alternatives", "group", "sequence" -> new CompositeEntryBase(CompositeEntryBase.Kind.valueOf(type.toUpperCase(Locale.ROOT)),
                list(o, "children", LootTableParser::entry), conditions);
            // Minecraft's "tag" and "dynamic" entry types also end here as unknown.
            default -> throw new IllegalArgumentException("Unknown loot entry type " + type);
        };
    }

    private static LootItemFunction function(JsonObject o) {
        List<LootItemCondition> conditions = list(o, "conditions", LootTableParser::condition);
        return switch (Identifier.parse(o.get("function").getAsString()).getPath()) {
            case "set_count" -> new SetItemCountFunction(conditions, number(o.get("count"), 1), o.has("add") && o.get("add").getAsBoolean());
            case "exploration_map" -> new ExplorationMapFunction(conditions);
            // Only "include" is read: an "exclude" list, which Minecraft honours, is ignored, and
            // the "source" field is not read.
            case "copy_components" -> {
                List<Identifier> include = new ArrayList<>();
                for (JsonElement e : array(o, "include")) include.add(Identifier.parse(e.getAsString()));
                yield (stack, ctx) -> {
                    BlockEntity be = ctx.getOptional(LootContextParams.BLOCK_ENTITY);
                    if (be == null) return stack;
                    DataComponentMap from = be.collectComponents();
                    for (DataComponentType<?> type : from.keySet())
                        if (include.isEmpty() || include.contains(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type))) copy(stack, from, type);
                    return stack;
                };
            }
            // Minecraft instead refuses to load a table that names a function type it does not
            // know.
            default -> (stack, ctx) -> stack;
        };
    }

    private static LootItemCondition condition(JsonObject o) {
        return switch (Identifier.parse(o.get("condition").getAsString()).getPath()) {
            case "random_chance" -> new LootItemRandomChanceCondition(o.get("chance").getAsFloat());
            case "killed_by_player" -> ctx -> ctx.getOptional(LootContextParams.LAST_DAMAGE_PLAYER) instanceof Player;
            // A blast whose drops decay passes its radius: one block in that many survives.
            case "survives_explosion" -> ctx -> {
                Float radius = ctx.getOptional(LootContextParams.EXPLOSION_RADIUS);
                return radius == null || ctx.getRandom().nextFloat() <= 1.0F / radius;
            };
            case "block_state_property" -> {
                Identifier block = Identifier.parse(o.get("block").getAsString());
                JsonObject props = o.has("properties") ? o.getAsJsonObject("properties") : new JsonObject();
                yield ctx -> {
                    BlockState state = ctx.getOptional(LootContextParams.BLOCK_STATE);
                    if (state == null || !block.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return false;
                    for (Map.Entry<String, JsonElement> e : props.entrySet()) {
                        Property<?> p = state.getBlock().getStateDefinition().getProperty(e.getKey());
                        // Each value is compared as an exact name; the {"min","max"} range form
                        // that Minecraft also accepts makes getAsString throw here.
                        if (p == null || !state.hasProperty(p) || !valueName(state, p).equals(e.getValue().getAsString())) return false;
                    }
                    return true;
                };
            }
            case "inverted" -> {
                LootItemCondition inner = condition(o.getAsJsonObject("term"));
                yield ctx -> !inner.test(ctx);
            }
            case "any_of", "all_of" -> {
                List<LootItemCondition> terms = list(o, "terms", LootTableParser::condition);
                boolean any = o.get("condition").getAsString().endsWith("any_of");
                yield ctx -> any ? terms.stream().anyMatch(t -> t.test(ctx)) : terms.stream().allMatch(t -> t.test(ctx));
            }
            case "match_tool" -> new MatchTool(Optional.ofNullable(o.getAsJsonObject("predicate")).map(LootTableParser::itemPredicate));
            // Other Minecraft conditions, such as entity_properties or table_bonus, also end here
            // and fail the file.
            default -> throw new IllegalArgumentException("Unknown loot condition " + o.get("condition").getAsString());
        };
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) { return p.getName(state.getValue(p)); }

    private static <T> void copy(ItemStack stack, DataComponentMap from, DataComponentType<T> type) { stack.set(type, from.get(type)); }

    /** Only the "items" field (one id or a list) is read. */
    private static Predicate<ItemStack> itemPredicate(JsonObject o) {
        if (!o.has("items")) return stack -> true;
        List<Identifier> ids = new ArrayList<>();
        JsonElement items = o.get("items");
        if (items.isJsonArray()) items.getAsJsonArray().forEach(e -> ids.add(Identifier.parse(e.getAsString())));
        else ids.add(Identifier.parse(items.getAsString()));
        return stack -> ids.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /** A number, {"min","max"} (uniform) or {"type":"constant","value"}. */
    private static ResolvableInt number(JsonElement e, int fallback) {
        if (e == null) return new ResolvableInt.Constant(fallback);
        if (e.isJsonPrimitive()) return new ResolvableInt.Constant((int) Math.floor(e.getAsFloat()));
        JsonObject o = e.getAsJsonObject();
        if (o.has("value")) return new ResolvableInt.Constant((int) Math.floor(o.get("value").getAsFloat()));
        if (o.has("n") && o.has("p")) {
            int n = o.get("n").getAsInt();
            float p = o.get("p").getAsFloat();
            return ctx -> { int k = 0; for (int i = 0; i < n; i++) if (ctx.getRandom().nextFloat() < p) k++; return k; };
        }
        ResolvableInt min = number(o.get("min"), 0), max = number(o.get("max"), 1);
        return ctx -> { int a = min.resolve(ctx), b = max.resolve(ctx); return b <= a ? a : a + ctx.getRandom().nextInt(b - a + 1); };
    }

    private static JsonArray array(JsonObject o, String key) { return o.has(key) ? o.getAsJsonArray(key) : new JsonArray(); }

    private static <T> List<T> list(JsonObject o, String key, Function<JsonObject, T> read) {
        List<T> out = new ArrayList<>();
        for (JsonElement e : array(o, key)) out.add(read.apply(e.getAsJsonObject()));
        return out;
    }
}
