/*
 * Exposes per-projectile values: base damage, an arrow damage bonus, on-hit effect chances, life
 * and bleed on hit, spellsurge, crit rates, an owner UUID, pre-crit damage and three boolean state
 * flags.
 */
package com.melvinia.access;

import java.util.UUID;

/**
 * Access interface for Projectile attribute storage.
 */
public interface ProjectileAttributeAccess {
    // Core damage storage
    double melvinia$getBaseDamage();
    double melvinia$getStoredArrowDamageBonus();
    
    // On-hit chance storage
    double melvinia$getStoredExplosiveChance();
    /**
     * Chance values have getters only, so code that holds just this interface cannot change them.
     */
    double melvinia$getStoredLightningChance();
    double melvinia$getStoredGravityChance();
    double melvinia$getStoredFireChance();
    double melvinia$getStoredPoisonChance();
    double melvinia$getStoredWitherChance();
    double melvinia$getStoredSlownessChance();
    double melvinia$getStoredWeaknessChance();
    double melvinia$getStoredFreezeChance();
    double melvinia$getStoredLifeOnHit();
    double melvinia$getStoredBleedOnHit();
    double melvinia$getStoredDisorientChance();
    double melvinia$getStoredSpellsurge();
    
    // Owner tracking
    UUID melvinia$getStoredOwnerUUID();
    
    // Crit storage
    double melvinia$getStoredCritRate();
    double melvinia$getStoredCritDamage();
    double melvinia$getStoredSuperCritRate();
    
    // State flags
    boolean melvinia$isDamageApplied();
    /**
     * Unlike the stored values above, each flag has a setter, so callers can both test it and flip
     * it.
     */
    void melvinia$setDamageApplied(boolean applied);
    boolean melvinia$isSpecialEffectsApplied();
    void melvinia$setSpecialEffectsApplied(boolean applied);
    boolean melvinia$isNeedsDamageRestore();
    void melvinia$setNeedsDamageRestore(boolean needsRestore);
    
    // Pre-crit damage storage
    double melvinia$getPreCritDamage();
    /**
     * Pre-crit damage can also be written, unlike base damage and the arrow damage bonus.
     */
    void melvinia$setPreCritDamage(double damage);
}
