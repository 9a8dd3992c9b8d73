// Stand-in for Minecraft 26.x (common side): slot 0 input, 1 fuel, 2 result; smelts with the level's smelting recipes.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity implements Container {
    /**
     * Every smelt takes this fixed 200 ticks in this stub, while Minecraft uses the matched
     * recipe's own cooking time.
     */
    private static final int COOK_TIME = 200;
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    int litTimeRemaining;
    int litTotalTime;
    int cookingTimer;
    int cookingTotalTime = COOK_TIME;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    private boolean isLit() { return litTimeRemaining > 0; }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit();
        boolean changed = false;
        if (furnace.isLit()) furnace.litTimeRemaining--;
        ItemStack input = furnace.items.get(0), fuel = furnace.items.get(1);
        if (furnace.isLit() || !fuel.isEmpty() && !input.isEmpty()) {
            SingleRecipeInput in = new SingleRecipeInput(input);
            ItemStack result = input.isEmpty() ? ItemStack.EMPTY
                : level.recipeAccess().getRecipeFor(RecipeType.SMELTING, in, level).map(h -> h.value().assemble(in)).orElse(ItemStack.EMPTY);
            ItemStack out = furnace.items.get(2);
            boolean canBurn = !result.isEmpty() && (out.isEmpty()
                || ItemStack.isSameItemSameComponents(out, result) && out.getCount() + result.getCount() <= out.getMaxStackSize());
            if (!furnace.isLit() && canBurn) {
                furnace.litTimeRemaining = furnace.litTotalTime = level.fuelValues().burnDuration(fuel);
                if (furnace.isLit()) {
                    // Only one fuel item is removed here, while Minecraft puts the fuel's crafting
                    // remainder into the emptied slot, so a lava bucket leaves a bucket there but
                    // leaves nothing here.
                    fuel.shrink(1);
                    changed = true;
                }
            }
            if (furnace.isLit() && canBurn) {
                if (++furnace.cookingTimer >= furnace.cookingTotalTime) {
                    furnace.cookingTimer = 0;
                    furnace.cookingTotalTime = COOK_TIME;
                    // No recipe use is recorded in this stub, while Minecraft records it so that
                    // experience is awarded when the result is taken.
                    if (out.isEmpty()) furnace.items.set(2, result.copy());
                    else out.grow(result.getCount());
                    input.shrink(1);
                    changed = true;
                }
            } else furnace.cookingTimer = 0;
        } else if (furnace.cookingTimer > 0) furnace.cookingTimer = Math.max(0, furnace.cookingTimer - 2);
        if (wasLit != furnace.isLit()) {
            changed = true;
            level.setBlock(pos, state.setValue(AbstractFurnaceBlock.LIT, furnace.isLit()), 3);
        }
        if (changed) furnace.setChanged();
    }

    @Override protected void loadAdditional(ValueInput input) {
        items = NonNullList.withSize(3, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        cookingTimer = input.getIntOr("cooking_time_spent", 0);
        cookingTotalTime = input.getIntOr("cooking_total_time", COOK_TIME);
        litTimeRemaining = input.getIntOr("lit_time_remaining", 0);
        litTotalTime = input.getIntOr("lit_total_time", 0);
    }
    @Override protected void saveAdditional(ValueOutput output) {
        output.putInt("cooking_time_spent", cookingTimer);
        output.putInt("cooking_total_time", cookingTotalTime);
        output.putInt("lit_time_remaining", litTimeRemaining);
        output.putInt("lit_total_time", litTotalTime);
        ContainerHelper.saveAllItems(output, items);
    }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }
    @Override public ItemStack removeItem(int slot, int amount) { return ContainerHelper.removeItem(items, slot, amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }
    @Override public void setItem(int slot, ItemStack stack) {
        boolean same = !stack.isEmpty() && ItemStack.isSameItemSameComponents(items.get(slot), stack);
        items.set(slot, stack);
        if (slot == 0 && !same) {
            cookingTotalTime = COOK_TIME;
            cookingTimer = 0;
            setChanged();
        }
    }
    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
    @Override public void clearContent() { items.clear(); }
}
