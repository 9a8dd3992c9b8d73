package com.melvinia.value;

import com.melvinia.util.KnownRecipes;
import com.melvinia.util.RecipeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Expands an item into base materials by walking its producing recipes, yielding a material
 * composition and a Numen value for appraisal.
 */
public final class GearDeconstruction {

    private GearDeconstruction() {
    }

    /**
     * Maximum nesting of recipe expansion. Past it, expand and expandItem return false, so an
     * over-deep chain fails that recipe instead of adding a partial amount.
     */
    private static final int MAX_DEPTH = 6;

    @Nullable private static MinecraftServer server;

    /** The recipe map currently indexed; the index is rebuilt lazily when it changes. */
    @Nullable private static volatile RecipeMap indexedRecipes;
    /** The material-registry version the caches were built against. */
    private static volatile int indexedMaterialVersion = -1;
    /**
     * Only ensureIndex assigns producers and consumers, and it replaces each with a whole new map
     * rather than editing one in place.
     */
    private static Map<Item, List<Recipe<?>>> producers = Map.of();
    private static Map<Item, List<Recipe<?>>> consumers = Map.of();
    /**
     * CACHE holds values with the additive bonus and CACHE_BARE holds them without. Both are keyed
     * by item only, so two stacks of one item always share a value.
     */
    private static final Map<Item, Double> CACHE = new ConcurrentHashMap<>();
    private static final Map<Item, Double> CACHE_BARE = new ConcurrentHashMap<>();
    /**
     * Shared by both value modes. Expansion never reads withAdditives, so an item that fails in
     * one mode fails in the other.
     */
    private static final Set<Item> UNRESOLVABLE = ConcurrentHashMap.newKeySet();

    /** Binds to a running server; the recipe index is built lazily. */
    public static void attach(MinecraftServer server) {
        GearDeconstruction.server = server;
        // Nulling the indexed map forces the next ensureIndex to rebuild, even if the server hands
        // back the same map object.
        indexedRecipes = null;
        forgetEverything();
    }

    /** Unbinds from the server and drops the index. */
    public static void detach() {
        server = null;
        indexedRecipes = null;
        producers = Map.of();
        consumers = Map.of();
        forgetEverything();
    }

    /** Clears every Numen-value cache derived from recipe expansion. */
    private static void forgetEverything() {
        CACHE.clear();
        CACHE_BARE.clear();
        UNRESOLVABLE.clear();
        MaterialReconstruction.invalidate();
        LaneValue.invalidate();
        NumenSolver.invalidate();
        SummonCost.invalidate();
        PeerPricing.invalidate();
        GearValue.invalidate();
    }

    /** Numen value of one unit of a material, before any additive bonus. */
    public static double rawUnitValue(MaterialRegistry.Material material) {
        // For example, a unit scale of 2.0 and a tier of 3 give 6.0.
        return ValueTables.materialUnitScale() * material.tier();
    }

    /**
     * The deconstructed Numen value of an item: the median over its producing recipes,
     * including the additive bonus.
     *
     * <p>Null means the item does not deconstruct into materials.
     */
    @Nullable
    public static Double value(ItemStack stack) {
        return value(stack, true);
    }

    /**
     * Same, optionally without the additive bonus.
     */
    @Nullable
    public static Double value(ItemStack stack, boolean withAdditives) {
        if (stack == null || stack.isEmpty()) return null;
        // Both are needed because recipe results are read through the registries.
        if (recipes() == null || registries() == null) return null;
        ensureIndex();

        Item item = stack.getItem();
        // Items known not to expand return null before any cache lookup or expansion.
        if (UNRESOLVABLE.contains(item)) return null;
        Map<Item, Double> cache = withAdditives ? CACHE : CACHE_BARE;
        Double cached = cache.get(item);
        if (cached != null) return cached;

        List<Double> values = new ArrayList<>();
        for (Recipe<?> recipe : producers.getOrDefault(item, List.of())) {
            Map<String, Double> amounts = new HashMap<>();
            Map<String, MaterialRegistry.Material> materials = new HashMap<>();
            // The visiting set starts with the item itself, so a recipe that consumes its own
            // output counts as a cycle and fails.
            if (expand(recipe, 1.0, 0, new HashSet<>(Set.of(item)), amounts, materials)) {
                values.add(score(amounts, materials, withAdditives));
            }
        }
        if (values.isEmpty()) {
            // Negative result is cached until the next invalidation or index rebuild.
            UNRESOLVABLE.add(item);
            return null;
        }
        // For example, values 4, 6 and 10 give 6, and values 4, 6, 10 and 20 give (6 + 10) / 2 =
        // 8.
        Collections.sort(values);
        int n = values.size();
        // median; mean of the two middle values for even counts
        double median = n % 2 == 1
                ? values.get(n / 2)
                : (values.get(n / 2 - 1) + values.get(n / 2)) / 2.0;
        cache.put(item, median);
        return median;
    }

