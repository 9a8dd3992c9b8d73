package com.melvinia.block.entity;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/** The lime vat. Hides soak in it until cured into vellum, which waits above the vat to be collected. The vat holds a
 *  fixed number of cures and lowers its level as it spends them; once spent it turns back into a plain cauldron. If it
 *  is broken, the hides still soaking and any uncollected vellum are dropped. */
public class LimeCauldronBlockEntity extends BlockEntity {

    /** Cures a fresh vat holds in total. */
    public static final int TOTAL_CURES = 21;
    /** Hides that can soak at once, each in its own slot. */
    public static final int MAX_SOAKING = 7;
    /** Ticks a cure takes: one minute. */
    public static final int CURE_TICKS = 1200;

    private static final class SoakingPiece {
        int progress;  // ticks in; finished at CURE_TICKS
        Item hide;     // what kind, so a broken vat gives back the right items
        final int slot; // which of the vat's MAX_SOAKING positions it soaks at

        SoakingPiece(int progress, Item hide, int slot) {
            this.progress = progress;
            this.hide = hide;
            this.slot = slot;
        }
    }

    /** The pool of cures this vat will still grant before it is spent and becomes a plain cauldron. */
    private int remainingCures = TOTAL_CURES;
    /** The hides now soaking: up to MAX_SOAKING at once, and no more than the cures that remain. */
    private final List<SoakingPiece> soaking = new ArrayList<>();
    /** Finished vellum waiting to be collected. */
    private int finishedVellum = 0;
    /** Ticks a finished cure takes to rise out of the vat on the client. */
    public static final int CURE_ANIM_TICKS = 26;

