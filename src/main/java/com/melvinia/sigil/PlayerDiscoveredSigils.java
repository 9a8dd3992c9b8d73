package com.melvinia.sigil;

import com.melvinia.access.PlayerDataAccessor;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side access to a player's discovered sigils, their masks and the
 * sigil hint charges, all stored through {@link PlayerDataAccessor}.
 */
public final class PlayerDiscoveredSigils {
    /** A mask with all nine bits set. */
    public static final int FULL_MASK = 0x1FF;
    /** The most hint charges a player can hold. */
    public static final int HINT_MAX = 3;

    private PlayerDiscoveredSigils() {}

    public static Set<String> get(ServerPlayer player) {
        // The cast assumes every ServerPlayer implements PlayerDataAccessor; any other object
        // throws ClassCastException.
        return ((PlayerDataAccessor) player).melvinia$getDiscoveredSigils();
    }

    /** True if this call newly discovered the sigil. */
    public static boolean add(ServerPlayer player, String attributeId) {
        return ((PlayerDataAccessor) player).melvinia$addDiscoveredSigil(attributeId);
    }

    public static int mask(ServerPlayer player, String attributeId) {
        return ((PlayerDataAccessor) player).melvinia$getSigilMask(attributeId);
    }

    /**
     * Lazily refills the hint charges: one charge per elapsed overworld day, up to
     * {@link #HINT_MAX}. Idempotent within a day, so calling it on every use is cheap.
     * Returns the current charge count.
     */
    public static int refillAndGetHints(ServerPlayer player) {
        PlayerDataAccessor data = (PlayerDataAccessor) player;
        // A day is 24000 ticks, so a clock of 48000 is day 2.
        long day = player.level().getOverworldClockTime() / 24000L;
        long lastDay = data.melvinia$getSigilHintLastDay();
        // The stored count is clamped to 0..HINT_MAX, so an out-of-range stored value cannot carry
        // through.
        int charges = Math.max(0, Math.min(HINT_MAX, data.melvinia$getSigilHintCharges()));

        // Long.MIN_VALUE is treated as the marker for a player whose hints were never refilled.
        if (lastDay == Long.MIN_VALUE) {
            // First touch: grant the full stock and start the clock now.
            charges = HINT_MAX;
            lastDay = day;
        } else if (day > lastDay) {
            // One charge per elapsed day, capped at the max — no backlog beyond a full stock.
            int gained = (int) Math.min(HINT_MAX, day - lastDay);
            charges = Math.min(HINT_MAX, charges + gained);
            lastDay = day;
        } else if (day < lastDay) {
            // The clock went backwards; re-anchor to it.
            lastDay = day;
        }

        // Both values are written even when unchanged, which also persists a re-anchored day.
        data.melvinia$setSigilHintCharges(charges);
        data.melvinia$setSigilHintLastDay(lastDay);
        return charges;
    }

    /** Spends one charge; returns false if there is none. */
    public static boolean tryUseHint(ServerPlayer player) {
        int charges = refillAndGetHints(player);
        if (charges <= 0) return false;
        ((PlayerDataAccessor) player).melvinia$setSigilHintCharges(charges - 1);
        return true;
    }
}
