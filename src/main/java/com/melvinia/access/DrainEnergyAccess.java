/*
 * Declares read and write access to drain energy, its regen rate, its pool scale and the last
 * energy tick, plus a boolean melvinia$hasOwnRegenRate query.
 */
package com.melvinia.access;

public interface DrainEnergyAccess {
    double melvinia$getRegenRate();
    void melvinia$setRegenRate(double rate);
    boolean melvinia$hasOwnRegenRate();
    double melvinia$getPoolScale();
    void melvinia$setPoolScale(double scale);
    double melvinia$getDrainEnergy();
    void melvinia$setDrainEnergy(double energy);
    long melvinia$getLastEnergyTick();
    void melvinia$setLastEnergyTick(long tick);
}