    /**
     * The material composition of an item: how much of each material it takes to make one.
     */
    public record Composition(Map<String, Double> parts, Map<String, MaterialRegistry.Material> seen) {}

    /**
     * The material composition of an item, traced through the first producing recipe that
     * expands; null when it cannot be deconstructed.
     */
    @Nullable
    public static Composition composition(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        if (recipes() == null || registries() == null) return null;
        ensureIndex();
        Item item = stack.getItem();
        // Not cached. Unlike value, this takes the first expanding recipe in index order rather
        // than a median.
        for (Recipe<?> recipe : producers.getOrDefault(item, List.of())) {
            Map<String, Double> amounts = new HashMap<>();
            Map<String, MaterialRegistry.Material> materials = new HashMap<>();
            if (expand(recipe, 1.0, 0, new HashSet<>(Set.of(item)), amounts, materials)) {
                return new Composition(amounts, materials);
            }
        }
        return null;
    }

    /** Recipes whose ingredients include the item. */
    public static List<Recipe<?>> consumerRecipes(Item item) {
        if (recipes() == null) return List.of();
        ensureIndex();
        return consumers.getOrDefault(item, List.of());
    }

    /** Recipes that produce the item. */
    public static List<Recipe<?>> producerRecipes(Item item) {
        if (recipes() == null) return List.of();
        ensureIndex();
        return producers.getOrDefault(item, List.of());
    }

    /** Every item with at least one producing recipe, as a mutable copy. */
    public static Set<Item> producedItems() {
        if (recipes() == null) return Set.of();
        ensureIndex();
        // The copy lets callers mutate the set without touching the index.
        return new HashSet<>(producers.keySet());
    }

    /** The full ingredient list of a recipe, including smithing template, base and addition. */
    public static List<Ingredient> recipeIngredients(Recipe<?> recipe) {
        // Smithing inputs come out in the order template, base, addition. The template and
        // addition appear only when present.
        if (recipe instanceof SmithingTransformRecipe smithing) {
            List<Ingredient> out = new ArrayList<>(3);
            smithing.templateIngredient().ifPresent(out::add);
            out.add(smithing.baseIngredient());
            smithing.additionIngredient().ifPresent(out::add);
            return out;
        }
        return RecipeView.ingredients(recipe);
    }

    /**
     * Expands a recipe's ingredients into {@code amounts}/{@code materials}, scaled by
     * {@code scale} per output item. Returns false when any ingredient cannot be reduced to
     * materials.
     */
    private static boolean expand(Recipe<?> recipe, double scale, int depth,
                                  Set<Item> visiting,
                                  Map<String, Double> amounts,
                                  Map<String, MaterialRegistry.Material> materials) {
        if (depth > MAX_DEPTH) return false;

        if (recipe instanceof SmithingTransformRecipe smithing) {
            return expandSmithing(smithing, scale, depth, visiting, amounts, materials);
        }

        ItemStack result = RecipeView.result(recipe, registries());
        if (result == null || result.isEmpty()) return false;
        // For example, a recipe yielding 4 items at scale 1.0 charges each ingredient 0.25.
        double productScale = scale / Math.max(1, result.getCount());

        List<Ingredient> ingredients = RecipeView.ingredients(recipe);
        // A recipe with no ingredient list yields no composition.
        if (ingredients == null || ingredients.isEmpty()) return false;
        for (Ingredient ingredient : ingredients) {
            // Empty slots cost nothing and are skipped.
            if (ingredient == null || ingredient.isEmpty()) continue;
            // One unresolvable ingredient fails the whole recipe. Callers always pass fresh maps
            // and drop them on failure, so partial amounts never leak.
            if (!resolve(ingredient, productScale, depth, visiting, amounts, materials)) return false;
        }
        // A recipe whose slots were all empty contributes nothing and counts as failed.
        return !amounts.isEmpty();
    }

