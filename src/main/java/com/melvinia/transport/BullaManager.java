package com.melvinia.transport;

import com.melvinia.network.BullaPayloads;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerTickEvents;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.util.Drops;
import com.melvinia.util.SavedFiles;
import com.melvinia.util.WorldPermission;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The bullae: each carries one promise, a stack on its way from a
 * source (container slot or dropped item entity) to a target position.
 * Per-level SavedData, so bullae in flight survive a reload.
 *
 * Items stay at the source while the bulla flies; they are only taken
 * when it arrives (or when a player acts on it), and only if the source
 * still holds what was promised. Leftovers go back to the source or are
 * dropped, so nothing is destroyed.
 */
public class BullaManager extends SavedData implements SavedFiles.Writes {

    /**
     * Blocks per second. The client animation uses the same rate,
     * shipped with the start/end positions.
     */
    public static final float SPEED = 3.5F;
    /** Max eye distance for a player to act on a bulla. */
    private static final double REACH = 5.5;

    /** Colour of the launch dust particles. */
    private static final int TYRIAN = 0x66023C;

    /** One in-flight contract. */
    public static final class Bulla {
        /**
         * Unique within this manager, drawn from nextId; it also phases the meander so bullae on
         * the same route don't overlap.
         */
        public final long id;
        public final Vec3 start;
        public final Vec3 end;
        public final BlockPos source;
        public final int sourceSlot; // slot index in the sender, -1 for entity sources
        @Nullable public final UUID sourceEntity; // or the dropped item entity it came from
        @Nullable public final Direction sourceFace; // face the sender was read through
        public final BlockPos target;
        /**
         * Game time, which persists across reloads, so flight progress resumes where it stopped.
         */
        public final long departTick;
        public final ItemStack witness; // copy of the promised stack: identity check and client visual

        /** Block-sourced promise. */
        Bulla(long id, Vec3 start, Vec3 end, BlockPos source, int sourceSlot,
                @Nullable Direction sourceFace, BlockPos target, long departTick,
                ItemStack witness) {
            this(id, start, end, source, sourceSlot, sourceFace, target, departTick, witness, null);
        }

        /** Promise that may be sourced from a dropped item entity. */
        Bulla(long id, Vec3 start, Vec3 end, BlockPos source, int sourceSlot,
                @Nullable Direction sourceFace, BlockPos target, long departTick,
                ItemStack witness, @Nullable UUID sourceEntity) {
            this.id = id;
            this.sourceEntity = sourceEntity;
            this.start = start;
            this.end = end;
            this.source = source;
            this.sourceSlot = sourceSlot;
            this.sourceFace = sourceFace;
            this.target = target;
            this.departTick = departTick;
            this.witness = witness;
        }

        /**
         * Fraction of the route covered, clamped to 0..1. Speed per tick is SPEED / 20, so a
         * 7-block route advances 0.175 / 7 = 0.025 a tick and lands after 40 ticks.
         */
        public float progress(long now) {
            // The 0.01 floor avoids dividing by zero. A zero-length route reaches 1 one tick after
            // departure.
            double dist = Math.max(0.01, end.subtract(start).length());
            return (float) Math.min(1.0,
                    Math.max(0.0, (now - departTick) * (SPEED / 20.0) / dist));
        }

        public Vec3 position(long now) {
            float p = progress(now);
            Vec3 base = start.add(end.subtract(start).scale(p));
            // The straight-line point plus the swerve. The swerve is zero at p = 0 and p = 1, so
            // the bulla starts and lands exactly on its endpoints.
            return base.add(meanderOffset(id, p, start, end));
        }
    }

