package com.melvinia.transport;

import com.melvinia.block.NumenStoneBlock;
import com.melvinia.block.OchemaBlock;
import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.entity.RitualEntity;
import com.melvinia.item.RhabdosItem;
import com.melvinia.network.RhabdosSiphonPayload;
import com.melvinia.numen.Numen;
import com.melvinia.platform.fabric.event.player.PlayerBlockBreakEvents;
import com.melvinia.platform.fabric.networking.v1.PlayerLookup;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.value.DrainPool;
import com.melvinia.value.TuningTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The channel held with the Rhabdos.
 *
 * <p>Holding the Rhabdos draws Numen from whatever it points at: a reservoir
 * (a placed stone or a ritual), a living mob, a drainable block, or an item
 * lying on the ground. The draw ramps up to a full rate over a few ticks and
 * the Numen moves into the held Rhabdos. Sneak-use pours the stored Numen
 * back into a targeted reservoir.
 */
public final class RhabdosChannel {

    /** Full-rate drain per channeling tick, in raw Numen. */
    public static double rate() { return TuningTable.NUMEN.get("drain_rate", 1.0); }
    /** Ticks to reach the full rate. */
    public static int rampTicks() { return TuningTable.NUMEN.getInt("drain_ramp_ticks", 20); }
    /** Ticks a draw may spend on nothing before the channel drops its target. */
    public static int graceTicks() { return TuningTable.NUMEN.getInt("drain_grace_ticks", 10); }
    /** Lowest fraction of the full rate during the ramp, so the first ticks
     *  still take some Numen. */
    private static final double RAMP_FLOOR = 0.05;

    public static final int REARM_COOLDOWN_TICKS = 10;

    /** The channel's Numen rate at one tick of a draw, by its length so far;
     *  doubled for an empowered Rhabdos. */
    private static double rateAt(int holdTicks, ItemStack fork) {
        int ramp = rampTicks();
        double full = rate() * (RhabdosItem.isEmpowered(fork) ? 2.0 : 1.0);
        if (ramp <= 0 || holdTicks >= ramp) return full;
        // With rate 1.0 and ramp 20, hold tick 1 gives max(0.05, 0.05) = 0.05, tick 10 gives 0.5
        // and tick 20 onward gives 1.0. An empowered Rhabdos gives 0.1, 1.0 and 2.0. Hold tick 0
        // still takes the 0.05 floor. A ramp of 0 or less means full rate from the first tick.
        return full * Math.max(RAMP_FLOOR, holdTicks / (double) ramp);
    }

    /** A channel in progress: how long it has been held, how long on the
     *  current target, the charge built toward an atomic source, how many
     *  ticks it has spent without a target, and whether it is spent. */
    private record Progress(String targetKey, int holdTicks, int targetTicks,
                            long lastTick, double charged, int lostTicks,
                            boolean spent) {
        Progress alive(long tick) {
            return new Progress(targetKey, holdTicks + 1, targetTicks, tick,
                charged, lostTicks, spent);
        }

        Progress onTarget(String key, long tick) {
            // Switching subjects keeps holdTicks climbing, so the ramped rate carries over, but
            // targetTicks restarts at 1 and the charge toward an atomic source restarts at 0. Any
            // tick on a target clears the lost count.
            boolean same = key.equals(targetKey);
            return new Progress(key, holdTicks + 1, same ? targetTicks + 1 : 1,
                tick, same ? charged : 0.0, 0, spent);
        }

        Progress lost(long tick, boolean evict) {
            return new Progress(evict ? "" : targetKey, holdTicks + 1,
                evict ? 0 : targetTicks, tick, evict ? 0.0 : charged,
                lostTicks + 1, spent);
        }

        /**
         * holdTicks is not advanced here, because onTarget already counted this tick.
         */
        Progress charge(double amount, long tick) {
            return new Progress(targetKey, holdTicks, targetTicks, tick,
                charged + amount, lostTicks, spent);
        }

        Progress spend(long tick) {
            return new Progress(targetKey, holdTicks, targetTicks, tick,
                charged, lostTicks, true);
        }

        /**
         * This also clears the spent flag, which is the only way a spent channel becomes live
         * again without a gap in ticks.
         */
        Progress paid(long tick) {
            return new Progress("", holdTicks, 0, tick, 0.0, 0, false);
        }
    }

