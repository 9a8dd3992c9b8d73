/*
 * Reduces an item set and a recipe-identifier set to one int by summing item registry ids and
 * recipe-string hashes, then folding in both set sizes with multiplier 31.
 */
package com.melvinia.reveal;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class DiscoveryDigest {
    private DiscoveryDigest() {}

    public static int of(Set<Item> items, Set<Identifier> recipes) {
        // order-independent digest of both sets: sizes plus summed ids / hashes
        int h = 0;
        for (Item i : items) {
            h += BuiltInRegistries.ITEM.getId(i);
        }
        int th = 0;
        for (Identifier r : recipes) {
            th += r.toString().hashCode();
        }
        // For example, two items whose ids sum to 10 and no recipes give ((2*31+10)*31+0)*31+0 =
        // 69192; larger sums wrap silently on int overflow.
        return ((items.size() * 31 + h) * 31 + recipes.size()) * 31 + th;
    }
}
