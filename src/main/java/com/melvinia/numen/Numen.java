package com.melvinia.numen;

import com.melvinia.component.ModComponents;
import com.melvinia.value.MobValue;
import com.melvinia.value.TuningTable;
import com.melvinia.value.ValueTables;

import java.util.OptionalDouble;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The numen mod's public API. One place to ask what anything is worth.
 *
 * <p>Everything here rests on whatever recipes and items are registered at the moment
 * each price list was made. They are created again when it changes. Values can be
 * fractional; round as you need.
 *
 * <p>The questions that return {@link OptionalDouble} are empty when there is no price:
 * use {@link OptionalDouble#orElse}, {@link OptionalDouble#isPresent} or
 * {@link OptionalDouble#ifPresent}. {@link #price} returns {@code null} instead.
 *
 * <p>All of this can be empty before the price list is made. For the exact recipe
 * structure, use {@link #recipes} instead.
 */
public final class Numen {

    private Numen() {
    }

    /** Whether this now has a price list to read prices from. */
    public static boolean isReady() {
        // Null until the first build is installed, again after stop(), and on a remote client
        // after disconnecting.
        return PriceService.table() != null;
    }

    /**
     * Price record for an item, without the {@linkplain #ofStack stack's affixes}.
     *
     * @return the record, or {@code null} if the mod has no price for the item
     */
    public static PriceTable.@Nullable Row price(Item item) {
        PriceTable table = PriceService.table();
        // A null item gives null here rather than being passed to the table's lookup.
        return table == null || item == null ? null : table.of(item);
    }

    /**
     * Current liquid worth of a stack, including its affixes when its class data has
     * been written.
     */
    public static OptionalDouble ofStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return OptionalDouble.empty();
        }
        PriceTable.Row row = price(stack.getItem());
        if (row == null) {
            return OptionalDouble.empty();
        }
        ModComponents.ClassData data = stack.get(ModComponents.CLASS_DATA);
        // With class data the price is rebuilt from base rather than taken from value. For
        // example, base 10 with affixes totalling 25 percent gives 10 * 1.5 = 15, and the result
        // is then raised to the floor if needed.
        return OptionalDouble.of(floored(data == null ? row.value() : row.base() * rollMultiplier(affixTotal(data))));
    }

    /** Liquid Numen value for an item type. Stack values can be higher because of affixes. */
    public static OptionalDouble ofType(Item item) {
        PriceTable.Row row = price(item);
        return row == null ? OptionalDouble.empty() : OptionalDouble.of(floored(row.value()));
    }

    /** Worth of a stack's item before its affixes are added. */
    public static OptionalDouble base(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return OptionalDouble.empty();
        }
        PriceTable.Row row = price(stack.getItem());
        return row == null ? OptionalDouble.empty() : OptionalDouble.of(row.base());
    }

    /** Numen needed to summon the stack's item. */
    public static OptionalDouble summonPrice(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return OptionalDouble.empty();
        }
        PriceTable.Row row = price(stack.getItem());
        // Takes the larger of full and value, so summoning never costs less than the liquid worth.
        // The floor applies afterwards.
        return row == null ? OptionalDouble.empty() : OptionalDouble.of(floored(Math.max(row.full(), row.value())));
    }

    /** Creature value, scaled by the mob scale and the normalization. */
    public static OptionalDouble ofCreature(EntityType<?> type) {
        OptionalDouble appraised = MobValue.appraise(type);
        // An empty appraisal is passed through unchanged. Creature values are not floored.
        return appraised.isPresent()
                ? OptionalDouble.of(appraised.getAsDouble() * ValueTables.mobScale() * ValueTables.normalization())
                : appraised;
    }

    /** The recipes behind the price list. */
    public static Recipes recipes() {
        return Recipes.current();
    }

    /** Public whole-Numen affix formula: 1 + percent-total /50. */
    public static double rollMultiplier(double affixPercentTotal) {
        // For example, a total of 50 gives 2.0 and a total of -50 gives 0.0. A product below the
        // floor is lifted by floored().
        return 1.0 + affixPercentTotal / 50.0;
    }

    /** Sum of the affix rolls in percent; a negative affix counts as (roll - 1) * 100. */
    public static double affixTotal(ModComponents.ClassData data) {
        double total = 0.0;
        for (ModComponents.AttributeModifierData modifier : data.modifiers()) {
            double percent = modifier.rollPercent();
            // A negative roll of 0.8 counts as -20, and a positive roll of 0.15 counts as 15.
            total += modifier.isNegative() ? (percent - 1.0) * 100.0 : percent * 100.0;
        }
        return total;
    }

    /** Current minimum priced stack value. */
    public static double floor() {
        // Read on each call from the tuning table, with 1.0 used when the key is absent.
        return TuningTable.NUMEN.get("numen_floor", 1.0);
    }

    public static double floored(double value) {
        // Every value here passes through this except base() and ofCreature().
        return Math.max(floor(), value);
    }
}
