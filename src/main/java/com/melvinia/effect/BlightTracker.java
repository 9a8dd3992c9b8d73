/*
 * spawn splits a zone's total damage across six pulses and appends the zone to a per-dimension
 * list. tick, run once per game tick for a level, ages each zone, emits particles, fires pulses
 * and removes spent zones. pulse damages and slows targets and puffs particles, and groundPoint
 * picks random surface spots for those particles.
 */
package com.melvinia.effect;

import com.melvinia.entity.BlightZoneEntity;
import com.melvinia.entity.ModEntities;
import com.melvinia.util.AoeBurst;
import com.melvinia.util.DamageCalc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks Blight zones: damage fields left at an impact point for a few seconds. Each periodic pulse within a
 * zone applies magic damage and Slowness to the targets inside the radius.
 *
 * <p>Every active zone owns one {@link BlightZoneEntity} as its visual, sized to the zone radius. The tracker
 * keeps each zone's area-effect pulse and particle cadence, and discards its visual entity when the zone
 * expires or is evicted.
 */
public final class BlightTracker {

    private static final int DURATION_TICKS = 120;
    private static final int PULSE_INTERVAL = 20;
    private static final int PARTICLE_INTERVAL = 10;
    /**
     * 120 / 20 = 6 pulses per zone.
     */
    private static final int PULSE_COUNT = DURATION_TICKS / PULSE_INTERVAL;
    private static final double RADIUS = 3.0;
    /**
     * Cap on zones per owner within one dimension's list.
     */
    private static final int MAX_ZONES = 5;
    private static final int SLOW_TICKS = 30;
    private static final int SLOW_AMPLIFIER = 1;

    private BlightTracker() {}

    private static final class Zone {
        final UUID ownerId;
        final Vec3 center;
        final float tickDamage;
        final long spawnTime;
        int pulsesDone = 0;
        final BlightZoneEntity visual;

        Zone(UUID ownerId, Vec3 center, float tickDamage, long spawnTime, BlightZoneEntity visual) {
            this.ownerId = ownerId;
            this.center = center;
            this.tickDamage = tickDamage;
            this.spawnTime = spawnTime;
            this.visual = visual;
        }
    }

    /**
     * Keyed by dimension, so each level's tick touches only its own zones; each list is in spawn
     * order.
     */
    private static final Map<ResourceKey<Level>, List<Zone>> ZONES = new HashMap<>();

    public static void spawn(ServerLevel level, LivingEntity owner, Vec3 center, float damage) {
        // Example: 30 damage gives 5 per pulse. Zero or negative damage spawns nothing and plays
        // no sound.
        float tickDamage = damage / (float) PULSE_COUNT;
        if (tickDamage <= 0) return;

        List<Zone> list = ZONES.computeIfAbsent(level.dimension(), k -> new ArrayList<>());

        int ownerZones = 0;
        for (Zone z : list) if (z.ownerId.equals(owner.getUUID())) ownerZones++;
        // At the cap, the owner's earliest-spawned zone, the first in the list, is removed with
        // its visual, so the owner keeps at most five.
        if (ownerZones >= MAX_ZONES) {
            for (Iterator<Zone> it = list.iterator(); it.hasNext();) {
                Zone z = it.next();
                if (z.ownerId.equals(owner.getUUID())) {
                    if (z.visual != null) z.visual.discard();
                    it.remove();
                    break;
                }
            }
        }

        BlightZoneEntity visual = ModEntities.BLIGHT_ZONE.create(level, EntitySpawnReason.TRIGGERED);
        // Creation can return null; the zone is still tracked and still pulses, just without a
        // visual.
        if (visual != null) {
            visual.setPos(center.x, center.y, center.z);
            visual.setRadius((float) RADIUS);
            level.addFreshEntity(visual);
        }
        list.add(new Zone(owner.getUUID(), center, tickDamage, level.getGameTime(), visual));

        level.playSound(null, center.x, center.y, center.z,
                net.minecraft.sounds.SoundEvents.SCULK_CATALYST_BLOOM, owner.getSoundSource(), 0.9f, 0.75f);
    }

    public static void tick(ServerLevel level) {
        List<Zone> list = ZONES.get(level.dimension());
        if (list == null || list.isEmpty()) return;
        long now = level.getGameTime();
        for (Iterator<Zone> it = list.iterator(); it.hasNext();) {
            Zone zone = it.next();
            // spawnTime is game time, so age counts game ticks, and pulses and particles fire only
            // when age is an exact multiple, which needs tick every tick. Pulses land at ages 20
            // through 120, six in all, so the zone is removed at age 121.
            long age = now - zone.spawnTime;
            // Expiry is checked before the pulse, and the pulse on the tick where age reaches
            // 120 still fires.
            if (age > DURATION_TICKS || zone.pulsesDone >= PULSE_COUNT) {
                if (zone.visual != null) zone.visual.discard();
                it.remove();
                continue;
            }
            // Ambient spore particles on a slower cadence than the pulses
            if (age > 0 && age % PARTICLE_INTERVAL == 0) {
                for (int k = 0; k < 2; k++) {
                    Vec3 p = groundPoint(level, zone.center);
                    if (p != null) level.sendParticles(net.minecraft.core.particles.ParticleTypes.SPORE_BLOSSOM_AIR,
                            p.x, p.y + 0.8, p.z, 1, 0.1, 0.3, 0.1, 0.0);
                }
            }
            // Age 0, the spawn tick, neither pulses nor shows particles.
            if (age > 0 && age % PULSE_INTERVAL == 0) {
                zone.pulsesDone++;
                pulse(level, zone);
            }
        }
    }

    private static void pulse(ServerLevel level, Zone zone) {
        // If the owner is not loaded as a living entity, the pulse deals no damage or slowness but
        // still shows its puffs.
        var owner = level.getEntity(zone.ownerId);
        if (owner instanceof LivingEntity casterEntity) {
            AoeBurst.forEachTargetAt(level, casterEntity, zone.center, RADIUS, target -> {
                DamageCalc.dealBypassingImmunity(target, target.damageSources().magic(), zone.tickDamage);
                // Slowness at amplifier 1 for 30 ticks outlasts the 20-tick gap, so a target
                // staying inside stays slowed between pulses.
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOW_TICKS, SLOW_AMPLIFIER, false, true, true));
            });
        }
        // Low ground puffs on each pulse, clipped to the actual terrain so dips read correctly
        for (int k = 0; k < 4; k++) {
            Vec3 p = groundPoint(level, zone.center);
            if (p != null) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.ITEM_SLIME, p.x, p.y + 0.15, p.z, 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
    }

    private static Vec3 groundPoint(ServerLevel level, Vec3 center) {
        double angle = level.getRandom().nextDouble() * Math.PI * 2;
        // The square root spreads points evenly over the disc's area instead of bunching them at
        // the centre.
        double distance = Math.sqrt(level.getRandom().nextDouble()) * RADIUS;
        double x = center.x + Math.cos(angle) * distance;
        double z = center.z + Math.sin(angle) * distance;
        float y = BlightZoneEntity.surface(level, new BlockPos.MutableBlockPos(), Mth.floor(x), Mth.floor(z), center.y);
        // A NaN or infinite height from surface yields null, and callers skip that particle.
        return Float.isNaN(y) || Float.isInfinite(y) ? null : new Vec3(x, y, z);
    }

    public static void clearAll() {
        // Empties every dimension's list, so no zone is ticked or pulses afterwards.
        ZONES.clear();
    }
}
