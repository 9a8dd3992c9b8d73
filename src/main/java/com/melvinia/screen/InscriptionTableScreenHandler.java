package com.melvinia.screen;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.block.entity.InscriptionTableBlockEntity;
import com.melvinia.component.ModComponents;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.item.GlyphItem;
import com.melvinia.reveal.DiscoveryServer;
import com.melvinia.sigil.PlayerDiscoveredSigils;
import com.melvinia.sigil.SigilForce;
import com.melvinia.sigil.SigilPatternManager;
import com.melvinia.util.PropertyWords;
import com.melvinia.value.SummonCost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Inscription table menu: a 3x3 grid of glyph slots, an output slot and a
 * value-sample slot, plus the player inventory.
 */
public class InscriptionTableScreenHandler extends AbstractContainerMenu {
    /** 0..8 glyph grid, 9 = the output window, 10 = value sample. */
    public static final int OUTPUT_SLOT = 9;
    public static final int SAMPLE_SLOT = 10;
    /**
     * Menu slots 0..10 are the table's own, so player slots start at this index. quickMoveStack
     * relies on that, so the grid, output and sample slots must stay the first ones added.
     */
    public static final int TABLE_SLOTS = 11;

    /** {@link #getSampleValue} sentinels below zero; a non-negative value is
     *  the cost. */
    public static final int SAMPLE_UNPRICED = -1;
    public static final int SAMPLE_UNDISCOVERED = -2;
    public static final int SAMPLE_VETOED = -3;

    private final Player owner;
    private final Container inventory;
    private final Container sample = new SimpleContainer(1);
    /** The backing block entity, null for the bare client-side stand-in. */
    @Nullable private final InscriptionTableBlockEntity blockEntity;
    /** Live sample valuation, split over two synced DataSlots, one 16-bit half
     *  each ({@link PropertyWords#low} / {@link PropertyWords#high}). */
    private final DataSlot sampleValueLow;
    private final DataSlot sampleValueHigh;
    /** State key for {@link #appraiseSample}. */
    private ItemStack lastSample = ItemStack.EMPTY;
    private int lastSampleValue = SAMPLE_UNPRICED;
    /** Whether the Items tab, the only one showing the sample slot, is open. */
    private boolean itemsTabOpen = false;

    /** Client-side constructor (data is synced, not passed). */
    public InscriptionTableScreenHandler(int containerId, Inventory playerInventory) {
        // Ten slots cover grid cells 0..8 plus the output at 9. The sample lives in its own
        // per-menu container, not in the table.
        this(containerId, playerInventory, new SimpleContainer(10), null);
    }

    public InscriptionTableScreenHandler(int containerId, Inventory playerInventory,
                                         Container tableContainer) {
        this(containerId, playerInventory, tableContainer,
                tableContainer instanceof InscriptionTableBlockEntity be ? be : null);
    }