    /**
     * Smithing upgrades resolve to the base item's composition with its dominant material
     * replaced by the material of the addition.
     */
    private static boolean expandSmithing(SmithingTransformRecipe recipe, double scale, int depth,
                                          Set<Item> visiting,
                                          Map<String, Double> amounts,
                                          Map<String, MaterialRegistry.Material> materials) {
        // Only the first variant of the base and of the addition is considered. The template adds
        // no material.
        ItemStack base = first(recipe.baseIngredient());
        ItemStack addition = first(recipe.additionIngredient().orElse(null));
        if (base == null || addition == null) return false;

        // The addition must itself be a registered material. It supplies the upgraded tier.
        MaterialRegistry.Material tier = MaterialRegistry.of(addition);
        if (tier == null) return false;

        // base contribution, then swap one base material for the tier material
        Map<String, Double> baseAmounts = new HashMap<>();
        Map<String, MaterialRegistry.Material> baseMaterials = new HashMap<>();
        // The base has to expand through its own producing recipes. A base item with no producing
        // recipe fails the smithing recipe.
        if (!expandItem(base, scale, depth + 1, visiting, baseAmounts, baseMaterials)) return false;

        // Replace the most valuable constituent: i.e. upgrade the dominant material.
        String dominant = null;
        double best = -1;
        for (Map.Entry<String, Double> e : baseAmounts.entrySet()) {
            // Weight is amount times tier. For example, 2 units of tier 2 (4.0) outweigh 3 units
            // of tier 1 (3.0). On a tie, the entry seen first in HashMap iteration wins.
            double v = e.getValue() * baseMaterials.get(e.getKey()).tier();
            if (v > best) {
                best = v;
                dominant = e.getKey();
            }
        }
        if (dominant == null) return false;

        for (Map.Entry<String, Double> e : baseAmounts.entrySet()) {
            // The dominant amount is kept but re-filed under the addition's material. It merges
            // with any existing amount of that material.
            String key = e.getKey().equals(dominant) ? tier.name() : e.getKey();
            MaterialRegistry.Material mat = e.getKey().equals(dominant) ? tier : baseMaterials.get(e.getKey());
            amounts.merge(key, e.getValue(), Double::sum);
            materials.put(key, mat);
        }
        return true;
    }

    private static boolean resolve(Ingredient ingredient, double scale, int depth,
                                   Set<Item> visiting,
                                   Map<String, Double> amounts,
                                   Map<String, MaterialRegistry.Material> materials) {
        // An ingredient with no variants cannot be resolved.
        ItemStack[] stacks = RecipeView.items(ingredient);
        if (stacks.length == 0) return false;

        // If every variant that is a material names the same material, take that material.
        MaterialRegistry.Material material = null;
        boolean varied = false;
        for (ItemStack s : stacks) {
            MaterialRegistry.Material m = MaterialRegistry.of(s);
            if (m == null) continue;
            if (material == null) material = m;
            else if (!material.name().equals(m.name())) {
                varied = true;
                break;
            }
        }
        // When variants name different materials, no single material is chosen, and the slot is
        // priced by expanding the first variant instead.
        if (varied) material = null;

        if (material != null) {
            amounts.merge(material.name(), scale, Double::sum);
            materials.put(material.name(), material);
            return true;
        }
        // Otherwise expand the first variant as the representative
        return expandItem(stacks[0], scale, depth + 1, visiting, amounts, materials);
    }

    private static boolean expandItem(ItemStack stack, double scale, int depth,
                                      Set<Item> visiting,
                                      Map<String, Double> amounts,
                                      Map<String, MaterialRegistry.Material> materials) {
        if (depth > MAX_DEPTH) return false;
        Item item = stack.getItem();
        // Visiting tracks only the current path. The finally block removes the item, so the same
        // item reached through sibling branches is not mistaken for a cycle.
        if (!visiting.add(item)) return false; // cycle
        try {
            // The first producing recipe that expands wins. Later recipes are not tried, and no
            // median is taken.
            for (Recipe<?> recipe : producers.getOrDefault(item, List.of())) {
                Map<String, Double> a = new HashMap<>();
                Map<String, MaterialRegistry.Material> m = new HashMap<>();
                // Each attempt gets fresh maps, so a failed recipe leaves nothing in amounts.
                if (!expand(recipe, scale, depth, visiting, a, m)) continue;
                a.forEach((k, v) -> amounts.merge(k, v, Double::sum));
                materials.putAll(m);
                return true;
            }
            return false;
        } finally {
            visiting.remove(item);
        }
    }