    public LimeCauldronBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LIME_CAULDRON, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, LimeCauldronBlockEntity be) {
        if (be.soaking.isEmpty()) return;

        // every finished piece becomes one vellum and spends one cure from the vat
        boolean finished = false;
        // Walks backwards so removing a finished piece by index does not skip the piece after it.
        for (int i = be.soaking.size() - 1; i >= 0; i--) {
            // Progress rises by one each tick for every piece, so all pieces cure in parallel and
            // each finishes CURE_TICKS ticks after it was started.
            if (++be.soaking.get(i).progress >= CURE_TICKS) {
                be.soaking.remove(i);
                be.finishedVellum++;
                be.remainingCures--;
                finished = true;
            }
        }
        // Marked dirty on every soaking tick, not just when a piece finishes, so saved progress
        // stays current.
        be.setChanged();
        if (!finished) return;

        level.playSound(null, pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.BLOCKS, 0.6f, 1.4f);
        level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.3f, 1.75f);
        if (level instanceof ServerLevel sl) {
            // Height of the liquid surface for cauldron level 1 to 3, in blocks: level 3 gives (6
            // + 9) / 16 = 0.9375, and the ash rises 0.15 above that.
            float level0 = (6f + 3f * state.getValue(LayeredCauldronBlock.LEVEL)) / 16f;
            sl.sendParticles(ParticleTypes.WHITE_ASH,
                    pos.getX() + 0.5, pos.getY() + level0 + 0.15, pos.getZ() + 0.5,
                    8, 0.18, 0.06, 0.18, 0.02);
        }

        // Soaking can never outnumber the cures left, so when this reaches zero no hides are still
        // soaking.
        if (be.remainingCures <= 0) {
            // the vat is spent: it becomes a plain cauldron
            level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.9f, 0.65f);
            if (level instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.CLOUD,
                        pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5,
                        20, 0.24, 0.14, 0.24, 0.03);
            }
            // The block entity is replaced along with the block, which is why this branch does not
            // sync.
            level.setBlockAndUpdate(pos, Blocks.CAULDRON.defaultBlockState());
        } else {
            // the fill level follows the cures left in the vat
            int want = Mth.positiveCeilDiv(be.remainingCures, MAX_SOAKING);
            // Level is the cures left divided by MAX_SOAKING, rounded up: 21 to 15 give 3, 14 to 8
            // give 2, 7 to 1 give 1.
            if (state.getValue(LayeredCauldronBlock.LEVEL) != want)
                level.setBlockAndUpdate(pos, state.setValue(LayeredCauldronBlock.LEVEL, want));
            // Synced even when the level is unchanged, so the client learns of the new vellum and
            // the emptied slots.
            be.sync();
        }
    }

    /** Start soaking one hide. Returns false if the vat already soaks as many as it may (MAX_SOAKING, and no more than the cures left) or has no free slot. */
    public boolean startSoak(Item hide) {
        // Capping at the cures left keeps soaking.size() within remainingCures: a vat with 3 cures
        // left takes only 3 hides, so finishing pieces never drive remainingCures below zero.
        if (this.soaking.size() >= Math.min(MAX_SOAKING, this.remainingCures)) return false;
        // each piece gets the first free slot and keeps it while it soaks
        int slot = freeSlot();
        if (slot < 0) return false;
        this.soaking.add(new SoakingPiece(0, hide, slot));
        setChanged();
        sync();
        return true;
    }

    private boolean occupied(int slot) {
        for (SoakingPiece p : soaking) if (p.slot == slot) return true;
        return false;
    }

    /** The lowest slot nothing is soaking in, or -1 when the vat is full. */
    private int freeSlot() {
        for (int i = 0; i < MAX_SOAKING; i++) if (!occupied(i)) return i;
        return -1;
    }

    /** Hand out all finished vellum at once, tossed from the vat towards the player. */
    public boolean collectFinished(net.minecraft.world.entity.player.Player player) {
        // Nothing to hand out before the block entity has a level or while no vellum is finished.
        if (finishedVellum <= 0 || level == null) return false;
        double ox = worldPosition.getX() + 0.5, oy = worldPosition.getY() + 1.05, oz = worldPosition.getZ() + 0.5;
        // each item gets the same push toward the player with a little random sideways offset
        double dx = player.getX() - ox, dz = player.getZ() - oz;
        // The floor of 0.35 keeps the direction from dividing by almost nothing when the player
        // stands over the vat; closer than that, the sideways push is proportionally weaker than
        // 0.24.
        double len = Math.max(0.35, Math.sqrt(dx * dx + dz * dz));
        for (int i = 0; i < finishedVellum; i++) {
            net.minecraft.world.entity.item.ItemEntity ie =
                    new net.minecraft.world.entity.item.ItemEntity(level, ox, oy, oz,
                            new ItemStack(com.melvinia.item.ModItems.VELLUM));
            double ox2 = (level.getRandom().nextDouble() - 0.5) * 0.07;
            double oz2 = (level.getRandom().nextDouble() - 0.5) * 0.07;
            ie.setDeltaMovement(dx / len * 0.24 + ox2, 0.30 + level.getRandom().nextDouble() * 0.08, dz / len * 0.24 + oz2);
            // Zero delay lets the player pick the vellum up as soon as it lands.
            ie.setPickUpDelay(0);
            level.addFreshEntity(ie);
        }
        level.playSound(null, worldPosition, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.9f, 1.05f);
        level.playSound(null, worldPosition, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 1f, 0.8f + level.getRandom().nextFloat() * 0.4f);
        if (player instanceof net.minecraft.server.level.ServerPlayer sp)
            com.melvinia.util.AdvancementHelper.grant(sp, "book/vellum_cured", "cured");
        // Cleared only after the loop, which uses the count to decide how many items to spawn.
        finishedVellum = 0;
        setChanged();
        sync();
        return true;
    }

    /** Drop what the vat holds: the hides still soaking and any finished vellum. */
    public void scatterContents() {
        if (level == null) return;
        if (!soaking.isEmpty()) {
            // hides are dropped grouped by kind, one item per soaking piece
            java.util.Map<Item, Integer> counted = new java.util.LinkedHashMap<>();
            // The map keeps the order in which each kind was first soaked, and each kind drops as
            // one stack sized by its piece count.
            for (SoakingPiece p : soaking) counted.merge(p.hide, 1, Integer::sum);
            for (var e : counted.entrySet())
                net.minecraft.world.Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, new ItemStack(e.getKey(), e.getValue()));
            soaking.clear();
        }
        if (finishedVellum > 0) {
            net.minecraft.world.Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5,
                    new ItemStack(com.melvinia.item.ModItems.VELLUM, finishedVellum));
            finishedVellum = 0;
        }
    }

    public int getSoakingCount() { return soaking.size(); }
    public int getRemainingCures() { return remainingCures; }
    /** The slot of the ith soaking piece. */
    public int getSoakingSlot(int i) { return i >= 0 && i < soaking.size() ? soaking.get(i).slot : 0; }
    /** The hide of the ith soaking piece, or rotten flesh when there is none. */
    public Item getSoakingHide(int i) { return i >= 0 && i < soaking.size() ? soaking.get(i).hide : net.minecraft.world.item.Items.ROTTEN_FLESH; }

    private static final class Cure {
        final int slot;
        final Item hide; // what was cured
        final long start; // the client's game time when it finished
        Cure(int slot, Item hide, long start) { this.slot = slot; this.hide = hide; this.start = start; }
    }
    /** Finished cures still rising out of the vat on the client, each from the slot it soaked in. */
    private final List<Cure> cures = new ArrayList<>();

    /** Drop the cures whose rise is over. */
    private void pruneCures(long now) {
        // A cure stays only for its CURE_ANIM_TICKS-tick rise and is removed once it is that old.
        cures.removeIf(c -> now - c.start >= CURE_ANIM_TICKS);
    }

    public int getCureCount(long now) { pruneCures(now); return cures.size(); }
    public int getCureSlot(int i) { return i >= 0 && i < cures.size() ? cures.get(i).slot : 0; }
    /** The hide of the ith rising cure, or rotten flesh when there is none. */
    public Item getCureHide(int i) { return i >= 0 && i < cures.size() ? cures.get(i).hide : net.minecraft.world.item.Items.ROTTEN_FLESH; }
    /** Ticks since the ith cure finished. */
    public float getCureAge(int i, long now, float partial) {
        // An out-of-range index reports a very large age, so it reads as a rise long finished.
        return i >= 0 && i < cures.size() ? (now - cures.get(i).start) + partial : Float.MAX_VALUE;
    }

    /** Game time of the latest update received on the client, so progress can be extrapolated between updates. */
    private long clientSyncTime = Long.MIN_VALUE;

    /** The ith piece's progress as of the last update plus the ticks passed since, capped at CURE_TICKS. */
    public int estimateProgress(int i, long gameTime) {
        if (i < 0 || i >= soaking.size()) return 0;
        // With no update received yet, the first call sets the reference time, so extrapolation
        // starts from zero.
        if (clientSyncTime == Long.MIN_VALUE) clientSyncTime = gameTime;
        long elapsed = Math.max(0, gameTime - clientSyncTime);
        // Summed as a long and capped, so a long gap between updates shows a full cure rather than
        // an overflow.
        return (int) Math.min((long) CURE_TICKS, soaking.get(i).progress + elapsed);
    }
    public int getFinishedCount() { return finishedVellum; }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("RemainingCures", remainingCures);
        out.putInt("FinishedVellum", finishedVellum);
        // Progress, slots and hides are parallel lists aligned by index; load pairs them back by
        // the same index.
        int[] prog = new int[soaking.size()];
        int[] slots = new int[soaking.size()];
        ValueOutput.TypedOutputList<String> hides = out.list("SoakingHides", Codec.STRING);
        for (int i = 0; i < soaking.size(); i++) {
            prog[i] = soaking.get(i).progress;
            slots[i] = soaking.get(i).slot;
            // Hides are stored as registry id strings.
            hides.add(BuiltInRegistries.ITEM.getKey(soaking.get(i).hide).toString());
        }
        out.putIntArray("Soaking", prog);
        out.putIntArray("SoakingSlots", slots);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // read before anything is overwritten, so a finished cure can be matched back to the slot it soaked in
        java.util.Map<Integer, Item> beforeSlot = new java.util.LinkedHashMap<>();
        // Snapshot of which slot held which hide, taken before the list is rebuilt from the
        // update.
        for (SoakingPiece p : soaking) beforeSlot.put(p.slot, p.hide);
        int prevFinished = this.finishedVellum;
        // A missing count reads as 0, a spent vat, and an out-of-range count is clamped to
        // 0..TOTAL_CURES.
        this.remainingCures = Mth.clamp(in.getIntOr("RemainingCures", 0), 0, TOTAL_CURES);
        this.finishedVellum = in.getIntOr("FinishedVellum", 0);
        soaking.clear();
        int[] prog = in.getIntArray("Soaking").orElse(new int[0]);
        int[] slots = in.getIntArray("SoakingSlots").orElse(new int[0]);
        java.util.List<String> hides = in.listOrEmpty("SoakingHides", Codec.STRING).stream().toList();
        // The same cap as startSoak, so a loaded vat never soaks more pieces than it has cures;
        // saved pieces beyond it are not restored.
        for (int i = 0; i < prog.length && soaking.size() < Math.min(MAX_SOAKING, remainingCures); i++) {
            // A missing or unknown hide id loads as rotten flesh.
            Item hide = net.minecraft.world.item.Items.ROTTEN_FLESH;
            if (i < hides.size()) {
                var loc = net.minecraft.resources.Identifier.tryParse(hides.get(i));
                if (loc != null && BuiltInRegistries.ITEM.containsKey(loc))
                    hide = BuiltInRegistries.ITEM.getValue(loc);
            }
            // A saved slot is clamped into range; a piece with no saved slot, or one sharing a
            // slot taken earlier in the list, moves to the lowest free slot.
            int slot = i < slots.length ? Mth.clamp(slots[i], 0, MAX_SOAKING - 1) : -1;
            if (slot < 0 || occupied(slot)) slot = freeSlot(); // no slot saved, or two on one slot
            if (slot < 0) break; // no free slot left: the surplus is dropped
            soaking.add(new SoakingPiece(Mth.clamp(prog[i], 0, CURE_TICKS), hide, slot));
        }
        // On the client, newly finished vellum came from the slots that emptied since the last update.
        if (level != null && level.isClientSide() && finishedVellum > prevFinished) {
            pruneCures(level.getGameTime());
            int rising = finishedVellum - prevFinished;
            // Each slot that held a hide before and is empty now becomes a rising cure, in the old
            // list's order, until the new vellum count is used up.
            for (var e : beforeSlot.entrySet()) {
                if (rising <= 0) break;
                if (!occupied(e.getKey())) { cures.add(new Cure(e.getKey(), e.getValue(), level.getGameTime())); rising--; }
            }
        }
        // progress is extrapolated from the time of this update
        if (level != null && level.isClientSide()) clientSyncTime = level.getGameTime();
        else clientSyncTime = Long.MIN_VALUE;
    }

    private void sync() {
        // Only clients are notified; neighbours get no block update.
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
    @Override @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider p) { return saveWithoutMetadata(p); }

    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) { scatterContents(); }
}
