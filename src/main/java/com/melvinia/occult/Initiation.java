package com.melvinia.occult;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.util.AdvancementHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Whether a player has been initiated, and the gate that checks it.
 */
public final class Initiation {
    private Initiation() {}

    public static boolean is(Player player) {
        // A player that is not a PlayerDataAccessor is never initiated.
        return player instanceof PlayerDataAccessor data && data.melvinia$isPossessed();
    }

    /** Marks the player initiated and grants the matching advancement. */
    public static void grant(ServerPlayer player) {
        // The advancement is granted even when the flag cannot be stored.
        if (player instanceof PlayerDataAccessor data) data.melvinia$setPossessed(true);
        AdvancementHelper.grant(player, "book/initiated", "initiated");
    }

    /**
     * Whether {@code player} is initiated, telling them in the overlay if not.
     */
    public static boolean gate(Player player) {
        if (is(player)) return true;
        // The overlay message is sent only when the check fails.
        player.sendOverlayMessage(
                Component.translatable("gate.melvinia.not_initiated").withStyle(ChatFormatting.DARK_RED));
        return false;
    }
}
