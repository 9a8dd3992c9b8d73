package com.melvinia.value;

import com.melvinia.numen.Numen;
import com.melvinia.util.RecipeView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The parts of a thing: the priced items that its recipes take. */
public final class Parts {
    private Parts() {}

    /** The items the recipes producing this thing take, in first-seen order. The thing
     *  itself and items without a summon cost are left out. */
    public static List<Item> of(Item against) {
        // A linked set drops repeats but keeps first-seen order, so the list, and pick's draws
        // from it, follow recipe order.
        LinkedHashSet<Item> found = new LinkedHashSet<>();
        var book = Numen.recipes();
        for (var recipe : book.producers(against)) {
            for (var fits : book.ingredients(recipe)) {
                for (ItemStack stack : RecipeView.items(fits)) {
                    // Skipping the item itself keeps a recipe that returns its own output from
                    // listing it as a part.
                    if (stack.isEmpty() || stack.getItem() == against) continue;
                    // The item is priced as a fresh one-item stack, so the recipe stack's count
                    // and data play no part.
                    if (SummonCost.of(new ItemStack(stack.getItem())).isEmpty()) continue;
                    found.add(stack.getItem());
                }
            }
        }
        return List.copyOf(found);
    }

    /** The worth of its parts, averaged: empty when nothing priceable fits it. */
    public static OptionalDouble averageWorth(Item against) {
        List<Item> parts = of(against);
        double sum = 0.0;
        int n = 0;
        for (Item part : parts) {
            OptionalDouble worth = SummonCost.of(new ItemStack(part));
            // An empty price is neither summed nor counted. Each distinct part counts once: worths
            // 4 and 10 average to 7.
            if (worth.isEmpty()) continue;
            sum += worth.getAsDouble();
            n++;
        }
        return n == 0 ? OptionalDouble.empty() : OptionalDouble.of(sum / n);
    }

    /** One part, chosen at random. Null when the thing has no parts. */
    public static Item pick(Item against, RandomSource random) {
        List<Item> parts = of(against);
        // The empty check is needed because nextInt(0) throws. Each distinct part is equally
        // likely.
        return parts.isEmpty() ? null : parts.get(random.nextInt(parts.size()));
    }

    /** The items made by the recipes that consume this thing, in first-seen order. The
     *  thing itself and items without a summon cost are left out. */
    public static List<Item> productsOf(Item grade) {
        LinkedHashSet<Item> ups = new LinkedHashSet<>();
        var book = Numen.recipes();
        for (var recipe : book.consumers(grade)) {
            net.minecraft.world.item.ItemStack made = book.result(recipe);
            // Skipping empty results and the item itself keeps an item from listing itself as its
            // own product.
            if (made.isEmpty() || made.getItem() == grade) continue;
            if (SummonCost.of(new net.minecraft.world.item.ItemStack(made.getItem())).isEmpty()) continue;
            ups.add(made.getItem());
        }
        return List.copyOf(ups);
    }

    /** One product, chosen at random; the thing itself when it makes nothing. */
    public static Item pickProduct(Item grade, net.minecraft.util.RandomSource random) {
        List<Item> ups = productsOf(grade);
        // With no products the thing maps to itself, so this never returns null, unlike pick.
        return ups.isEmpty() ? grade : ups.get(random.nextInt(ups.size()));
    }
}
