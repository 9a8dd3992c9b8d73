package com.melvinia.platform;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * Keeps entities out of explosions detonated inside {@link #sparing}, by removing
 * them from the affected entities when the explosion detonates.
 */
public final class ExplosionFilter {

    private ExplosionFilter() {
    }

    /**
     * Held per thread, so explosions on other threads are never filtered by this predicate.
     */
    private static final ThreadLocal<Predicate<Entity>> SPARED = new ThreadLocal<>();

    /**
     * Runs the detonation with entities matching the predicate spared, restoring the
     * previous predicate afterwards.
     */
    public static void sparing(Predicate<Entity> spared, Runnable detonation) {
        // Saving the prior predicate lets calls nest; the outer predicate applies again once the
        // inner detonation ends.
        Predicate<Entity> prior = SPARED.get();
        SPARED.set(spared);
        try {
            detonation.run();
        } finally {
            // Restored even if the detonation throws, so later explosions on this thread aren't
            // filtered.
            SPARED.set(prior);
        }
    }

    static void onDetonate(ExplosionEvent.Detonate event) {
        Predicate<Entity> spared = SPARED.get();
        if (spared != null) {
            event.getAffectedEntities().removeIf(spared);
        }
    }
}
