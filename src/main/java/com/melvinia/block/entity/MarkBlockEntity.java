package com.melvinia.block.entity;

import com.melvinia.block.ChalkDustBlock;
import com.melvinia.chalk.ChalkWeb;
import com.melvinia.chalk.MarkLedger;
import com.melvinia.item.GlyphItem;
import com.melvinia.sigil.SigilForce;
import com.melvinia.util.Drops;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A mark. It holds up to two stacks: a passive glyph and the active stack.
 * A mark takes only items matching what it already holds: the same item, or a
 * glyph of the same sigil force.
 */
public class MarkBlockEntity extends BlockEntity implements Container, WorldlyContainer {
    /** slot 0 the passive glyph, slot 1 the active stack. */
    private final NonNullList<ItemStack> slots = NonNullList.withSize(2, ItemStack.EMPTY);
    /**
     * Slot 0 holds the passive glyph and slot 1 the active stack; getContainerSize and the slot
     * arrays depend on these two values.
     */
    private static final int PASSIVE_SLOT = 0, ACTIVE_SLOT = 1;

    /** Game time when the mark was first stocked; Long.MAX_VALUE while it is empty. */
    private long madeTick = Long.MAX_VALUE;
    /** What the last update showed, so that only a real change bumps the chalk web. */
    private boolean lastEmpty = true;
    /**
     * Air is what an empty slot reports as its item, so these start matching an empty mark.
     */
    private Item lastP = Items.AIR, lastA = Items.AIR;
    /** The mark's number from the ledger; 0 until one is assigned. */
    private int number = 0;

