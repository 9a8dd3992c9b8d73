package com.melvinia.transport;

import com.melvinia.block.NumenStoneBlock;
import com.melvinia.block.OchemaBlock;
import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.block.entity.OchemaBlockEntity;
import com.melvinia.entity.RitualEntity;
import com.melvinia.item.ModItems;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.util.WorldPermission;
import com.melvinia.value.ValueTables;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The shared Stylus gesture library. Every stylus binding -- numen threads, item threads,
 * pulls, severing -- resolves here, and {@link StylusMode} decides which lane a click belongs to.
 *
 * <p><b>Pendings are typed.</b> A gesture started in one lane is cancelled, not completed, by a
 * click in the other lane.
 */
public final class StylusGestures {

    /**
     * Compared with a strict greater-than in both tick and validPending, so a gesture exactly 600
     * ticks old is still live and expires on the next tick.
     */
    private static final long PENDING_TICKS = 600L; // 30 s to complete a gesture
    /** Item route range in blocks. */
    public static final int ROUTE_RANGE = 64;

    private StylusGestures() {
    }

    /**
     * NUMEN covers numen threads to and from reservoirs and Rituals; TRANSPORT covers vessel item
     * threads and pulls. A pending gesture records its lane so that a click in the other lane
     * cancels it instead of completing it.
     */
    private enum Lane { NUMEN, TRANSPORT }

    /**
     * @param sender a block sender's position
     * @param entitySender an entity sender's uuid (mutually exclusive with {@code sender})
     * @param lane which gesture this pending belongs to
     */
    private record Pending(ResourceKey<Level> dimension, Lane lane, @Nullable BlockPos sender,
            @Nullable java.util.UUID entitySender, long startedAt) {
        /**
         * Every Pending the code builds sets exactly one of sender and entitySender; callers
         * branch on entitySender() being non-null to tell a Ritual start from a block start.
         */
        @Nullable public BlockPos sender() { return sender; }
        @Nullable public java.util.UUID entitySender() { return entitySender; }
    }

    /**
     * At most one gesture per player, keyed by player UUID. Entries are added only on a first
     * click, when validPending has found nothing live, and are removed on completion,
     * cancellation, expiry or clear.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * Drops the player's gesture without sending any message, unlike airClick and tick.
     */
    public static void clear(UUID playerUuid) {
        PENDING.remove(playerUuid);
    }

