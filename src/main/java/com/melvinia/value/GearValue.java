package com.melvinia.value;

import com.melvinia.MelviNia;
import com.melvinia.component.ModComponents;
import com.melvinia.data.ClassMappingManager;
import com.melvinia.util.RecipeView;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

import org.jetbrains.annotations.Nullable;

/**
 * Shared appraisal of gear, so every reader prices a piece the same way.
 */
public final class GearValue {
    private GearValue() {}

    /**
     * The Numen value of a piece of gear, or empty when it is not gear or nothing prices it.
     *
     * <p>The ladder: the item's deconstructed recipe value; then a quote from a priced similar
     * item; then the sum of its recipe's priced parts; and otherwise nothing.
     */
    public static OptionalDouble appraise(ItemStack candidate) {
        // Items that are not gear are never priced, even if a recipe would price them.
        if (!isGear(candidate)) return OptionalDouble.empty();
        Double recipe = GearDeconstruction.value(candidate);
        if (recipe != null) return OptionalDouble.of(recipe);
        PeerPricing.Quote peer = PeerPricing.quote(candidate);
        // A quote of zero or less does not count as a price, and appraisal falls through to the
        // parts sum.
        if (peer != null && peer.value() > 0) return OptionalDouble.of(peer.value());
        Double parts = partsSum(candidate);
        if (parts != null && parts > 0) return OptionalDouble.of(parts);
        // Logged once per item.
        if (LOWBALLED.add(candidate.getItem())) {
            MelviNia.LOGGER.info(
                    "[numen] {} has no Numen value: no usable recipe, no priced similar item and no priced parts",
                    candidate.getItem());
        }
        return OptionalDouble.empty();
    }

    /** Recursion guard for {@link #partsSum}: items currently being summed on this thread. */
    private static final ThreadLocal<Set<Item>> SUMMING =
            ThreadLocal.withInitial(HashSet::new);

    /** Set when a {@link #partsSum} call on this thread met an item already being summed. */
    private static final ThreadLocal<boolean[]> CYCLE_HIT =
            ThreadLocal.withInitial(() -> new boolean[1]);

    /** Memo for {@link #partsSum}; {@link #NO_PARTS} marks items whose parts do not price. */
    private static final Map<Item, Double> PARTS_CACHE =
            new ConcurrentHashMap<>();
    /**
     * A NaN sentinel stands in for "no price" because ConcurrentHashMap rejects null values. Reads
     * test it with Double.isNaN, since NaN never equals itself.
     */
    private static final Double NO_PARTS = Double.NaN;

    /** Drops the parts memo and the logged-item set. */
    public static void invalidate() {
        PARTS_CACHE.clear();
        LOWBALLED.clear();
    }

    @Nullable
    private static Double partsSum(ItemStack candidate) {
        Item item = candidate.getItem();
        Double cached = PARTS_CACHE.get(item);
        if (cached != null) return Double.isNaN(cached) ? null : cached;
        // Already being summed further up: a cycle, so no price from here.
        if (!SUMMING.get().add(item)) {
            CYCLE_HIT.get()[0] = true;
            return null;
        }
        boolean[] hit = CYCLE_HIT.get();
        boolean outerHit = hit[0];
        hit[0] = false;
        try {
            Double computed = partsSumUncached(candidate);
            // A recipe tree that does not price is remembered too, so it is not re-walked until
            // invalidate. A result that met a cycle below the outermost item is not remembered.
            if (!hit[0] || SUMMING.get().size() == 1) {
                PARTS_CACHE.put(item, computed == null ? NO_PARTS : computed);
            }
            return computed;
        } finally {
            SUMMING.get().remove(item);
            hit[0] = hit[0] || outerHit;
        }
    }

    @Nullable
    private static Double partsSumUncached(ItemStack candidate) {
        // The cheapest fully priced recipe: its summed parts, divided over the stacks it yields.
        Double cheapest = null;
        for (Recipe<?> recipe : GearDeconstruction.producerRecipes(candidate.getItem())) {
            ItemStack result;
            List<Ingredient> ingredients;
            try {
                result = RecipeView.result(recipe, GearDeconstruction.registries());
                ingredients = GearDeconstruction.recipeIngredients(recipe);
            } catch (Exception e) {
                continue; // skip recipes that cannot be read
            }
            if (result == null || result.isEmpty() || ingredients == null || ingredients.isEmpty()) continue;
            double inputs = 0;
            boolean priced = true;
            for (Ingredient ingredient : ingredients) {
                if (ingredient == null || ingredient.isEmpty()) continue;
                // Each slot is an OR over its alternatives: take the cheapest priced one.
                Double cheapestInput = null;
                for (ItemStack possible : RecipeView.items(ingredient)) {
                    if (possible == null || possible.isEmpty()) continue;
                    // The candidate is skipped as its own input so the recipe does not price it
                    // from itself.
                    if (possible.getItem() == candidate.getItem()) continue;
                    // Each alternative is priced as a single item. This can recurse back into
                    // partsSum for that item.
                    OptionalDouble unit = Appraiser.expectedNumen(new ItemStack(possible.getItem()));
                    if (unit.isEmpty()) continue;
                    if (cheapestInput == null || unit.getAsDouble() < cheapestInput) {
                        cheapestInput = unit.getAsDouble();
                    }
                }
                if (cheapestInput == null) {
                    priced = false;
                    break;
                }
                inputs += cheapestInput;
            }
            // A recipe is dropped if any slot has no priced alternative or if its inputs sum to
            // zero.
            if (!priced || inputs <= 0) continue;
            // per result item
            double perItem = inputs / Math.max(1, result.getCount());
            if (cheapest == null || perItem < cheapest) cheapest = perItem;
        }
        return cheapest;
    }

    private static final Set<Item> LOWBALLED =
            ConcurrentHashMap.newKeySet();

    /** Whether a class mapping exists for the item. */
    public static boolean canHaveClass(ItemStack candidate) {
        return ClassMappingManager.INSTANCE.getMapping(candidate, GearDeconstruction.world()) != null;
    }

    /** Gear: already carrying class data, or covered by a class mapping. */
    public static boolean isGear(ItemStack candidate) {
        // Existing class data marks the item as gear without a mapping lookup.
        if (candidate.get(ModComponents.CLASS_DATA) != null) return true;
        return canHaveClass(candidate);
    }
}
