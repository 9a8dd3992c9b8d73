package com.melvinia.data;

import com.melvinia.component.ModComponents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Resets an item's {@link DataComponents#MAX_DAMAGE} to the item's default when the current value
 * is exactly what the stack's bonus-durability modifiers would produce from that default,
 * {@code max(1, round(base × (1 + min(bonus, 10))))}.
 */
public final class BakedDurability {

    private static final Identifier BONUS_DURABILITY =
            Identifier.fromNamespaceAndPath("melvinia", "generic.bonus_durability");

    private BakedDurability() {}

    public static void settle(ItemStack stack) {
        if (stack.isEmpty()) return;

        // The item's default max damage, taken from its prototype components.
        Integer base = stack.getItem().components().get(DataComponents.MAX_DAMAGE);
        Integer max = stack.get(DataComponents.MAX_DAMAGE);
        // Nothing to reset when max already equals the default or no default exists.
        if (base == null || base <= 0 || max == null || max.equals(base)) return;

        ModComponents.ClassData data = stack.get(ModComponents.CLASS_DATA);
        if (data == null) return;

        // Bonuses from both modifier lists add up.
        double bonus = 0;
        if (data.hasModifiers()) {
            for (ModComponents.AttributeModifierData mod : data.modifiers()) {
                if (mod.attributeId().equals(BONUS_DURABILITY)) bonus += mod.value();
            }
        }
        if (data.hasStaticModifiers()) {
            for (ModComponents.AttributeModifierData mod : data.staticModifiers()) {
                if (mod.attributeId().equals(BONUS_DURABILITY)) bonus += mod.value();
            }
        }
        // A zero bonus gives the default itself, which max already differs from.
        if (bonus == 0) return;

        // Example: base 250 and bonus 0.5 give 375. A bonus of 20 is capped at 10, giving 2750. A
        // bonus of -1 gives 0, raised to 1.
        int proper = Math.max(1, (int) Math.round(base * (1.0 + Math.min(bonus, 10.0))));
        // Only settle when the current max matches the bonus formula exactly.
        if (max != proper) return;

        stack.set(DataComponents.MAX_DAMAGE, base);
    }
}