    private static final Map<UUID, Progress> CHANNELS = new HashMap<>();
    /** The last live subject each player drew from, kept so the channel can
     *  stay on it when the ray briefly stops resolving it. */
    private static final Map<UUID, Target> HELD = new HashMap<>();

    /** Degrees between the view line and the subject that still reads as
     *  held. */
    private static final double STICK_DEGREES = 15.0;

    /** Discard both live channel metadata and the held target. */
    public static void clear(UUID player) {
        CHANNELS.remove(player);
        HELD.remove(player);
    }

    /** Discard both live and throttled visual-session metadata. */
    public static void forget(UUID player) {
        // forget also drops the readout's throttle state, whereas clear leaves it in place.
        clear(player);
        SIPHON_KEY.remove(player);
        SIPHON_TICK.remove(player);
    }

    private static final Map<UUID, String> SIPHON_KEY = new HashMap<>();
    private static final Map<UUID, Long> SIPHON_TICK = new HashMap<>();
    /** Minimum ticks between re-sends of an unchanged channel readout. */
    private static final int SIPHON_BEAT = 4;

    /** Open or refresh the channel readout against this subject. Throttled
     *  per player; a subject change is sent at once. */
    private static void siphonOn(ServerLevel level, ServerPlayer player,
                                 Target target, float left) {
        long tick = level.getGameTime();
        String key = target.key();
        Long last = SIPHON_TICK.get(player.getUUID());
        // An unchanged subject is re-sent at most every SIPHON_BEAT ticks. If the clock reads
        // earlier than the last send, the difference is negative and the readout goes out at once.
        if (key.equals(SIPHON_KEY.get(player.getUUID()))
                && last != null && tick - last >= 0 && tick - last < SIPHON_BEAT) return;
        SIPHON_KEY.put(player.getUUID(), key);
        SIPHON_TICK.put(player.getUUID(), tick);

        // Kind 1 names an entity by network id and sends pos 0. Kind 2 names a block by packed
        // position and sends id 0. Kind 0 (siphonOff) closes the readout, and kind 3 (pourWord)
        // marks a pour.
        byte kind = (target.mob() != null || target.ritual() != null
            || target.atomic() instanceof ItemEntitySource) ? (byte) 1 : (byte) 2;
        int id = target.mob() != null ? target.mob().getId()
            : target.ritual() != null ? target.ritual().getId()
            : target.atomic() instanceof ItemEntitySource is ? is.item().getId() : 0;
        long pos = kind == 1 ? 0L : BlockPos.containing(target.focus()).asLong();
        send(player, new RhabdosSiphonPayload(player.getId(), kind, id, pos, left, sideByte(target.side())));
    }

    /** Leave the draw: if a channel readout is open, tell every watcher to
     *  forget it. Ticks with no open channel cost nothing. */
    public static void siphonOff(ServerLevel level, ServerPlayer player) {
        // With no open readout this returns at once, sending nothing.
        if (SIPHON_KEY.remove(player.getUUID()) == null) return;
        SIPHON_TICK.remove(player.getUUID());
        send(player, new RhabdosSiphonPayload(player.getId(), (byte) 0, 0, 0L, 0f, (byte) -1));
    }

    /** Closes readouts whose player has left or is no longer using a
     *  Rhabdos. */
    public static void sweep(MinecraftServer server) {
        if (SIPHON_KEY.isEmpty()) return;
        // The keys are copied first because siphonOff removes entries from SIPHON_KEY while the
        // loop runs.
        for (UUID id : new ArrayList<>(SIPHON_KEY.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                SIPHON_KEY.remove(id);
                SIPHON_TICK.remove(id);
                continue;
            }
            if (!player.isUsingItem() || !RhabdosItem.isRhabdos(player.getUseItem())) {
                siphonOff(player.level(), player);
            }
        }
    }

