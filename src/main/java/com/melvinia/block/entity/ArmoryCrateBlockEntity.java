/*
 * Keeps 27 item stacks in one list and exposes it as a Container and a MenuProvider, so the menu
 * from createMenu and hoppers both read and write that same list. canPlaceItem, through accepts,
 * is the check that lets only stacks carrying CLASS_DATA in. Changes call setChanged so the list
 * is written by saveAdditional and rebuilt by loadAdditional.
 */
package com.melvinia.block.entity;

import com.melvinia.component.ModComponents;
import com.melvinia.screen.ArmoryCrateScreenHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The Armory Crate: 27 slots, like a single chest, that hold only class items (items carrying
 * CLASS_DATA), whether put in by hand or by a hopper.
 */
public class ArmoryCrateBlockEntity extends BlockEntity implements MenuProvider, Container {
    /**
     * getContainerSize reports this, and both the starting list and the one built on load are this
     * long, so slot indices run 0 to 26.
     */
    public static final int SIZE = 27;

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);

    public ArmoryCrateBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARMORY_CRATE, pos, state);
    }

    /** Only class items go in. */
    public static boolean accepts(ItemStack stack) {
        return stack.has(ModComponents.CLASS_DATA);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melvinia.armory_crate");
    }

    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory inv, Player player) {
        // The menu gets this block entity as its container, so whatever the screen moves lands in
        // this same items list.
        return new ArmoryCrateScreenHandler(syncId, inv, this);
    }

    // ---- Container implementation ----

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        // Returns false at the first non-empty slot and true only after all 27 are empty.
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // ContainerHelper splits up to amount off the slot; setChanged runs only if something came
        // out, so an empty slot or an amount of 0 leaves the save state untouched.
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Empties the slot and hands back its stack without calling setChanged.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Stores the stack as given, without checking accepts, then trims that same stored stack
        // to the limit: 70 of an item that stacks to 64 becomes 64.
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return accepts(stack);
    }

    @Override
    public boolean stillValid(Player player) {
        // Vanilla check that this block entity is still in its level and the player is close
        // enough to it.
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        // Empties every slot without calling setChanged.
        items.clear();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Writes each non-empty slot together with its slot index.
        ContainerHelper.saveAllItems(output, items);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A fresh list means slots absent from the save load as empty.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
    }
}
