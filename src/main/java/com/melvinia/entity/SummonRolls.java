package com.melvinia.entity;

import com.melvinia.block.entity.ArcaneAnvilBlockEntity;
import com.melvinia.component.ModComponents;
import com.melvinia.data.ClassRoller;
import com.melvinia.value.Dial;
import com.melvinia.value.TuningTable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Shared roll logic for summoned gear: the stack's class is rolled, then a budget derived from the
 * ritual potency raises each modifier's roll. The new values come from
 * {@link ArcaneAnvilBlockEntity#computeInheritedValue}, the same computation the anvil uses, with
 * the budget split between the modifiers by weighted-random shares.
 */
public final class SummonRolls {

    private SummonRolls() {}

    private static double pointsPerPotency() {
        // Falls back to 0.005 when the tuning table has no entry.
        return TuningTable.RITUAL.get("summon_gear_quality_per_potency", 0.005);
    }

    /** Quality points a summon's potency buys:
     *  budget = (potency-1)/weight(slot 6) x 100 x per-potency, never negative. */
    public static double budgetPoints(double potency) {
        double champion = Dial.SLOT_6.weight();
        // Also rejects NaN weights.
        if (!(champion > 0)) return 0.0;
        // With weight 1, potency 3 and 0.005 per potency: 2 × 100 × 0.005 = 1.0 point, which
        // raises one roll by 0.01.
        return Math.max(0.0, (potency - 1.0) / champion * 100.0 * pointsPerPotency());
    }

    /**
     * Roll the stack's class, then spend the potency budget raising its modifiers' rolls. No-op at
     * potency <= 1.
     */
    public static void rollAndBrighten(ItemStack stack, ServerLevel level, double potency) {
        // The class is rolled even at low potency. Only the brightening below depends on the
        // budget.
        if (!ClassRoller.rollClass(stack, level, ClassRoller.RollSource.SUMMON)) return; // nothing to roll
        double budget = budgetPoints(potency);
        if (budget <= 0) return;

        ModComponents.ClassData data = stack.get(ModComponents.CLASS_DATA);
        if (data == null || data.modifiers() == null || data.modifiers().isEmpty()) return;
        List<ModComponents.AttributeModifierData> mods = data.modifiers();

        // Weighted-random shares (uniform draws normalized) of the budget per modifier.
        double[] w = new double[mods.size()];
        double total = 0;
        // Draws are in [0,1). The total is 0 only if every draw is exactly 0.
        for (int i = 0; i < w.length; i++) { w[i] = level.getRandom().nextDouble(); total += w[i]; }
        if (total <= 0) return;

        List<ModComponents.AttributeModifierData> rerolled = new ArrayList<>(mods.size());
        for (int i = 0; i < mods.size(); i++) {
            ModComponents.AttributeModifierData m = mods.get(i);
            // Budget 1.0 with draws 0.2 and 0.6: shares of 0.25 and 0.75.
            double points = budget * w[i] / total;
            // 100 points equal a full roll. The result is capped at 1.0.
            double newPower = Math.min(1.0, m.rollPercent() + points / 100.0);
            // Same value computation the anvil uses when re-rolling at a new power.
            ArcaneAnvilBlockEntity.InheritedValue iv = ArcaneAnvilBlockEntity.computeInheritedValue(
                    stack, data, m.attributeId(), m.isNegative(), newPower, i, level, null);
            // If no value comes back, the modifier is kept unchanged, including its old roll.
            if (iv == null) { rerolled.add(m); continue; }
            // Keeps identity, operation, sign, set-bonus eligibility and origin. Only the values
            // and the roll change.
            rerolled.add(new ModComponents.AttributeModifierData(
                    m.attributeId(), iv.baseValue(), iv.value(), m.operation(),
                    newPower, m.isNegative(), m.setBonusEligible(), m.origin()));
        }
        // Written back in the original modifier order, so indices still match.
        stack.set(ModComponents.CLASS_DATA, data.withModifiers(rerolled));
    }
}
