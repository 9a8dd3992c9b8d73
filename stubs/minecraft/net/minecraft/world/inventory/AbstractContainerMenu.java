// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.jspecify.annotations.Nullable;

/**
 * A menu: slots over containers, synced ints and the stack on the cursor. On the server a
 * {@link ContainerSynchronizer} (set by ServerPlayer) receives what broadcastChanges finds changed;
 * the client copy is filled by initializeContents / setItem / setData from the packets.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int QUICKCRAFT_TYPE_CHARITABLE = 0;
    public static final int QUICKCRAFT_TYPE_GREEDY = 1;
    public static final int QUICKCRAFT_TYPE_CLONE = 2;
    public static final int QUICKCRAFT_HEADER_START = 0;
    public static final int QUICKCRAFT_HEADER_CONTINUE = 1;
    public static final int QUICKCRAFT_HEADER_END = 2;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final @Nullable MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;
    private int stateId;
    private int quickcraftType = -1;
    private int quickcraftStatus;
    private final Set<Slot> quickcraftSlots = new HashSet<>();
    private @Nullable ContainerSynchronizer synchronizer;
    private final List<ContainerListener> containerListeners = new ArrayList<>();

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** Null for menus that are never opened by type (the player's inventory menu). */
    public @Nullable MenuType<?> getType() {
        return menuType;
    }

    protected static void checkContainerSize(Container container, int min) {
        if (container.getContainerSize() < min) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + min);
        }
    }

    /** Within 8 blocks of the menu's block, which must still be there (a null block checks only the distance). */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, @Nullable Block block) {
        // A fixed 8-block radius here; the game uses the player's block interaction range.
        return access.evaluate((level, pos) -> (block == null || level.getBlockState(pos).is(block))
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    // ---- sync ----

    /** Set by ServerPlayer when the menu opens; sends the full state right away. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        broadcastFullState();
    }

    /** Told of each slot change that broadcastChanges finds (ServerPlayer adds its own). */
    public void addSlotListener(ContainerListener listener) {
        containerListeners.add(listener);
    }

    public void broadcastFullState() {
        for (int i = 0; i < slots.size(); i++) lastSlots.set(i, slots.get(i).getItem().copy());
        lastCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            dataSlots.get(i).checkAndClearUpdateFlag();
            data[i] = dataSlots.get(i).get();
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, lastSlots.stream().map(ItemStack::copy).toList(), lastCarried.copy(), data);
    }

    /** Sends every slot, the carried stack and every data slot that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                for (ContainerListener listener : containerListeners) listener.slotChanged(this, i, copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy.copy());
            }
        }
        if (!ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, lastCarried.copy());
        }
        // Data slot changes go only to the synchronizer here; in the game listeners are also told
        // of them.
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            if (slot.checkAndClearUpdateFlag() && synchronizer != null) synchronizer.sendDataChange(this, i, slot.get());
        }
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** Client side: the full contents from the server. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    /** Client side: one slot from the server. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    /** Client side: one data slot from the server. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    // ---- behaviour the menus override ----

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    /** The menu closes: the carried stack goes back to the player (or is dropped). */
    public void removed(Player player) {
        // This runs on either side here; the game returns the carried stack only for a server
        // player.
        if (!carried.isEmpty()) {
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(carried);
            else player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (stack.isEmpty()) continue;
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(stack);
            else player.drop(stack, false);
        }
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    // ---- clicks ----

    public static int getQuickcraftType(int button) {
        return button >> 2 & 3;
    }

    public static int getQuickcraftHeader(int button) {
        return button & 3;
    }

    public static boolean isValidQuickcraftType(int type, Player player) {
        return type == QUICKCRAFT_TYPE_CHARITABLE || type == QUICKCRAFT_TYPE_GREEDY
                || type == QUICKCRAFT_TYPE_CLONE && player.hasInfiniteMaterials();
    }

    public static int getQuickCraftPlaceCount(Set<Slot> slots, int type, ItemStack stack) {
        return switch (type) {
            case QUICKCRAFT_TYPE_CHARITABLE -> stack.getCount() / Math.max(1, slots.size());
            case QUICKCRAFT_TYPE_GREEDY -> 1;
            default -> stack.getMaxStackSize();
        };
    }

    /** A stack can go into the slot: it is empty or holds the same item with room left. */
    public static boolean canItemQuickReplace(@Nullable Slot slot, ItemStack stack, boolean ignoreSize) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (ignoreSize ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    public boolean isValidSlotIndex(int index) {
        return index == -1 || index == SLOT_CLICKED_OUTSIDE || index >= 0 && index < slots.size();
    }

    /** A click from the player (sent by the client's game mode); runs the vanilla click rules. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_CRAFT) {
            quickCraft(slotId, button, player);
            return;
        }
        if (quickcraftStatus != 0) {
            resetQuickCraft();
            return;
        }
        switch (input) {
            case PICKUP, QUICK_MOVE -> {
                if (slotId == SLOT_CLICKED_OUTSIDE) {
                    if (!carried.isEmpty()) {
                        if (button == 0) {
                            player.drop(carried, true);
                            carried = ItemStack.EMPTY;
                        } else if (button == 1) {
                            player.drop(carried.split(1), true);
                        }
                    }
                } else if (input == ContainerInput.QUICK_MOVE) {
                    if (slotId < 0) return;
                    Slot slot = slots.get(slotId);
                    if (!slot.mayPickup(player)) return;
                    // Repeats while the slot still holds the same item (e.g. shift-click crafting).
                    for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved);
                            moved = quickMoveStack(player, slotId)) {
                    }
                } else {
                    if (slotId < 0) return;
                    // Any button but 0 acts as a right click here; the game ignores PICKUP clicks
                    // unless the button is 0 or 1.
                    pickup(slots.get(slotId), button == 0, player);
                }
            }
            case SWAP -> {
                if (slotId < 0 || !(button >= 0 && button < 9 || button == 40)) return;
                Slot slot = slots.get(slotId);
                Inventory inventory = player.getInventory();
                ItemStack fromInv = inventory.getItem(button);
                ItemStack inSlot = slot.getItem();
                if (fromInv.isEmpty() && inSlot.isEmpty()) return;
                if (fromInv.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inventory.setItem(button, inSlot);
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, inSlot);
                    }
                } else if (inSlot.isEmpty()) {
                    if (slot.mayPlace(fromInv)) {
                        int max = slot.getMaxStackSize(fromInv);
                        slot.setByPlayer(fromInv.getCount() > max ? fromInv.split(max) : fromInv);
                        if (fromInv.getCount() <= max) inventory.setItem(button, ItemStack.EMPTY);
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(fromInv) && fromInv.getCount() <= slot.getMaxStackSize(fromInv)) {
                    slot.setByPlayer(fromInv);
                    inventory.setItem(button, inSlot);
                    slot.onTake(player, inSlot);
                }
            }
            case CLONE -> {
                if (player.hasInfiniteMaterials() && carried.isEmpty() && slotId >= 0 && slots.get(slotId).hasItem()) {
                    ItemStack stack = slots.get(slotId).getItem();
                    carried = stack.copyWithCount(stack.getMaxStackSize());
                }
            }
            case THROW -> {
                if (carried.isEmpty() && slotId >= 0) {
                    Slot slot = slots.get(slotId);
                    int amount = button == 0 ? 1 : slot.getItem().getCount();
                    // The stack is taken once here; when throwing the whole stack, the game keeps
                    // taking while the slot refills with the same item, as crafting results do.
                    ItemStack taken = slot.safeTake(amount, Integer.MAX_VALUE, player);
                    if (!taken.isEmpty()) player.drop(taken, true);
                }
            }
            case PICKUP_ALL -> {
                if (slotId < 0 || carried.isEmpty()) return;
                Slot clicked = slots.get(slotId);
                if (clicked.hasItem() && clicked.mayPickup(player)) return;
                int start = button == 0 ? 0 : slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                        Slot slot = slots.get(i);
                        if (slot.hasItem() && canItemQuickReplace(slot, carried, true) && slot.mayPickup(player)
                                && canTakeItemForPickAll(carried, slot)) {
                            ItemStack stack = slot.getItem();
                            if (pass != 0 || stack.getCount() != stack.getMaxStackSize()) {
                                ItemStack taken = slot.safeTake(stack.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                                carried.grow(taken.getCount());
                            }
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    // Left click: take, place or swap the whole stack; right click: take half or place one.
    private void pickup(Slot slot, boolean left, Player player) {
        // No item-specific click behaviour runs here, such as bundles taking or giving items,
        // unlike the game.
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) carried = slot.safeInsert(carried, left ? carried.getCount() : 1);
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = left ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                carried = slot.safeTake(amount, Integer.MAX_VALUE, player);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    carried = slot.safeInsert(carried, left ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack old = inSlot;
                    slot.setByPlayer(carried);
                    carried = old;
                    slot.onTake(player, old);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                ItemStack taken = slot.safeTake(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
        slot.setChanged();
    }

    // Dragging a stack over slots: start, add slots, end (spread evenly, one each, or full stacks in creative).
    private void quickCraft(int slotId, int button, Player player) {
        int previous = quickcraftStatus;
        quickcraftStatus = getQuickcraftHeader(button);
        if ((previous != QUICKCRAFT_HEADER_CONTINUE || quickcraftStatus != QUICKCRAFT_HEADER_END) && previous != quickcraftStatus) {
            resetQuickCraft();
        } else if (carried.isEmpty()) {
            resetQuickCraft();
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_START) {
            quickcraftType = getQuickcraftType(button);
            if (isValidQuickcraftType(quickcraftType, player)) {
                quickcraftStatus = QUICKCRAFT_HEADER_CONTINUE;
                quickcraftSlots.clear();
            } else {
                resetQuickCraft();
            }
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_CONTINUE) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            if (canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                    && (quickcraftType == QUICKCRAFT_TYPE_CLONE || carried.getCount() > quickcraftSlots.size()) && canDragTo(slot)) {
                quickcraftSlots.add(slot);
            }
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_END) {
            // A drag over one slot is spread like any other here; the game turns it into a plain
            // pickup click on that slot.
            if (!quickcraftSlots.isEmpty()) {
                ItemStack source = carried.copy();
                int left = carried.getCount();
                for (Slot slot : quickcraftSlots) {
                    if (slot.hasItem() && !ItemStack.isSameItemSameComponents(slot.getItem(), source)) continue;
                    int have = slot.hasItem() ? slot.getItem().getCount() : 0;
                    int max = Math.min(source.getMaxStackSize(), slot.getMaxStackSize(source));
                    int place = Math.min(getQuickCraftPlaceCount(quickcraftSlots, quickcraftType, source) + have, max);
                    left -= place - have;
                    slot.setByPlayer(source.copyWithCount(place));
                }
                source.setCount(left);
                carried = quickcraftType == QUICKCRAFT_TYPE_CLONE ? carried : source;
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    protected void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    /** Merges the stack into slots [start, end) — same stacks first, then empty slots; true if anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = backwards ? end - 1 : start; !stack.isEmpty() && (backwards ? i >= start : i < end); i += backwards ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = backwards ? end - 1 : start; !stack.isEmpty() && (backwards ? i >= start : i < end); i += backwards ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int max = slot.getMaxStackSize(stack);
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
