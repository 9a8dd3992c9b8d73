package com.melvinia.util;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.entity.CombatFxEntity;
import com.melvinia.entity.ModEntities;
import com.melvinia.entity.minion.ElementalEntity;
import com.melvinia.entity.minion.MinionHelper;
import com.melvinia.entity.minion.SummonManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Elementalist: on a player hit, a chance (the ELEMENTALIST attribute) to summon one of five
 * elemental allies, at most one per element and {@code MINION_CAP} in total. Each lives
 * {@code LIFESPAN_TICKS}, is scaled by the attribute, and attacks the hit target.
 */
public final class Elementalist {

    /** A summon lives 30 seconds. */
    private static final int LIFESPAN_TICKS = 30 * 20;
    /** Most elementals a player can have at once. */
    private static final int MINION_CAP = 5;

    private Elementalist() {
    }

    public static void trySummon(ServerLevel level, Player player, LivingEntity target) {
        double chance = player.getAttributeValue(ModAttributes.ELEMENTALIST);
        // A chance of 1 or more always passes the roll below, since nextFloat is below 1.
        if (chance <= CombatConstants.EPSILON) return;
        var rng = ThreadLocalRandom.current();
        if (rng.nextFloat() >= chance) return;

        List<ElementalEntity> mine = new ArrayList<>();
        for (Mob m : SummonManager.living(level, player, SummonManager.Pool.ELEMENTAL)) {
            if (m instanceof ElementalEntity ee) mine.add(ee);
        }

        // Pick an element with no living ally.
        boolean[] used = new boolean[5];
        // Element values outside 0 to 4 are ignored, so they never block a free element.
        for (ElementalEntity m : mine) {
            byte ev = m.getElement();
            if (ev >= 0 && ev < used.length) used[ev] = true;
        }
        List<Byte> free = new ArrayList<>();
        for (byte i = 0; i < 5; i++) {
            if (!used[i]) free.add(i);
        }
        // Reaching this point means all five elements are alive, so mine is not empty and get(0)
        // is valid.
        if (free.isEmpty()) {
            // Every element is present: refresh the lifespan of the ally closest to expiring instead.
            ElementalEntity oldest = mine.get(0);
            for (ElementalEntity m : mine) {
                // The strict comparison keeps the first entity on ties.
                if (m.getMinionLifeTicks() < oldest.getMinionLifeTicks()) oldest = m;
            }
            // No new elemental is spawned in this case; only the existing one's lifespan resets.
            oldest.setMinionLifeTicks(LIFESPAN_TICKS);
            level.playSound(null, oldest.getX(), oldest.getY(), oldest.getZ(),
                    SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.4F, 1.2F);
            return;
        }
        byte element = free.get(rng.nextInt(free.size()));

        ElementalEntity e = ModEntities.ELEMENTAL.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (e == null) return;
        e.setElement(element);
        e.setOwnerUuid(player.getUUID());
        e.setMinionLifeTicks(LIFESPAN_TICKS);

        double px = player.getX(), py = player.getY(), pz = player.getZ();
        // Closest reachable spot on rings of growing radius around the player.
        Vec3 nearest = null;
        double nearestDistSqr = Double.MAX_VALUE;
        // Rings start at radius 1.6 and grow by 0.8 until one gives a spot or the radius passes
        // 4.0.
        double r = 1.6;
        while (r <= 4.0 && nearest == null) {
            // The start angle is random, then 8 points are tried 45 degrees apart.
            double a0 = rng.nextDouble() * Math.PI * 2.0;
            for (int i = 0; i < 8; i++) {
                double ang = a0 + i * (Math.PI / 4.0);
                Vec3 t = safeSpot(level, px + Math.cos(ang) * r, pz + Math.sin(ang) * r, py);
                if (t != null && clearPath(level, px, py, pz, t)) {
                    // Spots on one ring can differ in height, so the closest one in 3D wins.
                    double distSqr = t.distanceToSqr(px, py, pz);
                    if (distSqr < nearestDistSqr) {
                        nearestDistSqr = distSqr;
                        nearest = t;
                    }
                }
            }
            r += 0.8;
        }
        if (nearest == null) {
            // The fallback skips the clear-path check.
            nearest = safeSpot(level, target.getX(), target.getZ(), target.getY());
        }
        if (nearest == null) return;

        if (!MinionHelper.finalizeSpawn(e, level, nearest, player.getYRot())) return;
        // A chance of 0.25 gives 1.5 and 3.5.
        MinionHelper.applyPower(e, 1.0 + 2.0 * chance, 1.0 + 10.0 * chance);
        SummonManager.register(level, player, e, SummonManager.Pool.ELEMENTAL, MINION_CAP);
        e.setTarget(target); // aggro the target that triggered it

        CombatFxEntity.summon(level, nearest.x, nearest.y, nearest.z, element);
        level.playSound(null, nearest.x, nearest.y, nearest.z, SoundEvents.BLAZE_AMBIENT, SoundSource.PLAYERS, 1.0F, 1.0F);
        level.playSound(null, nearest.x, nearest.y, nearest.z, SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.4F, 1.2F);
    }

    /**
     * Whether five samples along the line from one block above the player's feet to
     * {@code spot} are all free of motion-blocking blocks.
     */
    private static boolean clearPath(ServerLevel level, double px, double py, double pz, Vec3 spot) {
        var scratch = new BlockPos.MutableBlockPos();
        for (int i = 1; i <= 5; i++) {
            // Samples run from t = 0.2 to 1.0, so the player's own block is never checked.
            double t = i / 5.0;
            scratch.set(
                    (int) Math.floor(px + (spot.x - px) * t),
                    (int) Math.floor(py + 1.0 + (spot.y - py) * t),
                    (int) Math.floor(pz + (spot.z - pz) * t));
            if (BlocksMotion.of(level.getBlockState(scratch))) return false;
        }
        return true;
    }

    /**
     * Scans the column at ({@code sx}, {@code sz}) downward from three blocks above {@code y}
     * for a solid floor with two open, fluid-free blocks above it; returns that spot, or null.
     */
    private static Vec3 safeSpot(ServerLevel level, double sx, double sz, double y) {
        int bx = (int) Math.floor(sx);
        int bz = (int) Math.floor(sz);
        // Feet levels from y + 3 down to y - 5, nine in total.
        int topYmc = (int) Math.floor(y) + 3;
        var scratch = new BlockPos.MutableBlockPos();
        yLoop:
        for (int yy = topYmc; yy >= topYmc - 8; yy--) {
            scratch.set(bx, yy - 1, bz);
            // The floor must pass the redstone-conductor test. yy is the feet level that stands on
            // it.
            if (!level.getBlockState(scratch).isRedstoneConductor(level, scratch)) continue;
            for (int dy = 0; dy < 2; dy++) {
                scratch.set(bx, yy + dy, bz);
                BlockState st = level.getBlockState(scratch);
                // Both the feet and head blocks must not block motion and must hold no fluid.
                if (BlocksMotion.of(st) || !st.getFluidState().isEmpty()) continue yLoop;
            }
            // Centred in the block.
            return new Vec3(bx + 0.5, yy, bz + 0.5);
        }
        return null;
    }
}
