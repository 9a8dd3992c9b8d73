/*
 * Classifies any entity by the MobType a living entity reports, so callers can test an entity's
 * kind without checking its class first.
 */
package com.melvinia.platform;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;

/**
 * Mob-kind checks based on the {@link MobType} a {@link LivingEntity} declares; other entities count as undefined.
 */
public final class MobKinds {

    private MobKinds() {
    }

    private static MobType of(final Entity entity) {
        // Entities that are not living fall back to MobType.f_21640_, so each of the checks below
        // returns false for them.
        return entity instanceof LivingEntity living ? living.m_6336_() : MobType.f_21640_;
    }

    public static boolean undead(final Entity entity) {
        return of(entity) == MobType.f_21641_;
    }

    public static boolean arthropod(final Entity entity) {
        return of(entity) == MobType.f_21642_;
    }

    public static boolean aquatic(final Entity entity) {
        return of(entity) == MobType.f_21644_;
    }

    public static boolean illager(final Entity entity) {
        return of(entity) == MobType.f_21643_;
    }
}
