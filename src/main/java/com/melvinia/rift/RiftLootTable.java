package com.melvinia.rift;

import com.melvinia.MelviNia;
import com.melvinia.data.DataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** The rift loot system, in separate piles:
 *
 *  1. Chest loot (generateLootSeparated): rift-point extras and main chests, thinned by the
 *     chest stack curve below the top of a tier and by the per-wave scale.
 *  2. Budget rolls and the fixed supplement roll.
 */
public final class RiftLootTable {

    private RiftLootTable() {}

    // Chest loot curve: fraction of chest stacks kept, shrinking with each level below the
    // top of the matching chest tier (100%, 80%, 60%, 40%, then 20%).
    private static final double STACK_REDUCTION_STEP = 0.2; // share lost per level from the tier top
    /**
     * From four levels below a tier's top onward, the share stays at 20%.
     */
    private static final double STACK_RETENTION_FLOOR = 0.2; // smallest share ever kept

    public record ChestEntry(int levelMin, int levelMax, List<ResourceKey<LootTable>> tables) {}
    public record BudgetItem(Item item, int count, int cost, int levelMin, int levelMax) {}

    /**
     * Each of these is replaced as a whole list and never edited in place, so a reader sees either
     * the old snapshot or the new one.
     */
    private static volatile List<ChestEntry> rpExtras = List.of();
    private static volatile List<BudgetItem> budgetItems = List.of();
    private static volatile List<ChestEntry> mainChests = List.of();
    private static volatile Map<String, String> rawLoot = Map.of();

    // --- Loading -----------------------------------------------------------

    /** Reads and parses budget_items. The chest tables are installed separately via installChests. */
    public static void load(ResourceManager resourceManager) {
        Map<String, String> raw = new LinkedHashMap<>();
        raw.put("budget_items.json", RiftData.readFile(resourceManager, "budget_items"));
        publishLoot(raw);
    }

    /** Install the chest tables and sort them by levelMin. */
    static void installChests(List<ChestEntry> chests, List<ChestEntry> extras) {
        var chestCopy = new ArrayList<>(chests);
        var extrasCopy = new ArrayList<>(extras);
        // Lookups take the first entry that covers the level, so where ranges overlap, the entry
        // with the lowest levelMin wins.
        chestCopy.sort(java.util.Comparator.comparingInt(ChestEntry::levelMin));
        extrasCopy.sort(java.util.Comparator.comparingInt(ChestEntry::levelMin));
        mainChests = List.copyOf(chestCopy);
        rpExtras = List.copyOf(extrasCopy);
    }

    public static void applySynced(Map<String, String> raw) {
        publishLoot(raw);
    }

    public static Map<String, String> snapshotRaw() {
        return rawLoot;
    }

    // Parse the budget file and publish atomically.
    private static void publishLoot(Map<String, String> raw) {
        // A file that fails to decode keeps the last good list.
        List<BudgetItem> budget = DataTable.decodeFile("rift/budget_items.json",
                raw.getOrDefault("budget_items.json", ""), RiftCodecs::decodeBudget,
                "rift/budget_items").orElse(budgetItems);

        // Copied, so later changes to the decoded list or the raw map cannot leak into the
        // published state.
        budgetItems = List.copyOf(budget);
        rawLoot = Map.copyOf(raw);
    }

    public static List<ChestEntry> getMainChests() { return mainChests; }
    public static List<ChestEntry> getRpExtras() { return rpExtras; }

    public static int getChestRetentionPercent(int riftLevel) {
        for (var chest : mainChests) {
            if (riftLevel >= chest.levelMin() && riftLevel <= chest.levelMax()) {
                int levelsFromEdge = chest.levelMax() - riftLevel;
                // Example: in tier 10–19 at level 17 the level is 2 below the top, which keeps
                // 60%.
                if (levelsFromEdge <= 0) return 100;
                double retained = Math.max(STACK_RETENTION_FLOOR, 1.0 - (STACK_REDUCTION_STEP * levelsFromEdge));
                return (int) Math.round(retained * 100.0);
            }
        }
        // A level covered by no main tier is not thinned.
        return 100;
    }

