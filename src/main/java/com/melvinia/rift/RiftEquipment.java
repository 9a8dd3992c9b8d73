package com.melvinia.rift;

import com.melvinia.data.DataTable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Spending-based equipment system. Mobs receive equipment bought with an
 * equipment budget.
 *
 * <p>Architecture:
 * <ul>
 *   <li>{@link #rollEquipment(int)} — buys a random item set with a given budget</li>
 *   <li>{@link #canEquip(EntityType)} — gates which mobs may equip</li>
 * </ul>
 *
 * <p>Eligible mobs are defined by the data file. Equipped items get a 2% drop chance.
 */
public final class RiftEquipment {

    private RiftEquipment() {}

    /** Item + authored cost and target slot, loaded from data. */
    public record EquipmentEntry(Item item, int cost, EquipmentSlot slot, String name) {}

    // ==================== DATA ====================

    private static volatile List<EquipmentEntry> pool = List.of();
    /**
     * Both references are swapped as whole immutable collections on reload; readers never see a
     * partly built one.
     */
    private static volatile Set<EntityType<?>> equippable = Set.of();

    public static void load(ResourceManager rm) {
        publish(RiftData.readFile(rm, "equipment"));
    }

    static void publish(String equipmentJson) {
        DataTable.decodeFile("rift/equipment.json", equipmentJson, RiftCodecs::decodeEquipment, "rift/equipment")
                .ifPresent(loaded -> {
            // Updated only when decoding succeeds. The two volatile writes are separate, so a
            // reader may briefly see the new equippable set with the old pool.
            equippable = loaded.equippable();
            pool = loaded.pool();
        });
    }

    // ==================== PUBLIC API ====================

    /** Minimum budget needed for a roll to buy anything. */
    public static final int MIN_COST = 10;

    /**
     * Result of a roll: a queue of entries to equip and the total budget spent.
     */
    public record EquipmentRoll(java.util.ArrayDeque<EquipmentEntry> queue, int budgetSpent) {}

    /**
     * Rolls an equipment set using the given budget. Picks items
     * randomly from affordable entries, deducting cost each time.
     *
     * @param budget the equipment budget for this single mob
     * @return a queue of entries to equip and the actual budget spent
     */
    public static EquipmentRoll rollEquipment(int budget) {
        // Budgets under MIN_COST return an empty roll with zero spent.
        if (budget < MIN_COST) return new EquipmentRoll(new java.util.ArrayDeque<>(), 0);

        // Pre-filter against the full budget; the loop filters again against what remains.
        List<EquipmentEntry> affordable = getAffordable(budget);
        if (affordable.isEmpty()) return new EquipmentRoll(new java.util.ArrayDeque<>(), 0);

        var queue = new java.util.ArrayDeque<EquipmentEntry>();
        int remaining = budget;
        int spent = 0;

        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Example: budget 25 with entries costing 10 and 15 can buy 15 then 10 (spent 25), or 10
        // then 10 (spent 20, stopping with 5 left).
        while (remaining >= MIN_COST) {
            // Collect entries still affordable after each selection
            List<EquipmentEntry> stillAffordable = new ArrayList<>();
            for (EquipmentEntry e : affordable) {
                if (e.cost() <= remaining) stillAffordable.add(e);
            }
            if (stillAffordable.isEmpty()) break;

            // Picks uniformly among affordable entries regardless of cost. The same entry, or the
            // same slot, can be picked again; a later equip in that slot replaces the earlier
            // item.
            EquipmentEntry pick = stillAffordable.get(r.nextInt(stillAffordable.size()));
            queue.add(pick);
            remaining -= pick.cost();
            spent += pick.cost();
        }

        return new EquipmentRoll(queue, spent);
    }

    /**
     * Returns all items affordable within the given budget.
     */
    private static List<EquipmentEntry> getAffordable(int budget) {
        List<EquipmentEntry> out = new ArrayList<>();
        for (EquipmentEntry e : pool) {
            if (e.cost() <= budget) out.add(e);
        }
        return out;
    }

    /**
     * Equips the next entry from the given queue onto the mob, with a 2% drop chance.
     *
     * @param mob the mob to equip
     * @param queue the equipment queue from {@link #rollEquipment}
     * @return true if an item was equipped
     */
    public static boolean equipNext(LivingEntity mob, java.util.ArrayDeque<EquipmentEntry> queue) {
        // Consumes at most one entry per call; an empty queue returns false.
        if (queue.isEmpty()) return false;
        EquipmentEntry e = queue.poll();
        mob.setItemSlot(e.slot(), new ItemStack(e.item()));
        if (mob instanceof Mob m) {
            // Only Mob instances get the 2% drop chance; other living entities keep their default.
            m.setDropChance(e.slot(), 0.02f);
        }
        return true;
    }

    /**
     * Sums the cost of the entries still left in the equipment queue.
     */
    public static int computeRefund(java.util.ArrayDeque<EquipmentEntry> queue) {
        // Iterates without removing anything. Example: two 15-cost entries left in the queue give
        // 30.
        int unspent = 0;
        for (EquipmentEntry e : queue) {
            unspent += e.cost();
        }
        return unspent;
    }

    // ==================== MOB ELIGIBILITY ====================

    /** Whether a mob may equip items, per the data file's eligibility list. */
    public static boolean canEquip(EntityType<?> type) {
        return equippable.contains(type);
    }
}
