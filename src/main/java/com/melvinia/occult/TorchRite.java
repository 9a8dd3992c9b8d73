package com.melvinia.occult;

import com.melvinia.fracture.FractureConstants;
import com.melvinia.network.RitePayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The night torch rite, server side. Uninitiated players in the overworld at
 * night are guided towards arranging three floor torches into a triangle; the
 * torches are moved into a perfect figure, the figure is inscribed, and the
 * first eligible player to step inside is drained over the rite and, if they
 * hold out, initiated and buffed.
 */
public final class TorchRite {
    private static final int SCAN_INTERVAL = 4;
    private static final double SCAN_RADIUS = 5.0;

    /** A guide keeps its anchor torch while the player stays within this distance of it. */
    private static final double ANCHOR_LEAVE = 8.0;

    /** A figure ends when no player is within this distance of its center. */
    private static final double FIGURE_LEAVE = 30.0;

    /** Figures within this distance of a player are sent to that player. */
    private static final double FIGURE_VIEW = 16.0;

    private static final int SETTLE_TICKS = 76;
    private static final int LIFT_STAGGER = 6;
    private static final int INSCRIBE_TICKS = 80;
    private static final int RITE_TICKS = 240;
    private static final int DISSOLVE_TICKS = 32;

    private static final byte SETTLE = 2;
    private static final byte INSCRIBING = 3;
    private static final byte AWAITING = 4;
    private static final byte RITE = 5;
    private static final byte DISSOLVE = 6;

    /** Rite ticks at which the opening shriek echoes. */
    private static final int[] ECHO_AT = { 20, 26, 32, 38 };

    private static final float[] ECHO_PITCH = { 1.07f, 1.04f, 1.01f, 0.99f };
    private static final float[] ECHO_VOLUME = { 0.184f, 0.119f, 0.076f, 0.049f };

    private static final int BUFF_TICKS = 2400;
    private static final int FREEZE_MAX = 135;
    private static final float DARKNESS_FROM = 0.75f;

    /** The drain never takes health below this. */
    private static final float HEALTH_FLOOR = 1.0f;

    // Health is taken in this many steps across the rite.
    private static final int DRAIN_STEPS = 4;

    /** Number of shrieks in the opening cry. */
    private static final int CRY_TAKES = 9;

    private static final int CRY_STEP = 2;

    private TorchRite() {}

    /** One player's current guidance: anchor torch, aim, chosen partner and free torch count. */
    private record Guide(BlockPos anchor, Vec3 aim, BlockPos partner, int torches) {}

    /** A running rite. */
    private static final class Figure {
        ResourceKey<Level> worldKey;
        BlockPos[] corners = new BlockPos[3];
        /** Where the torches stood before being moved, null for an already perfect figure. */
        BlockPos[] origins;

        /** Torches in flight; null once they have landed. */
        List<BlockState> held;

        byte stage;

        /**
         * Game time the current stage began; sent to clients with the stage length.
         */
        long phaseStart;
        int phaseTicks;
        UUID owner;
        int seed;

        /** Which corners have received their torch. */
        final boolean[] landed = new boolean[3];

        /**
         * -1 so the first drain step and the first beat both count as new.
         */
        int drainStep = -1;
        int lastBeat = -1;
    }

    private static final Map<UUID, Guide> GUIDES = new HashMap<>();
    private static final List<Figure> FIGURES = new ArrayList<>();

    /** Last stage sent to each player, so repeated empty views are not resent. */
    private static final Map<UUID, Byte> LAST_STAGE = new HashMap<>();

    private static final Set<ResourceKey<Level>> RESTORED = new HashSet<>();
    private static final double SEIZE_Y_BAND = 2.0;

    // --- per-player scanning --------------------------------------------------

