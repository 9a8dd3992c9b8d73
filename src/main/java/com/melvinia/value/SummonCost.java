/*
 * Prices items and mob types for summoning, and picks the registry entry whose price lies nearest
 * a requested amount. Item prices come from of() and mob prices from ofMob(). Each checks a preset
 * map first and otherwise multiplies a price from Numen by margin() from the NUMEN tuning table.
 * nearest and nearestItem scan a whole registry through those two methods. They remember answers
 * in capped concurrent maps keyed by origin id and both amounts, which invalidate() empties.
 */
package com.melvinia.value;

import com.melvinia.data.ClassMappingManager;
import com.melvinia.numen.Numen;

import java.util.OptionalDouble;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SummonCost {

    private SummonCost() {
    }

    public static double margin() {
        return TuningTable.NUMEN.get("summon_margin", 1.0D);
    }

    /**
     * Fixed item prices that win over everything else: a hit is returned as is, without the margin
     * and without the block check.
     */
    private static final java.util.Map<net.minecraft.world.item.Item, Double> PRESETS
    		= new java.util.HashMap<>();
    
    private static final java.util.Map<EntityType<?>, Double> MOB_PRESETS
            = new java.util.HashMap<>();

    /**
     * Follows the order in of(): an item with a preset is never vetoed even if blocked, and a null
     * or empty stack is not vetoed either.
     */
    public static boolean vetoed(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && !PRESETS.containsKey(stack.getItem())
                && ClassMappingManager.INSTANCE.isSummonBlocked(stack);
    }

    public static OptionalDouble of(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return OptionalDouble.empty();

        Double preset = PRESETS.get(stack.getItem());
        if (preset != null) return OptionalDouble.of(preset);

        if (ClassMappingManager.INSTANCE.isSummonBlocked(stack)) return OptionalDouble.empty();

        // Only computed prices are scaled: a base of 10 with summon_margin 1.5 yields 15, while a
        // preset of 10 stays 10.
        OptionalDouble base = Numen.summonPrice(stack);
        if (base.isEmpty()) return OptionalDouble.empty();
        return OptionalDouble.of(base.getAsDouble() * margin());
    }

    public static OptionalDouble ofMob(EntityType<?> type) {
        if (type == null) return OptionalDouble.empty();
        Double preset = MOB_PRESETS.get(type);
        if (preset != null) return OptionalDouble.of(preset);
        OptionalDouble base = Numen.ofCreature(type);
        if (base.isEmpty()) return OptionalDouble.empty();
        return OptionalDouble.of(base.getAsDouble() * margin());
    }

    // Cache key; the doubles are stored as raw bits so equal values hash alike.
    private record Asked(net.minecraft.resources.Identifier own, long soul, long worth) {}

    /**
     * Cached answers from nearest, keyed by origin id plus soul and worth. The origin is part of
     * the key because it is the fallback answer when no candidate has a price.
     */
    private static final java.util.Map<Asked, EntityType<?>> MOB_ANSWERS
            = new java.util.concurrent.ConcurrentHashMap<>();

    private static final java.util.Map<Asked, net.minecraft.world.item.Item> ITEM_ANSWERS
            = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * When a cache reaches this size it is wiped whole before the next insert, rather than losing
     * single entries.
     */
    private static final int ANSWERS_CAP = 4_096;

    /**
     * Cached answers were computed from the current presets, margin and prices, so this must run
     * whenever those change, or stale picks keep being returned.
     */
    public static void invalidate() {
        MOB_ANSWERS.clear();
        ITEM_ANSWERS.clear();
    }

    private static Asked asked(net.minecraft.resources.Identifier key, double soul, double worth) {
        return new Asked(key, Double.doubleToLongBits(soul), Double.doubleToLongBits(worth));
    }

    private static final java.util.Set<EntityType<?>> UNCALLABLE
            = java.util.Set.of(EntityTypes.ENDER_DRAGON, EntityTypes.WITHER);

    public static boolean callable(EntityType<?> type) {
        return type != null && type.canSummon() && !UNCALLABLE.contains(type)
                && !com.melvinia.practice.PracticeEngine.uncallable(type);
    }

    /**
     * Same as callable minus the PracticeEngine check, so a type can be listed while not being
     * callable.
     */
    public static boolean listed(EntityType<?> type) {
        return type != null && type.canSummon() && !UNCALLABLE.contains(type);
    }

    // Callable mob whose price is closest to soul; ties go to the cheaper one, then the lower id.
    public static EntityType<?> nearest(net.minecraft.resources.Identifier brand, double soul, double worth) {
        EntityType<?> own = BuiltInRegistries.ENTITY_TYPE.getValue(brand);
        // When soul equals worth within 1e-6, the origin type is returned at once, skipping the
        // cache and the callable check.
        if (Math.abs(soul - worth) < 1e-6D) return own;

        Asked asked = asked(brand, soul, worth);
        EntityType<?> hit = MOB_ANSWERS.get(asked);
        if (hit != null) return hit;

        // Because bestDelta starts at Double.MAX_VALUE, the first candidate with a finite price
        // replaces own; own is kept only when no candidate has one. Ties use a 1e-9 tolerance:
        // with soul 50 and prices 45 and 55, both deltas are 5, so 45 wins.
        EntityType<?> best = own;
        double bestDelta = Double.MAX_VALUE;
        double bestPrice = Double.MAX_VALUE;
        for (EntityType<?> et : BuiltInRegistries.ENTITY_TYPE) {
            if (!callable(et)) continue;
            OptionalDouble price = ofMob(et);
            if (price.isEmpty()) continue;
            double delta = Math.abs(price.getAsDouble() - soul);
            if (delta < bestDelta - 1e-9
                    || (Math.abs(delta - bestDelta) <= 1e-9 && price.getAsDouble() < bestPrice - 1e-9)
                    || (Math.abs(delta - bestDelta) <= 1e-9
                    && Math.abs(price.getAsDouble() - bestPrice) <= 1e-9
                    && BuiltInRegistries.ENTITY_TYPE.getKey(et)
                    .compareTo(BuiltInRegistries.ENTITY_TYPE.getKey(best)) < 0)) {
                bestDelta = delta;
                bestPrice = price.getAsDouble();
                best = et;
            }
        }
        if (MOB_ANSWERS.size() >= ANSWERS_CAP) MOB_ANSWERS.clear();
        MOB_ANSWERS.put(asked, best);
        return best;
    }

    // Item whose price is closest to soul; ties go to the cheaper one, then the lower id.
    public static net.minecraft.world.item.Item nearestItem(net.minecraft.resources.Identifier itemBrand,
                                                            double soul, double worth) {
        net.minecraft.world.item.Item own
                = BuiltInRegistries.ITEM.getValue(itemBrand);
        if (Math.abs(soul - worth) < 1e-6D) return own;

        Asked asked = asked(itemBrand, soul, worth);
        net.minecraft.world.item.Item hit = ITEM_ANSWERS.get(asked);
        if (hit != null) return hit;

        net.minecraft.world.item.Item best = own;
        double bestDelta = Double.MAX_VALUE;
        double bestPrice = Double.MAX_VALUE;
        for (net.minecraft.world.item.Item item
                : BuiltInRegistries.ITEM) {
            if (!mayAnswer(item)) continue;
            // Each candidate is priced as a one-item stack through of(), so presets, the block
            // check and the margin all apply as for any stack.
            OptionalDouble price = of(new ItemStack(item));
            if (price.isEmpty()) continue; 
            double delta = Math.abs(price.getAsDouble() - soul);
            if (delta < bestDelta - 1e-9
                    || (Math.abs(delta - bestDelta) <= 1e-9 && price.getAsDouble() < bestPrice - 1e-9)
                    || (Math.abs(delta - bestDelta) <= 1e-9
                    && Math.abs(price.getAsDouble() - bestPrice) <= 1e-9
                    && BuiltInRegistries.ITEM.getKey(item)
                    .compareTo(BuiltInRegistries.ITEM.getKey(best)) < 0)) {
                bestDelta = delta;
                bestPrice = price.getAsDouble();
                best = item;
            }
        }
        if (ITEM_ANSWERS.size() >= ANSWERS_CAP) ITEM_ANSWERS.clear();
        ITEM_ANSWERS.put(asked, best);
        return best;
    }

    private static boolean mayAnswer(net.minecraft.world.item.Item item) {
        return item != Items.AIR;
    }
}
