/*
 * Gives fixed names to existing SoundEvents constants, so nothing is registered here.
 */
package com.melvinia.platform;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Provides access to vanilla sound events.
 */
public final class VanillaSounds {

    private VanillaSounds() {
    }

    /**
     * Read once at class initialisation; each field is the same object as the SoundEvents
     * constant, so identity comparisons against either hold.
     */
    public static final SoundEvent BREEZE_DEFLECT = SoundEvents.f_12315_;
    public static final SoundEvent COPPER_BULB_TURN_ON = SoundEvents.f_11762_;
    public static final SoundEvent MACE_SMASH_GROUND = SoundEvents.f_11668_;
    public static final SoundEvent MACE_SMASH_GROUND_HEAVY = SoundEvents.f_11913_;
    public static final SoundEvent TRIAL_SPAWNER_OPEN_SHUTTER = SoundEvents.f_12376_;
    public static final SoundEvent VAULT_OPEN_SHUTTER = SoundEvents.f_12012_;
    public static final SoundEvent VAULT_CLOSE_SHUTTER = SoundEvents.f_12011_;
    public static final SoundEvent WIND_CHARGE_BURST = SoundEvents.f_12232_;
}