    /** Expire gestures older than 30 s or whose stylus left the main hand, telling the player. */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        // Entries are removed in place through removeIf, so expiry needs no second pass over the
        // map.
        PENDING.entrySet().removeIf(entry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A player who is no longer on the server list is dropped silently, because there is
            // no one to message.
            if (player == null) {
                return true;
            }
            // Swapping the stylus out of the main hand abandons the gesture even when it is still
            // within its time limit.
            boolean stylusStillHeld = player.getItemInHand(InteractionHand.MAIN_HAND).is(ModItems.STYLUS);
            // A negative or overlong age counts as expired.
            long age = player.level().getGameTime() - entry.getValue().startedAt();
            boolean expired = !stylusStillHeld || age < 0 || age > PENDING_TICKS;
            if (expired) {
                player.sendOverlayMessage(Component.translatable("message.melvinia.link.expired"));
            }
            return expired;
        });
    }

    /**
     * A block click. The lane is fixed by the stylus mode; the block branches from there. In the
     * numen lane, a click on a block that is neither a Numen Stone nor a reservoir goes to a
     * covering Ritual, if there is one.
     */
    public static void blockClick(ServerLevel level, ServerPlayer player, BlockHitResult hit, boolean sneaking) {
        // The stylus mode alone picks the lane: ITEM goes to transport, BREAK only hints that
        // severing is done by aiming at a thread, and every other mode goes to the numen lane.
        StylusMode mode = StylusMode.of(player.getMainHandItem());
        if (mode == StylusMode.ITEM) {
            transportLaneBlock(level, player, hit);
            return;
        }
        if (mode == StylusMode.BREAK) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.aim_thread"));
            return;
        }
        // The hit position passes through both lowerHalf helpers, so clicks on either half of a
        // tall block resolve to one position, the same one numenLaneBlock computes.
        BlockPos clicked = NumenStoneBlock.lowerHalf(level,
                OchemaBlock.lowerHalf(level, hit.getBlockPos()));
        boolean reservoirHere = level.getBlockEntity(clicked) instanceof NumenStoneBlockEntity
                || NumenApi.reservoirAt(level, clicked) != null;
        // A Ritual can take the click only when the block has no Numen Stone block entity and no
        // reservoir. Reservoir blocks inside a Ritual's area therefore still get block threads.
        if (!reservoirHere) {
            // No reservoir here: a Ritual covering the block takes the click.
            RitualEntity grip = RitualEntity.covering(level, hit.getBlockPos());
            if (grip != null) {
                // The sneaking flag is not forwarded; the Ritual path is always entered with
                // false.
                ritualClick(level, player, grip, false);
                return;
            }
        }
        numenLaneBlock(level, player, hit);
    }

    /** The face's centre, pushed 0.55 along the outward normal. */
    private static Vec3 faceAnchor(BlockHitResult hit) {
        // Example: a hit on the UP face of (10,64,10) gives (10.5,64.5,10.5) plus (0,0.55,0),
        // which is (10.5,65.05,10.5). That point sits 0.05 outside the block surface, so a thread
        // end drawn there rests on the face.
        return Vec3.atCenterOf(hit.getBlockPos())
                .add(Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i()).scale(0.55));
    }

    /** A Ritual as a Stylus target: the numen lane only. */
    public static void ritualClick(ServerLevel level, ServerPlayer player, RitualEntity rune, boolean sneaking) {
        // The same mode gate as blockClick, except that ITEM mode answers with the need_vessel
        // message, since Rituals are never transport targets.
        StylusMode mode = StylusMode.of(player.getMainHandItem());
        if (mode == StylusMode.ITEM) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.need_vessel"));
            return;
        }
        if (mode == StylusMode.BREAK) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.aim_thread"));
            return;
        }
        numenLaneRitual(level, player, rune);
    }

    /** A click in the air clears a pending gesture. */
    public static void airClick(ServerLevel level, ServerPlayer player) {
        // Removing the entry first means the cancel message is sent only when a gesture was
        // actually pending; an air click with nothing pending does nothing.
        Pending pending = PENDING.remove(player.getUUID());
        if (pending != null) {
            boolean numen = pending.lane() == Lane.NUMEN;
            player.sendOverlayMessage(Component.translatable(numen
                    ? "message.melvinia.link.cancelled" : "message.melvinia.stylus.cancelled"));
        }
    }

    /** The Numen lane on a block: claim a Reservoir as sender, or draw a numen thread to one. */
    private static void numenLaneBlock(ServerLevel level, ServerPlayer player, BlockHitResult hit) {
        BlockPos clicked = NumenStoneBlock.lowerHalf(level,
                OchemaBlock.lowerHalf(level, hit.getBlockPos()));
        // Looked up before the pending check because both branches need it: the first click to
        // decide whether this block can send, the second to decide whether it can receive.
        NumenPort.Reservoir reservoir = NumenApi.reservoirAt(level, clicked);

        Pending pending = validPending(level, player, Lane.NUMEN);
        if (pending == null) {
            // A first click must land on a reservoir with a non-zero send budget. senderOf applies
            // the same test again on completion, in case the block has changed since.
            if (reservoir == null || reservoir.sendBudgetPerTick() == 0.0) {
                if (reservoir != null) {
                    player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.cannot_emit"));
                } else {
                    player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.nothing_numen"));
                }
                return;
            }
            // Only the lower-half position is stored; the reservoir is resolved again on the
            // second click rather than held across ticks.
            PENDING.put(player.getUUID(), new Pending(level.dimension(), Lane.NUMEN, clicked, null, level.getGameTime()));
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.start",
                    blockName(level, clicked)));
            return;
        }

        if (reservoir == null) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.nothing_numen"));
            return;
        }

        // The pending entry is removed before any check, so every failure below ends the gesture
        // and the player has to start again from the sender.
        PENDING.remove(player.getUUID());
        if (pending.entitySender() != null) {
            // A Ritual sender feeding a block reservoir.
            completeFromRitual(level, player, pending, clicked, null, Vec3.atCenterOf(clicked));
            return;
        }
        // The sender is resolved before the same-block test, so a sender that has vanished reports
        // "gone" even when the player clicks the same spot again.
        NumenPort.Reservoir sender = senderOf(level, pending);
        if (sender == null) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.gone"));
            return;
        }
        // Clicking the sending block a second time cancels the gesture instead of drawing a thread
        // to itself.
        if (pending.sender().equals(clicked)) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.cancelled"));
            return;
        }

        // The checks run in a fixed order: duplicate, range, reverse thread, the sender's outgoing
        // cap, the target's incoming cap. The first one that fails decides the message and nothing
        // is linked.
        NumenLedger ledger = NumenLedger.of(level);
        if (ledger.hasBlockEdge(pending.sender(), clicked, NumenLedger.Kind.NUMEN)) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.already"));
            return;
        }
        // Range is measured from the sender's block centre to the target's block centre, using the
        // sender's own emitRange.
        if (!inRange(sender, pending.sender(), Vec3.atCenterOf(clicked))) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.too_far",
                    (int) sender.emitRange()));
            return;
        }
        // a thread already running the other way is contraflow
        if (ledger.hasBlockEdge(clicked, pending.sender(), NumenLedger.Kind.NUMEN)) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.contraflow"));
            return;
        }
        // Caps are looked up per position through ThreadCaps and compared with the current thread
        // counts in the ledger; a count equal to the cap already refuses the new thread.
        int senderCap = ThreadCaps.numenCap(level, pending.sender());
        if (ThreadCaps.numenOut(ledger, pending.sender()) >= senderCap) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.full_out",
                    blockName(level, pending.sender()), senderCap));
            return;
        }
        int targetCap = ThreadCaps.numenCap(level, clicked);
        if (ThreadCaps.numenIn(ledger, clicked) >= targetCap) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.full_in",
                    blockName(level, clicked), targetCap));
            return;
        }

        NumenLedger.Edge edge = ledger.linkBlock(NumenLedger.Kind.NUMEN, pending.sender(), clicked);
        // When linkBlock returns an edge, its end is moved onto the clicked face and the ledger is
        // marked dirty, so the new end point is saved.
        if (edge != null) {
            // the thread ends on the clicked face
            edge.lastKnownEnd = faceAnchor(hit);
            ledger.setDirty();
            // The advancement needs a Numen Stone block entity at both ends; a thread between
            // other kinds of reservoir does not grant it.
            if (level.getBlockEntity(pending.sender()) instanceof NumenStoneBlockEntity
                    && level.getBlockEntity(clicked) instanceof NumenStoneBlockEntity) {
                AdvancementHelper.grant(player, "book/linked", "linked");
            }
        }
        feedback(level, player, pending.sender(), "message.melvinia.link.created", 1.3f);
    }

    /**
     * The Numen lane on a Ritual. With no pending gesture the Ritual becomes the sender. With a
     * block pending, a numen thread is drawn from that block to the Ritual; with a Ritual pending,
     * the gesture completes from that Ritual.
     */
    private static void numenLaneRitual(ServerLevel level, ServerPlayer player, RitualEntity rune) {
        Pending pending = validPending(level, player, Lane.NUMEN);
        if (pending == null) {
            // A Ritual start stores the entity UUID with a null block sender; the start message
            // shows its stored numen and ceiling, each rounded to the nearest integer.
            PENDING.put(player.getUUID(), new Pending(level.dimension(), Lane.NUMEN, null, rune.getUUID(), level.getGameTime()));
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.start_ritual",
                    rune.getName(), (int) Math.round(rune.getStoredNumen()), (int) Math.round(rune.getNumenCeiling())));
            return;
        }
        PENDING.remove(player.getUUID());
        // With a Ritual pending, this click either cancels (the same Ritual) or hands off to
        // completeFromRitual with this Ritual's port anchor as the target.
        if (pending.entitySender() != null) {
            // clicking the sending Ritual again cancels the gesture
            if (pending.entitySender().equals(rune.getUUID())) {
                player.sendOverlayMessage(Component.translatable("message.melvinia.link.cancelled"));
            } else {
                completeFromRitual(level, player, pending, null, rune.getUUID(), NumenApi.portAnchor(rune));
            }
            return;
        }
        // From here on the sender is a block reservoir, re-resolved as in numenLaneBlock, and the
        // target is this Ritual.
        NumenPort.Reservoir sender = senderOf(level, pending);
        if (sender == null) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.gone"));
            return;
        }
        NumenLedger ledger = NumenLedger.of(level);
        // This path checks only the sender block's outgoing cap; there is no incoming cap test for
        // a Ritual target.
        if (ledger.hasEntityEdge(pending.sender(), rune.getUUID())) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.already"));
            return;
        }
        // Range runs from the sender's block centre to the Ritual's position, not to its port
        // anchor.
        if (!inRange(sender, pending.sender(), rune.position())) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.too_far",
                    (int) sender.emitRange()));
            return;
        }
        // A thread from this Ritual back to the sender block counts as contraflow.
        if (ledger.entityHasBlockEdge(rune.getUUID(), pending.sender())) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.contraflow"));
            return;
        }
        int senderCap = ThreadCaps.numenCap(level, pending.sender());
        if (ThreadCaps.numenOut(ledger, pending.sender()) >= senderCap) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.full_out",
                    blockName(level, pending.sender()), senderCap));
            return;
        }
        // The Ritual's port anchor is handed to the ledger along with its UUID.
        ledger.linkEntity(NumenLedger.Kind.NUMEN, pending.sender(), rune.getUUID(), NumenApi.portAnchor(rune));
        feedback(level, player, pending.sender(), "message.melvinia.link.created", 1.3f);
    }

    /** Second click of a gesture started on a Ritual: a reservoir block or another Ritual. */
    private static void completeFromRitual(ServerLevel level, ServerPlayer player, Pending pending,
            @Nullable BlockPos target, @Nullable java.util.UUID targetRune, Vec3 targetAnchor) {
        // The sending Ritual is fetched by UUID from this level; an entity that is missing, not a
        // Ritual, or no longer alive ends the gesture as "gone".
        Entity entity = level.getEntity(pending.entitySender());
        // Exactly one of target and targetRune is non-null: callers pass a block position for a
        // reservoir target, or a Ritual UUID for a Ritual target.
        RitualEntity rune = entity instanceof RitualEntity r && r.isAlive() ? r : null;
        if (rune == null) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.gone"));
            return;
        }
        // The sound plays at the target block for block targets, and at the sending Ritual
        // otherwise.
        BlockPos feedbackPos = target != null ? target : rune.blockPosition();
        NumenLedger ledger = NumenLedger.of(level);
        boolean duplicate = target != null
                ? ledger.entityHasBlockEdge(rune.getUUID(), target)
                : ledger.entityHasEntityEdge(rune.getUUID(), targetRune);
        if (duplicate) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.already"));
            return;
        }
        // Ritual links use the shared ValueTables range, not a reservoir's emitRange, measured
        // from the Ritual's position to the target anchor. For example, a range of 24 allows a
        // squared distance of up to 576, boundary included.
        double range = ValueTables.ritualLinkRange();
        if (rune.position().distanceToSqr(targetAnchor) > range * range) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.too_far", (int) range));
            return;
        }
        boolean contraflow = target != null
                ? ledger.hasEntityEdge(target, rune.getUUID())
                : ledger.entityHasEntityEdge(targetRune, rune.getUUID());
        if (contraflow) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.contraflow"));
            return;
        }
        // Only block targets are tested against an incoming cap, and the sending Ritual has no
        // outgoing cap check in this path.
        if (target != null) {
            int targetCap = ThreadCaps.numenCap(level, target);
            if (ThreadCaps.numenIn(ledger, target) >= targetCap) {
                player.sendOverlayMessage(Component.translatable("message.melvinia.link.full_in",
                        blockName(level, target), targetCap));
                return;
            }
        }
        Vec3 anchor = NumenApi.portAnchor(rune);
        if (target != null) {
            ledger.linkEntityToBlock(NumenLedger.Kind.NUMEN, rune.getUUID(), anchor, target);
            // Linking into a Numen Stone grants an advancement and records the player on the
            // stone; other reservoir blocks get neither.
            if (level.getBlockEntity(target) instanceof NumenStoneBlockEntity stone) {
                AdvancementHelper.grant(player, "book/ritual_linked", "linked");
                // a Numen Stone linked from a Ritual is marked as kept by the player
                stone.keptBy(player);
            }
        } else {
            ledger.linkEntityToEntity(NumenLedger.Kind.NUMEN, rune.getUUID(), anchor, targetRune, targetAnchor);
        }
        feedback(level, player, feedbackPos, "message.melvinia.link.created", 1.3f);
    }

    /**
     * Sever by aim: finds a Ledger thread anchored at this block whose end lies near the impact
     * point, and breaks it if the player's eye is within reach of the thread and the player may
     * modify the thread's anchor block.
     */
    public static void sever(ServerLevel level, ServerPlayer player, BlockPos blockPos, Vec3 impact) {
        // Severing happens only in BREAK mode with the stylus in the main hand; in any other case
        // the call returns without a message.
        if (!player.getMainHandItem().is(ModItems.STYLUS)
                || StylusMode.of(player.getMainHandItem()) != StylusMode.BREAK) return;
        NumenLedger ledger = NumenLedger.of(level);

        // Three searches run in priority order, and the first match fills all three variables: the
        // thread's anchor, its end, and a deferred unlink that runs only after the reach and
        // permission checks pass.
        Vec3 bestAnchor = null, bestEnd = null;
        Runnable breakBest = null;

        // block-outgoing threads whose end lies within 1.5 blocks of the impact
        for (NumenLedger.Edge edge : ledger.edgesFrom(blockPos)) {
            if (edge.lastKnownEnd == null) {
                continue;
            }
            if (edge.lastKnownEnd.distanceToSqr(impact) < 1.5 * 1.5) {
                bestAnchor = Vec3.atCenterOf(blockPos);
                bestEnd = edge.lastKnownEnd;
                NumenLedger.Edge captured = edge;
                breakBest = captured.blockTarget != null
                        ? () -> ledger.unlinkBlock(blockPos, captured.blockTarget, captured.kind)
                        : () -> ledger.unlinkEntity(blockPos, captured.entityTarget);
                break;
            }
        }
        // pulls targeting this block, whose sender lies within 3 blocks of the impact
        label:
        if (breakBest == null) {
            // A pull is stored as an edge from its sender to this block, so every sender in the
            // ledger is scanned. The cost grows with the number of senders. The pull's anchor is
            // its sender and its end is this block's centre.
            for (BlockPos senderPos : ledger.senders()) {
                for (NumenLedger.Edge e : ledger.edgesFrom(senderPos)) {
                    if (e.kind == NumenLedger.Kind.PULL && blockPos.equals(e.blockTarget)
                            && Vec3.atCenterOf(senderPos).distanceToSqr(impact) < 3 * 3) {
                        bestAnchor = Vec3.atCenterOf(senderPos);
                        bestEnd = Vec3.atCenterOf(e.blockTarget);
                        NumenLedger.Edge pull = e;
                        breakBest = () -> ledger.unlinkBlock(senderPos, pull.blockTarget, pull.kind);
                        break label;
                    }
                }
            }
        }
        // entity-outgoing threads (runes) starting in this block
        label:
        if (breakBest == null) {
            for (java.util.UUID senderId : ledger.entitySenders()) {
                for (NumenLedger.Edge edge : ledger.edgesFromEntity(senderId)) {
                    if (edge.lastKnownStart == null || edge.lastKnownEnd == null) {
                        continue;
                    }

                    // The start point is floored with BlockPos.containing, so a Ritual thread
                    // matches when its recorded start lies anywhere inside the clicked block.
                    if (BlockPos.containing(edge.lastKnownStart.x, edge.lastKnownStart.y, edge.lastKnownStart.z).equals(blockPos)
                            && edge.lastKnownEnd.distanceToSqr(impact) < 1.5 * 1.5) {
                        bestAnchor = edge.lastKnownStart;
                        bestEnd = edge.lastKnownEnd;
                        NumenLedger.Edge captured = edge;
                        java.util.UUID sender = senderId;
                        breakBest = captured.blockTarget != null
                                ? () -> ledger.entityUnlinkBlock(sender, captured.blockTarget)
                                : () -> ledger.entityUnlinkEntity(sender, captured.entityTarget);
                        break label;
                    }
                }
            }
        }
        if (breakBest == null) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.no_thread"));
            return;
        }

        // The eye position is projected onto the anchor-to-end segment and clamped to the segment.
        // Example: anchor (0,0,0), end (10,0,0), eye (20,0,5): dot 200 over len2 100 gives t=2,
        // clamped to 1, so the closest point is (10,0,0) at squared distance 125, within 196.
        Vec3 segment = bestEnd.subtract(bestAnchor);
        double len2 = segment.lengthSqr();
        // A segment of near-zero length would divide by almost nothing, so t is pinned to 0 and
        // the anchor alone is tested.
        double rayT = len2 < 1e-9 ? 0 : Math.max(0, Math.min(1,
                player.getEyePosition().subtract(bestAnchor).dot(segment) / len2));
        if (player.getEyePosition().distanceToSqr(bestAnchor.add(segment.scale(rayT))) > 14 * 14) {
            return; // the eye must be within 14 blocks of the thread
        }

        // A player who may not modify the anchor block may not sever the thread.
        if (!WorldPermission.mayModify(player, BlockPos.containing(bestAnchor))) {
            return;
        }

        // The unlink runs only now, after both checks, so a refused sever leaves the ledger
        // untouched.
        breakBest.run();
        player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.thread_broken"));
        chime(level, blockPos, 0.7f);
    }

    private static void bindPull(ServerLevel level, ServerPlayer player, Pending pending,
            BlockPos pullPos, boolean isHost, NumenLedger ledger) {
        // Here host is the first-clicked block, the non-vessel source, and pullPos is the clicked
        // vessel; the pull edge runs from pullPos to host.
        BlockPos host = pending.sender();
        // The second click must land on an Ochema vessel.
        if (!isHost) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.need_vessel"));
            return;
        }
        // closerThan is a strict test, so a vessel exactly 64 blocks from the source is refused.
        if (!pullPos.closerThan(host, 64)) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.too_far", 64));
            return;
        }
        // An item thread already running from this vessel to the source would run against the
        // pull, so it is reported as contraflow.
        if (ledger.edgesFrom(pullPos).stream().anyMatch(e -> e.kind == NumenLedger.Kind.ITEM
                && host.equals(e.blockTarget))) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.contraflow"));
            return;
        }
        // Each vessel holds at most one block-targeted pull; a second one is refused as occupied.
        if (ledger.edgesFrom(pullPos).stream().anyMatch(e -> e.kind == NumenLedger.Kind.PULL
                && e.blockTarget != null)) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.occupied"));
            return;
        }
        NumenLedger.Edge pull = ledger.linkBlock(NumenLedger.Kind.PULL, pullPos, host);
        // A null result from linkBlock is reported as contraflow.
        if (pull == null) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.contraflow"));
            return;
        }
        player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.bound_pull"));
        chime(level, pullPos, 1.6f);
    }

    /** Transport lane: host selection, item threads, and the host-click pull bind. */
    private static void transportLaneBlock(ServerLevel level, ServerPlayer player, BlockHitResult hit) {
        // Only the Ochema lowerHalf is applied in this lane, and it is the sole test of whether
        // the click is on a vessel.
        BlockPos clicked = OchemaBlock.lowerHalf(level, hit.getBlockPos());
        boolean isHost = level.getBlockEntity(clicked) instanceof OchemaBlockEntity;
        NumenLedger ledger = NumenLedger.of(level);

        // In this lane any block can start a gesture. The start message differs for a vessel and
        // for a non-vessel source.
        Pending pending = validPending(level, player, Lane.TRANSPORT);
        if (pending == null) {
            PENDING.put(player.getUUID(), new Pending(level.dimension(), Lane.TRANSPORT, clicked, null, level.getGameTime()));
            player.sendOverlayMessage(Component.translatable(isHost
                    ? "message.melvinia.stylus.start"
                    : "message.melvinia.stylus.start_source"));
            chime(level, clicked, 1.4f);
            return;
        }
        PENDING.remove(player.getUUID());
        // Clicking the starting block again cancels; the entry was already removed, so the gesture
        // ends either way.
        if (pending.sender().equals(clicked)) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.cancelled"));
            return;
        }
        // A gesture that began on a non-vessel becomes a pull bind. One that began on a vessel
        // becomes an item thread, handled below.
        if (!(level.getBlockEntity(pending.sender()) instanceof OchemaBlockEntity)) {
            // The gesture started on a source, not a vessel: this click binds a pull to it.
            bindPull(level, player, pending, clicked, isHost, ledger);
            return;
        }
        // The range check uses the raw hit position, not the lower-half one.
        if (!pending.sender().closerThan(hit.getBlockPos(), 64)) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.too_far", 64));
            return;
        }

        // a container is targeted directly; otherwise the block beyond the clicked face
        BlockPos containerPos = OchemaBlock.lowerHalf(level, hit.getBlockPos());
        boolean iocable = HopperBlockEntity.getContainerAt(level, containerPos) != null;
        // Example: clicking the top face of a non-container at (5,60,5) targets (5,61,5), the
        // block above, and the player is told the route was bound to the floor.
        BlockPos target = iocable ? containerPos : containerPos.relative(hit.getDirection());

        // A vessel holds at most one block-targeted item thread; any second one is refused as
        // occupied.
        if (ledger.edgesFrom(pending.sender()).stream()
                .anyMatch(e -> e.kind == NumenLedger.Kind.ITEM && e.blockTarget != null)) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.stylus.occupied"));
            return;
        }
        // an existing pull edge from this vessel to the target is contraflow
        if (ledger.edgesFrom(pending.sender()).stream().anyMatch(
                e -> e.kind == NumenLedger.Kind.PULL && target.equals(e.blockTarget))) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.contraflow"));
            return;
        }
        // A null edge is treated as contraflow; nothing else is recorded.
        NumenLedger.Edge thread = ledger.linkBlock(NumenLedger.Kind.ITEM, pending.sender(), target);
        if (thread == null) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.link.contraflow"));
            return;
        }
        // Only container targets have their end moved onto the clicked face; a floor target keeps
        // the end set by the ledger.
        if (iocable) {
            // threads into a container end on the clicked face
            thread.lastKnownEnd = faceAnchor(hit);
            ledger.setDirty();
        }
        // record the binding player on the vessel
        if (level.getBlockEntity(pending.sender()) instanceof OchemaBlockEntity inscribable) {
            inscribable.boundBy(player);
        }
        AdvancementHelper.grant(player, "book/route_bound", "bound");
        player.sendOverlayMessage(Component.translatable(iocable
                ? "message.melvinia.stylus.bound" : "message.melvinia.stylus.bound_floor"));
        chime(level, pending.sender(), 1.6f);
    }

    /** Resolve a pending gesture in the right dimension and lane, expiring stale ones. */
    @Nullable
    private static Pending validPending(ServerLevel level, ServerPlayer player, Lane lane) {
        Pending pending = PENDING.get(player.getUUID());
        if (pending == null) {
            return null;
        }
        // Age is measured with this level's game time; a gesture from another dimension, a
        // negative age, or an age over the limit is dropped without any message.
        long age = level.getGameTime() - pending.startedAt();
        if (pending.dimension() != level.dimension() || age < 0 || age > PENDING_TICKS) {
            PENDING.remove(player.getUUID());
            return null;
        }
        // A gesture from the other lane is removed, and the player gets that lane's cancel
        // message, so the click that found it does not also complete it.
        if (pending.lane() != lane) {
            // a pending from the other lane is cancelled
            PENDING.remove(player.getUUID());
            boolean wasNumen = pending.lane() == Lane.NUMEN;
            player.sendOverlayMessage(Component.translatable(wasNumen
                    ? "message.melvinia.link.cancelled" : "message.melvinia.stylus.cancelled"));
            return null;
        }
        return pending;
    }

    /**
     * Resolves the reservoir at a block sender again and accepts it only with a non-zero send
     * budget, the same rule as the first click. Callers call it only when entitySender is null.
     */
    private static NumenPort.Reservoir senderOf(ServerLevel level, Pending pending) {
        NumenPort.Reservoir reservoir = NumenApi.reservoirAt(level, pending.sender());
        return reservoir != null && reservoir.sendBudgetPerTick() != 0 ? reservoir : null;
    }

    /**
     * Inclusive squared-distance test from the sender's block centre: an emitRange of 16 allows up
     * to 256.
     */
    private static boolean inRange(NumenPort.Reservoir sender, BlockPos senderPos, Vec3 target) {
        double range = sender.emitRange();
        return Vec3.atCenterOf(senderPos).distanceToSqr(target) <= range * range;
    }

    /**
     * Names the block in messages by its block type; block entity data plays no part.
     */
    private static Component blockName(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getBlock().getName();
    }

    /**
     * Sends the message and plays the resonate sound at the given position. Passing null as the
     * player plays the sound to every nearby player, the clicking player included.
     */
    private static void feedback(ServerLevel level, ServerPlayer player, BlockPos at, String key, float pitch) {
        player.sendOverlayMessage(Component.translatable(key));
        level.playSound(null, at, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.9f, pitch);
    }

    /**
     * The same sound as feedback without a message; the pitch is the only thing that tells the
     * gestures apart (1.4 on start, 1.6 on binds, 0.7 on severing).
     */
    private static void chime(ServerLevel level, BlockPos at, float pitch) {
        level.playSound(null, at, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.9f, pitch);
    }
}