    /**
     * Sideways + vertical sine swerve, peaking mid-flight and returning
     * to the true heading at both ends.
     *
     * Public so the client can draw the same path from the synced inputs.
     * Zero for very short routes.
     */
    public static Vec3 meanderOffset(long id, float progress, Vec3 start, Vec3 end) {
        Vec3 diff = end.subtract(start);
        double dist = diff.length();
        // Routes shorter than half a block get no swerve. This also keeps the division below away
        // from tiny lengths.
        if (dist < 0.5) return Vec3.ZERO;
        Vec3 dir = diff.scale(1.0 / dist);
        // The reference axis must not be parallel to the heading, or the cross product collapses
        // to zero. Near-vertical routes use the x axis instead.
        Vec3 ref = Math.abs(dir.y) > 0.98 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = dir.cross(ref).normalize();
        Vec3 up = dir.cross(side).normalize();
        // sin(pi * p) peaks at 1 mid-flight, giving at most 0.5 blocks. This is scaled down on
        // routes under 12 blocks: a 6-block route peaks at 0.25.
        double decay = 0.5 * Math.sin(progress * Math.PI) * Math.min(1.0, dist / 12.0);
        // The id-based phase makes bullae that share a route swerve differently.
        double swerve = Math.sin(progress * Math.PI * 2.2 + id * 1.7) * decay;
        double bob = Math.sin(progress * Math.PI * 1.4 + id * 2.9) * decay * 0.7;
        return side.scale(swerve).add(up.scale(bob));
    }

    private final List<Bulla> rows = new ArrayList<>();
    /**
     * Ids start at 1. fromNbt restores this counter, never below 1.
     */
    private long nextId = 1;

    /**
     * Loads the level's saved bullae, or starts empty if there is no file yet.
     */
    public static BullaManager of(ServerLevel level) {
        return SavedFiles.get(level, STATE_KEY, BullaManager::new, BullaManager::fromNbt);
    }

    /** Promise sourced from a dropped item entity. */
    public void promiseFromGround(ServerLevel level, Vec3 start, Vec3 end,
            BlockPos source, UUID itemUuid, BlockPos target, ItemStack witness) {
        // Slot -1 and a null face mark an entity source. The witness is copied so later changes to
        // the caller's stack don't alter the promise.
        Bulla b = new Bulla(nextId++, start, end, source, -1, null, target,
                level.getGameTime(), witness.copy(), itemUuid);
        launch(level, b, start);
    }

    /** Promise sourced from a container slot. */
    public void promise(ServerLevel level, Vec3 start, Vec3 end, BlockPos source, int sourceSlot,
            @Nullable Direction sourceFace, BlockPos target, ItemStack witness) {
        Bulla b = new Bulla(nextId++, start, end, source, sourceSlot, sourceFace, target,
                level.getGameTime(), witness.copy());
        launch(level, b, start);
    }

    /** Shared promise tail: register, push, and sound a fresh bulla. */
    private void launch(ServerLevel level, Bulla b, Vec3 start) {
        // The items are not taken here; they stay at the source until the bulla lands or a player
        // acts on it.
        rows.add(b);
        setDirty();
        long now = level.getGameTime();
        for (ServerPlayer p : level.players()) {
            // Only players within 160 blocks of the launch point get the immediate push. This is
            // the same radius the periodic sync uses.
            if (p.position().distanceTo(start) > 160) continue;
            ServerPlayNetworking.send(p, new BullaPayloads.SyncPayload(List.of(visOf(b, now))));
        }
        level.playSound(null, BlockPos.containing(start),
                SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.BLOCKS, 0.8F, 1.4F);
        level.sendParticles(new DustParticleOptions(TYRIAN, 1.0F),
                start.x, start.y, start.z, 8, 0.15, 0.15, 0.15, 0.01);
    }

    /** Ticks every level's bullae and periodically resyncs them to nearby players. */
    public static void register() {
        // Runs once per level per tick: every level keeps its own manager.
        ServerTickEvents.END_WORLD_TICK.register(level -> {
            BullaManager m = BullaManager.of(level);
            m.tick(level);
            m.sync(level);
        });
    }

    private void sync(ServerLevel level) {
        // Resyncs every 10 ticks (twice a second), and only when there is something to send and
        // someone to send it to.
        if (rows.isEmpty() || level.getGameTime() % 10 != 0 || level.players().isEmpty()) return;
        long now = level.getGameTime();
        for (ServerPlayer p : level.players()) {
            List<BullaPayloads.SyncPayload.Vis> list = new ArrayList<>();
            for (Bulla b : rows) {
                Vec3 pos = b.position(now);
                // Unlike the launch push, range is measured from the bulla's current position.
                if (p.position().distanceTo(pos) > 160) continue;
                list.add(visOf(b, now));
            }
            if (!list.isEmpty()) {
                ServerPlayNetworking.send(p, new BullaPayloads.SyncPayload(list));
            }
        }
    }

