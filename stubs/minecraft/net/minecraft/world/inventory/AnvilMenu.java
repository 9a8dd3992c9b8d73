// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * The anvil: slot 0 the item, 1 the addition (same item or enchanted book), 2 the result; cost in levels.
 * Simplified rules: a same item adds its durability (+2 levels), enchantments merge up to their max level
 * (+level each), a rename costs 1; the inputs' prior work (repair_cost) is added, and the result's doubles plus one;
 * 40 levels or more is too expensive (AnvilScreenHandlerMixin lifts that).
 */
public class AnvilMenu extends AbstractContainerMenu {
    private final Container inputSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            slotsChanged(this);
        }
    };
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;
    private final Player player;
    private final DataSlot cost = DataSlot.standalone();
    private int repairItemCountCost;
    private String itemName;

    public AnvilMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                return (player.hasInfiniteMaterials() || player.experienceLevel >= cost.get()) && cost.get() > 0 && hasItem();
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                AnvilMenu.this.onTake(player, stack);
            }
        });
        CraftingMenu.addPlayerSlots(this, inventory, 8, 84);
        addDataSlot(cost);
    }

    public int getCost() {
        return cost.get();
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container == inputSlots) createResult();
    }

    /**
     * Accepts any name unchanged and always returns true, unlike the game's anvil, which filters
     * and length-limits the name and can refuse it.
     */
    public boolean setItemName(String name) {
        this.itemName = name;
        createResult();
        return true;
    }

    public void createResult() {
        createResultInternal();
    }

    private void createResultInternal() {
        ItemStack left = inputSlots.getItem(0);
        ItemStack right = inputSlots.getItem(1);
        int levels = 0;
        repairItemCountCost = 0;
        if (left.isEmpty()) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            cost.set(0);
            return;
        }
        ItemStack result = left.copy();
        if (!right.isEmpty()) {
            boolean book = right.is(Items.ENCHANTED_BOOK);
            // Only the same item or an enchanted book is accepted here; the game also accepts a
            // repair material, such as an ingot for a tool, and uses up several of them.
            if (!book && !right.is(left.getItem())) {
                resultSlots.setItem(0, ItemStack.EMPTY);
                cost.set(0);
                return;
            }
            if (!book && result.isDamageableItem() && right.isDamageableItem()) {
                int left2 = result.getMaxDamage() - result.getDamageValue();
                int right2 = right.getMaxDamage() - right.getDamageValue();
                result.setDamageValue(Math.max(0, result.getMaxDamage() - (left2 + right2 + result.getMaxDamage() * 12 / 100)));
                levels += 2;
            }
            ItemEnchantments adding = EnchantmentHelper.getEnchantmentsForCrafting(right);
            ItemEnchantments.Mutable merged = new ItemEnchantments.Mutable(result.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
            // Every enchantment on the addition is merged; the game skips enchantments the item
            // cannot take or that clash with ones already on it.
            for (var e : adding.entrySet()) {
                int have = merged.getLevel(e.getKey());
                int level = have == e.getIntValue() ? have + 1 : Math.max(have, e.getIntValue());
                level = Math.min(level, e.getKey().value().getMaxLevel());
                merged.set(e.getKey(), level);
                levels += level;
            }
            result.set(DataComponents.ENCHANTMENTS, merged.toImmutable());
            repairItemCountCost = 1;
        }
        if (itemName != null && !itemName.isBlank()) {
            if (!itemName.equals(left.getHoverName().getString())) {
                levels += 1;
                result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
            }
        } else if (left.has(DataComponents.CUSTOM_NAME)) {
            levels += 1;
            result.remove(DataComponents.CUSTOM_NAME);
        }
        int priorWork = left.getOrDefault(DataComponents.REPAIR_COST, 0) + right.getOrDefault(DataComponents.REPAIR_COST, 0);
        cost.set(priorWork + levels);
        if (levels <= 0) result = ItemStack.EMPTY;
        if (priorWork + levels >= 40 && !player.hasInfiniteMaterials()) result = ItemStack.EMPTY;
        if (!result.isEmpty()) result.set(DataComponents.REPAIR_COST,
                Math.max(left.getOrDefault(DataComponents.REPAIR_COST, 0), right.getOrDefault(DataComponents.REPAIR_COST, 0)) * 2 + 1);
        resultSlots.setItem(0, result);
        broadcastChanges();
    }

    protected void onTake(Player player, ItemStack stack) {
        if (!player.hasInfiniteMaterials()) player.giveExperienceLevels(-cost.get());
        int used = repairItemCountCost;
        // The anvil block itself is never damaged here, unlike the game, where each use has a
        // chance to wear it down or break it.
        inputSlots.setItem(0, ItemStack.EMPTY);
        if (used > 0) {
            ItemStack right = inputSlots.getItem(1);
            right.shrink(used);
            inputSlots.setItem(1, right.isEmpty() ? ItemStack.EMPTY : right);
        } else {
            inputSlots.setItem(1, ItemStack.EMPTY);
        }
        cost.set(0);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, inputSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the plain anvil block keeps the menu open here; the game accepts any block in its
        // anvil tag, including chipped and damaged anvils.
        return stillValid(access, player, BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace("anvil")).orElse(null));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        boolean moved = index < 3 ? moveItemStackTo(stack, 3, 39, true) : moveItemStackTo(stack, 0, 2, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return copy;
    }
}