    private static byte sideByte(Direction side) {
        // −1 means no side was hit. Otherwise the value is the direction's 0–5 data value.
        return side == null ? (byte) -1 : (byte) side.get3DDataValue();
    }

    /** To the holder and to everyone tracking them. */
    private static void send(ServerPlayer player, RhabdosSiphonPayload payload) {
        ServerPlayNetworking.send(player, payload);
        for (ServerPlayer watcher : PlayerLookup.tracking(player)) {
            // This check keeps the holder from receiving the payload twice if it appears among its
            // own trackers.
            if (watcher != player) ServerPlayNetworking.send(watcher, payload);
        }
    }

    /** What the target has left to give, as a fraction of its full worth.
     *  Unknown values read as full. */
    private static float leftOf(ServerLevel level, ServerPlayer player, Target target) {
        if (target.mob() != null) {
            OptionalDouble worth = DrainPool.capacity(target.mob());
            OptionalDouble have = DrainPool.peek(target.mob(), level);
            // A missing or zero capacity reads as full rather than dividing by zero.
            return worth.isPresent() && worth.getAsDouble() > 0
                && have.isPresent()
                ? (float) Mth.clamp(have.getAsDouble() / worth.getAsDouble(), 0, 1) : 1f;
        }
        if (target.vessel() != null || target.ritual() != null) {
            NumenPort.Reservoir r = target.vessel() != null
                ? target.vessel() : NumenApi.reservoirOf(target.ritual());
            return r != null && r.capacity() > 0
                ? (float) Mth.clamp(r.stored() / r.capacity(), 0, 1) : 1f;
        }
        Progress ch = CHANNELS.get(player.getUUID());
        double worth = target.atomic() != null ? target.atomic().fullValue() : 0.0;
        // For an atomic source, what is left is 1 − charged/worth. For example, worth 4 with 1
        // charged reads 0.75. Without a channel or a positive worth it reads 1.
        return ch != null && worth > 0 ? (float) Mth.clamp(1 - ch.charged() / worth, 0, 1) : 1f;
    }

    /** Forget everything. */
    public static void clearAll() {
        CHANNELS.clear();
        HELD.clear();
        SIPHON_KEY.clear();
        SIPHON_TICK.clear();
    }

    /**
     * Starts using the Rhabdos with a channel that is already spent, so the
     * hold draws nothing until it is released.
     */
    public static void spendHold(ServerLevel level, ServerPlayer player, InteractionHand hand) {
        player.startUsingItem(hand);
        // The channel opens spent, with no subject.
        CHANNELS.put(player.getUUID(),
            new Progress("", 0, 0, level.getGameTime(), 0.0, 0, true));
    }

    // ======== The per-tick channel ========