    public static void tick(ServerLevel level) {
        // add() is true only the first time per dimension, so flights are restored once per server
        // run; stopServer() clears RESTORED for the next run.
        if (RESTORED.add(level.dimension())) {
            TorchFlights.get(level).restore(level);
        }
        long time = level.getGameTime();
        boolean night = FractureConstants.isNight(level.getOverworldClockTime());

        // Advance every figure in this world; spent ones are dropped.
        for (Iterator<Figure> it = FIGURES.iterator(); it.hasNext(); ) {
            Figure f = it.next();
            if (!f.worldKey.equals(level.dimension())) {
                continue;
            }
            if (!advance(level, f, night)) {
                it.remove();
            }
        }
        // Figures advance every tick above; guidance and sends run only every SCAN_INTERVAL ticks.
        if (time % SCAN_INTERVAL != 0) {
            return;
        }

        for (ServerPlayer player : level.players()) {
            look(level, player, night);
            send(level, player);
        }
    }

    private static void look(ServerLevel level, ServerPlayer player, boolean night) {
        UUID id = player.getUUID();
        if (!night || Initiation.is(player) || !level.dimension().equals(Level.OVERWORLD)) {
            GUIDES.remove(id);
            return;
        }
        // Keep the current anchor while it still stands, the player is near it
        // and the free torch count is unchanged; otherwise pick a new one.
        Guide guide = GUIDES.get(id);
        BlockPos anchor = null;
        // A change in the free torch count near the anchor, such as a torch placed or broken,
        // drops the kept anchor and picks again, with a fresh aim and click.
        if (guide != null && RiteGeometry.isFloorTorch(level, guide.anchor())
            && player.position().distanceTo(Vec3.atBottomCenterOf(guide.anchor())) <= ANCHOR_LEAVE
            && countFree(level, Vec3.atBottomCenterOf(guide.anchor())) == guide.torches()) {
            anchor = guide.anchor();
        }
        if (anchor == null) {
            BlockPos nearestFree = null;
            // Takes the first unclaimed torch in the order floorTorchesNear returns.
            for (BlockPos pos : RiteGeometry.floorTorchesNear(level, player.position(), SCAN_RADIUS)) {
                if (!claimedTorch(level, pos)) {
                    nearestFree = pos;
                    break;
                }
            }
            if (nearestFree == null) {
                GUIDES.remove(id);
                return;
            }
            anchor = nearestFree;
            // The aim is fixed when the anchor is picked and carried over when only the partner
            // changes.
            guide = new Guide(anchor, player.position(), null, countFree(level, Vec3.atBottomCenterOf(anchor)));
            GUIDES.put(id, guide);
            level.playSound(null, anchor, SoundEvents.SCULK_CLICKING, SoundSource.AMBIENT, 0.35f, 0.5f);
        }

        // Keep the previous partner while it is still a candidate, otherwise
        // take the first candidate.
        List<BlockPos> candidates = partners(level, anchor);
        BlockPos partner = guide.partner();
        if (partner != null && !candidates.contains(partner)) {
            partner = null;
        }
        if (partner == null && !candidates.isEmpty()) {
            partner = candidates.get(0);
            level.playSound(null, partner, SoundEvents.SCULK_CLICKING, SoundSource.AMBIENT, 0.35f, 0.7f);
        }
        if (!Objects.equals(partner, guide.partner())) {
            guide = new Guide(anchor, guide.aim(), partner, guide.torches());
            GUIDES.put(id, guide);
        }
        // partner is null here only when there are no candidates, so there is nothing to pair.
        if (partner == null) {
            return;
        }

        // Any unclaimed triangle of the anchor and two candidates starts a rite.
        for (int i = 0; i < candidates.size(); i++) {
            for (int j = i + 1; j < candidates.size(); j++) {
                BlockPos second = candidates.get(i);
                BlockPos third = candidates.get(j);
                if (!RiteGeometry.formsTriangle(anchor, second, third)) {
                    continue;
                }
                // A kept anchor is not rechecked for claims when reused, so this catches an anchor
                // taken by a figure born since it was chosen.
                if (claimed(level, anchor, second, third)) {
                    continue;
                }
                birth(level, anchor, second, third);
                // The new figure claims these torches, so the dropped guide is not rebuilt around
                // them.
                GUIDES.remove(id);
                return;
            }
        }
    }

