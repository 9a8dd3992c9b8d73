/*
 * Banks damage against each tagged mob's UUID: apply creates a fresh entry, addToBank scales each
 * incoming hit by the entry's stat value, bank multiplier and optional crit rolls, and getEntry
 * returns the entry while refreshing its timestamp. Two volatile flags shared by all callers gate
 * banking: while detonating nothing is banked, and while the on-hit flag is set each banked hit is
 * scaled by a nerf constant. A throttled sweep, triggered from apply and addToBank, drops entries
 * untouched for more than 30 s.
 */
package com.melvinia.effect;

import com.melvinia.util.CombatConstants;
import com.melvinia.util.DamageCalc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks active Spellsurge instances on mobs.
 * <p>
 * Each mob's entry banks incoming damage scaled by the source's stat value and the entry's bank
 * multiplier, with optional crit and super-crit rolls using the rates stored on the entry.
 * <p>
 * Entries are stored in a concurrent map. A periodic cleanup removes entries that have not been
 * updated within the stale timeout.
 */
public class SpellsurgeTracker {
    /**
     * An entry is removed only when now minus lastUpdateTime is strictly greater than this.
     */
    private static final long STALE_THRESHOLD_MS = 30000;
    private static final long CLEANUP_INTERVAL_MS = 10000;
    public static final int DURATION_TICKS = 200;

    public static class SpellsurgeEntry {
        public final UUID sourcePlayerUUID;
        public final double statValue;
        public float damageBank;
        public float bankMultiplier;
        public double critRate;
        public double critDamage;
        public double superCritRate;
        /**
         * Refreshed by getEntry and addToBank and read only by periodicCleanup, so reading or
         * banking keeps an entry alive.
         */
        long lastUpdateTime;

        SpellsurgeEntry(UUID sourcePlayerUUID, double statValue) {
            this.sourcePlayerUUID = sourcePlayerUUID;
            this.statValue = statValue;
            this.damageBank = 0;
            this.bankMultiplier = 1.0f;
            this.critRate = 0;
            this.critDamage = 0;
            this.superCritRate = 0;
            this.lastUpdateTime = System.currentTimeMillis();
        }
    }

    private static final Map<UUID, SpellsurgeEntry> entries = new ConcurrentHashMap<>();
    private static final AtomicLong lastCleanupTime = new AtomicLong(0);
    private static volatile boolean isDetonating = false;
    private static volatile boolean isSpellsurgeOnHit = false;

    /**
     * Replaces any existing entry for the mob, so a reapply resets the bank to 0, the multiplier
     * to 1 and all crit rates to 0.
     */
    public static void apply(UUID mobUUID, UUID sourcePlayerUUID, double statValue, int durationTicks) {
        periodicCleanup();
        entries.put(mobUUID, new SpellsurgeEntry(sourcePlayerUUID, statValue));
    }

    public static boolean isActive(UUID mobUUID) {
        return entries.containsKey(mobUUID);
    }

    public static SpellsurgeEntry getEntry(UUID mobUUID) {
        SpellsurgeEntry entry = entries.get(mobUUID);
        if (entry != null) {
            entry.lastUpdateTime = System.currentTimeMillis();
        }
        return entry;
    }

    public static void addToBank(UUID mobUUID, float amount) {
        if (isDetonating) return;
        periodicCleanup();

        SpellsurgeEntry entry = entries.get(mobUUID);
        if (entry == null) return;
        // Example: amount 10, statValue 0.5 and bankMultiplier 1.0 bank 5 before the nerf and crit
        // steps.
        float bankedDamage = amount * (float) entry.statValue * entry.bankMultiplier;

        if (isSpellsurgeOnHit) {
            bankedDamage *= CombatConstants.SPELLSURGE_SELF_BANKING_NERF;
        }

        if (entry.critRate > CombatConstants.EPSILON
                && ThreadLocalRandom.current().nextDouble() < entry.critRate) {
            // The crit multiplier is floored at 1, so a negative critDamage never lowers a crit
            // below the plain amount; super-crits are rolled only after a normal crit lands.
            bankedDamage *= Math.max(1.0f, CombatConstants.BASE_CRIT_MULTIPLIER + (float) entry.critDamage);
            if (entry.superCritRate > CombatConstants.EPSILON) {
                int superProcs = DamageCalc.rollSuperCritProcs(entry.superCritRate);
                bankedDamage *= DamageCalc.superCritFactor(superProcs);
            }
        }

        entry.damageBank += bankedDamage;
        entry.lastUpdateTime = System.currentTimeMillis();
    }

    public static boolean isDetonating() {
        return isDetonating;
    }

    public static void setDetonating(boolean detonating) {
        isDetonating = detonating;
    }

    public static void setSpellsurgeOnHit(boolean spellsurge) {
        isSpellsurgeOnHit = spellsurge;
    }

    public static void clear(UUID mobUUID) {
        entries.remove(mobUUID);
    }

    private static void periodicCleanup() {
        long now = System.currentTimeMillis();
        long lastCleanup = lastCleanupTime.get();

        // lastCleanupTime starts at 0, so the first call after startup or clearAll always sweeps.
        if (now - lastCleanup < CLEANUP_INTERVAL_MS) return;

        // Only the thread whose compareAndSet succeeds sweeps in a given interval; the others
        // return without sweeping.
        if (!lastCleanupTime.compareAndSet(lastCleanup, now)) return;

        entries.entrySet().removeIf(entry ->
                now - entry.getValue().lastUpdateTime > STALE_THRESHOLD_MS);
    }

    public static void clearAll() {
        entries.clear();
        lastCleanupTime.set(0);
        isDetonating = false;
        isSpellsurgeOnHit = false;
    }
}