    private InscriptionTableScreenHandler(int containerId, Inventory playerInventory,
                                          Container tableContainer,
                                          @Nullable InscriptionTableBlockEntity blockEntity) {
        super(ModScreenHandlers.INSCRIPTION_TABLE, containerId);
        // The table container must hold at least the grid and the output, 10 slots in all.
        checkContainerSize(tableContainer, 10);
        this.owner = playerInventory.player;
        this.inventory = tableContainer;
        this.blockEntity = blockEntity;
        // This is paired with stopOpen in removed.
        tableContainer.startOpen(playerInventory.player);

        // 3x3 grid; accepts only glyphs.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // The slot index equals the cell number, which is also the pattern index and the
                // bit (1 << cell) in the discovery mask.
                addSlot(new Slot(tableContainer, col + row * 3,
                        InscriptionLayout.slotX(col), InscriptionLayout.slotY(row)) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return stack.getItem() instanceof GlyphItem;
                    }
                });
            }
        }
        // Output window beside the grid: take-only.
        addSlot(new Slot(tableContainer, OUTPUT_SLOT, InscriptionLayout.OUT_X + 2, InscriptionLayout.OUT_Y + 2) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        // Value sample slot, holding a single item; hidden on non-Items tabs.
        addSlot(new Slot(sample, 0, InscriptionLayout.SAMPLE_X, InscriptionLayout.SAMPLE_Y) {
            @Override
            public int getMaxStackSize() {
                return 1;
            }

            @Override
            public boolean isActive() {
                return itemsTabOpen;
            }
        });

        // Polled on every sync; {@link #appraiseSample} only recomputes when
        // the sample stack changes. A standalone (unsynced) slot backs the
        // client stand-in.
        sampleValueLow = addDataSlot(blockEntity != null
                ? new DataSlot() {
                    // A DataSlot syncs only 16 bits, so the value travels as two halves that
                    // getSampleValue rejoins. Only the server side computes, so set does nothing.
                    @Override public int get() { return PropertyWords.low(appraiseSample()); }
                    @Override public void set(int low) { }
                }
                : DataSlot.standalone());
        sampleValueHigh = addDataSlot(blockEntity != null
                ? new DataSlot() {
                    // This calls the same cached appraisal as the low half, so both halves come
                    // from one stored value.
                    @Override public int get() { return PropertyWords.high(appraiseSample()); }
                    @Override public void set(int h) { }
                }
                : DataSlot.standalone());

        // player inventory (3 rows + hotbar)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The three main rows are player inventory slots 9..35. The hotbar, 0..8, follows
                // below.
                addSlot(new Slot(playerInventory, col + row * 9 + 9,
                        InscriptionLayout.INV_X + col * 18, InscriptionLayout.INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, InscriptionLayout.INV_X + col * 18, InscriptionLayout.HOTBAR_Y));
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Every button id is refused.
        return false;
    }

    /**
     * Picks one random pattern cell the player has not discovered and the grid
     * does not already hold, and records it for them. Server-side.
     */
    public boolean revealHintCell(ServerPlayer player, String sigilType) {
        List<SigilForce> pattern = SigilPatternManager.INSTANCE.gridFor(sigilType);
        if (pattern == null) return false;
        int known = PlayerDiscoveredSigils.mask(player, sigilType);
        int[] choices = new int[9];
        int n = 0;
        for (int cell = 0; cell < 9; cell++) {
            if ((known & (1 << cell)) != 0) continue;
            // Already satisfied by a glyph in the grid: nothing to learn there.
            if (GlyphItem.forceOf(inventory.getItem(cell)) == pattern.get(cell)) continue;
            choices[n++] = cell;
        }
        // If every cell is known or already satisfied, nothing is revealed.
        if (n == 0) return false;
        int chosen = choices[player.getRandom().nextInt(n)];
        return ((PlayerDataAccessor) player).melvinia$revealSigilCell(sigilType, chosen);
    }

    /** Whether {@link #revealHintCell} has any cell left to reveal. */
    public boolean hasUsefulHint(ServerPlayer player, String sigilType) {
        List<SigilForce> pattern = SigilPatternManager.INSTANCE.gridFor(sigilType);
        if (pattern == null) return false;
        int known = PlayerDiscoveredSigils.mask(player, sigilType);
        for (int cell = 0; cell < 9; cell++) {
            // These skip rules must match revealHintCell, or this check would disagree with what a
            // reveal can do.
            if ((known & (1 << cell)) != 0) continue;
            if (GlyphItem.forceOf(inventory.getItem(cell)) == pattern.get(cell)) continue;
            return true;
        }
        return false;
    }

    /** Delegates the inscription to the block entity. Server-side. */
    public void inscribe(ServerPlayer player, String sigilType) {
        if (blockEntity != null) blockEntity.inscribe(player, sigilType);
    }

    /** Delegates the ritual inscription to the block entity, passing the
     *  sample slot's item. */
    public void inscribeRitual(ServerPlayer player, String ritualId, String sourceSigil, int chapter) {
        if (blockEntity != null) {
            blockEntity.inscribeRitual(player, ritualId, sourceSigil, chapter, sample.getItem(0));
        }
    }

    /** Shows or hides the sample slot (only the Items tab has it). Set by the
     *  screen on selection. */
    public void setItemsTabOpen(boolean itemsTab) {
        this.itemsTabOpen = itemsTab;
    }

    /** Joins the two synced halves of the sample valuation. */
    public int getSampleValue() {
        return PropertyWords.join(sampleValueLow.get(), sampleValueHigh.get());
    }

    /** Values the sample, recomputing only when the sample stack changes. */
    private int appraiseSample() {
        ItemStack stack = sample.getItem(0);
        // Clearing the key means the same item placed again is valued afresh.
        if (stack.isEmpty()) {
            lastSample = ItemStack.EMPTY;
            lastSampleValue = SAMPLE_UNPRICED;
        } else if (!ItemStack.isSameItemSameComponents(stack, lastSample)) {
            lastSample = stack.copyWithCount(1);
            lastSampleValue = valueFor(stack);
        }
        return lastSampleValue;
    }

    private int valueFor(ItemStack stack) {
        var cost = SummonCost.of(stack);
        // Absent, zero, negative, NaN or infinite costs are not prices. A veto is reported apart
        // from a plain missing price.
        if (cost.isEmpty() || cost.getAsDouble() <= 0 || !Double.isFinite(cost.getAsDouble())) {
            return SummonCost.vetoed(stack) ? SAMPLE_VETOED : SAMPLE_UNPRICED;
        }
        // Items the player has not discovered show no price.
        if (owner instanceof ServerPlayer player && !DiscoveryServer.knows(player, stack.getItem())) {
            return SAMPLE_UNDISCOVERED;
        }
        // Cost is above zero here, so the result is at least 1 and never meets a negative
        // sentinel. For example, 2.1 rounds up to 3.
        return (int) Math.ceil(cost.getAsDouble());
    }

    /**
     * Applies the selected sigil to the grid: known cells get their pattern's
     * glyph, replaced glyphs go home. A null or unknown sigil clears the grid.
     * Only broadcasts when something changed.
     */
    public void onSigilSelect(ServerPlayer player, String sigilType) {
        // A null sigil, or one with no discovered cells, yields a null pattern, so the whole grid
        // is cleared.
        int known = sigilType == null ? 0 : PlayerDiscoveredSigils.mask(player, sigilType);
        var pattern = known == 0 ? null
                : SigilPatternManager.INSTANCE.gridFor(sigilType);
        // The container is marked dirty and the state broadcast only when a glyph actually moved.
        if (reconcileGrid(player, pattern, known)) {
            inventory.setChanged();
            broadcastFullState();
        }
    }

    /**
     * Routes wrong glyphs home and lays in-pattern glyphs from the player's
     * inventory, for the known cells only. A null pattern routes every glyph
     * home.
     */
    private boolean reconcileGrid(ServerPlayer player,
                                  @Nullable List<SigilForce> pattern,
                                  int known) {
        boolean changed = false;
        for (int cell = 0; cell < 9; cell++) {
            // Unknown cells are left alone; a cell already holding the wanted
            // force is kept.
            if (pattern != null && (known & (1 << cell)) == 0) continue;
            SigilForce wanted = pattern == null ? null : pattern.get(cell);
            if (GlyphItem.forceOf(inventory.getItem(cell)) == wanted) continue;
            ItemStack old = inventory.getItem(cell);
            if (!old.isEmpty()) {
                inventory.setItem(cell, ItemStack.EMPTY);
                // The old glyph's force differs from the wanted one, so takeOne below cannot pick
                // it straight back up.
                giveBack(player, old);
                changed = true;
            }
            if (wanted != null) {
                ItemStack glyph = takeOne(player.getInventory(), wanted);
                // If the player carries no glyph of that force, the cell stays empty.
                if (!glyph.isEmpty()) {
                    inventory.setItem(cell, glyph);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Refills the whole grid from the player's glyphs, using the weakest
     *  carried potency tier that meets {@code required} (ten per tier) and has
     *  at least nine glyphs; failing that, the strongest carried glyphs.
     *
     *  @return whether the grid changed */
    public boolean autoFillRitual(ServerPlayer player, int required) {
        Inventory inv = player.getInventory();
        // A TreeMap iterates potencies in ascending order, so the first match below is the weakest
        // tier that qualifies.
        Map<Integer, Integer> stocks = new TreeMap<>();
        List<ItemStack> glyphs = new ArrayList<>(inv.getNonEquipmentItems());
        // Grid glyphs go home before the refill, so they count towards their tier too.
        for (int cell = 0; cell < 9; cell++) glyphs.add(inventory.getItem(cell));
        for (ItemStack stack : glyphs) {
            if (stack.isEmpty() || GlyphItem.forceOf(stack) == null) continue;
            Integer carried = stack.get(ModComponents.GLYPH_POTENCY);
            // A glyph without a potency component counts as potency(0). takeOneGlyph must use the
            // same default, or the chosen tier could not be found.
            stocks.merge(carried != null ? carried : InkPotencyManager.potency(0),
                    stack.getCount(), Integer::sum);
        }
        int lay = -1; // -1: take the strongest carried
        for (var stock : stocks.entrySet()) {
            // Ten per tier: for required 25, tier 3 (30) qualifies and tier 2 (20) does not. Nine
            // glyphs are needed so every cell can be filled.
            if (stock.getKey() * 10 >= required
                    && stock.getValue() >= 9) {
                lay = stock.getKey();
                break;
            }
        }
        // Every grid glyph goes home first, then the cell is refilled.
        boolean changed = false;
        for (int cell = 0; cell < 9; cell++) {
            ItemStack old = inventory.getItem(cell);
            if (!old.isEmpty()) {
                inventory.setItem(cell, ItemStack.EMPTY);
                // The glyph goes home before the refill, so a returned glyph of the chosen tier
                // can be laid straight back in.
                giveBack(player, old);
                changed = true;
            }
            ItemStack glyph = takeOneGlyph(inv, lay);
            if (!glyph.isEmpty()) {
                inventory.setItem(cell, glyph);
                changed = true;
            }
        }
        return changed;
    }

    private ItemStack takeOneGlyph(Inventory inv, int tier) {
        int bestPotency = -1, bestSlot = -1;
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack s = inv.getNonEquipmentItems().get(i);
            if (s.isEmpty() || GlyphItem.forceOf(s) == null) continue;
            Integer storedTier = s.get(ModComponents.GLYPH_POTENCY);
            int t = storedTier != null ? storedTier : InkPotencyManager.potency(0);
            if (tier >= 0) {
                if (t == tier) return s.split(1); // exact tier required; never accept off-tier
                continue;
            }
            // No tier given: take the strongest glyph.
            if (t > bestPotency) {
                bestPotency = t;
                bestSlot = i;
            }
        }
        if (bestSlot < 0) return ItemStack.EMPTY;
        return inv.getNonEquipmentItems().get(bestSlot).split(1);
    }

    /** Stores {@code glyph} in the player's inventory, dropping whatever does
     *  not fit at their feet. */
    private void giveBack(ServerPlayer player, ItemStack glyph) {
        Inventory inv = player.getInventory();
        // The first pass only tops up stacks with the same item and components, up to their max
        // size.
        for (int i = 0; i < inv.getNonEquipmentItems().size() && !glyph.isEmpty(); i++) {  // merge into existing stacks first
            ItemStack s = inv.getNonEquipmentItems().get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, glyph)
                    && s.getCount() < s.getMaxStackSize()) {
                int move = Math.min(glyph.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(move);
                glyph.shrink(move);
            }
        }
        for (int i = 0; i < inv.getNonEquipmentItems().size() && !glyph.isEmpty(); i++) {
            // copyAndClear empties the glyph, so this pass stops after the first empty slot it
            // fills.
            if (inv.getNonEquipmentItems().get(i).isEmpty()) inv.getNonEquipmentItems().set(i, glyph.copyAndClear());
        }
        // Full inventory: the leftover is dropped.
        if (!glyph.isEmpty()) player.drop(glyph, false, Prediction.SERVER_ONLY);
    }

    /** Removes a single glyph of the given element from the player's inventory
     *  and returns it (empty if none). */
    private ItemStack takeOne(Inventory inv, SigilForce force) {
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            if (GlyphItem.forceOf(inv.getNonEquipmentItems().get(i)) != force) continue;
            ItemStack split = inv.getNonEquipmentItems().get(i).split(1);
            if (inv.getNonEquipmentItems().get(i).isEmpty()) inv.getNonEquipmentItems().set(i, ItemStack.EMPTY);
            return split;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            // Table slots go to the player slots. With reverse set to true, filling starts from
            // the end of the range, which is the hotbar.
            if (index < TABLE_SLOTS) {
                // table -> player inventory (vanilla [TABLE_SLOTS, size))
                if (!moveItemStackTo(stack, TABLE_SLOTS, slots.size(), true)) return ItemStack.EMPTY;
            } else if (stack.getItem() instanceof GlyphItem) {
                // Glyphs go onto the grid.
                if (!moveItemStackTo(stack, 0, 9, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(stack, SAMPLE_SLOT, SAMPLE_SLOT + 1, false)) {
                return ItemStack.EMPTY; // anything else funnels into the value-sample slot
            }
            if (stack.isEmpty()) {
                // A fully moved stack leaves its source slot cleared.
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return result;
    }

    @Override
    public void removed(Player player) {
        // The sample goes back to the player, server-side only; the grid
        // stays in the table.
        if (!player.level().isClientSide()) {
            // This runs only on the server, so the sample is handed back once and not duplicated
            // on the client.
            clearContainer(player, this.sample);
        }
        super.removed(player);
        inventory.stopOpen(player);
    }

    @Override
    public boolean stillValid(Player player) {
        return inventory.stillValid(player);
    }
}