    public MarkBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MARK, pos, state);
    }

    public int number() { return number; }

    /** Assign a number from the ledger if the mark has none yet. */
    public void ensureNumber(ServerLevel level) {
        // 0 means unassigned, so a mark takes a ledger number once and keeps it.
        if (number != 0) return;
        number = MarkLedger.next(level);
        setChanged();
    }

    /** The stack in the active slot. */
    public ItemStack act() { return slots.get(ACTIVE_SLOT); }
    /** The passive glyph if there is one, else the active stack. */
    public ItemStack identity() { return slots.get(PASSIVE_SLOT).isEmpty() ? slots.get(ACTIVE_SLOT) : slots.get(PASSIVE_SLOT); }
    /** Whether the mark's identity is a glyph. */
    public boolean isGlyph() { return identity().getItem() instanceof GlyphItem; }
    /** How many items the active slot holds. */
    public int stock() { return slots.get(ACTIVE_SLOT).getCount(); }

    /**
     * Only the active stack is spendable; the passive glyph is never spent.
     */
    public int spendable() { return stock(); }

    /** Spend one of the active stack, or false when there is none to spend. */
    public boolean spendOne() {
        if (slots.get(ACTIVE_SLOT).isEmpty()) return false;
        // Works on a copy and stores the result, so the slot gets a new stack and an emptied slot
        // holds ItemStack.EMPTY.
        ItemStack s = slots.get(ACTIVE_SLOT).copy();
        s.shrink(1);
        slots.set(ACTIVE_SLOT, s.isEmpty() ? ItemStack.EMPTY : s);
        changed();
        return true;
    }

    /** Lay as much of the stack as fits: a glyph on an empty mark fills the passive slot first, the rest goes to the active slot. Returns how much was laid. */
    public int offer(ItemStack stack) {
        if (stack.isEmpty() || !accepts(stack)) return 0;
        // An empowered glyph offered to an empty mark is refused outright, not even laid in the
        // active slot.
        if (refusesAsPassive(stack)) return 0;
        int laid = 0;
        ItemStack s = stack.copy();
        // on an empty mark one glyph goes to the passive slot
        if (s.getItem() instanceof GlyphItem && slots.get(PASSIVE_SLOT).isEmpty() && slots.get(ACTIVE_SLOT).isEmpty()) {
            slots.set(PASSIVE_SLOT, s.copyWithCount(1));
            s.shrink(1);
            laid++;
        }
        if (!s.isEmpty()) {
            ItemStack act = slots.get(ACTIVE_SLOT);
            if (act.isEmpty()) {
                // The offered stack is never changed here; the caller must shrink it by the
                // returned count.
                int n = Math.min(s.getCount(), s.getMaxStackSize());
                slots.set(ACTIVE_SLOT, s.copyWithCount(n));
                laid += n;
            } else if (ItemStack.isSameItemSameComponents(act, s)) {
                // Zero when the active stack is already full, in which case nothing more is laid.
                int n = Math.min(act.getMaxStackSize() - act.getCount(), s.getCount());
                if (n > 0) {
                    ItemStack grown = act.copy();
                    grown.grow(n);
                    slots.set(ACTIVE_SLOT, grown);
                    laid += n;
                }
            }
        }
        if (laid > 0) changed();
        return laid;
    }

    /** An empowered glyph is never taken as the passive glyph of an empty mark. */
    public boolean refusesAsPassive(ItemStack stack) {
        return accepts(stack) && slots.get(PASSIVE_SLOT).isEmpty() && slots.get(ACTIVE_SLOT).isEmpty()
                && stack.getItem() instanceof GlyphItem && GlyphItem.isEmpowered(stack);
    }

    /** Whether the stack matches what the mark holds: anything on an empty mark, else the same item, or a glyph of the same force. */
    private boolean accepts(ItemStack stack) {
        // only a mark whose dust holds items and is not dormant takes anything
        if (!ChalkDustBlock.holds(getBlockState()) || ChalkDustBlock.dormant(getBlockState())) return false;
        ItemStack have = identity();
        if (have.isEmpty()) return true;
        boolean haveGlyph = have.getItem() instanceof GlyphItem;
        if (haveGlyph != (stack.getItem() instanceof GlyphItem)) return false;
        if (!haveGlyph) return ItemStack.isSameItemSameComponents(stack, have);
        SigilForce fh = GlyphItem.forceOf(have), fs = GlyphItem.forceOf(stack);
        // A glyph with no force matches nothing.
        return fh != null && fh.equals(fs);
    }

    /** Take the active stack, leaving the passive glyph in place. */
    public ItemStack takeActives() {
        // Returns the stored stack itself and puts EMPTY in its place.
        ItemStack active = slots.get(ACTIVE_SLOT);
        if (active.isEmpty()) return ItemStack.EMPTY;
        slots.set(ACTIVE_SLOT, ItemStack.EMPTY);
        changed();
        return active;
    }

    /** Hand back everything laid and leave the mark empty. */
    public List<ItemStack> surrender() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            // Copies are returned and every slot is cleared, whether or not it held anything.
            if (!slots.get(i).isEmpty()) out.add(slots.get(i).copy());
            slots.set(i, ItemStack.EMPTY);
        }
        if (!out.isEmpty()) changed();
        return out;
    }

    private void changed() {
        // madeTick is reset on emptying and set only on the first change that stocks an empty
        // mark.
        boolean nowEmpty = slots.get(PASSIVE_SLOT).isEmpty() && slots.get(ACTIVE_SLOT).isEmpty();
        if (level != null) {
            if (nowEmpty) madeTick = Long.MAX_VALUE;
            else if (madeTick == Long.MAX_VALUE) madeTick = level.getGameTime(); // only when first stocked
        }
        super.setChanged();
        if (level != null && !level.isClientSide()) {
            var p = slots.get(PASSIVE_SLOT).getItem();
            var a = slots.get(ACTIVE_SLOT).getItem();
            // the chalk web is bumped only when emptiness or the items changed
            if (nowEmpty != lastEmpty || p != lastP || a != lastA) ChalkWeb.bump(level, worldPosition);
            lastEmpty = nowEmpty; lastP = p; lastA = a;
            // Every change is sent to clients with UPDATE_ALL, which also updates neighbours.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // Container / WorldlyContainer: slot 0 takes only a glyph, slot 1 the active stack.

    @Override public int getContainerSize() { return 2; }

    @Override public boolean isEmpty() { return slots.get(PASSIVE_SLOT).isEmpty() && slots.get(ACTIVE_SLOT).isEmpty(); }

    @Override public ItemStack getItem(int i) { return slots.get(i); }

    @Override public ItemStack removeItem(int i, int amount) {
        ItemStack s = ContainerHelper.removeItem(slots, i, amount);
        if (!s.isEmpty()) changed(); return s;
    }


    @Override public ItemStack removeItemNoUpdate(int i) {
        ItemStack s = ContainerHelper.takeItem(slots, i);
        if (!s.isEmpty()) changed(); return s;
    }

    @Override public void setItem(int i, ItemStack stack) { slots.set(i, stack); changed(); }

    /**
     * Outside calls to setChanged run through changed(), which calls super.setChanged directly so
     * the two do not recurse.
     */
    @Override public void setChanged() { changed(); }

    @Override public boolean stillValid(Player p) { return true; }

    @Override public void clearContent() { slots.set(PASSIVE_SLOT, ItemStack.EMPTY); slots.set(ACTIVE_SLOT, ItemStack.EMPTY); changed(); }

    @Override public boolean canPlaceItem(int i, ItemStack stack) {
        if (!accepts(stack)) return false; // the same matching rule as laying by hand
        if (i == PASSIVE_SLOT)
            return stack.getItem() instanceof GlyphItem && slots.get(PASSIVE_SLOT).isEmpty() && slots.get(ACTIVE_SLOT).isEmpty()
                    && !refusesAsPassive(stack); // a glyph only on an empty mark
        // A glyph may enter the active slot only once the passive slot is filled.
        if (stack.getItem() instanceof GlyphItem && slots.get(PASSIVE_SLOT).isEmpty()) return false; // a glyph goes to the passive slot first
        return true;
    }

    @Override public int[] getSlotsForFace(Direction side) { return new int[]{PASSIVE_SLOT, ACTIVE_SLOT}; }

    @Override public boolean canPlaceItemThroughFace(int i, ItemStack stack, Direction side) { return canPlaceItem(i, stack); }

    /**
     * The passive glyph can never be extracted through a face, and the active stack cannot be
     * extracted while the dust is dormant.
     */
    @Override public boolean canTakeItemThroughFace(int i, ItemStack stack, Direction side) {
        // only the active stack can be extracted, and not while the dust is dormant
        return i == ACTIVE_SLOT && !ChalkDustBlock.dormant(getBlockState());
    }

    // Syncing

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { return saveWithoutMetadata(lookup); }

    // NBT
    
    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Saved even while it holds Long.MAX_VALUE, the marker for an empty mark.
        out.putLong("made_tick", madeTick);
        if (number != 0) out.putInt("no", number);
        if (!slots.get(PASSIVE_SLOT).isEmpty()) out.store("pas", ItemStack.CODEC, slots.get(PASSIVE_SLOT));
        if (!slots.get(ACTIVE_SLOT).isEmpty()) out.store("act", ItemStack.CODEC, slots.get(ACTIVE_SLOT));
    }
    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A save without this key loads as stocked at tick 0.
        madeTick = in.getLongOr("made_tick", 0L); // a save without it reads as made at tick 0
        number = in.getIntOr("no", 0);
        slots.set(PASSIVE_SLOT, ItemStack.EMPTY);
        slots.set(ACTIVE_SLOT, ItemStack.EMPTY);
        in.read("pas", ItemStack.OPTIONAL_CODEC).ifPresent(s -> slots.set(PASSIVE_SLOT, s));
        in.read("act", ItemStack.OPTIONAL_CODEC).ifPresent(s -> slots.set(ACTIVE_SLOT, s));
        lastEmpty = slots.get(PASSIVE_SLOT).isEmpty() && slots.get(ACTIVE_SLOT).isEmpty();
        lastP = slots.get(PASSIVE_SLOT).getItem(); lastA = slots.get(ACTIVE_SLOT).getItem();
    }

    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Contents drop only on the server; a client copy drops nothing.
        if (!(level instanceof ServerLevel sl)) return;
        for (ItemStack s : surrender()) Drops.at(sl, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5, s, "a mark's contents");
    }
}
