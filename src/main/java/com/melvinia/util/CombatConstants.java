package com.melvinia.util;

import com.melvinia.entity.CombatFxEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared combat tuning values and helpers. Durations are in ticks.
 */
public final class CombatConstants {
    private CombatConstants() {}

    public static final float BASE_CRIT_MULTIPLIER = 1.5f;
    public static final int COMBO_DURATION_TICKS = 60;
    public static final int COMBO_MAX_STACKS = 10;
    public static final float EXECUTION_THRESHOLD = 0.5f;
    public static final double ARMOR_PEN_COEFFICIENT = 0.4;
    public static final double SPELLSURGE_DAMAGE_FACTOR = 2.0;
    public static final float SPELLSURGE_SELF_BANKING_NERF = 0.5f;
    public static final int SLOWNESS_MAX_AMPLIFIER = 5;
    public static final int POISON_DURATION = 105;
    public static final int WITHER_DURATION = 125;
    public static final int SLOWNESS_DURATION = 120;
    public static final int WEAKNESS_DURATION = 100;
    public static final int FIRE_DURATION = 65;
    public static final int FREEZE_DURATION = 140;
    public static final int BLEED_DURATION = 200;
    public static final int REGEN_ON_HURT_DURATION = 100;
    public static final int RESIST_ON_HURT_DURATION = 100;
    public static final int SPEED_ON_HURT_DURATION = 100;
    public static final int BARRIER_DURATION = 200;
    public static final int DISORIENT_DURATION = 30;
    public static final int DISORIENT_AMPLIFIER = 255;
    public static final double EPSILON = 1e-6;
    public static final long XP_SOUND_COOLDOWN_MS = 1500;

    // Access-ordered, keeping only the 128 most recently seen players.
    private static final Map<UUID, Long> lastXpSoundTime = new LinkedHashMap<>(16, 0.75f, true) {
        // Fires after each insert. A 129th player evicts the least recently used entry, and that
        // player's next call is allowed at once.
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Long> eldest) {
            return size() > 128;
        }
    };

    /** Per-player cooldown on the XP sound; records the play when allowed. */
    public static boolean canPlayXpSound(UUID playerId) {
        long currentTime = System.currentTimeMillis();
        // A missing entry reads as 0, so a player's first call always passes.
        long lastTime = lastXpSoundTime.getOrDefault(playerId, 0L);
        if (currentTime - lastTime >= XP_SOUND_COOLDOWN_MS) {
            lastXpSoundTime.put(playerId, currentTime);
            return true;
        }
        return false;
    }

    /**
     * Freeze an entity with a single stack.
     */
    public static void freeze(LivingEntity entity) {
        freeze(entity, 1);
    }

    /**
     * Freeze an entity: set its frozen ticks to the freeze threshold plus
     * {@code 280 * stacks} (at least one stack), never shortening an
     * existing freeze.
     */
    public static void freeze(LivingEntity entity, int stacks) {
        // Stacks of zero or less count as one. For example, 3 stacks give the freeze threshold
        // plus 840 ticks.
        int until = entity.getTicksRequiredToFreeze() + 280 * Math.max(1, stacks);
        // Never shortens a longer freeze already in place.
        entity.setTicksFrozen(Math.max(entity.getTicksFrozen(), until));
    }

    /**
     * Disorient duration in ticks: 30 at density 1 or below, plus 2 ticks for
     * each full 0.1 of density above 1.
     */
    public static int disorientTicks(double density) {
        if (density <= 1.0) return DISORIENT_DURATION;
        // The 1e-6 nudge stops float error from dropping a step. Density 1.3 gives floor(3.000…) =
        // 3, so 36 ticks and not 34.
        return DISORIENT_DURATION + 2 * (int) Math.floor((density - 1.0) * 10 + 1e-6);
    }

    /**
     * Cleanse duration in ticks: none at density 1 or below, 20 ticks for
     * each full 0.1 of density above 1.
     */
    public static int cleansedTicks(double density) {
        if (density <= 1.0) return 0;
        // Density 1.25 gives floor(2.5) = 2 steps, so 40 ticks.
        return 20 * (int) Math.floor((density - 1.0) * 10 + 1e-6);
    }

    /**
     * Fraction of explosion damage cut: none at density 1 or below, then half
     * the density above 1, capped at 0.8.
     */
    public static double explosionDamageCut(double density) {
        if (density <= 1.0) return 0.0;
        // Density 2.0 cuts 0.5. The 0.8 cap is reached at density 2.6.
        return Math.min(0.8, (density - 1.0) / 2.0);
    }

    /**
     * Disorient: maxed Slowness and Weakness plus Blindness for
     * {@code duration} ticks, with a daze effect on the server.
     */
    public static void applyDisorient(LivingEntity entity, int duration) {
        // Amplifier 255 is the highest effect level. These effects show no particles but do show
        // an icon.
        entity.addEffect(new MobEffectInstance(
            MobEffects.SLOWNESS, duration,
            DISORIENT_AMPLIFIER, false, false, true));
        entity.addEffect(new MobEffectInstance(
            MobEffects.WEAKNESS, duration,
            DISORIENT_AMPLIFIER, false, false, true));
        entity.addEffect(new MobEffectInstance(
            MobEffects.BLINDNESS, duration,
            0, false, false, true));
        // The daze visual runs only on a server level. Client-side calls apply just the effects.
        if (entity.level() instanceof ServerLevel level)
            CombatFxEntity.daze(level, entity, duration);
    }
}
