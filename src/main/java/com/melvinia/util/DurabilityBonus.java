package com.melvinia.util;

import com.melvinia.component.ModComponents;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Converts the {@code melvinia:generic.bonus_durability} attribute into an actual change
 * to the item's {@link DataComponents#MAX_DAMAGE} component.
 *
 * <h3>Percent scaling</h3>
 * The bonus is a fraction of the item's base durability, so the same roll scales with the
 * item's own durability instead of adding a flat amount.
 *
 * <h3>Stacking & caps</h3>
 * Bonuses from all modifiers matching {@link #BONUS_DURABILITY_ID} are summed, and the
 * total is capped at {@link #MAX_BONUS_PERCENT}. Penalty rolls (negative) reduce
 * durability correspondingly and are not floored beyond a minimum durability of 1.
 */
public final class DurabilityBonus {

    private DurabilityBonus() {}

    /** Identifier of the bonus durability attribute. */
    private static final Identifier BONUS_DURABILITY_ID =
            Identifier.fromNamespaceAndPath("melvinia", "generic.bonus_durability");

    /** Upper bound on cumulative durability bonus fraction. 1.0 = 100%. */
    private static final double MAX_BONUS_PERCENT = 10.0;

    /**
     * Sums the bonus durability fraction from the stack's rolled and static modifiers.
     * Returns 0 when the stack has no class data.
     */
    public static double totalBonusPercent(ItemStack stack) {
        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) return 0.0;

        // The sum is uncapped; duplicate modifiers add up, and materialize applies the cap.
        double total = 0.0;
        if (classData.hasModifiers()) {
            for (ModComponents.AttributeModifierData m : classData.modifiers()) {
                if (m.attributeId().equals(BONUS_DURABILITY_ID)) {
                    total += m.value();
                }
            }
        }
        // Static modifiers also participate.
        if (classData.hasStaticModifiers()) {
            for (ModComponents.AttributeModifierData m : classData.staticModifiers()) {
                if (m.attributeId().equals(BONUS_DURABILITY_ID)) {
                    total += m.value();
                }
            }
        }
        return total;
    }

    /**
     * Recalculates the stack's {@link DataComponents#MAX_DAMAGE} based on the baked
     * {@link ModComponents#CLASS_DATA} bonus. Without a bonus, MAX_DAMAGE is reset to the
     * item's base value; nothing is written when the value is already correct.
     */
    public static void materialize(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        if (!stack.isDamageableItem()) return;

        // Base is read from the item's default components, not the stack, so repeated calls
        // rescale from the same value instead of compounding an earlier result.
        Integer baseMaxObj = stack.getItem().components().get(DataComponents.MAX_DAMAGE);
        if (baseMaxObj == null || baseMaxObj <= 0) return;
        final int baseMax = baseMaxObj;

        double bonus = totalBonusPercent(stack);
        // Near-zero sums, such as leftovers from cancelling rolls, count as no bonus so the base
        // value is restored exactly.
        if (Math.abs(bonus) > 1e-6) {
            // Only the upper bound is capped; a penalty of -1.0 or below drives the product to
            // zero or less, which the floor of 1 catches.
            bonus = Math.min(bonus, MAX_BONUS_PERCENT);
        }
        // Example: base 250 with bonus 0.2 gives round(250 * 1.2) = 300; the cap of 10.0 limits it
        // to 250 * 11 = 2750.
        int expected = Math.abs(bonus) > 1e-6
                ? Math.max(1, (int) Math.round(baseMax * (1.0 + bonus)))
                : baseMax;

        // A stack without its own MAX_DAMAGE reads as the base, so an unbonused stack needs no
        // write.
        int current = stack.getOrDefault(DataComponents.MAX_DAMAGE, baseMax);
        if (current == expected) return;

        stack.set(DataComponents.MAX_DAMAGE, expected);

        // If the damage is above the new max (possible when the max shrank), clamp it
        // to the new max.
        if (stack.getDamageValue() > expected) {
            stack.setDamageValue(expected);
        }
    }
}