    /**
     * Advance one channeling tick while the player is using the Rhabdos.
     * What the Rhabdos keeps is capped by its remaining headroom.
     */
    public static void tick(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // Opening any menu other than the player's own inventory ends the channel and releases the
        // item.
        if (player.containerMenu != player.inventoryMenu) {
            // An open container menu ends the channel.
            CHANNELS.remove(player.getUUID());
            HELD.remove(player.getUUID());
            siphonOff(level, player);
            player.releaseUsingItem();
            return;
        }
        long now = level.getGameTime();
        Progress prior = CHANNELS.get(player.getUUID());
        // A channel continues only if it ticked on the immediately preceding game tick. Any gap of
        // two or more ticks starts it fresh, so the ramp restarts at tick 1, any charge is dropped
        // and a spent flag is forgotten.
        boolean fresh = prior == null || now - prior.lastTick() > 1;
        if (!fresh && prior.spent()) {
            // Spent: nothing is drawn, but the hold is kept alive.
            CHANNELS.put(player.getUUID(), prior.alive(now));
            // A spent hold keeps no held subject and closes any readout.
            HELD.remove(player.getUUID());
            siphonOff(level, player);
            return;
        }
        Target target = resolveTarget(level, player);
        if (target == null) {
            // The ray may stop resolving a subject that is still in view;
            // keep drawing from the held one while it stays valid, in reach
            // and near the view line.
            Target held = HELD.get(player.getUUID());
            // Only the geometry is recomputed. The key stays the held one, so progress and charge
            // continue.
            if (held != null && stillHeld(level, player, held)) target = refreshed(held);
        }
        if (target == null) {
            HELD.remove(player.getUUID());
            siphonOff(level, player);
            // When the channel is not fresh, prior is always non-null, so the lost-tick path below
            // can read it.
            if (fresh) return; // first tick on open air: nothing opened, nothing broken
            int lost = prior.lostTicks() + 1;
            // lostTicks counts consecutive ticks without a subject. With grace 10, ticks 1–10 keep
            // the key and charge, and the 11th tick evicts them. The count keeps rising after that
            // until a subject is found again.
            CHANNELS.put(player.getUUID(), prior.lost(now, lost > graceTicks()));
            return;
        }

        Progress channel;
        if (fresh) {
            channel = new Progress(target.key(), 1, 1, now, 0.0, 0, false);
        } else {
            channel = prior.onTarget(target.key(), now);
        }

        // A refused stone spends the channel. It then draws nothing until the hold breaks, or
        // until a payout resets the flag.
        if (target.vessel() != null && !level.mayInteract(player, target.vesselPos())) {
            // A protected stone refuses the draw and spends the channel.
            refuse(player, target.displayName());
            CHANNELS.put(player.getUUID(), channel.spend(now));
            return;
        }

        // Headroom is measured once, before this tick's draw, and never goes below 0.
        double headroom = Math.max(0.0, RhabdosItem.capacity(stack) - RhabdosItem.stored(stack));
        boolean live;
        if (target.vessel() != null || target.ritual() != null) {
            tickReservoirDrain(level, player, stack, target, channel, headroom);
            NumenPort.Reservoir r = target.vessel() != null
                ? target.vessel() : NumenApi.reservoirOf(target.ritual());
            // Liveness is read after the draw, so a subject emptied this tick is neither held nor
            // shown.
            live = r != null && r.stored() > 0;
        } else if (target.mob() != null) {
            tickMob(level, player, stack, target.mob(), channel, headroom);
            live = DrainPool.isDrainable(target.mob());
        } else {
            tickAtomic(level, player, stack, target, channel, headroom);
            live = target.atomic().stillValid() && target.atomic().fullValue() > 0;
        }

        if (live) {
            HELD.put(player.getUUID(), target);
            siphonOn(level, player, target, leftOf(level, player, target));
        } else {
            HELD.remove(player.getUUID());
            siphonOff(level, player);
        }

        // The draw runs but the Rhabdos is full: particles spill off its tip.
        if (live && headroom <= 0) spillFx(level, player, channel.holdTicks());
    }

    private static final DustParticleOptions SPILL_DUST = new DustParticleOptions(
        ARGB.colorFromFloat(1.0f, 0.69f, 0.2f, 0.5f), 0.9f);

    private static void spillFx(ServerLevel level, ServerPlayer player, int holdTick) {
        // Spill particles are sent on every other hold tick.
        if (holdTick % 2 != 0) return;
        Vec3 tip = ConsecrationManager.tipGuess(player);
        level.sendParticles(SPILL_DUST, tip.x, tip.y, tip.z,
            3, 0.06, 0.06, 0.06, 0.12);
    }

    /** The middle of a target in the world, taken from the live entity where
     *  there is one. */
    private static Vec3 focusOf(Target target) {
        if (target.mob() != null) return target.mob().position()
            .add(0, target.mob().getBbHeight() * 0.5, 0);
        if (target.ritual() != null) return NumenApi.portAnchor(target.ritual());
        if (target.atomic() instanceof ItemEntitySource is) return is.item().position();
        return target.focus();
    }

