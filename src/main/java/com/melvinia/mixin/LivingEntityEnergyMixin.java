/*
 * Gives every living entity a drain-energy state through DrainEnergyAccess: current energy, a
 * regen rate, a last-energy tick and a pool scale, which other code reads and writes through the
 * interface methods. On each server tick of an initialized entity the pool is updated through
 * DrainPool.current, and a mob with its own negative regen rate is killed once the pool is empty.
 * The state is saved in a compound under NBT_KEY and read back on load; an entity still at every
 * default writes nothing.
 */
package com.melvinia.mixin;

import com.melvinia.access.DrainEnergyAccess;
import com.melvinia.util.NbtBridge;
import com.melvinia.value.DrainPool;
import com.melvinia.value.ValueTables;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityEnergyMixin implements DrainEnergyAccess {

    /**
     * -1 energy means uninitialized; a NaN regen rate means "use the configured rate".
     */

    @Unique
    private static final String NBT_KEY = "MelviNiaEnergy";
    
    /**
     * Stays -1.0 until other code sets it; the tick hook and the save check both test for that
     * exact value.
     */
    @Unique
    private double melvinia$drainEnergy = -1.0;
    @Unique
    private double melvinia$regenRate = Double.NaN;
    @Unique
    private long melvinia$lastEnergyTick = 0L;
    /**
     * Saved only when it differs from 1.0.
     */
    @Unique
    private double melvinia$poolScale = 1.0;

    @Override
    public double melvinia$getPoolScale() { return melvinia$poolScale; }
    @Override
    public void melvinia$setPoolScale(double v) { melvinia$poolScale = v; }

    @Override
    public double melvinia$getDrainEnergy() {
        return melvinia$drainEnergy;
    }
    
    @Override
    public void melvinia$setDrainEnergy(double energy) {
        melvinia$drainEnergy = energy;
    }
    
    @Override
    public double melvinia$getRegenRate() {
        // Falls back to the configured rate on every call, so entities without their own rate
        // follow config changes.
        return Double.isNaN(melvinia$regenRate) ? ValueTables.numenRegenPerSecond() : melvinia$regenRate;
    }
    
    @Override
    public void melvinia$setRegenRate(double regenRate) {
        melvinia$regenRate = regenRate;
    }

    @Override
    public boolean melvinia$hasOwnRegenRate() {
        return !Double.isNaN(melvinia$regenRate);
    }
    
    @Override
    public long melvinia$getLastEnergyTick() {
        return melvinia$lastEnergyTick;
    }
    
    @Override
    public void melvinia$setLastEnergyTick(long tick) {
        melvinia$lastEnergyTick = tick;
    }
    
    @Inject(method = "tick", at = @At("HEAD"))
    private void melvinia$regenDrainEnergy(CallbackInfo ci) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Client-side copies never regenerate or die here; only a ServerLevel proceeds.
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (melvinia$drainEnergy == -1.0) return; // uninitialized

        // Update the pool; a mob with a negative regen rate dies once its pool is empty.
        DrainPool.current(entity, level);
        // All four conditions must hold: an explicitly set negative rate (the configured fallback
        // never counts), a Mob rather than a player, still alive, and an empty pool.
        if (!Double.isNaN(melvinia$regenRate)
                && melvinia$regenRate < 0
                && entity instanceof Mob
                && entity.isAlive()
                && DrainPool.isEmpty(entity)) {
            entity.kill(level);
        }
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void melvinia$writeEnergy(ValueOutput output, CallbackInfo ci) {
        var tag = new CompoundTag();
        melvinia$writeEnergyTag(tag);
        NbtBridge.write(output, tag);
    }

    @Unique
    private void melvinia$writeEnergyTag(CompoundTag nbt) {
        // The block is written if any field differs from its default, and then Energy and LastTick
        // are always included. So an entity with only a custom pool scale saves Energy -1.0 and
        // reloads as uninitialized.
        boolean hasCustomEnergy = melvinia$drainEnergy != -1.0;
        boolean hasRegenRate = !Double.isNaN(melvinia$regenRate);
        boolean hasPoolScale = melvinia$poolScale != 1.0;

        if (hasCustomEnergy || hasRegenRate || hasPoolScale) {
            var drainTag = new CompoundTag();
            drainTag.putDouble("Energy", melvinia$drainEnergy);
            drainTag.putLong("LastTick", melvinia$lastEnergyTick);

            if (hasRegenRate) {
                drainTag.putDouble("RegenRate", melvinia$regenRate);
            }
            if (hasPoolScale) {
                drainTag.putDouble("PoolScale", melvinia$poolScale);
            }

            nbt.put(NBT_KEY, drainTag);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void melvinia$readEnergy(ValueInput input, CallbackInfo ci) {
        melvinia$readEnergyTag(NbtBridge.read(input));
    }

    @Unique
    private void melvinia$readEnergyTag(CompoundTag nbt) {
        // Without the key nothing changes, and the fields keep their current values.
        if (nbt.contains(NBT_KEY)) {
            var drainTag = nbt.getCompoundOrEmpty(NBT_KEY);
            if (drainTag.contains("Energy")) {
                // The 0.0 fallback only matters when the entry exists but can't be read as a
                // double.
                melvinia$drainEnergy = drainTag.getDoubleOr("Energy", 0.0);
            } else {
                melvinia$drainEnergy = -1.0;
            }
            melvinia$lastEnergyTick = drainTag.getLongOr("LastTick", 0L);

            if (drainTag.contains("PoolScale")) {
                // Mirrors the writer: an absent PoolScale means 1.0, and an absent RegenRate below
                // means NaN.
                melvinia$poolScale = drainTag.getDoubleOr("PoolScale", 0.0);
            } else {
                melvinia$poolScale = 1.0;
            }

            if (drainTag.contains("RegenRate")) {
                // restore the explicit regen rate
                melvinia$regenRate = drainTag.getDoubleOr("RegenRate", 0.0);
            } else {
                melvinia$regenRate = Double.NaN;
            }
        }
    }
}