    /** The shared wire shape for one bulla (launch push and periodic sync). */
    private static BullaPayloads.SyncPayload.Vis visOf(Bulla b, long now) {
        // Sends the per-tick progress step SPEED / 20 / len, with the same 0.01 floor as
        // progress(). For a 7-block route that is 0.025, so the client can advance the animation
        // itself between syncs.
        double len = Math.max(0.01, b.end.subtract(b.start).length());
        return new BullaPayloads.SyncPayload.Vis(b.id,
                (float) b.start.x, (float) b.start.y, (float) b.start.z,
                (float) b.end.x, (float) b.end.y, (float) b.end.z,
                b.progress(now), (float) (SPEED / 20.0 / len), b.witness);
    }

    /** Chunk gate: both ends must be loaded before a bulla can land. */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // Passing false means the chunk is not loaded on demand; null means it is not fully
        // loaded.
        return level.getChunk(pos.getX() >> 4, pos.getZ() >> 4,
                ChunkStatus.FULL, false) != null;
    }

    private void tick(ServerLevel level) {
        if (rows.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Bulla> it = rows.iterator();
        boolean dirty = false;
        while (it.hasNext()) {
            Bulla b = it.next();
            // Still in flight.
            if (b.progress(now) < 1.0F) continue;
            // Both ends must be loaded; otherwise the bulla waits at the
            // end of its path and lands once both chunks are back.
            if (!loaded(level, b.source) || !loaded(level, b.target)) continue;
            // The source may have changed mid-flight; settle against what
            // is actually still owed there.
            boolean kept = settle(level, b);
            // Outcome codes shared by burst and the gone packet: 0 evaporated, 1 into a player's
            // inventory, 2 delivered.
            byte why = kept ? (byte) 2 : (byte) 0; // kept / evaporated
            burst(level, b.end, why);
            gone(level, b, why);
            it.remove();
            dirty = true;
        }
        // Marks the data dirty once per tick, however many bullae landed.
        if (dirty) setDirty();
    }

    /**
     * Index of the first non-empty stack that fits whole at the target
     * (any stack, if there is no container there), or -1 if none does
     * or the target chunk is not loaded.
     */
    public static int firstThatCanLand(ServerLevel level, BlockPos target, List<ItemStack> visible) {
        return firstThatCanLand(level, target, visible, 0);
    }

    /** Same, starting at the given index. */
    public static int firstThatCanLand(ServerLevel level, BlockPos target, List<ItemStack> visible, int from) {
        if (level.getChunk(target.getX() >> 4, target.getZ() >> 4,
                ChunkStatus.FULL, false) == null) return -1;
        // Null means no container at the target. Then any non-empty stack qualifies, because the
        // cargo is dropped there.
        Container dest = HopperBlockEntity.getContainerAt(level, target);
        // A negative start index is treated as 0.
        for (int i = Math.max(0, from); i < visible.size(); i++) {
            ItemStack s = visible.get(i);
            if (!s.isEmpty() && (dest == null || fits(dest, s))) return i;
        }
        return -1;
    }

    /** True if the whole stack has room inside. */
    private static boolean fits(Container dest, ItemStack ghost) {
        return fitCount(dest, ghost) >= ghost.getCount();
    }

    /** The stack still at the source that matches the promise, or null if it is gone. */
    @Nullable
    private static ItemStack owed(ServerLevel level, Bulla b) {
        ItemStack still;
        if (b.sourceEntity != null) {
            // An entity-sourced promise lapses once the item entity is gone.
            if (!(level.getEntity(b.sourceEntity) instanceof ItemEntity ie) || !ie.isAlive()) {
                return null;
            }
            still = ie.getItem();
        } else {
            Container src = HopperBlockEntity.getContainerAt(level, b.source);
            // The container may have changed shape mid-flight, so the slot is range-checked again.
            if (src == null || b.sourceSlot < 0 || b.sourceSlot >= src.getContainerSize()) return null;
            still = src.getItem(b.sourceSlot);
        }
        // Only item and components must match. The count may have changed, and the current count
        // is what is owed.
        if (still.isEmpty() || !ItemStack.isSameItemSameComponents(still, b.witness)) return null;
        return still;
    }

    /** Removes up to the wanted count from the bulla's source. */
    private static ItemStack take(ServerLevel level, Bulla b, int want) {
        if (b.sourceEntity != null) {
            if (!(level.getEntity(b.sourceEntity) instanceof ItemEntity ie)) return ItemStack.EMPTY;
            ItemStack st = ie.getItem();
            ItemStack taken = st.split(want);
            // The split shrinks the entity's stack. An emptied entity is discarded, otherwise it
            // is given the remainder.
            if (st.isEmpty()) ie.discard(); else ie.setItem(st.copy());
            return taken;
        }
        Container src = HopperBlockEntity.getContainerAt(level, b.source);
        if (src == null) return ItemStack.EMPTY;
        // removeItem returns at most the wanted count and may return less.
        ItemStack taken = src.removeItem(b.sourceSlot, want);
        if (!taken.isEmpty()) src.setChanged();
        return taken;
    }

    /**
     * Returns leftover cargo to the source slot, or drops it at the end
     * of the path. Entity-sourced cargo has no slot and is dropped where
     * it started.
     */
    private static void giveBack(ServerLevel level, Bulla b, ItemStack st) {
        if (st.isEmpty()) return;
        if (b.sourceEntity != null) {
            // An item entity has no slot to refill, so the leftover is dropped where the bulla
            // started.
            drop(level, b.start, st);
            return;
        }
        Container src = HopperBlockEntity.getContainerAt(level, b.source);
        if (src == null || b.sourceSlot < 0 || b.sourceSlot >= src.getContainerSize()) {
            // The source container is gone or too small now, so the leftover is dropped at the
            // landing point.
            drop(level, b.end, st);
            return;
        }
        ItemStack current = src.getItem(b.sourceSlot);
        if (current.isEmpty()) {
            src.setItem(b.sourceSlot, st);
        } else if (ItemStack.isSameItemSameComponents(current, st)) {
            current.grow(st.getCount());
        } else {
            // An item entity has no slot to refill, so the leftover is dropped where the bulla
            // started.
            drop(level, b.end, st); // slot taken by something else: drop instead
        }
        src.setChanged();
    }

    /**
     * Delivers what the target can take right now. With no container at
     * the target the cargo is dropped there; anything the container
     * refuses goes back to the source. Returns whether anything moved.
     */
    private static boolean settle(ServerLevel level, Bulla b) {
        ItemStack witnessed = owed(level, b);
        // Nothing owed any more: the bulla evaporates with nothing moved.
        if (witnessed == null) return false;
        Container dest = HopperBlockEntity.getContainerAt(level, b.target);
        if (dest == null) {
            // No container at the target: drop the cargo there.
            ItemStack st = take(level, b, witnessed.getCount());
            if (st.isEmpty()) return false;
            drop(level, b.end, st);
            return true;
        }
        // Delivery can be partial. Only what fits is taken; the rest stays in the source slot, and
        // the bulla still ends.
        int fit = fitCount(dest, witnessed);
        if (fit <= 0) return false;
        ItemStack st = take(level, b, fit);
        if (st.isEmpty()) return false;
        // addItem returns what it could not place, and that goes back to the source.
        ItemStack spill = HopperBlockEntity.addItem(null, dest, st, null);
        giveBack(level, b, spill);
        return true;
    }

    /**
     * May this slot be taken from right now. For worldly containers read
     * through a face, the slot must be exposed on that face and allow
     * extraction; otherwise any occupied slot may be taken.
     */
    public static boolean canTake(Container src, int slot, @Nullable Direction sourceFace) {
        if (slot < 0 || slot >= src.getContainerSize()) return false;
        ItemStack st = src.getItem(slot);
        if (st.isEmpty()) return false;
        // With no face, or a plain container, any occupied slot may be taken.
        if (sourceFace != null && src instanceof WorldlyContainer wc) {
            boolean laneKnown = false;
            for (int s : wc.getSlotsForFace(sourceFace)) {
                if (s == slot) { laneKnown = true; break; }
            }
            if (!laneKnown) return false;
            return wc.canTakeItemThroughFace(slot, st, sourceFace);
        }
        return true;
    }

    /** How many of the stack the container can take, capped at the stack's count. */
    private static int fitCount(Container dest, ItemStack ghost) {
        int room = 0;
        for (int ds = 0; ds < dest.getContainerSize(); ds++) {
            if (!dest.canPlaceItem(ds, ghost)) continue;
            // Worldly containers are asked with no face, so only face-independent refusals apply.
            if (dest instanceof WorldlyContainer wc && !wc.canPlaceItemThroughFace(ds, ghost, null)) {
                continue;
            }
            ItemStack there = dest.getItem(ds);
            // Respect both the item's and the container's stack limit.
            int cap = Math.min(ghost.getMaxStackSize(), dest.getMaxStackSize());
            if (there.isEmpty()) {
                room += cap;
            } else if (ItemStack.isSameItemSameComponents(there, ghost)) {
                room += Math.max(0, cap - there.getCount());
            }
            // Stops scanning as soon as the whole stack has room.
            if (room >= ghost.getCount()) return ghost.getCount();
        }
        return Math.min(room, ghost.getCount());
    }

    /** True if a bulla is in flight from this container slot. */
    public static boolean inTravel(ServerLevel level, BlockPos pos, int slot) {
        for (Bulla b : of(level).rows) {
            if (b.sourceSlot == slot && b.source.equals(pos)) return true;
        }
        return false;
    }

    /** True if a bulla is in flight from this item entity. */
    public static boolean inTravel(ServerLevel level, UUID id) {
        for (Bulla b : of(level).rows) {
            if (id.equals(b.sourceEntity)) return true;
        }
        return false;
    }

    /**
     * Cancels a promise mid-flight. Nothing is taken from the source;
     * the bulla just bursts.
     */
    public void burstPromise(ServerLevel level, Bulla b) {
        // remove matches by identity, so a second cancel of the same bulla does nothing.
        if (!rows.remove(b)) return; // already ended
        burst(level, b.position(level.getGameTime()), (byte) 0);
        gone(level, b, (byte) 0);
        setDirty();
    }

    /** Bullae whose source or target is this position. */
    public static List<Bulla> touching(ServerLevel level, BlockPos pos) {
        List<Bulla> out = new ArrayList<>();
        for (Bulla b : of(level).rows) {
            if (b.source.equals(pos) || b.target.equals(pos)) out.add(b);
        }
        return out;
    }

    /** Bullae sourced from this position. */
    public static List<Bulla> from(ServerLevel level, BlockPos source) {
        List<Bulla> out = new ArrayList<>();
        for (Bulla b : of(level).rows) {
            if (b.source.equals(source)) out.add(b);
        }
        return out;
    }

    /**
     * Player action on a bulla. 0 = drop the cargo at the bulla's
     * position; 1 = put it into the player's inventory.
     */
    public void act(ServerLevel level, ServerPlayer p, long id, byte action) {
        if (p.isSpectator()) return;
        Bulla b = byId(id);
        if (b == null) return;
        Vec3 pos = b.position(level.getGameTime()); // derived server-side, never trusted
        // Reach is measured from the eyes to the server-computed position.
        if (p.getEyePosition().distanceTo(pos) > REACH) return;
        if (action != 0 && action != 1) return;
        // The player must be allowed to modify the source.
        if (!WorldPermission.mayModify(p, b.source)) return;
        // The source must be loaded, since owed and take read it directly.
        if (!loaded(level, b.source)) return;

        // Act on what is still owed, never the remembered stack.
        ItemStack here = owed(level, b);
        if (here == null) {
            // Nothing left at the source: the bulla just bursts.
            burst(level, pos, (byte) 0);
            gone(level, b, (byte) 0);
            rows.remove(b);
            setDirty();
            return;
        }
        // Takes the full count currently at the source.
        ItemStack st = take(level, b, here.getCount());
        if (st.isEmpty()) {
            burst(level, pos, (byte) 0);
            gone(level, b, (byte) 0);
            rows.remove(b);
            setDirty();
            return;
        }
        byte how;
        if (action == 0) {
            drop(level, pos, st);
            how = 0;
        } else {
            p.getInventory().placeItemBackInInventory(st, Prediction.SERVER_ONLY);
            how = 1;
        }

        burst(level, pos, how);
        gone(level, b, how);
        rows.remove(b);
        setDirty();
    }

    @Nullable
    private Bulla byId(long id) {
        for (Bulla b : rows) {
            if (b.id == id) return b;
        }
        return null;
    }

    /**
     * Unknown codes play nothing.
     */
    private static void burst(ServerLevel level, Vec3 pos, byte how) {
        switch (how) {
            case 0 -> {
                level.playSound(null, BlockPos.containing(pos),
                        SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.BLOCKS, 1.0F, 1.3F);
                level.playSound(null, BlockPos.containing(pos),
                        SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.7F, 1.6F);
            }
            case 1 -> level.playSound(null, BlockPos.containing(pos),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.8F, 1.8F);
            case 2 -> level.playSound(null, BlockPos.containing(pos),
                    SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.BLOCKS, 0.45F, 0.9F);
            default -> {
            }
        }
    }

    /** Tell everyone nearby to fade this bulla's visuals (all terminal paths). */
    private static void gone(ServerLevel level, Bulla b, byte how) {
        // The fade starts from where the bulla is now: the landing point for arrivals, mid-route
        // for cancels.
        Vec3 pos = b.position(level.getGameTime());
        BullaPayloads.GonePayload msg = new BullaPayloads.GonePayload(b.id,
                (float) pos.x, (float) pos.y, (float) pos.z, how);
        for (ServerPlayer pl : level.players()) {
            // This radius is wider than the 160-block sync radius, so players who received a bulla
            // should also hear that it ended.
            if (pl.position().distanceTo(pos) < 192) {
                ServerPlayNetworking.send(pl, msg);
            }
        }
    }

    /** Drops cargo into the world. */
    private static void drop(ServerLevel level, Vec3 pos, ItemStack st) {
        Drops.at(level, pos.x, pos.y, pos.z, st, "bulla cargo");
    }

    /** Name of the saved data file. */
    private static final String STATE_KEY = "melvinia_bullae";

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // Format version of this file.
        tag.putInt("version", 1);
        tag.putLong("nextId", nextId);
        ListTag list = new ListTag();
        for (Bulla b : rows) {
            CompoundTag c = new CompoundTag();
            c.putLong("id", b.id);
            c.putDouble("sx", b.start.x);
            c.putDouble("sy", b.start.y);
            c.putDouble("sz", b.start.z);
            c.putDouble("ex", b.end.x);
            c.putDouble("ey", b.end.y);
            c.putDouble("ez", b.end.z);
            // Block positions are stored packed into a single long.
            c.putLong("src", b.source.asLong());
            c.putInt("slot", b.sourceSlot);
            if (b.sourceEntity != null) {
                c.store("srcEntity", UUIDUtil.CODEC, b.sourceEntity);
            }
            if (b.sourceFace != null) {
                // The face is stored only when present; its absence reads back as null.
                c.putInt("face", b.sourceFace.get3DDataValue());
            }
            c.putLong("dest", b.target.asLong());
            c.putLong("depart", b.departTick);
            c.store("witness", ItemStack.OPTIONAL_CODEC,
                    lookup.createSerializationContext(NbtOps.INSTANCE), b.witness);
            list.add(c);
        }
        tag.put("bullae", list);
        return tag;
    }

    private static BullaManager fromNbt(CompoundTag tag, HolderLookup.Provider lookup) {
        BullaManager m = new BullaManager();
        // A missing counter reads as 0 and is raised to 1.
        m.nextId = Math.max(1L, tag.getLongOr("nextId", 0L));
        for (Tag t : tag.getListOrEmpty("bullae")) {
            CompoundTag c = (CompoundTag) t;
            // Entries with a missing or empty witness are skipped. Their items were never taken,
            // so they stay at the source.
            if (!c.contains("witness")) continue;
            ItemStack witness = c.read("witness", ItemStack.OPTIONAL_CODEC,
                    lookup.createSerializationContext(NbtOps.INSTANCE)).orElse(ItemStack.EMPTY);
            if (witness.isEmpty()) continue;
            m.rows.add(new Bulla(c.getLongOr("id", 0L),
                    new Vec3(c.getDoubleOr("sx", 0), c.getDoubleOr("sy", 0), c.getDoubleOr("sz", 0)),
                    new Vec3(c.getDoubleOr("ex", 0), c.getDoubleOr("ey", 0), c.getDoubleOr("ez", 0)),
                    BlockPos.of(c.getLongOr("src", 0L)),
                    c.getIntOr("slot", 0),
                    c.contains("face") ? Direction.from3DDataValue(c.getIntOr("face", 0)) : null,
                    BlockPos.of(c.getLongOr("dest", 0L)),
                    c.getLongOr("depart", 0L),
                    witness,
                    c.read("srcEntity", UUIDUtil.CODEC).orElse(null)));
        }
        return m;
    }
}
