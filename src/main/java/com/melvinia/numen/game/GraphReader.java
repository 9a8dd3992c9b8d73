package com.melvinia.numen.game;

import com.melvinia.numen.Recipes;
import com.melvinia.numen.core.Graph;
import com.melvinia.util.RecipeView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;

/**
 * Reads the item registry and the recipe set into a {@link Graph}. Items and recipe results are held by their registry ids.
 */
public final class GraphReader {
    private GraphReader() {
    }

    /** The graph, how many recipes were read, how many were skipped, and the recipes that could not be read with the reason. */
    public record Read(Graph graph, int recipes, int skipped, List<String> unreadable) {
    }

    /**
     * Reads every item except air and every recipe in {@code recipes}. A recipe that throws while being read is listed in
     * {@link Read#unreadable()} instead.
     */
    public static Read read(Recipes recipes) {
        var builder = new Graph.Builder();

        for (var item : BuiltInRegistries.ITEM) {
            // Air is never made an item node of the graph.
            if (item == Items.AIR) continue;
            builder.item(BuiltInRegistries.ITEM.getKey(item).toString());
        }

        int recipeCount = 0;
        int skipped = 0;
        var unreadable = new ArrayList<String>();

        for (var holder : recipes.all()) {
            try {
                // Each recipe adds to exactly one of the three tallies or to the unreadable list.
                switch (readOne(builder, recipes, holder)) {
                    case READ -> recipeCount++;
                    case SKIPPED -> skipped++;
                    // A recipe with an empty result is counted neither as read nor as skipped.
                    case NOTHING -> {}
                }
            } catch (RuntimeException e) {
                // The recipe's id and the exception text are kept and the loop goes on with the
                // next recipe.
                unreadable.add(holder.id().identifier() + " (" + e + ")");
            }
        }

        return new Read(builder.build(), recipeCount, skipped, List.copyOf(unreadable));
    }

    private enum Outcome {
        READ, SKIPPED, NOTHING
    }

    private static Outcome readOne(Graph.Builder builder, Recipes recipes, RecipeHolder<?> holder) {
        Recipe<?> recipe = holder.value();

        ItemStack result = recipes.result(recipe);
        if (result.isEmpty()) return Outcome.NOTHING;

        var ingredients = recipes.ingredients(recipe);
        // One amount per ingredient line, by index. Null means the format skips the recipe or a
        // named field could not be read.
        int[] counts = RecipeFormats.amounts(recipe, ingredients.size());
        if (counts == null) return Outcome.SKIPPED;

        // Ingredients that are empty, counted at zero or match no item do not become slots.
        var slotItems = new ArrayList<List<String>>();
        var slotCounts = new ArrayList<Integer>();
        var lines = new ArrayList<Integer>(); // which line each slot came from

        for (int i = 0; i < ingredients.size(); i++) {
            var ingredient = ingredients.get(i);
            // A line whose amount is zero or less is dropped even when its ingredient matches
            // items.
            if (ingredient == null || ingredient.isEmpty() || counts[i] <= 0) continue;

            // The sorted set makes the id list independent of the order the ingredient gives its
            // items. Two lines matching the same items then give equal lists and merge below.
            var ids = new TreeSet<String>();
            for (var stack : RecipeView.items(ingredient)) {
                if (stack == null || stack.isEmpty()) continue;
                ids.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            }
            if (ids.isEmpty()) continue; // an ingredient that matches no item

            slotItems.add(List.copyOf(ids));
            slotCounts.add(counts[i]);
            lines.add(i);
        }

        // kindOf gets the ingredient line numbers the slots came from, not the slot positions.
        Graph.Kind kind = kindOf(recipe, ingredients.size(), lines);

        var recipeBuilder = builder.recipe(
            holder.id().identifier().toString(),
            kind,
            BuiltInRegistries.ITEM.getKey(result.getItem()).toString(),
            result.getCount()
        );

        if (kind == Graph.Kind.SMITH) {
            // Smithing slots are kept apart, one per line.
            for (int i = 0; i < slotItems.size(); i++) recipeBuilder.slot(slotItems.get(i), slotCounts.get(i));
        } else {
            // Slots with the same items are merged and their counts added up.
            var slots = new LinkedHashMap<List<String>, Integer>();
            // Example: three plank lines of 1 each give one slot of count 3.
            for (int i = 0; i < slotItems.size(); i++) slots.merge(slotItems.get(i), slotCounts.get(i), Integer::sum);
            slots.forEach(recipeBuilder::slot);
        }

        recipeBuilder.done();
        return Outcome.READ;
    }

    private static Graph.Kind kindOf(Recipe<?> recipe, int ingredientCount, List<Integer> lines) {
        // A smithing transform counts as SMITH only when its last two ingredient lines both became slots.
        if (recipe instanceof SmithingTransformRecipe) {
            // Example: with 3 lines, slots from lines [0, 1, 2] give SMITH. Slots from [0, 1] give
            // MODDED, because the last line did not become a slot.
            boolean hasTwoPartsAndOneBase = lines.size() >= 2
                && lines.get(lines.size() - 1) == ingredientCount - 1
                && lines.get(lines.size() - 2) == ingredientCount - 2;
            return hasTwoPartsAndOneBase ? Graph.Kind.SMITH : Graph.Kind.MODDED;
        }

        if (recipe instanceof CraftingRecipe)         return Graph.Kind.CRAFT;
        if (recipe instanceof AbstractCookingRecipe)  return Graph.Kind.COOK;
        if (recipe instanceof StonecutterRecipe)      return Graph.Kind.STONECUT;

        return Graph.Kind.MODDED;
    }
}
