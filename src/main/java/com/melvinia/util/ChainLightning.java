package com.melvinia.util;

import com.melvinia.entity.ChainLightningBeamEntity;
import com.melvinia.entity.ModEntities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared chain-lightning arc logic. Given a starting target and damage, chains to
 * nearby entities, each jump dealing a scaled share of the damage.
 */
public final class ChainLightning {

    private ChainLightning() {}

    /**
     * Must not exceed the length of JUMP_FACTORS, because chainOutward indexes it by jump number.
     */
    private static final int MAX_JUMPS = 4;
    private static final double JUMP_RADIUS = 6.0;
    /**
     * Per-hop multipliers that rise along the chain. With 8 damage the hops deal 4, 6, 8 and 10.
     */
    private static final float[] JUMP_FACTORS = {0.5f, 0.75f, 1.0f, 1.25f};
    /**
     * Used only for the opening bolt of the player overload, so 8 damage opens with 6.
     */
    private static final float OPENING_FACTOR = 0.75f;

    /**
     * Arc chain lightning from an initial target to nearby entities.
     * No opening strike: the first target is treated as already hit.
     */
    public static void arc(ServerLevel level, LivingEntity attacker, LivingEntity firstTarget, float damage) {
        // Zero or negative damage does nothing at all: no beams, sounds or hits.
        if (damage <= 0) return;
        // The attacker is both the direct and the causing entity.
        DamageSource src = attacker.damageSources().indirectMagic(attacker, attacker);
        Set<UUID> hitSet = new HashSet<>();
        // The first target is skipped while any unhit entity is in range. A later hop can still
        // strike it again through the fallback in nextTarget.
        hitSet.add(firstTarget.getUUID());
        chainOutward(level, attacker, firstTarget, damage, src, hitSet);
    }

    /**
     * Strike {@code firstTarget} from {@code origin} with an opening bolt, then
     * chain outward from it. Damage is credited to {@code player}.
     */
    public static void arc(ServerLevel level, Player player, LivingEntity origin, LivingEntity firstTarget,
                           float damage) {
        if (damage <= 0) return;
        // The origin is the direct source, and the player gets credit for the damage.
        DamageSource src = player.damageSources().indirectMagic(origin, player);
        // Beams run between points at 70% of each entity's bounding-box height.
        Vec3 from = origin.position().add(0, origin.getBbHeight() * 0.7, 0);
        Vec3 to = firstTarget.position().add(0, firstTarget.getBbHeight() * 0.7, 0);
        spawnBeam(level, from, to);
        level.playSound(null, to.x(), to.y(), to.z(),
            SoundEvents.LIGHTNING_BOLT_IMPACT,
            SoundSource.PLAYERS, 0.4f, 1.5f);

        DamageCalc.dealBypassingImmunity(firstTarget, src, damage * OPENING_FACTOR);
        Set<UUID> hitSet = new HashSet<>();
        // The origin is marked hit so the chain prefers others. The fallback can still pick it
        // once no unhit entity remains.
        hitSet.add(origin.getUUID());
        hitSet.add(firstTarget.getUUID());
        // Passes the full damage, so hops scale from it and not from the 0.75 opening share.
        chainOutward(level, player, firstTarget, damage, src, hitSet);
    }

    /**
     * Walk the chain outward from an already-struck {@code anchor}: up to
     * {@link #MAX_JUMPS} hops, each relaying off the previous entity.
     */
    private static void chainOutward(ServerLevel level, LivingEntity attacker, LivingEntity anchor,
                                      float damage, DamageSource src, Set<UUID> hitSet) {
        LivingEntity current = anchor;
        // Each hop relays from the previous entity. The chain ends early as soon as nothing valid
        // is in range.
        for (int jump = 0; jump < MAX_JUMPS; jump++) {
            LivingEntity next = nextTarget(level, attacker, current, hitSet);
            if (next == null) break;

            Vec3 from = current.position().add(0, current.getBbHeight() * 0.7, 0);
            Vec3 to = next.position().add(0, next.getBbHeight() * 0.7, 0);
            spawnBeam(level, from, to);
            level.playSound(null, to.x(), to.y(), to.z(),
                SoundEvents.LIGHTNING_BOLT_IMPACT,
                attacker.getSoundSource(), 0.4f, 1.5f + jump * 0.15f);

            DamageCalc.dealBypassingImmunity(next, src, damage * JUMP_FACTORS[jump]);
            hitSet.add(next.getUUID());
            current = next;
        }
    }

    /**
     * The entity the bolt relays to from {@code origin}. Prefers one not yet
     * struck; otherwise allows re-striking an already-hit entity. Returns null
     * when no valid target is in range.
     */
    private static LivingEntity nextTarget(ServerLevel level, LivingEntity attacker, LivingEntity origin,
                                            Set<UUID> hitIds) {
        LivingEntity enemy = nearest(level, attacker, origin, hitIds);
        if (enemy != null) return enemy;
        // This pass ignores the hit set but still excludes the attacker and the current entity.
        // With only two targets in range, the bolt bounces between them.
        return nearest(level, attacker, origin, Set.of());
    }

    private static LivingEntity nearest(ServerLevel level, LivingEntity attacker, LivingEntity origin,
                                         Set<UUID> hitIds) {
        AABB area = origin.getBoundingBox().inflate(JUMP_RADIUS);
        Vec3 pos = origin.position();
        LivingEntity best = null;
        // Starting at the squared radius keeps only candidates strictly within 6 blocks of the
        // origin's position. Corners of the inflated box fall outside.
        double bestDist = JUMP_RADIUS * JUMP_RADIUS;

        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area, e -> true)) {
            if (candidate == attacker || candidate == origin) continue;
            if (hitIds.contains(candidate.getUUID())) continue;
            if (!candidate.isAlive() || !candidate.isAttackable()) continue;
            if (Allies.effectSpares(attacker, candidate)) continue;

            double dist = candidate.position().distanceToSqr(pos);
            // Strict comparison, so on equal distance the first candidate found is kept.
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Spawn a ChainLightningBeamEntity to represent the jump visually.
     */
    @SuppressWarnings("null")
    private static void spawnBeam(ServerLevel level, Vec3 from, Vec3 to) {
        ChainLightningBeamEntity beam =
            ModEntities.CHAIN_LIGHTNING_BEAM.create(level, EntitySpawnReason.TRIGGERED);
        // Without a beam entity the hop still deals its damage and plays its sound.
        if (beam == null) return;
        beam.setBeam(from, to);
        level.addFreshEntity(beam);
    }
}
