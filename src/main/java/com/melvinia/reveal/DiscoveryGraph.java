package com.melvinia.reveal;

import com.melvinia.numen.Numen;
import com.melvinia.numen.Recipes;
import com.melvinia.util.RecipeView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Reachability closure over the recipe graph: which scannable items become
 * reachable from a set of known items.
 */
public final class DiscoveryGraph {
    private DiscoveryGraph() {}

    /**
     * Does a scan of this item yield anything to reveal.
     */
    public static boolean isScannable(Item item) {
        return item != null
            && item != Items.AIR
            && Numen.ofStack(new ItemStack(item)).isPresent();
    }

    /**
     * Grow known by fixpoint propagation and return the newly reachable items in BFS
     * discovery order. Consumer recipes only.
     */
    public static List<Item> propagate(Set<Item> known, Collection<Item> seeds, HolderLookup.Provider registries) {
        ArrayDeque<Item> work = new ArrayDeque<>();
        List<Item> discovered = new ArrayList<>();
        for (Item seed : seeds) {
            // Mutates known in place. Seeds already known are not expanded again, so only new
            // seeds start propagation.
            if (known.add(seed)) {
                work.add(seed);
            }
        }
        Recipes recipes = Numen.recipes();
        while (!work.isEmpty()) {
            Item source = work.poll();
            for (Recipe<?> rec : recipes.consumers(source)) {
                ItemStack out;
                try {
                    // Any exception from the result lookup drops that recipe, not the whole
                    // propagation.
                    out = RecipeView.result(rec, registries);
                } catch (Exception e) {
                    // skip recipes whose result lookup fails
                    continue;
                }
                if (out == null || out.isEmpty()) {
                    continue;
                }
                Item result = out.getItem();
                // The known check stops an item from being queued twice, so the loop ends once no
                // new item qualifies.
                if (known.contains(result) || !isScannable(result)) {
                    continue;
                }
                // every filled ingredient slot must accept a known item
                if (!slotsSatisfied(recipes, rec, known)) {
                    continue;
                }
                // Added to known at once, so later recipes in this same pass can already use it as
                // an ingredient.
                known.add(result);
                work.add(result);
                discovered.add(result);
            }
        }
        return discovered;
    }

    /** every filled ingredient line can be covered by a known item, and at least one line is filled */
    private static boolean slotsSatisfied(Recipes recipes, Recipe<?> rec, Set<Item> known) {
        List<Ingredient> lines = recipes.ingredients(rec);
        // A recipe with no ingredient list never counts as reachable.
        if (lines == null || lines.isEmpty()) {
            return false;
        }
        boolean anyResolved = false;
        for (Ingredient line : lines) {
            // Empty slots are skipped; a recipe whose slots are all empty fails through
            // anyResolved.
            if (line == null || line.isEmpty()) {
                continue;
            }
            anyResolved = true;
            boolean ok = false;
            for (ItemStack s : RecipeView.items(line)) {
                if (s == null || s.isEmpty()) {
                    continue;
                }
                if (known.contains(s.getItem())) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                return false;
            }
        }
        return anyResolved;
    }
}
