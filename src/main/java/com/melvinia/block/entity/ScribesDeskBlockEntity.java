/*
 * Runs a desk that turns vellum and stored ink charges into force glyphs, with a two-slot input
 * inventory, one ink well per tier, and a shelf of FORCES × INKS glyph cells. Ink items placed in
 * the fill slot are dissolved into wells, and writeGlyph spends one vellum and one charge of the
 * selected ink per glyph, sending results to the player or the shelf. The inputs and the shelf are
 * exposed together as one Container, with slots 0–1 as inputs and slots from INVENTORY_SIZE onward
 * mapping onto shelf cells. Every state change goes through setChanged, which on the server also
 * pushes the full saved state to clients.
 */
package com.melvinia.block.entity;

import com.melvinia.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class ScribesDeskBlockEntity extends BlockEntity implements MenuProvider, WorldlyContainer {
    public static final int VELLUM_SLOT = 0;
    public static final int FILL_SLOT = 1;
    public static final int INVENTORY_SIZE = 2;
    public static final int TIER_SLOT_0 = 2;

    public static final int FORCES = 12;
    public static final int INKS = 4;
    public static final int CHARGES_PER_ITEM = 4;
    /**
     * Each well holds at most 128 charges, which is 32 ink items at CHARGES_PER_ITEM.
     */
    public static final int WELL_CAP = 128;
    /**
     * Upper bound for a single shelf cell, applied by both shelfRoomFor and depositStack.
     */
    public static final int CELL_CAP = 64;

    /**
     * Glyph progress a player needs on a force before writing it by choice; below this, forces can
     * only be drawn at random.
     */
    public static final int UNLOCK_AT = 6;

    private final NonNullList<ItemStack> inventory = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);

    /**
     * Shelf cells indexed through cellIdx, so 48 cells for 12 forces and 4 tiers.
     */
    private final NonNullList<ItemStack> cells = NonNullList.withSize(FORCES * INKS, ItemStack.EMPTY);

    // Shelf cells are stored one row of forces per ink tier.
    private static int cellIdx(int f, int t) { return t * FORCES + f; }
    private ItemStack cell(int f, int t) { return cells.get(cellIdx(f, t)); }

    /**
     * Charge counts per ink tier, kept within 0..WELL_CAP by dissolveFill and by the clamp in
     * loadAdditional.
     */
    private final int[] wells = new int[INKS];

    private int activeInk = 0;

    public ScribesDeskBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SCRIBES_DESK, pos, state);
    }

    public static int inkTierOf(ItemStack stack) {
        // Maps an ink item to its well index, and returns -1 for anything else, which canPlaceItem
        // and dissolveFill treat as not ink.
        if (stack.is(ModItems.CRUDE_INK)) return 0;
        if (stack.is(ModItems.GLOW_INK)) return 1;
        if (stack.is(ModItems.NUMEN_VIAL)) return 2;
        if (stack.is(ModItems.ARCANE_VIAL)) return 3;
        return -1;
    }

    // Converts items in the fill slot into well charges while the matching well has room.
    public void dissolveFill() {
        ItemStack src = inventory.get(FILL_SLOT);
        int tier = inkTierOf(src);
        if (tier < 0) return;
        // The room check happens before each item is consumed, so charges never exceed the cap.
        // With a well at 120 and five crude inks, two are used (124, then 128) and three stay in
        // the slot.
        while (!src.isEmpty() && wells[tier] + CHARGES_PER_ITEM <= WELL_CAP) {
            src.shrink(1);
            wells[tier] += CHARGES_PER_ITEM;
        }
        if (src.isEmpty()) inventory.set(FILL_SLOT, ItemStack.EMPTY);
        setChanged();
    }

    /**
     * Tiers outside 0..INKS-1 read as an empty well instead of throwing.
     */
    public int well(int tier) { return tier >= 0 && tier < INKS ? wells[tier] : 0; }

    public boolean holdsInk() { for (int v : wells) if (v > 0) return true; return false; }

    public void writeWellsToItem(ItemStack stack) {
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        // Uses the same "wells" key that loadAdditional reads, so the block entity data on the
        // item carries the charge counts.
        data.putIntArray("wells", wells);
        stack.set(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA,
                net.minecraft.world.item.component.TypedEntityData.of(
                        com.melvinia.block.entity.ModBlockEntities.SCRIBES_DESK, data));
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Flag 2 sends the change to clients, and getUpdateTag then supplies the complete saved
        // state, wells and shelf included.
        if (this.level != null && !this.level.isClientSide()) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
        }
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    public int activeInk() { return activeInk; }

    public void selectInk(int tier) {
        if (tier < 0 || tier >= INKS) return;
        activeInk = tier;
        setChanged();
    }

    /**
     * progressAfter is read after any progress bump, unknown is true for randomly drawn glyphs,
     * and seed is a fresh server random value for the caller.
     */
    public record WriteResult(int forceOrdinal, int inkTier, int quantity, int progressAfter, boolean unknown, long seed) {}

    @org.jetbrains.annotations.Nullable
    public WriteResult writeGlyph(net.minecraft.server.level.ServerPlayer player, int force, int qty, boolean toShelf) {
        // Returns null on the client. Every null return means nothing was consumed or produced.
        if (!(this.level instanceof net.minecraft.server.level.ServerLevel sl)) return null;
        com.melvinia.access.PlayerDataAccessor access = (com.melvinia.access.PlayerDataAccessor) player;
        // A negative force requests a random glyph from forces the player has not yet unlocked.
        boolean auto = force < 0;
        if (auto) {
            java.util.List<Integer> pool = new java.util.ArrayList<>();
            for (int f = 0; f < FORCES; f++) {
                if (access.melvinia$getGlyphProgress(f) < UNLOCK_AT) pool.add(f);
            }
            if (pool.isEmpty()) return null;
            if (toShelf) {
                // The draw is refused if any candidate lacks room, so whichever force is picked,
                // its single glyph is sure to fit.
                for (int pf : pool) if (cell(pf, activeInk).getCount() >= CELL_CAP) return null;
            } else {
                for (int pf : pool) if (inventoryRoomFor(player, stamped(pf, activeInk, 1)) <= 0) return null;
            }
            force = pool.get(sl.getRandom().nextInt(pool.size()));
            // A random draw always writes exactly one glyph.
            qty = 1;
        } else {
            if (force >= FORCES) return null;
            // An explicit choice needs the force to have reached UNLOCK_AT progress.
            if (access.melvinia$getGlyphProgress(force) < UNLOCK_AT) return null;
        }
        ItemStack vellum = inventory.get(VELLUM_SLOT);
        if (!vellum.is(ModItems.VELLUM)) return null;
        // The batch is limited by the requested count, the room at the destination, the vellum in
        // the slot and the charges in the active well. For example, a request of 10 with 64 room,
        // 5 vellum and 3 charges writes 3.
        int write = Math.min(qty, Math.min(toShelf ? shelfRoomFor(force, activeInk) : inventoryRoomFor(player, stamped(force, activeInk, 1)),
                Math.min(vellum.getCount(), wells[activeInk])));
        if (write <= 0) return null;
        vellum.shrink(write);
        if (vellum.isEmpty()) inventory.set(VELLUM_SLOT, ItemStack.EMPTY);
        wells[activeInk] -= write;
        // Refills the well just drawn from using any ink left waiting in the fill slot.
        dissolveFill();
        if (toShelf) {
            deposit(force, activeInk, write);
        } else {
            player.getInventory().placeItemBackInInventory(stamped(force, activeInk, write),
                    net.minecraft.util.Prediction.SERVER_ONLY);
        }
        // Only random draws advance glyph progress, which is how a force climbs toward UNLOCK_AT.
        if (auto) access.melvinia$bumpGlyphProgress(force);
        setChanged();
        com.melvinia.util.AdvancementHelper.grant(player, "book/glyph_written", "written");
        return new WriteResult(force, activeInk, write, access.melvinia$getGlyphProgress(force), auto, sl.getRandom().nextLong());
    }

    private ItemStack stamped(int force, int tier, int count) {
        net.minecraft.world.item.Item item = com.melvinia.item.ModItems.GLYPHS[force];
        ItemStack stack = new ItemStack(item, count);
        // The ink tier is recorded on the glyph as a potency value, which tierOfGlyph later maps
        // back to a tier.
        com.melvinia.item.GlyphItem.stampInk(stack, com.melvinia.data.InkPotencyManager.potency(tier));
        return stack;
    }

    public int shelfTotal(int forceOrdinal) {
        int n = 0;
        for (int t = 0; t < INKS; t++) n += cell(forceOrdinal, t).getCount();
        return n;
    }

    public int shelfCount(int forceOrdinal, int tier) {
        return cell(forceOrdinal, tier).getCount();
    }

    public MenuProvider shelfFactory() {
        return new SimpleMenuProvider(
                (id, inv, p) -> new com.melvinia.screen.ScribesShelfScreenHandler(id, inv, this),
                net.minecraft.network.chat.Component.translatable("container.melvinia.shelf"));
    }

    public static int tierOfGlyph(ItemStack stack) {
        Integer pot = stack.get(com.melvinia.component.ModComponents.GLYPH_POTENCY);
        // Glyphs without a potency component count as tier 0.
        return pot != null ? com.melvinia.data.InkPotencyManager.tierOf(pot) : 0;
    }

    private static int inventoryRoomFor(net.minecraft.server.level.ServerPlayer player, ItemStack sample) {
        int room = 0;
        net.minecraft.core.NonNullList<ItemStack> main = player.getInventory().getNonEquipmentItems();
        for (int i = 0; i < main.size(); i++) {
            ItemStack s = main.get(i);
            // An empty slot counts as a full stack of room, while a slot holding an identical
            // glyph (same item and components) counts only its remaining space.
            if (s.isEmpty()) room += sample.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(s, sample))
                room += Math.max(0, s.getMaxStackSize() - s.getCount());
        }
        return room;
    }

    private void deposit(int force, int tier, int count) {
        if (count <= 0) return;
        depositStack(force, stamped(force, tier, count));
    }

    public int shelfRoomFor(int force, int tier) {
        ItemStack cur = cell(force, tier);
        if (cur.isEmpty()) return CELL_CAP;
        // A cell holding a glyph with different components, such as another potency, offers no
        // room.
        if (!ItemStack.isSameItemSameComponents(cur, stamped(force, tier, 1))) return 0;
        return Math.max(0, CELL_CAP - cur.getCount());
    }

    // Stores the stack in the cell matching its ink tier; whatever does not fit is dropped at the desk.
    private void depositStack(int force, ItemStack incoming) {
        if (incoming.isEmpty()) return;
        // The target cell comes from the glyph's own potency rather than from any slot the stack
        // arrived through.
        int tier = tierOfGlyph(incoming);
        ItemStack cur = cell(force, tier);
        int placed = 0;
        if (cur.isEmpty()) {
            placed = Math.min(incoming.getCount(), CELL_CAP);
            cells.set(cellIdx(force, tier), incoming.copyWithCount(placed));
        } else if (ItemStack.isSameItemSameComponents(cur, incoming)) {
            placed = Math.max(0, Math.min(incoming.getCount(), CELL_CAP - cur.getCount()));
            cur.grow(placed);
        }
        int overflow = incoming.getCount() - placed;
        // Leftovers are dropped into the world only on the server; on the client they are not
        // kept.
        if (overflow > 0 && this.level instanceof net.minecraft.server.level.ServerLevel sl) {
            net.minecraft.world.level.block.Block.popResource(sl, this.worldPosition, incoming.copyWithCount(overflow));
        }
        setChanged();
    }

    private ItemStack withdraw(int force, int tier, int amount) {
        ItemStack cur = cell(force, tier);
        int take = Math.min(amount, cur.getCount());
        if (take <= 0) return ItemStack.EMPTY;
        setChanged();
        // Splitting takes items straight out of the cell stack, and the cell reads as empty once
        // its count reaches zero.
        return cur.split(take);
    }

    public void dropAll(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        for (int i = 0; i < cells.size(); i++) {
            ItemStack s = cells.get(i);
            if (!s.isEmpty()) {
                net.minecraft.world.level.block.Block.popResource(level, pos, s);
                // Cells are cleared as they are dropped, so the dropContents call below, which
                // iterates every container slot, spills only the two input slots.
                cells.set(i, ItemStack.EMPTY);
            }
        }
        Containers.dropContents(level, pos, this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melvinia.scribes_desk");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new com.melvinia.screen.ScribesDeskScreenHandler(containerId, playerInventory, this);
    }

    @Override
    public int getContainerSize() {
        // Two input slots followed by one slot per shelf cell.
        return INVENTORY_SIZE + FORCES * INKS;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : inventory) if (!s.isEmpty()) return false;
        for (int f = 0; f < FORCES; f++) if (shelfTotal(f) > 0) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < INVENTORY_SIZE) return inventory.get(slot);
        return cells.get(slot - INVENTORY_SIZE);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < INVENTORY_SIZE) {
            ItemStack result = ContainerHelper.removeItem(inventory, slot, amount);
            if (!result.isEmpty()) setChanged();
            return result;
        }
        int rel = slot - INVENTORY_SIZE;
        // Turns a container slot back into a cell. For slot 15, rel is 13, giving force 1 and tier
        // 1, which cellIdx maps back to 13.
        return withdraw(rel % FORCES, rel / FORCES, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Clears by withdrawing up to 64, which is at least the largest stack a cell can hold.
        return removeItem(slot, 64);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= INVENTORY_SIZE) {
            int rel = slot - INVENTORY_SIZE;
            // Writes to shelf slots are routed through reconcileTier rather than being stored
            // directly.
            reconcileTier(rel % FORCES, rel / FORCES, stack);
            return;
        }
        inventory.set(slot, stack);
        // The stack is clamped after being stored, and because the list holds that same object,
        // the stored stack is clamped too.
        if (stack.getCount() > this.getMaxStackSize()) stack.setCount(this.getMaxStackSize());
        setChanged();
        // Ink dropped into the fill slot is dissolved straight away.
        if (slot == FILL_SLOT) dissolveFill();
    }

    private void reconcileTier(int force, int tier, ItemStack set) {
        if (set.isEmpty()) {
            cells.set(cellIdx(force, tier), ItemStack.EMPTY);
        } else if (set.is(ModItems.GLYPHS[force])) {
            // The cell is emptied first so the incoming stack replaces its contents. A
            // non-matching item for this force is ejected at the desk instead of being stored.
            cells.set(cellIdx(force, tier), ItemStack.EMPTY);
            depositStack(force, set);
        } else if (this.level instanceof net.minecraft.server.level.ServerLevel sl) {
            net.minecraft.world.level.block.Block.popResource(sl, this.worldPosition, set);
        }
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        inventory.clear();
        cells.clear();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == VELLUM_SLOT) return stack.is(ModItems.VELLUM);
        if (slot == FILL_SLOT) return inkTierOf(stack) >= 0;
        if (slot >= INVENTORY_SIZE && slot < getContainerSize()) {
            int rel = slot - INVENTORY_SIZE;
            int f = rel % FORCES, t = rel / FORCES;
            // A shelf slot accepts only the glyph for its force whose potency maps to that slot's
            // tier.
            return stack.is(ModItems.GLYPHS[f]) && tierOfGlyph(stack) == t;
        }
        return false;
    }

    private static final int[] INPUT_SLOTS = { VELLUM_SLOT, FILL_SLOT };
    public static int[] shelfSlots() {
        // Hands out a copy, so callers cannot change the shared slot table.
        return SHELF_SLOTS.clone();
    }

    private static final int[] SHELF_SLOTS;
    static {
        SHELF_SLOTS = new int[FORCES * INKS];
        // Shelf container slots run from INVENTORY_SIZE through getContainerSize()-1.
        for (int i = 0; i < SHELF_SLOTS.length; i++) SHELF_SLOTS[i] = INVENTORY_SIZE + i;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The bottom face exposes the shelf and every other face exposes the inputs.
        return side == Direction.DOWN ? SHELF_SLOTS : INPUT_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction dir) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction dir) {
        // Automation can take only from shelf slots, so vellum and ink are never pulled back out.
        return slot >= INVENTORY_SIZE;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, inventory);
        // Cells are saved under a separate child, apart from the two input slots at the top level.
        ContainerHelper.saveAllItems(output.child("cells"), cells);
        output.putIntArray("wells", wells);
        output.putInt("activeInk", activeInk);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        inventory.clear();
        ContainerHelper.loadAllItems(input, inventory);
        cells.clear();
        input.child("cells").ifPresent(c -> ContainerHelper.loadAllItems(c, cells));
        int[] loaded = input.getIntArray("wells").orElse(new int[0]);
        // Wells are clamped to 0..WELL_CAP, and a missing or short array leaves the remaining
        // wells at zero.
        for (int i = 0; i < INKS; i++) wells[i] = i < loaded.length ? Math.max(0, Math.min(WELL_CAP, loaded[i])) : 0;
        // Clamped to a valid tier so that wells[activeInk] in writeGlyph stays in range.
        activeInk = Math.max(0, Math.min(INKS - 1, input.getIntOr("activeInk", 0)));
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Contents are dropped only on the server when the block is removed.
        if (this.level instanceof net.minecraft.server.level.ServerLevel sl) {
            dropAll(sl, pos);
        }
    }
}
