package com.melvinia.sigil;

import com.melvinia.block.entity.ArcaneAnvilBlockEntity;
import com.melvinia.component.ModComponents;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.util.AttributeLookup;
import com.melvinia.value.TuningTable;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A sigil set into an item's socket: while it has charge, it raises the roll of
 * one positive attribute modifier of the same attribute.
 */
public final class SigilSocket {
    private SigilSocket() {}

    /** Roll percent added per point of potency. */
    private static double percentPerPotency() {
        return TuningTable.SIGIL.get("socket_percent_per_potency", 1.0);
    }

    /** Charge per point of potency. */
    private static double chargePerPotency() {
        return TuningTable.SIGIL.get("socket_charge_per_potency", 5.0);
    }

    private static double chargeFloor() {
        return TuningTable.SIGIL.get("socket_charge_min", 10.0);
    }

    /** Potency one level pays for. */
    private static double potencyPerLevel() {
        // The 0.01 floor keeps levelCost from dividing by zero or a negative value.
        return Math.max(0.01, TuningTable.SIGIL.get("socket_potency_per_level", 5.0));
    }

    /** Potency clipped to socket_potency_cap. */
    public static double capped(double potency) {
        return Math.min(potency, TuningTable.SIGIL.get("socket_potency_cap", 40.0));
    }

    /** The levels setting a sigil of this potency costs, at least 1. */
    public static int levelCost(double potency) {
        // Potency 23 at 5 per level is 4.6, so 5 levels. Potency 60 is capped to 40, so 8 levels.
        // Potency 2 rounds to 0 and is raised to 1.
        return Math.max(1, (int) Math.round(capped(potency) / potencyPerLevel()));
    }

    /** The charge a set sigil carries: the capped potency, or grade²/potency when
     *  that is smaller (grade being the reference ink's potency), times the charge
     *  per potency; at least socket_charge_min and never below 1. */
    public static int chargeFor(double potency) {
        // The reference grade is the potency of ink 3.
        double grade = InkPotencyManager.potency(3);
        double capped = Math.max(0.0, capped(potency));
        // With a grade of 20: capped 40 gives min(40, 10) = 10, and capped 10 also gives 10. The
        // effective potency peaks where capped equals grade.
        double effective = grade > 0 && capped > 0
                ? Math.min(capped, grade * grade / capped) : capped;
        // The charge is clamped into 1..Integer.MAX_VALUE before the cast.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE,
                Math.round(Math.max(chargeFloor(), chargePerPotency() * effective))));
    }

    /** The socket data of a stack, or null for an empty socket. */
    public static ModComponents.SocketData of(ItemStack stack) {
        return stack.get(ModComponents.SIGIL_SOCKET);
    }

    /** Whether the socket feeds the modifier at {@code index}: the modifier must be
     *  positive, the socket charged, its attribute the same, and its affix either
     *  unset or this index. */
    public static boolean feeds(ItemStack stack, int index, ModComponents.AttributeModifierData affix) {
        if (affix.isNegative()) return false;
        ModComponents.SocketData cube = of(stack);
        // A socket with no charge feeds nothing.
        if (cube == null || cube.charge() <= 0) return false;
        Identifier target = SigilAttributes.resolve(cube.attributeId());
        if (target == null
                || !target.equals(AttributeLookup.canonical(affix.attributeId()))) return false;
        // A negative affix lets any matching positive modifier be fed; otherwise only that index
        // is.
        return cube.affix() < 0 || cube.affix() == index;
    }

    /** The roll share the socket adds for this potency. */
    public static double points(double potency) {
        // Potency 40 at 1.0 per potency adds 0.4 to the roll percent.
        return capped(potency) * percentPerPotency() / 100.0;
    }

    /**
     * The modifier's value with the socket's points added to its roll: the stored
     * value plus the difference the raised roll makes. The stored value when the
     * socket does not feed it or either evaluation fails.
     */
    public static double valueOf(ItemStack stack, int socketed,
                                 ModComponents.AttributeModifierData affix,
                                 Level level) {
        if (!feeds(stack, socketed, affix)) return affix.value();
        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) return affix.value();
        double percent = affix.rollPercent();
        // Both evaluations share every input but the roll, so only the difference the raised roll
        // makes is added to the stored value.
        ArcaneAnvilBlockEntity.InheritedValue base = ArcaneAnvilBlockEntity.computeInheritedValue(
                stack, classData, affix.attributeId(), affix.isNegative(),
                percent, socketed, level, null);
        ArcaneAnvilBlockEntity.InheritedValue fed = ArcaneAnvilBlockEntity.computeInheritedValue(
                stack, classData, affix.attributeId(), affix.isNegative(),
                percent + points(of(stack).potency()), socketed,
                level, null);
        return base != null && fed != null
                ? affix.value() + (fed.value() - base.value())
                : affix.value();
    }

    /** The index of the first positive modifier with this attribute, or -1. */
    public static int fedIndex(ItemStack stack, String setAttributeId) {
        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null || !classData.hasModifiers()) return -1;
        Identifier target = SigilAttributes.resolve(setAttributeId);
        if (target == null) return -1;
        // The first match wins, so a later modifier of the same attribute is never picked.
        for (int i = 0; i < classData.modifiers().size(); i++) {
            ModComponents.AttributeModifierData affix = classData.modifiers().get(i);
            if (target.equals(AttributeLookup.canonical(affix.attributeId()))
                    && !affix.isNegative()) return i;
        }
        return -1;
    }

    /** Spends charge; {@code true} when the charge ran out and the socket was cleared. */
    public static boolean spend(ItemStack stack, int amount) {
        ModComponents.SocketData cube = of(stack);
        // A zero or negative amount never spends or clears.
        if (cube == null || amount <= 0) return false;
        int left = cube.charge() - amount;
        // Spending exactly down to 0 also clears the socket.
        if (left <= 0) {
            clear(stack);
            return true;
        }
        // Rebuilds the data with every field kept except the charge.
        stack.set(ModComponents.SIGIL_SOCKET, new ModComponents.SocketData(
                cube.affix(), cube.attributeId(), cube.potency(), left, cube.chargeMax()));
        return false;
    }

    /** Empties the socket. A damageable item at or past its max damage is left one
     *  point short of breaking. */
    public static void clear(ItemStack stack) {
        if (!stack.has(ModComponents.SIGIL_SOCKET)) return;
        stack.remove(ModComponents.SIGIL_SOCKET);
        if (stack.isDamageableItem()) {
            int max = stack.getMaxDamage();
            if (max > 0 && stack.getDamageValue() >= max) stack.setDamageValue(Math.max(0, max - 1));
        }
    }
}