    public static int[] getChestRange(int riftLevel) {
        for (var chest : mainChests) {
            if (riftLevel >= chest.levelMin() && riftLevel <= chest.levelMax()) {
                return new int[]{chest.levelMin(), chest.levelMax()};
            }
        }
        // Returns null when no main tier covers the level.
        return null;
    }

    public static List<BudgetItem> getBudgetItems() { return budgetItems; }

    // --- Loot generation ---

    public record SeparatedLoot(List<ItemStack> chestLoot, List<ItemStack> budgetLoot, List<ItemStack> supplementLoot) {}

    /** Separated loot: the chest loot, the budget roll and the supplement roll as three piles. */
    public static SeparatedLoot generateLootSeparated(ServerPlayer player, int riftLevel, double waveScale) {
        ServerLevel serverLevel = player.level();

        // 1. Chest loot, thinned by the chest stack curve and then by the per-wave scale.
        List<ItemStack> chestItems = new ArrayList<>();
        generateFromChestEntries(serverLevel, player, riftLevel, rpExtras, chestItems);
        generateFromChestEntries(serverLevel, player, riftLevel, mainChests, chestItems);
        // Stack reduction runs before wave reduction. Each one shuffles and trims, so the two cuts
        // multiply.
        if (!chestItems.isEmpty()) applyStackReduction(riftLevel, chestItems);
        if (waveScale < 1.0 && !chestItems.isEmpty()) applyWaveReduction(chestItems, waveScale);

        // 2. Budget rolls + the fixed supplement roll.
        List<ItemStack> budgetItems = new ArrayList<>();
        generateBudgetRoll(riftLevel, waveScale, budgetItems);
        List<ItemStack> supplements = new ArrayList<>();
        generateSupplements(riftLevel, supplements);

        return new SeparatedLoot(chestItems, budgetItems, supplements);
    }

    private static void generateFromChestEntries(
            ServerLevel serverLevel, ServerPlayer player, int riftLevel,
            List<ChestEntry> config, List<ItemStack> lootItems) {
        for (var chest : config) {
            if (riftLevel >= chest.levelMin() && riftLevel <= chest.levelMax()) {
                for (var tableId : chest.tables()) {
                    generateFromTable(serverLevel, player, tableId, lootItems);
                }
                // Only the first entry that covers the level contributes tables.
                break;
            }
        }
    }

    private static void generateFromTable(
            ServerLevel serverLevel, ServerPlayer player,
            ResourceKey<LootTable> tableId, List<ItemStack> lootItems) {
        try {
            LootTable lootTable = serverLevel.getServer().reloadableRegistries().getLootTable(tableId);

            // A missing table comes back as EMPTY rather than throwing, so it is logged and
            // skipped.
            if (lootTable == LootTable.EMPTY) {
                MelviNia.LOGGER.warn("Rift loot: loot table {} does not exist", tableId.identifier());
                return;
            }

            LootParams params = new LootParams.Builder(serverLevel)
                    .withParameter(LootContextParams.ORIGIN, player.position())
                    .create(LootContextParamSets.CHEST);

            lootItems.addAll(lootTable.getRandomItems(params));
        } catch (Exception e) {
            // A failure in one table is logged and swallowed, so the other tables still roll.
            MelviNia.LOGGER.error("Rift loot: loot table {} failed: {}", tableId.identifier(), e.getMessage());
        }
    }

    /** Consolidates the chest loot, then keeps a random share of the stacks that shrinks by
     *  STACK_REDUCTION_STEP per level below the top of the matching main chest tier, down to
     *  STACK_RETENTION_FLOOR. At the tier top everything is kept. */
    private static void applyStackReduction(int riftLevel, List<ItemStack> items) {
        int chestMax = getMainChestRangeMax(riftLevel);
        if (chestMax < 0) return;
        int levelsFromTop = chestMax - riftLevel;
        if (levelsFromTop <= 0) return; // At tier max

        // Stacks are merged first, so the kept share counts merged stacks rather than raw
        // fragments.
        consolidateStacks(items);

        int totalStacks = items.size();
        double retained = Math.max(STACK_RETENTION_FLOOR,
                1.0 - (STACK_REDUCTION_STEP * levelsFromTop));
        // Example: 7 stacks 2 levels below the top gives round(7 × 0.6) = 4 kept. At least one
        // stack is always kept.
        int targetStacks = Math.max(1, (int) Math.round(totalStacks * retained));

        if (targetStacks >= totalStacks) return;

        // Keep a random subset of the stacks, discard the rest
        Collections.shuffle(items, ThreadLocalRandom.current());
        while (items.size() > targetStacks) {
            items.remove(items.size() - 1);
        }
    }

