/*
 * Builds the shelf menu: a 4-by-12 grid of glyph slots, then 27 main-inventory and 9 hotbar slots,
 * then 48 data slots. The server constructor backs the grid with the desk and computes the data
 * values from it. The client constructor uses an empty container and plain data. Shift-click sends
 * grid items to the player, and sends player glyphs to the one grid slot matching their tier and
 * force.
 */
package com.melvinia.screen;

import com.melvinia.block.entity.ScribesDeskBlockEntity;
import com.melvinia.item.ModItems;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The shelf: each row holds one glyph tier, each column one force ({@link ModItems#GLYPHS}
 * index). A slot only accepts the glyph of its own (tier, force), and shift-click routes
 * a glyph to that slot.
 *
 * Server side ({@link ScribesDeskBlockEntity} present) reports the per-slot counts through
 * the data slots; the client (no desk) uses a plain container of the same size.
 */
public class ScribesShelfScreenHandler extends AbstractContainerMenu {
    /**
     * Four tiers times twelve forces. The grid slots are added first, so menu indices below GRID
     * are the grid and the rest belong to the player.
     */
    public static final int GRID = 48;

    @Nullable public final ScribesDeskBlockEntity desk;
    private final Container inventory;

    public ScribesShelfScreenHandler(int syncId, Inventory playerInventory) {
        // The container has GRID + 2 entries because grid slots begin at container index 2.
        // Indices 0 and 1 get no slot here.
        this(syncId, playerInventory, null, new SimpleContainer(GRID + 2), new SimpleContainerData(GRID));
    }

    public ScribesShelfScreenHandler(int syncId, Inventory playerInventory, ScribesDeskBlockEntity desk) {
        this(syncId, playerInventory, desk, desk, serverDelegate(desk));
    }

    private ScribesShelfScreenHandler(int syncId, Inventory playerInventory, @Nullable ScribesDeskBlockEntity desk,
            Container shelf, ContainerData delegate) {
        super(ModScreenHandlers.SCRIBES_SHELF, syncId);
        this.desk = desk;
        this.inventory = shelf;
        // Matched by stopOpen in removed.
        shelf.startOpen(playerInventory.player);

        // Shelf slots start at container index 2.
        for (int tier = 0; tier < 4; tier++) {
            for (int force = 0; force < 12; force++) {
                final int f = force;
                final int t = tier;
                // Example: tier 1, force 3 uses container index 2 + 12 + 3 = 17, drawn at (63,
                // 37). Its menu index is 15.
                addSlot(new Slot(shelf, 2 + tier * 12 + force, 9 + force * 18, 19 + tier * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return stack.is(ModItems.GLYPHS[f]) && ScribesDeskBlockEntity.tierOfGlyph(stack) == t;
                    }
                });
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the three main rows. The hotbar, indices 0 to 8,
                // is added last.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 36 + col * 18, 108 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 36 + col * 18, 162));
        }
        addDataSlots(delegate);
    }

    private static ContainerData serverDelegate(ScribesDeskBlockEntity desk) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // The menu index is split into force (column) and tier (row). Index 13 reads
                // shelfCount(1, 1).
                return desk.shelfCount(index % 12, index / 12);
            }

            // Writes are dropped, because every read is taken from the desk.
            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return GRID;
            }
        };
    }

    private static int glyphForceOf(ItemStack stack) {
        for (int force = 0; force < 12; force++) {
            if (stack.is(ModItems.GLYPHS[force])) return force;
        }
        // Returns -1 for any item that is not one of the twelve glyphs.
        return -1;
    }

    /** Merges as much of the stack as fits (up to 64) into the given shelf slot. */
    private boolean depositToShelf(ItemStack stack, int column) {
        Slot slot = slots.get(column);
        ItemStack existing = slot.getItem();
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) return false;
        // The cap is a fixed 64. Example: 60 held and 10 offered gives room 4, so the slot becomes
        // 64 and 6 stay in the stack.
        int room = 64 - existing.getCount();
        if (room <= 0) return false;
        int moved = Math.min(room, stack.getCount());
        ItemStack merged = stack.copyWithCount(existing.getCount() + moved);
        stack.shrink(moved);
        slot.setByPlayer(merged);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot clicked = slots.get(index);
        if (clicked == null || !clicked.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = clicked.getItem();
        ItemStack snapshot = stack.copy();

        if (index < GRID) {
            // Searches the player slots from the hotbar end. Returns EMPTY if nothing could move.
            if (!moveItemStackTo(stack, GRID, slots.size(), true)) return ItemStack.EMPTY;
            clicked.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
            return snapshot;
        } else {
            // Back to its column; anything unfit stays put rather than falling into the
            // wrong drawer.
            int force = glyphForceOf(snapshot);
            if (force < 0) return ItemStack.EMPTY;
            // Example: tier 2, force 5 targets menu slot 29. The slot's mayPlace is not consulted
            // on this path.
            if (!depositToShelf(stack, ScribesDeskBlockEntity.tierOfGlyph(snapshot) * 12 + force)) {
                return ItemStack.EMPTY;
            }
        }

        // A partly moved stack stays in its slot, and setChanged records the smaller count.
        if (stack.isEmpty()) clicked.setByPlayer(ItemStack.EMPTY);
        else clicked.setChanged();
        return snapshot;
    }

    @Override
    public boolean stillValid(Player player) {
        return inventory.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Closes what the constructor opened, after the base class has finished its own cleanup.
        inventory.stopOpen(player);
    }
}
