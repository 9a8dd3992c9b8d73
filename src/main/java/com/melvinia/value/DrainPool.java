package com.melvinia.value;

import com.melvinia.access.DrainEnergyAccess;
import com.melvinia.numen.Numen;

import java.util.OptionalDouble;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * One mob's drain pool: whether it has one, how big it is, how much is left, how it regenerates, and a
 * read that leaves the stored state untouched.
 */
public final class DrainPool {

    /** The stored energy value meaning the pool has never been read. */
    public static final double UNINITIALISED = -1.0;

    private DrainPool() {
    }

    /**
     * The mob's pool capacity, or nothing when the mob is not drainable: a player, an armour stand, a
     * baby, or an invulnerable entity.
     */
    public static OptionalDouble capacity(LivingEntity entity) {
        if (entity instanceof Player
                || entity instanceof ArmorStand
                || entity.isBaby()
                || entity.isInvulnerable()) {
            return OptionalDouble.empty();
        }
        OptionalDouble base = Numen.ofCreature(entity.getType());
        // A scale of exactly 1.0 returns the base capacity unchanged and skips the summon formula.
        double poolScale = ((DrainEnergyAccess) entity).melvinia$getPoolScale();
        return base.isPresent() && poolScale != 1.0
                ? OptionalDouble.of(SummonMath.pool(base.getAsDouble(), poolScale))
                : base;
    }

    public static boolean isDrainable(LivingEntity entity) {
        return capacity(entity).isPresent();
    }

    /**
     * Reads the pool and stores the result: an untouched pool is filled to capacity, otherwise the
     * regeneration since the last read is applied, and the energy and tick are written back. Reads that
     * must not change state go through {@link #peek}.
     */
    public static OptionalDouble current(LivingEntity entity, ServerLevel level) {
        OptionalDouble capacity = capacity(entity);
        if (capacity.isEmpty()) {
            return OptionalDouble.empty();
        }
        double cap = capacity.getAsDouble();
        DrainEnergyAccess acc = (DrainEnergyAccess) entity;
        long now = level.getGameTime();
        double energy = acc.melvinia$getDrainEnergy();
        // An untouched pool starts full and timestamped, with no regeneration applied.
        if (energy == UNINITIALISED) {
            acc.melvinia$setDrainEnergy(cap);
            acc.melvinia$setLastEnergyTick(now);
            return OptionalDouble.of(cap);
        }
        long elapsed = now - acc.melvinia$getLastEnergyTick();
        double regen = acc.melvinia$getRegenRate();
        // Regeneration runs below capacity. It also runs at capacity when the rate is negative, so
        // a full pool can decay. A last tick at or after now, as set by extractContinuous, credits
        // nothing. Elapsed counts ticks at 20 per second: capacity 100, rate 0.01 and 40 ticks add
        // 2.0.
        if (elapsed > 0 && (energy < cap || regen < 0)) {
            energy += cap * regen * (elapsed / 20.0);
        }
        // Clamps to zero and to capacity. This also cuts stored energy down if the capacity has
        // shrunk since the last read.
        double clamped = Math.max(0.0, Math.min(cap, energy));
        acc.melvinia$setDrainEnergy(clamped);
        // The tick is written even when nothing regenerated, so the next read counts only from
        // now.
        acc.melvinia$setLastEnergyTick(now);
        return OptionalDouble.of(clamped);
    }

    /**
     * Computes the same value as {@link #current} without writing anything back: an untouched pool reads
     * as full capacity and stays untouched.
     */
    public static OptionalDouble peek(LivingEntity entity, ServerLevel level) {
        OptionalDouble capacity = capacity(entity);
        if (capacity.isEmpty()) {
            return OptionalDouble.empty();
        }
        double cap = capacity.getAsDouble();
        DrainEnergyAccess acc = (DrainEnergyAccess) entity;
        double energy = acc.melvinia$getDrainEnergy();
        // Leaves the sentinel in place, so a later current() still treats the pool as untouched.
        if (energy == UNINITIALISED) {
            return OptionalDouble.of(cap);
        }
        long elapsed = level.getGameTime() - acc.melvinia$getLastEnergyTick();
        double regen = acc.melvinia$getRegenRate();
        // Must match the arithmetic in current() for peek to report the same value.
        if (elapsed > 0 && (energy < cap || regen < 0)) {
            energy += cap * regen * (elapsed / 20.0);
        }
        return OptionalDouble.of(Math.max(0.0, Math.min(cap, energy)));
    }

    /**
     * Brings the pool up to date through {@link #current}, then drains up to {@code energy} and returns
     * what was taken.
     */
    public static double extractWithRegen(LivingEntity entity, ServerLevel level, double energy) {
        // After current(), this holds the pool's up-to-date energy, not its capacity.
        OptionalDouble capacity = current(entity, level);
        if (capacity.isEmpty() || energy <= 0) {
            return 0.0;
        }
        double cap = capacity.getAsDouble();
        if (cap <= 0) {
            return 0.0;
        }
        double taken = Math.min(energy, cap);
        ((DrainEnergyAccess) entity).melvinia$setDrainEnergy(cap - taken);
        return taken;
    }

    public static boolean isEmpty(LivingEntity entity) {
        double energy = ((DrainEnergyAccess) entity).melvinia$getDrainEnergy();
        // An untouched pool does not count as empty; its first read fills it.
        return energy != UNINITIALISED && energy <= 0;
    }

    /**
     * Continuous drain for per-tick use. Takes from the stored energy without applying regeneration,
     * and moves the last-energy tick one past the current game time so the next regeneration pass does
     * not credit the tick just drained. An untouched or empty pool yields nothing.
     */
    public static double extractContinuous(LivingEntity entity, ServerLevel level, double energy) {
        if (!isDrainable(entity)) {
            return 0.0;
        }
        DrainEnergyAccess acc = (DrainEnergyAccess) entity;
        double cur = acc.melvinia$getDrainEnergy();
        // This path never initialises a pool, so draining an unread mob takes nothing until
        // something calls current().
        if (cur == UNINITIALISED || cur <= 0) {
            return 0.0;
        }
        double taken = Math.min(energy, cur);
        acc.melvinia$setDrainEnergy(cur - taken);
        // The next tick then sees an elapsed time of zero, and reads later in this tick see a
        // negative one. Neither adds regeneration.
        acc.melvinia$setLastEnergyTick(level.getGameTime() + 1);
        return taken;
    }
}
