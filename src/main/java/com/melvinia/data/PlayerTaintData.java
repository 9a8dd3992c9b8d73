package com.melvinia.data;

import net.minecraft.server.level.ServerPlayer;

/**
 * Static accessor for per-player taint/purity values.
 *
 * Disabled: taint is not tracked. Getters return zero, mutators do nothing
 * and spending purity always succeeds.
 */
public class PlayerTaintData {

    /**
     * The methods below do not check this flag and always act as disabled.
     */
    public static final boolean ENABLED = false;

    /**
     * No method here enforces this range, since values are never stored.
     */
    public static final int MIN_VALUE = -100;
    public static final int MAX_VALUE = 100;

    // ----- Core access (disabled) -----

    public static int getValue(ServerPlayer player) {
        return 0;
    }

    public static void setValue(ServerPlayer player, int value) {}

    // ----- Convenience methods (disabled) -----

    public static int getTaint(ServerPlayer p) { return 0; }
    public static int getPurity(ServerPlayer p) { return 0; }

    public static void addTaint(ServerPlayer player, int amount) {}

    public static void addPurity(ServerPlayer player, int amount) {}

    public static boolean spendPurity(ServerPlayer player, int amount) {
        // Always true, so a purity cost never blocks anything and nothing is deducted.
        return true;
    }
}