    /**
     * The Numen value of a composition: tiered material cost, plus the bonus of its
     * highest additive contributions (up to the configured maximum), each weighted by how
     * much of the material appears, capped at one unit.
     */
    private static double score(Map<String, Double> amounts, Map<String, MaterialRegistry.Material> materials,
                                boolean withAdditives) {
        double base = 0;
        List<Double> bonus = new ArrayList<>();
        for (var e : amounts.entrySet()) {
            MaterialRegistry.Material material = materials.get(e.getKey());
            double qty = e.getValue();
            base += qty * material.tier();
            // The bonus is capped at one unit of material. An additive of 5 gives 2.5 at quantity
            // 0.5 and 5 at quantity 3.
            bonus.add(material.additive() * Math.min(1.0, qty));
        }
        // The bare value drops every additive bonus.
        if (!withAdditives) return ValueTables.materialUnitScale() * base;
        bonus.sort(Collections.reverseOrder());
        double topBonus = 0;
        // For example, bonuses 5, 3 and 1 with a maximum of 2 add 8.
        for (int i = 0; i < Math.min(ValueTables.materialMaxAdditives(), bonus.size()); i++) {
            topBonus += bonus.get(i);
        }
        return ValueTables.materialUnitScale() * base + topBonus;
    }

    private static void ensureIndex() {
        RecipeMap current = recipes();
        if (current == null) return;
        int materialV = MaterialRegistry.version();
        // The rebuild is triggered by a different recipe map object or a changed material-registry
        // version.
        if (indexedRecipes == current && indexedMaterialVersion == materialV) return;
        indexedMaterialVersion = materialV;

        Map<Item, List<Recipe<?>>> producerDraft = new HashMap<>();
        Map<Item, List<Recipe<?>>> consumerDraft = new HashMap<>();
        for (RecipeHolder<?> holder : current.values()) {
            Recipe<?> recipe = holder.value();
            ItemStack result;
            // A recipe whose result throws is left out of both indexes.
            try {
                result = RecipeView.result(recipe, registries());
            } catch (Exception e) {
                continue; // skip recipes whose result cannot be computed
            }
            if (result == null || result.isEmpty()) continue;
            // A recipe is indexed as a producer before its ingredients are read. If reading them
            // throws, it stays a producer but is never a consumer.
            producerDraft.computeIfAbsent(result.getItem(), k -> new ArrayList<>()).add(recipe);

            List<Ingredient> ingredients;
            try {
                ingredients = recipeIngredients(recipe);
            } catch (Exception e) {
                continue;
            }
            if (ingredients == null) continue;
            // The set lists a recipe once per item, even when the item fills several slots or
            // variants.
            Set<Item> seenIngredient = new HashSet<>();
            for (Ingredient ingredient : ingredients) {
                if (ingredient == null || ingredient.isEmpty()) continue;
                for (ItemStack stack : RecipeView.items(ingredient)) {
                    if (stack == null || stack.isEmpty()) continue;
                    seenIngredient.add(stack.getItem());
                }
            }
            for (Item item : seenIngredient) {
                consumerDraft.computeIfAbsent(item, k -> new ArrayList<>()).add(recipe);
            }
        }
        // All caches built on the old index are cleared right after the swap.
        producers = producerDraft;
        consumers = consumerDraft;
        indexedRecipes = current;
        CACHE.clear();
        CACHE_BARE.clear();
        UNRESOLVABLE.clear();
        MaterialReconstruction.invalidate();
        LaneValue.invalidate();
        NumenSolver.invalidate();
        SummonCost.invalidate();
        PeerPricing.invalidate();
        GearValue.invalidate();
    }

    /**
     * The world from whichever side asks: the server's overworld when attached, otherwise the
     * client world.
     */
    @Nullable
    public static Level world() {
        if (server != null) return server.overworld();
        return GearDeconstructionClientHook.clientWorld();
    }

    /**
     * The recipe map, from whichever side we are on. The server takes precedence; on the
     * client an empty map counts as unavailable.
     */
    @Nullable
    static RecipeMap recipes() {
        // A bound server always wins, including when it runs in the same process as a client.
        if (server != null) {
            return server.getRecipeManager().recipeMap();
        }
        RecipeMap client = KnownRecipes.client;
        // The EMPTY sentinel means the client has no recipes yet, so callers treat it as
        // unavailable.
        return client == RecipeMap.EMPTY ? null : client;
    }

    /**
     * The registries, from whichever side we are on, with the server taking precedence as in
     * {@link #recipes()}.
     */
    @Nullable
    static HolderLookup.Provider registries() {
        if (server != null) return server.registryAccess();
        return GearDeconstructionClientHook.clientRegistries();
    }

    @Nullable
    private static ItemStack first(Ingredient ingredient) {
        if (ingredient == null || ingredient.isEmpty()) return null;
        ItemStack[] items = RecipeView.items(ingredient);
        // The first variant stands for the whole ingredient.
        return items.length == 0 ? null : items[0];
    }
}
