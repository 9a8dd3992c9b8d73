/*
 * Menu for the scribe's desk, holding two desk slots (vellum and an ink dish), the player's 36
 * inventory slots and 29 synced ints. On the server the ints come from a delegate that reads the
 * desk and the player's glyph progress each time they are queried. On the client a plain
 * SimpleContainerData receives them through addDataSlots, and the accessors below read them back.
 * Ink selection arrives as button ids 20 to 23 and is applied only on the server.
 */
package com.melvinia.screen;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.block.entity.ScribesDeskBlockEntity;
import com.melvinia.item.ModItems;

import net.minecraft.server.level.ServerPlayer;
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

public class ScribesDeskScreenHandler extends AbstractContainerMenu {

    // Property indices
    public static final int PROP_WELL_0 = 0;        // +tier: well total
    /**
     * Layout of the 29 ints: 0-3 hold one well per ink tier, 4 the active ink, 5-16 one shelf cell
     * per slot and 17-28 one progress value per force.
     */
    public static final int PROP_ACTIVE_INK = 4;
    public static final int PROP_SHELF_0 = 5;       // +slot
    public static final int PROP_PROGRESS_0 = 17;   // +force
    /**
     * 17 + 12 = 29, so widening any range means shifting the indices after it and this count
     * together.
     */
    public static final int PROP_COUNT = 29;

    // Button ids
    public static final int BTN_SELECT_INK_0 = 20;  // +tier

    @Nullable
    public final ScribesDeskBlockEntity desk;
    private final Container inventory;
    private final ContainerData properties;

    /** Client-side constructor. */
    public ScribesDeskScreenHandler(int syncId, Inventory playerInv) {
        // The client has no desk, so the two-slot container only gives the slots somewhere to hold
        // items, and the data array is filled by server sync.
        this(syncId, playerInv, null,
                new SimpleContainer(2),
                new SimpleContainerData(PROP_COUNT));
    }

    /** Server-side constructor. */
    public ScribesDeskScreenHandler(int syncId, Inventory playerInv, ScribesDeskBlockEntity desk) {
        this(syncId, playerInv, desk, desk, serverDelegate(desk, playerInv.player));
        // This runs after the delegating constructor, so slots, startOpen and data registration
        // are already done; quickMoveStack makes the same call when ink lands in the dish.
        desk.dissolveFill();
    }

    private ScribesDeskScreenHandler(int syncId, Inventory playerInv, @Nullable ScribesDeskBlockEntity desk,
                                     Container inventory, ContainerData properties) {
        super(ModScreenHandlers.SCRIBES_DESK, syncId);
        this.desk = desk;
        this.inventory = inventory;
        this.properties = properties;

        // Paired with stopOpen in removed().
        inventory.startOpen(playerInv.player);

        // 0: vellum
        addSlot(new Slot(inventory, 0, 55, 9) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.is(ModItems.VELLUM); }
        });
        // 1: ink dish
        addSlot(new Slot(inventory, 1, 118, 9) {
            @Override public boolean mayPlace(ItemStack stack) {
                return ScribesDeskBlockEntity.inkTierOf(stack) >= 0;
            }
        });

        // Player inventory: 3×9 at y=108, hotbar 4px lower
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInv, col + row * 9 + 9, 5 + col * 18, 108 + row * 18));
        // The hotbar is added last, so menu indices are 0-1 for the desk, 2-28 for the main
        // inventory (player slots 9-35) and 29-37 for the hotbar (player slots 0-8);
        // quickMoveStack depends on this split.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInv, col, 5 + col * 18, 162));

        addDataSlots(properties);
    }

    /** Live server delegate: reads the desk and player data directly; set() is a no-op. */
    private static ContainerData serverDelegate(ScribesDeskBlockEntity desk, Player player) {
        var access = (PlayerDataAccessor) player;
        return new ContainerData() {
            @Override public int get(int index) {
                // Example: index 7 is below 17, so it returns shelfRoomFor(2, activeInk()), while
                // index 20 falls through to glyph progress for force 3.
                if (index < PROP_ACTIVE_INK) return desk.well(index);
                if (index == PROP_ACTIVE_INK) return desk.activeInk();
                if (index < PROP_SHELF_0 + 12) return desk.shelfRoomFor(index - PROP_SHELF_0, desk.activeInk());
                return access.melvinia$getGlyphProgress(index - PROP_PROGRESS_0);
            }
            @Override public void set(int index, int value) { /* server-authoritative */ }
            @Override public int getCount() { return PROP_COUNT; }
        };
    }

    public int well(int tier) { return properties.get(PROP_WELL_0 + tier); }
    public int activeInk() { return properties.get(PROP_ACTIVE_INK); }
    public int shelfCell(int slot) { return properties.get(PROP_SHELF_0 + slot); }
    public int progress(int force) { return properties.get(PROP_PROGRESS_0 + force); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Client menus have no desk, so clicks act only on the server, and any id outside 20-23 is
        // rejected.
        if (desk != null && player instanceof ServerPlayer) {
            if (id >= BTN_SELECT_INK_0 && id < BTN_SELECT_INK_0 + 4) {
                desk.selectInk(id - BTN_SELECT_INK_0);
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        Slot source = this.slots.get(slot);
        if (source == null || !source.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = source.getItem();
        ItemStack copy = stack.copy();
        if (slot < 2) {
            // Desk items go into player range 2-37, searched backwards so the hotbar fills first.
            if (!this.moveItemStackTo(stack, 2, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (copy.is(ModItems.VELLUM)) {
            if (!this.moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (ScribesDeskBlockEntity.inkTierOf(copy) >= 0) {
            if (!this.moveItemStackTo(stack, 1, 2, false)) return ItemStack.EMPTY;
            // Reached only when ink actually moved into the dish.
            if (desk != null) desk.dissolveFill();
        } else {
            // Other player items have no target here; returning EMPTY ends the shift-click.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            source.setByPlayer(ItemStack.EMPTY);
        } else {
            source.setChanged();
        }
        // The pre-move copy signals that something moved; EMPTY is returned whenever the target
        // range took nothing.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return this.inventory.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        this.inventory.stopOpen(player);
    }
}