    /** Partial-wave reward scaling: keeps a random {@code waveScale} fraction (at least one)
     *  of the chest stacks. A full wave (scale 1.0) never calls this. */
    private static void applyWaveReduction(List<ItemStack> items, double waveScale) {
        int total = items.size();
        // Example: 5 stacks at scale 0.5 gives round(2.5) = 3. A scale of 0 still keeps one stack.
        int keep = Math.max(1, (int) Math.round(total * waveScale));
        if (keep >= total) return;
        Collections.shuffle(items, ThreadLocalRandom.current());
        while (items.size() > keep) {
            items.remove(items.size() - 1);
        }
    }

    /** Merges same-item stacks up to their max stack size. */
    private static void consolidateStacks(List<ItemStack> items) {
        for (int i = 0; i < items.size(); i++) {
            ItemStack base = items.get(i);
            if (base.isEmpty()) continue;
            // Walking j downward means removing index j never shifts an entry that has not been
            // visited yet.
            for (int j = items.size() - 1; j > i; j--) {
                ItemStack other = items.get(j);
                if (other.isEmpty()) continue;
                if (ItemStack.isSameItemSameComponents(base, other)) {
                    int space = base.getMaxStackSize() - base.getCount();
                    if (space > 0) {
                        int move = Math.min(space, other.getCount());
                        base.grow(move);
                        other.shrink(move);
                    }
                    // A partly drained stack stays in the list. Only a stack emptied completely is
                    // removed.
                    if (other.isEmpty()) {
                        items.remove(j);
                    }
                }
            }
        }
    }

    /** Returns the levelMax of the main chest entry covering riftLevel, or -1 if none matches. */
    private static int getMainChestRangeMax(int riftLevel) {
        for (var chest : mainChests) {
            if (riftLevel >= chest.levelMin() && riftLevel <= chest.levelMax()) {
                return chest.levelMax();
            }
        }
        return -1;
    }

    private static void generateBudgetRoll(int riftLevel, double waveScale, List<ItemStack> echestItems) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        // Example: base 10, 2 per level, level 6 and scale 0.5 give (10 + 5 × 2) × 0.5 = 10. The
        // result is truncated, with a minimum of 1.
        int budget = Math.max(1, (int)((RiftConstants.rewardBudgetBase()
                + (riftLevel - 1) * RiftConstants.rewardBudgetPerLevel()) * waveScale));

        // Filter eligible budget items by level range
        List<BudgetItem> eligible = new ArrayList<>();
        for (var item : budgetItems) {
            if (riftLevel >= item.levelMin() && riftLevel <= item.levelMax()) {
                eligible.add(item);
            }
        }
        // If no item covers this level, the budget pile stays empty.
        if (eligible.isEmpty()) return;

        // Buy random affordable items until nothing fits the remaining budget
        while (true) {
            // Nothing affordable left → stop, even if budget remains (don't exceed it)
            List<BudgetItem> affordable = new ArrayList<>();
            for (var item : eligible) {
                if (item.cost() <= budget) affordable.add(item);
            }
            // The loop ends once no eligible item costs no more than the budget left, so any
            // leftover budget is dropped.
            if (affordable.isEmpty()) break;

            BudgetItem chosen = affordable.get(rng.nextInt(affordable.size()));
            echestItems.add(new ItemStack(chosen.item(), chosen.count()));
            budget -= chosen.cost();
        }
    }

    /** Fixed (non-budget) pile: the level's supplements. */
    private static void generateSupplements(int riftLevel, List<ItemStack> echestItems) {
        RiftSupplements.roll(riftLevel, echestItems);
    }
}