    /** May the channel keep a subject the ray no longer resolves? Only if it
     *  is still valid, within reach, and within {@link #STICK_DEGREES} of the
     *  view line, widened by the angle the subject's size covers. */
    private static boolean stillHeld(ServerLevel level, ServerPlayer player, Target t) {
        if (t.mob() != null && (!t.mob().isAlive() || t.mob().isRemoved())) return false;
        if (t.ritual() != null && !t.ritual().isAlive()) return false;
        if (t.atomic() != null && !t.atomic().stillValid()) return false;
        if (t.vessel() != null && NumenApi.reservoirAt(level, t.vesselPos()) == null) return false;
        Vec3 toward = focusOf(t).subtract(player.getEyePosition());
        double dist = toward.length();
        double reach = Math.max(
            player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE),
            player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE)) + 1.0;
        // Reach gets a 1-block margin over the larger interaction range. A near-zero distance is
        // rejected before it is used to normalise the direction.
        if (dist > reach || dist < 0.001) return false;
        var view = player.getViewVector(1f);
        // Rounding can push the dot product slightly past ±1, and acos would then return NaN.
        double dot = Mth.clamp(toward.scale(1.0 / dist).dot(view), -1.0, 1.0);
        double angle = Math.toDegrees(Math.acos(dot));
        double radius = t.mob() != null
                ? Math.max(t.mob().getBbWidth(), t.mob().getBbHeight()) * 0.5
                : t.ritual() != null ? 1.0 : 0.5;
        // The allowed cone widens with the subject's apparent size. For example, a mob 0.6 wide
        // and 1.8 tall at 3 blocks has radius 0.9, giving 15° + atan2(0.9, 3) ≈ 15° + 16.7° ≈
        // 31.7°.
        return angle <= STICK_DEGREES + Math.toDegrees(Math.atan2(radius, dist));
    }

    /** Fresh geometry, held identity: a moving mob's line ends with it. */
    private static Target refreshed(Target t) {
        return new Target(t.key(), t.mob(), t.atomic(), t.vessel(),
            t.vesselPos(), t.ritual(), focusOf(t), t.displayName(), t.side());
    }

    // ======== The release (sneak-use): pour the stored Numen out ========

    /** Sneak-use: push the Rhabdos's stored Numen into the targeted stone or
     *  ritual, as much as it takes. */
    public static void pour(ServerLevel level, ServerPlayer player, ItemStack stack) {
        double held = RhabdosItem.stored(stack);
        if (held <= 0) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.rhabdos.empty"));
            return;
        }
        Target t = resolveTarget(level, player);
        NumenPort.Reservoir dest = t == null ? null
            : t.vessel() != null ? t.vessel() : NumenApi.reservoirOf(t.ritual());
        if (dest == null) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.rhabdos.pour_nothing"));
            return;
        }
        if (t.vessel() != null && !level.mayInteract(player, t.vesselPos())) {
            refuse(player, t.displayName());
            return;
        }
        // insert returns the amount it accepted, and only that amount leaves the Rhabdos.
        double given = dest.insert(held);
        if (given <= 0) {
            player.sendOverlayMessage(Component.translatable(
                "message.melvinia.rhabdos.pour_full", t.displayName()));
            return;
        }
        RhabdosItem.setStored(stack, held - given);
        // The advancement is granted only for pours into a stone block entity, not into rituals.
        if (t.vessel() instanceof NumenStoneBlockEntity) {
            AdvancementHelper.grant(player, "book/poured", "poured");
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
            SoundSource.PLAYERS, 0.5f, 1.4f);
        // Flow is the share of the stored Numen that was given, so 20 given out of 50 held is 0.4.
        // It is capped at 1.
        pourWord(player, t.ritual() != null ? t.ritual().getId() : 0,
            t.vesselPos() != null ? t.vesselPos().asLong() : 0L,
            (float) Math.min(1.0, given / held), t.displayName().getString(), t.side());
        if (t.ritual() != null) {
            bar(player, "message.melvinia.stone.fill",
                (int) Math.round(t.ritual().getStoredNumen()),
                (int) Math.round(t.ritual().getNumenCapacity()));
        } else {
            bar(player, "message.melvinia.stone.fill",
                (int) Math.round(dest.stored()), (int) dest.capacity());
        }
    }

    /** Tells the holder and everyone tracking them about one pour. */
    public static void pourWord(ServerPlayer player, int ritualId, long vesselLong, float flow, String label, Direction side) {
        send(player, new RhabdosSiphonPayload(player.getId(), (byte) 3, ritualId, vesselLong, flow, sideByte(side)));
    }

    // ======== Drain resolution ========

    private static void tickReservoirDrain(ServerLevel level, ServerPlayer player,
                                           ItemStack stack, Target target, Progress channel,
                                           double headroom) {
        NumenPort.Reservoir r = target.vessel() != null
            ? target.vessel() : NumenApi.reservoirOf(target.ritual());
        if (r == null) {
            CHANNELS.put(player.getUUID(), channel);
            return;
        }
        double want = rateAt(channel.holdTicks(), stack);
        double extracted = r.extract(want);
        // The reservoir yields what it yields; only the share the Rhabdos
        // keeps is clamped to its headroom.
        double added = Math.min(extracted, headroom);
        // Whatever the reservoir yields past the headroom leaves the reservoir but is not stored.
        if (extracted > 0) RhabdosItem.setStored(stack, RhabdosItem.stored(stack) + added);
        CHANNELS.put(player.getUUID(), channel);
    }

    private static void tickMob(ServerLevel level, ServerPlayer player,
            ItemStack stack, LivingEntity mob, Progress channel, double headroom) {
        if (!DrainPool.isDrainable(mob)) {
            refuseSometimes(player, mob.getName(), channel.holdTicks());
            CHANNELS.put(player.getUUID(), channel);
            return;
        }

        // This call happens only on the first tick the channel lands on this mob, not on every
        // tick.
        if (channel.targetTicks() <= 1) DrainPool.current(mob, level);
        double extracted = DrainPool.extractContinuous(mob, level, rateAt(channel.holdTicks(), stack));
        double added = Math.min(extracted, headroom);
        if (extracted > 0) {
            RhabdosItem.setStored(stack, RhabdosItem.stored(stack) + added);
            AdvancementHelper.grant(player, "book/drained", "drained");
        }
        CHANNELS.put(player.getUUID(), channel);
        if (DrainPool.isEmpty(mob) && mob.isAlive()) {
            // Damage is attributed to the player as indirect magic. If the mob survives, kill ends
            // it anyway.
            mob.hurt(level.damageSources().indirectMagic(player, player), Float.MAX_VALUE);
            if (mob.isAlive()) mob.kill(level);
            level.playSound(null, mob.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1f, 0.7f);
        }
    }

    /** A block or item: charge builds toward its full worth, then the source
     *  is destroyed and paid out. */
    private static void tickAtomic(ServerLevel level, ServerPlayer player,
                                   ItemStack stack, Target target, Progress channel, double headroom) {
        NumenPort.AtomicSource subject = target.atomic();
        if (!subject.stillValid()) {
            CHANNELS.put(player.getUUID(), channel);
            return;
        }
        double worth = subject.fullValue();
        if (!(worth > 0)) {
            refuseSometimes(player, target.displayName(), channel.holdTicks());
            CHANNELS.put(player.getUUID(), channel);
            return;
        }
        // Charge grows by the ramped rate each tick, with holdTicks as advanced by onTarget. For
        // example, at rate 1.0 and ramp 20, a worth of 4 from a fresh hold needs 13 ticks
        // (13·14/40 = 4.55 ≥ 4). A hold that is already at full rate needs 4 ticks.
        Progress charged = channel.charge(rateAt(channel.holdTicks(), stack),
            channel.lastTick());
        if (charged.charged() >= worth) {
            // The source is consumed, but the payout is capped by the headroom measured before
            // this tick. A zero return from a refused break still resets the charge, so the draw
            // starts over.
            double paid = subject.destroyAndPayout(headroom);
            RhabdosItem.setStored(stack, RhabdosItem.stored(stack) + paid);
            // paid clears the key, so the next tick on the same block reads as a new target, with
            // targetTicks 1 and charge 0. holdTicks is kept, so the rate stays ramped.
            CHANNELS.put(player.getUUID(), charged.paid(charged.lastTick()));
            level.playSound(null, BlockPos.containing(target.focus()),
                SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.8f, 1.5f);
            return;
        }
        CHANNELS.put(player.getUUID(), charged);
    }

    // ======== Target resolution ========

    /** What the channel draws from: a mob, an atomic source (block or item
     *  entity), a reservoir with its position, or a ritual, together with the
     *  point its lines end at, its display name and the side that was hit. */
    private record Target(String key, LivingEntity mob, NumenPort.AtomicSource atomic,
                          NumenPort.Reservoir vessel, BlockPos vesselPos,
                          RitualEntity ritual,
                          Vec3 focus, Component displayName, Direction side) {}

    private static Target resolveTarget(ServerLevel level, ServerPlayer player) {
        double blockReach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        double entityReach = player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        double reach = Math.max(blockReach, entityReach);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);
        Vec3 end = eye.add(look.scale(reach));

        HitResult blockHit = player.pick(blockReach, 1.0f, false);
        // The block distance stays squared because the entity search below takes a squared bound.
        // Only entities nearer than the hit block, and within entity reach, are found.
        double blockDist = blockHit.getType() == HitResult.Type.BLOCK
            ? blockHit.getLocation().distanceToSqr(eye) : Double.MAX_VALUE;
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(player, eye, end,
            player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0),
            e -> !e.isSpectator() && e.isAlive()
                && (e instanceof LivingEntity || e instanceof ItemEntity
                    || e instanceof RitualEntity)
                && !(e instanceof Player) && !(e instanceof ArmorStand),
            Math.min(entityReach * entityReach, blockDist));
        if (entityHit != null) {
            var e = entityHit.getEntity();
            if (e instanceof RitualEntity ritual) {
                return new Target("ritual:" + e.getUUID(), null, null, null,
                    null, ritual, NumenApi.portAnchor(ritual), ritual.getName(), null);
            }
            if (e instanceof LivingEntity living) {
                return new Target("entity:" + e.getUUID(), living, null, null, null, null,
                    living.position().add(0, living.getBbHeight() * 0.5, 0),
                    living.getName(), null);
            }
            // The filter admits only living, item and ritual entities, and the first two are
            // handled above, so only an ItemEntity reaches this line.
            ItemEntity item = (ItemEntity) e;
            return new Target("item:" + e.getUUID(), null, new ItemEntitySource(item), null,
                null, null, item.position(), item.getItem().getHoverName(), null);
        }
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            BlockPos hit = ((BlockHitResult) blockHit).getBlockPos();
            Direction side = ((BlockHitResult) blockHit).getDirection();
            // The reservoir lookup and the stone key use this normalised position, not the raw
            // hit.
            BlockPos primary = NumenStoneBlock.lowerHalf(level,
                OchemaBlock.lowerHalf(level, hit));
            NumenPort.Reservoir vessel = NumenApi.reservoirAt(level, primary);
            // A ritual covering the block is used only when no reservoir sits at the position, so
            // a reservoir always wins.
            if (vessel == null) {
                var ritual = RitualEntity.covering(level, hit);
                if (ritual != null) {
                    return new Target("ritual:" + ritual.getUUID(), null, null, null,
                        null, ritual, NumenApi.portAnchor(ritual), ritual.getName(), null);
                }
            }
            if (vessel != null) {
                // The dimension is part of the key, so equal positions in different dimensions are
                // distinct subjects.
                return new Target("stone:" + level.dimension().identifier() + ":" + primary.asLong(),
                    null, null, vessel, primary, null,
                    Vec3.atCenterOf(primary),
                    level.getBlockState(primary).getBlock().getName(), side);
            }
            BlockState state = level.getBlockState(hit);
            if (isDrainable(level, hit, state)) return new Target(
                "block:" + level.dimension().identifier() + ":" + hit.asLong() + ":" + state.getBlock(),
                null, new LogSource(level, hit, state, player), null, null, null,
                Vec3.atCenterOf(hit), state.getBlock().getName(), side);
        }
        return null;
    }

    /** A block's drainability.
     *
     * <ul>
     *   <li>Air and blocks without an item form: nothing to drain.</li>
     *   <li>Blocks in {@link #DRAIN_BLACKLIST}: protected.</li>
     *   <li>Containers: never drained.</li>
     *   <li>Anything else with a positive {@link Numen#ofType} value for its
     *       item is drainable.</li>
     * </ul>
     */
    public static boolean isDrainable(Level level, BlockPos pos, BlockState state) {
        if (state.isAir()) return false;
        if (state.is(DRAIN_BLACKLIST)) return false;
        // Blocks with no item form have no Numen value to look up.
        if (state.getBlock().asItem() == Items.AIR) return false;
        var be = level.getBlockEntity(pos);
        if (be instanceof Container
            || be instanceof RandomizableContainerBlockEntity) return false;
        // A block's worth is that of its item form.
        var worth = Numen.ofType(state.getBlock().asItem());
        return worth.isPresent() && worth.getAsDouble() > 0;
    }

    /** Blocks the Rhabdos must not drain and destroy. */
    public static final TagKey<Block> DRAIN_BLACKLIST = TagKey.create(
        Registries.BLOCK,
        Identifier.fromNamespaceAndPath("melvinia", "rhabdos_protected_blocks"));

    /** A placed block resolving to a positive Numen item: destroyed on payout
     *  for its full value. Refuses if the block changed, or if protection or
     *  block-break listeners refuse the break. */
    private record LogSource(ServerLevel world, BlockPos pos, BlockState expected,
                             ServerPlayer player) implements NumenPort.AtomicSource {
        @Override public double fullValue() {
            return Numen.ofType(expected.getBlock().asItem()).orElse(0);
        }
        @Override public boolean stillValid() {
            // Block states are shared instances, so any property change, not just a different
            // block, makes the source invalid.
            return world.getBlockState(pos) == expected;
        }
        @Override public double destroyAndPayout(double capacity) {
            // Each refusal returns 0 and leaves the block in place.
            if (!world.mayInteract(player, pos)) return 0;
            if (player.blockActionRestricted(world, pos, player.gameMode.getGameModeForPlayer())) return 0;
            // Block-break listeners may veto the destruction.
            if (!PlayerBlockBreakEvents.BEFORE.invoker()
                    .beforeBlockBreak(world, player, pos, expected, world.getBlockEntity(pos))) return 0;
            double value = fullValue();
            world.destroyBlock(pos, false, player);
            PlayerBlockBreakEvents.AFTER.invoker()
                .afterBlockBreak(world, player, pos, expected, null);
            return Math.min(value, capacity);
        }
    }

    /** An item lying in the world: worth one unit of its stack; one unit is
     *  consumed on payout. */
    private record ItemEntitySource(ItemEntity item) implements NumenPort.AtomicSource {
        @Override public double fullValue() {
            // The worth is that of a single unit, however large the stack is.
            return Numen.ofStack(item.getItem().copyWithCount(1)).orElse(0);
        }
        @Override public boolean stillValid() {
            return item.isAlive() && !item.getItem().isEmpty();
        }
        @Override public double destroyAndPayout(double capacity) {
            double value = fullValue();
            var stack = item.getItem();
            stack.shrink(1);
            // The entity is discarded once the last unit is taken. Otherwise it gets a copy of the
            // shrunk stack.
            if (stack.isEmpty()) item.discard();
            else item.setItem(stack.copy());
            return Math.min(value, capacity);
        }
    }

    // ======== Refusals ========

    private static void refuse(ServerPlayer player, Component name) {
        player.sendOverlayMessage(Component.translatable(
            "message.melvinia.rhabdos.refused", name));
    }

    /** The draw repeats every tick; the refusal only once a second. */
    private static void refuseSometimes(ServerPlayer player, Component name, int holdTicks) {
        // The refusal shows on hold ticks 1, 21, 41 and so on: once at the start and then every 20
        // ticks.
        if (holdTicks % 20 == 1) refuse(player, name);
    }

    private static void bar(ServerPlayer player, String key, int stored, int cap) {
        player.sendOverlayMessage(Component.translatable(key, stored, cap));
    }
}