    /**
     * The anchor itself is counted when it is free.
     */
    private static int countFree(ServerLevel level, Vec3 center) {
        int n = 0;
        for (BlockPos pos : RiteGeometry.floorTorchesNear(level, center, SCAN_RADIUS)) {
            if (!claimedTorch(level, pos)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Free floor torches near the anchor at the anchor's height whose distance
     * to the anchor is between 2 and 5 blocks.
     */
    private static List<BlockPos> partners(ServerLevel level, BlockPos anchor) {
        Vec3 center = Vec3.atBottomCenterOf(anchor);
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos pos : RiteGeometry.floorTorchesNear(level, center, SCAN_RADIUS)) {
            if (pos.equals(anchor) || claimedTorch(level, pos)) {
                continue;
            }
            // Partners must stand at exactly the anchor's height.
            if (pos.getY() != anchor.getY()) {
                continue;
            }
            double side = RiteGeometry.side(anchor, pos);
            if (side < 2.0 || side > 5.0) {
                continue;
            }
            out.add(pos);
        }
        return out;
    }

    /**
     * Corners to draw as guidance, with a flag byte marking the suggested
     * corners and the ones that cannot be stood on.
     */
    private record View(BlockPos[] corners, byte filled) {}

    private static View guidance(ServerLevel level, Guide guide) {
        BlockPos anchor = guide.anchor();
        if (guide.partner() != null) {
            BlockPos ghost = RiteGeometry.ghostForTwo(level, anchor, guide.partner());
            // Bit i covers corners[i]: set when that corner holds a torch or its ghost cannot be
            // stood on. With a partner and an unstandable ghost this gives 3 | 4 = 7, the value
            // every figure sends.
            int flags = 3;
            if (!RiteGeometry.standable(level, ghost)) {
                flags |= 4;
            }
            return new View(new BlockPos[] { anchor, guide.partner(), ghost }, (byte) flags);
        }
        BlockPos[] ghosts = RiteGeometry.ghostsForOne(level, anchor, guide.aim());
        int flags = 1;
        if (!RiteGeometry.standable(level, ghosts[0])) {
            flags |= 2;
        }
        if (!RiteGeometry.standable(level, ghosts[1])) {
            flags |= 4;
        }
        return new View(new BlockPos[] { anchor, ghosts[0], ghosts[1] }, (byte) flags);
    }

    private static boolean claimedTorch(ServerLevel level, BlockPos pos) {
        for (Figure f : FIGURES) {
            if (!f.worldKey.equals(level.dimension())) {
                continue;
            }
            for (BlockPos c : f.corners) {
                if (c != null && c.equals(pos)) {
                    return true;
                }
            }
            if (f.origins != null) {
                for (BlockPos o : f.origins) {
                    if (o.equals(pos)) {
                        return true;
                    }
                }
            }
            // Every torch within 16 blocks of a running figure's center belongs to it.
            if (center(f).distanceToSqr(Vec3.atBottomCenterOf(pos)) <= 16.0 * 16.0) {
                return true;
            }
        }
        return false;
    }

    private static boolean claimed(ServerLevel level, BlockPos a, BlockPos b, BlockPos c) {
        return claimedTorch(level, a) || claimedTorch(level, b) || claimedTorch(level, c);
    }

    // --- the ritual ------------------------------------------------------------

    private static Figure figureNear(ServerLevel level, Vec3 pos, double radius) {
        Figure best = null;
        double bestDist = radius;
        for (Figure f : FIGURES) {
            if (!f.worldKey.equals(level.dimension())) {
                continue;
            }
            double d = center(f).distanceTo(pos);
            // <= lets a figure exactly at the radius count; on equal distances the later figure in
            // FIGURES wins.
            if (d <= bestDist) {
                bestDist = d;
                best = f;
            }
        }
        return best;
    }

    private static Vec3 center(Figure f) {
        return RiteGeometry.center(f.corners[0], f.corners[1], f.corners[2]);
    }

    private static void birth(ServerLevel level, BlockPos anchor, BlockPos b, BlockPos c) {
        // perfect() must return three distinct positions, since the Set.of check below throws on
        // duplicates; anchor, b and c are already distinct because partners() excludes the anchor
        // and the pair loop takes i < j.
        BlockPos[] corners = RiteGeometry.perfect(level, anchor, b, c);
        Figure f = new Figure();
        f.worldKey = level.dimension();
        // Index i of corners, origins and held belong together while settling: the torch lifted
        // from origins[i] lands on corners[i], so this order decides which torch flies to which
        // corner.
        f.corners = new BlockPos[] { corners[0], corners[1], corners[2] };
        f.seed = level.getRandom().nextInt();

        // Torches already on the perfect corners go straight to inscribing;
        // otherwise they are lifted and flown into place.
        if (Set.of(anchor, b, c).equals(Set.of(corners))) {
            f.origins = null;
            f.held = null;
            // Same value as INSCRIBING; advance() and viewFor() compare against the named
            // constants.
            f.stage = 3;
            f.phaseStart = level.getGameTime();
            f.phaseTicks = 0;
            FIGURES.add(f);
            level.playSound(null, anchor, SoundEvents.BEACON_ACTIVATE, SoundSource.AMBIENT, 0.7f, 0.6f);
            return;
        }
        f.origins = new BlockPos[] { anchor, b, c };
        f.held = RiteTorches.lift(level, List.of(anchor, b, c));
        TorchFlights.get(level).lift(List.of(f.origins), f.held);
        // Same value as SETTLE.
        f.stage = 2;
        f.phaseStart = level.getGameTime();
        f.phaseTicks = 0;
        FIGURES.add(f);
        level.playSound(null, anchor, SoundEvents.BEACON_DEACTIVATE, SoundSource.AMBIENT, 0.7f, 0.6f);
    }

    /** Returns false when the figure is spent and should leave the map. */
    private static boolean advance(ServerLevel level, Figure f, boolean night) {
        f.phaseTicks++;
        if (f.stage == DISSOLVE) {
            // A dissolving figure skips the night and audience checks and is removed once
            // phaseTicks reaches 32.
            return f.phaseTicks < DISSOLVE_TICKS;
        }
        // The figure ends at daybreak or once no player is near.
        boolean audience = false;
        for (ServerPlayer p : level.players()) {
            // Any player in this world counts as audience, spectators and creative players
            // included.
            if (center(f).distanceTo(p.position()) <= FIGURE_LEAVE) {
                audience = true;
                break;
            }
        }
        if (!night || !audience) {
            return end(level, f);
        }
        // After settling, a missing corner torch breaks the figure.
        if (f.stage != 2 && !standing(level, f)) {
            return end(level, f);
        }

        switch (f.stage) {
            case SETTLE -> {
                for (int i = 0; i < 3; i++) {
                    if (!f.landed[i] && f.phaseTicks >= landTick(i)) {
                        f.landed[i] = true;
                        RiteTorches.land(level, f.corners[i], f.held.get(i));
                        TorchFlights.get(level).landed(f.origins[i]);
                        // held keeps its size with null at landed slots, so indexes stay aligned
                        // with origins and corners and end() can still ground the rest.
                        f.held.set(i, null);
                        level.playSound(null, f.corners[i], SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, 0.8f, 1.0f + i * 0.25f);
                    }
                }
                // Corner 2 lands in the loop above on this same tick (landTick(2) is 76), so
                // clearing held here never drops a torch still in flight.
                if (f.phaseTicks >= SETTLE_TICKS) {
                    f.held = null;
                    f.origins = null;
                    enter(level, f, INSCRIBING);
                }
            }
            case INSCRIBING -> {
                if (f.phaseTicks % 3 == 0) {
                    // Pitch rises from 0.6 towards 1.1 over the 80 ticks; at tick 40 it is 0.85.
                    float p = (float) f.phaseTicks / INSCRIBE_TICKS;
                    level.playSound(null, BlockPos.containing(center(f)), SoundEvents.SCULK_VEIN_STEP, SoundSource.AMBIENT, 0.35f, 0.6f + p * 0.5f);
                }
                if (f.phaseTicks >= INSCRIBE_TICKS) {
                    enter(level, f, AWAITING);
                    level.playSound(null, BlockPos.containing(center(f)), SoundEvents.SOUL_ESCAPE.value(), SoundSource.AMBIENT, 0.9f, 0.4f);
                }
            }
            case AWAITING -> {
                if (f.phaseTicks % 60 == 0) {
                    level.playSound(null, BlockPos.containing(center(f)), SoundEvents.CONDUIT_AMBIENT, SoundSource.AMBIENT, 0.22f, 0.5f);
                }
                ServerPlayer seized = firstInside(level, f);
                if (seized != null) {
                    f.owner = seized.getUUID();
                    f.drainStep = -1;
                    f.lastBeat = -1;
                    enter(level, f, RITE);
                    // The seize tick is the only call with tick 0; from the next advance
                    // phaseTicks starts at 1, so the first shriek has to be played here.
                    cry(level, seized.blockPosition(), 0);
                }
            }
            case RITE -> {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(f.owner);
                // The owner is looked up by UUID on the whole server, so a player who logged out
                // or changed world fails here and the figure returns to AWAITING.
                boolean holding = owner != null && owner.isAlive()
                    && owner.level() == level && heldBy(f, owner);
                if (!holding) {
                    // The owner left, died or changed world: release them and
                    // wait for the next player.
                    if (owner != null) {
                        release(owner);
                    }
                    f.owner = null;
                    // Entering AWAITING resets phaseTicks, so the next owner gets the full cry and
                    // drain from the start; drainStep and lastBeat are reset on seizing.
                    enter(level, f, AWAITING);
                    return true;
                }
                drain(level, owner, f);
                cry(level, owner.blockPosition(), f.phaseTicks);
                if (f.phaseTicks >= RITE_TICKS) {
                    resolve(level, owner, f);
                    // A completed rite drops the figure at once, without dissolving; its torches
                    // were consumed in resolve().
                    return false;
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Settle tick at which the given corner's torch lands; the last lands at the end of settling. */
    private static int landTick(int torch) {
        // With 76 settle ticks and a stagger of 6 the corners land at ticks 64, 70 and 76.
        return SETTLE_TICKS - (2 - torch) * LIFT_STAGGER;
    }

    /**
     * The rite's shriek: CRY_TAKES shrieks every CRY_STEP ticks, growing louder
     * and lower, followed by fading echoes at ECHO_AT.
     */
    private static void cry(ServerLevel level, BlockPos at, int tick) {
        // Takes fall on ticks 0, 2, … 16. Take 0 plays at volume 0.043 and pitch 1.32, take 4 (t =
        // 0.5) at 0.238 and 1.21, take 8 at 0.432 and 1.10. A take tick returns early, so ECHO_AT
        // entries must stay at 18 or later to be heard.
        if (tick % CRY_STEP == 0 && tick / CRY_STEP < CRY_TAKES) {
            int take = tick / CRY_STEP;
            float t = take / (float) (CRY_TAKES - 1);
            float eased = t * t * (3.0f - 2.0f * t);
            float volume = 0.54f * (0.08f + eased * 0.72f);
            float pitch = 1.32f - 0.22f * t;
            level.playSound(null, at, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.MASTER, volume, pitch);
            return;
        }
        // ECHO_AT, ECHO_PITCH and ECHO_VOLUME are read by the same index and must keep the same
        // length.
        for (int i = 0; i < ECHO_AT.length; i++) {
            if (tick == ECHO_AT[i]) {
                level.playSound(null, at, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.MASTER,
                    ECHO_VOLUME[i], ECHO_PITCH[i]);
            }
        }
    }

    private static void enter(ServerLevel level, Figure f, byte stage) {
        f.stage = stage;
        f.phaseTicks = 0;
        f.phaseStart = level.getGameTime();
    }

    /** True while every corner still holds a floor torch. */
    private static boolean standing(ServerLevel level, Figure f) {
        for (BlockPos c : f.corners) {
            if (!RiteGeometry.isFloorTorch(level, c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean heldBy(Figure f, ServerPlayer player) {
        // Height is measured against corners[0] only; a player more than 2 blocks above or below
        // it is neither seized nor held.
        if (Math.abs(player.getY() - f.corners[0].getY()) > SEIZE_Y_BAND) {
            return false;
        }
        return RiteGeometry.inside(f.corners[0], f.corners[1], f.corners[2], player.position());
    }

    private static ServerPlayer firstInside(ServerLevel level, Figure f) {
        for (ServerPlayer p : level.players()) {
            // Initiated, spectating and creative players are never seized; among the rest the
            // first in level.players() order wins.
            if (Initiation.is(p) || p.isSpectator() || p.isCreative()) {
                continue;
            }
            if (heldBy(f, p)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Ends a figure. Torches still in flight are sent back and the figure is
     * dropped; an inscribed figure fades out and is kept for that (returns true).
     */
    private static boolean end(ServerLevel level, Figure f) {
        if (f.held != null) {
            grounded(level, f);
            f.held = null;
            clearOwner(level, f);
            return false;
        }
        clearOwner(level, f);
        if (f.stage == INSCRIBING || f.stage == AWAITING || f.stage == RITE) {
            level.playSound(null, BlockPos.containing(center(f)), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.AMBIENT, 0.4f, 0.5f);
            enter(level, f, DISSOLVE);
            return true;
        }
        return false;
    }

    private static void clearOwner(ServerLevel level, Figure f) {
        if (f.owner == null) {
            return;
        }
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(f.owner);
        if (p != null) {
            release(p);
        }
        f.owner = null;
    }

    /**
     * Applies the rite to its owner: freezing grows with progress, darkness
     * from DARKNESS_FROM on, health is capped in DRAIN_STEPS steps, and a
     * heartbeat follows the shared beat table.
     */
    private static void drain(ServerLevel level, ServerPlayer player, Figure f) {
        float frac = Mth.clamp((float) f.phaseTicks / RITE_TICKS, 0.0f, 1.0f);
        int freeze = (int) (FREEZE_MAX * frac);
        player.setTicksFrozen(Math.min(FREEZE_MAX, freeze));
        // Darkness begins at tick 180 and is renewed every tick for 60 ticks; release() removes it
        // at once.
        if (frac >= DARKNESS_FROM) {
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
        }
        // Steps change at ticks 60, 120 and 180; the cap at 3 keeps tick 240 from producing a
        // fifth step. With 20 max health the caps are 15.25, 10.5, 5.75 and 1.0.
        int step = Math.min(DRAIN_STEPS - 1, f.phaseTicks * DRAIN_STEPS / RITE_TICKS);
        if (step > f.drainStep) {
            f.drainStep = step;
            // drainStep starts at -1, so step 0 applies on the first rite tick.
            take(player, (step + 1.0f) / DRAIN_STEPS);
        }
        int beatNow = (int) RitePayload.beats(frac);
        if (beatNow > f.lastBeat) {
            f.lastBeat = beatNow;
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.AMBIENT, 0.45f + 0.55f * frac, 0.5f + 0.35f * frac);
        }
        if (f.phaseTicks % 25 == 0) {
            level.playSound(null, player.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.AMBIENT, 0.5f, 0.6f);
        }
    }

    /**
     * Caps health at a point between max health and HEALTH_FLOOR given by
     * progress; health already below the cap is left alone.
     */
    private static void take(ServerPlayer player, float progress) {
        float effective = Mth.lerp(progress, player.getMaxHealth(), HEALTH_FLOOR);
        effective = Math.max(HEALTH_FLOOR, effective);
        // Health is never raised here; a player already below the cap keeps their health, and
        // release() gives nothing back.
        player.setHealth(Math.min(player.getHealth(), effective));
    }

    private static void release(ServerPlayer player) {
        player.setTicksFrozen(0);
        player.removeEffect(MobEffects.DARKNESS);
    }

    // --- resolution -------------------------------------------------------------

    private static void resolve(ServerLevel level, ServerPlayer player, Figure f) {
        RiteTorches.consume(level, List.of(f.corners));
        release(player);
        Initiation.grant(player);
        player.setHealth(player.getMaxHealth());
        // Amplifier 1 is effect level II; night vision stays at level I. Every buff lasts
        // BUFF_TICKS.
        buff(player, MobEffects.STRENGTH, 1);
        buff(player, MobEffects.RESISTANCE, 1);
        buff(player, MobEffects.REGENERATION, 1);
        buff(player, MobEffects.SPEED, 1);
        buff(player, MobEffects.NIGHT_VISION, 0);
        player.sendSystemMessage(Component.translatable("rite.melvinia.voice")
            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.AMBIENT, 0.5f, 1.6f);
        level.sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.4, 0.8, 0.4, 0.05);
    }

    private static void buff(ServerPlayer player, Holder<MobEffect> effect, int amplifier) {
        player.addEffect(new MobEffectInstance(effect, BUFF_TICKS, amplifier, false, true, true));
    }

    // --- replication ------------------------------------------------------------

    private static void send(ServerLevel level, ServerPlayer player) {
        RitePayload view = viewFor(level, player);
        Byte last = LAST_STAGE.get(player.getUUID());
        // Only repeated empty views are skipped: every non-empty view goes out each scan, and one
        // empty view follows a non-empty one so the client can clear it.
        if (view.stage() == 0 && last != null
            && last == 0) {
            return;
        }
        LAST_STAGE.put(player.getUUID(), view.stage());
        ServerPlayNetworking.send(player, view);
    }

    private static RitePayload viewFor(ServerLevel level, ServerPlayer player) {
        Figure f = figureNear(level, player.position(), FIGURE_VIEW);
        if (f != null) {
            List<BlockPos> origins = f.origins != null ? List.of(f.origins) : List.of();
            int totalTicks = switch (f.stage) {
                case SETTLE -> SETTLE_TICKS;
                case INSCRIBING -> INSCRIBE_TICKS;
                case RITE -> RITE_TICKS;
                case DISSOLVE -> DISSOLVE_TICKS;
                default -> 0;
            };
            // AWAITING sends 0 total ticks, as it has no fixed length.
            return new RitePayload(f.stage, f.phaseStart, totalTicks, List.of(f.corners), origins,
                (byte) 7,
                f.seed);
        }
        Guide guide = GUIDES.get(player.getUUID());
        if (guide == null) {
            return RitePayload.NONE;
        }
        View view = guidance(level, guide);
        return new RitePayload((byte) 1, 0, 0, List.of(view.corners()), List.of(), view.filled(), 0);
    }

    /**
     * Only per-player state is dropped; a rite whose owner is gone falls back to AWAITING on its
     * next advance.
     */
    public static void forget(UUID id) {
        GUIDES.remove(id);
        LAST_STAGE.remove(id);
    }

    public static void stopServer(MinecraftServer server) {
        for (Figure f : FIGURES) {
            // Torches still in flight are put back where they came from.
            if (f.held != null && f.origins != null) {
                ServerLevel level = server.getLevel(f.worldKey);
                if (level != null) {
                    grounded(level, f);
                }
            }
        }
        FIGURES.clear();
        GUIDES.clear();
        LAST_STAGE.clear();
        RESTORED.clear();
    }

    /**
     * Returns torches still in flight to their origins and clears their
     * flight records.
     */
    private static void grounded(ServerLevel level, Figure f) {
        if (f.held == null || f.origins == null) {
            return;
        }
        RiteTorches.letGo(level, List.of(f.origins), f.held);
        TorchFlights flights = TorchFlights.get(level);
        for (BlockPos origin : f.origins) {
            flights.landed(origin);
        }
    }
}
