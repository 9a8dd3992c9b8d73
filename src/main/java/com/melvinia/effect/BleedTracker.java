/*
 * Keeps per-target bleed state in static concurrent maps and renders its blood particles.
 * applyOnHit records damage keyed by target and attacker, registers a per-target tick counter and
 * applies the BLEED effect. That effect then calls tickAndCheck each tick, and on a due pulse
 * calls getTotalBleedDamage and drip. Pulses never reduce stored damage; entries go away only
 * through clearAllBleed, clearAll or the stale sweep that runs from applyOnHit.
 */
package com.melvinia.effect;

import com.melvinia.rift.RiftConstants;
import com.melvinia.util.CombatConstants;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class BleedTracker {
    /**
     * An entry untouched for more than 30 s is dropped by the sweep. Pulses and counting refresh
     * the timestamps, so only bleeds that are no longer ticking age out.
     */
    private static final long STALE_THRESHOLD_MS = 30_000L;
    private static final long CLEANUP_INTERVAL_MS = 10_000L;
    public static final int MAX_STACKS = 12;

    /**
     * One key per attacker per target, so each attacker's bleed stacks and is multiplied
     * separately.
     */
    private record BleedKey(UUID targetId, UUID attackerId) {}

    private static class BleedEntry {
        float damage;
        int stacks;
        long lastUpdateTime;

        BleedEntry(float damage) {
            this.damage = damage;
            this.stacks = 1;
            this.lastUpdateTime = System.currentTimeMillis();
        }
    }

    private static class TickEntry {
        /**
         * One counter per target is shared by all its attackers, so extra attackers do not speed
         * up the pulse.
         */
        int tickCounter = 0;
        long lastUpdateTime = System.currentTimeMillis();
    }

    private static final Map<BleedKey, BleedEntry> entries = new ConcurrentHashMap<>();
    private static final Map<UUID, TickEntry> tickEntries = new ConcurrentHashMap<>();
    private static final AtomicLong lastCleanupTime = new AtomicLong(0L);

    public static void applyOnHit(LivingEntity target, UUID attackerUuid, float damage, net.minecraft.world.phys.Vec3 hitPos) {
        // A hit without an attacker records nothing and applies no effect.
        if (attackerUuid == null) return;
        periodicCleanup();
        BleedKey key = new BleedKey(target.getUUID(), attackerUuid);
        // The first hit stores its damage with 1 stack, and later hits add damage and a stack
        // until MAX_STACKS. Example: three hits of 2.0 store 6.0 over 3 stacks; a 13th hit adds
        // nothing but still refreshes the timestamp.
        entries.compute(key, (k, entry) -> {
            if (entry == null) {
                return new BleedEntry(damage);
            }
            if (entry.stacks < MAX_STACKS) {
                entry.damage += damage;
                entry.stacks++;
            }
            entry.lastUpdateTime = System.currentTimeMillis();
            return entry;
        });
        // computeIfAbsent keeps an existing counter, so a re-hit does not delay the next pulse.
        tickEntries.computeIfAbsent(target.getUUID(), k -> new TickEntry());
        // Applied on every hit with amplifier 0, without the ambient flag and without particles,
        // but with an icon.
        target.addEffect(new MobEffectInstance(ModEffects.BLEED, CombatConstants.BLEED_DURATION, 0, false, false, true));
        spurt(target, hitPos);
    }

    private static BlockParticleOption chip() {
        return new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
    }

    // A dramatic hit burst: chunks fly up-and-outward with the blow, plus a crimson mist
    static void spurt(LivingEntity target, net.minecraft.world.phys.Vec3 hitPos) {
        if (!(target.level() instanceof ServerLevel level)) return;
        double tx = 0.0, tz = 0.0;
        if (hitPos != null) {
            // Horizontal direction from the target's centre to the hit point, normalized. A null
            // hit point or one near the centre leaves it zero, so the burst sits at the centre.
            double dx = hitPos.x - target.getX(), dz = hitPos.z - target.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0.001) { tx = dx / len; tz = dz / len; }
        }
        double h = target.getBbWidth() * 0.5;
        double cx = target.getX() + tx * h, cy = target.getY(0.6), cz = target.getZ() + tz * h;
        net.minecraft.util.RandomSource r = level.getRandom();
        for (int i = 0; i < 8; i++) {
            // With a count of 0, the three offsets act as the motion direction and 0.25 as the
            // speed, flinging each chip outward and upward.
            level.sendParticles(chip(), cx, cy, cz, 0,
                    tx * 0.6 + (r.nextDouble() - 0.5) * 0.5, 0.35 + r.nextDouble() * 0.3,
                    tz * 0.6 + (r.nextDouble() - 0.5) * 0.5, 0.25);
        }
        level.sendParticles(new DustParticleOptions(ARGB.colorFromFloat(1.0f, 0.6f, 0.0f, 0.0f), 1.3f), cx, cy, cz, 8, 0.1, 0.1, 0.1, 0.0);
    }

    // Ticking ambient drip. Scales with total stacks so a deeply-bled target looks worse.
    public static void drip(LivingEntity target, boolean tickFlag) {
        if (!(target.level() instanceof ServerLevel level)) return;
        // Count total bleed stacks for flavor scaling
        int totalStacks = 0;
        for (Map.Entry<BleedKey, BleedEntry> entry : entries.entrySet()) {
            if (entry.getKey().targetId.equals(target.getUUID())) {
                totalStacks += entry.getValue().stacks;
            }
        }
        if (totalStacks == 0) return;
        // A tick drip gives 3 to 8 chips; for example, 7 stacks give 3 + 3 = 6. The idle drip
        // gives 2 at 4 or more stacks, otherwise 1.
        int particleCount = tickFlag ?
            (3 + Math.min(5, totalStacks / 2)) :
            (totalStacks >= 4 ? 2 : 1);
        level.sendParticles(chip(),
            target.getX(), target.getY(0.5), target.getZ(),
            particleCount,
            target.getBbWidth() * 0.3, target.getBbHeight() * 0.25, target.getBbWidth() * 0.3, 0.0);
        if (tickFlag) {
            // A little crimson mist on a real tick
            level.sendParticles(new DustParticleOptions(ARGB.colorFromFloat(1.0f, 0.6f, 0.0f, 0.0f), 1.2f),
                target.getX(), target.getY(0.5), target.getZ(), 3 + totalStacks / 3,
                target.getBbWidth() * 0.3, target.getBbHeight() * 0.25, target.getBbWidth() * 0.3, 0.0);
        }
    }

    public static boolean tickAndCheck(UUID targetUuid) {
        TickEntry entry = tickEntries.get(targetUuid);
        if (entry == null) return false;
        entry.tickCounter++;
        entry.lastUpdateTime = System.currentTimeMillis();
        // A missing counter gives false, so a target whose entries were cleared or swept never
        // pulses until it is hit again.
        if (entry.tickCounter >= 40) {
            entry.tickCounter = 0;
            return true;
        }
        return false;
    }

    public static float getTotalBleedDamage(UUID targetUuid, Level level) {
        float total = 0;
        long now = System.currentTimeMillis();
        ServerLevel serverLevel = level instanceof ServerLevel sl ? sl : null;
        // Sums each attacker's stored damage. An attacker's share is multiplied by the wrath
        // multiplier when that attacker is loaded in this level and has WRATH. Example: 6.0 from
        // an attacker with WRATH plus 2.0 from another gives 6.0 × multiplier + 2.0.
        for (Map.Entry<BleedKey, BleedEntry> entry : entries.entrySet()) {
            if (entry.getKey().targetId.equals(targetUuid)) {
                BleedEntry be = entry.getValue();
                be.lastUpdateTime = now;
                float dmg = be.damage;
                if (serverLevel != null) {
                    Entity attacker = serverLevel.getEntity(entry.getKey().attackerId);
                    if (attacker instanceof LivingEntity lattacker && lattacker.hasEffect(ModEffects.WRATH)) {
                        dmg *= RiftConstants.BEAM_WRATH_DAMAGE_MULTIPLIER;
                    }
                }
                total += dmg;
            }
        }
        return total;
    }

    public static void clearAllBleed(UUID targetUuid) {
        entries.entrySet().removeIf(entry -> entry.getKey().targetId.equals(targetUuid));
        tickEntries.remove(targetUuid);
    }

    private static void periodicCleanup() {
        long now = System.currentTimeMillis();
        long last = lastCleanupTime.get();
        // compareAndSet lets only one caller per 10 s interval run the sweep when calls race.
        if (now - last < CLEANUP_INTERVAL_MS) return;
        if (!lastCleanupTime.compareAndSet(last, now)) return;
        entries.entrySet().removeIf(e -> (now - e.getValue().lastUpdateTime) > STALE_THRESHOLD_MS);
        tickEntries.entrySet().removeIf(e -> (now - e.getValue().lastUpdateTime) > STALE_THRESHOLD_MS);
    }

    public static void clearAll() {
        entries.clear();
        tickEntries.clear();
        // Resetting the timestamp makes the next hit run a sweep at once.
        lastCleanupTime.set(0L);
    }
}
