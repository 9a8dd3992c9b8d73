/*
 * Exposes a ritual entity as a Numen reservoir: stock, capacity and moves go straight to the
 * entity, while link range and the per-tick send budget come from the value tables.
 */
package com.melvinia.transport;

import com.melvinia.entity.RitualEntity;
import com.melvinia.value.DrainMath;
import com.melvinia.value.ValueTables;

/** The ritual's Numen reservoir as a port. */
public record RitualPort(RitualEntity ritual) implements NumenPort.Reservoir {

    @Override
    public double stored() { return ritual.getStoredNumen(); }

    @Override
    public double capacity() { return ritual.getNumenCapacity(); }

    @Override
    public double extract(double amount) { return ritual.extractNumen(amount); }

    @Override
    public double insert(double amount) { return ritual.insertNumen(amount); }

    @Override
    public double emitRange() { return ValueTables.ritualLinkRange(); }

    @Override
    public double sendBudgetPerTick() {
        // The per-second trickle from the ritual's potency is divided by 20 ticks a second, so 40
        // a second gives 2 a tick.
        return DrainMath.tricklePerSecond(ritual.potencySum()) / 20.0;
    }
}
