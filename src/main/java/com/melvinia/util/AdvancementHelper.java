package com.melvinia.util;

import com.melvinia.MelviNia;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grants this mod's advancements.
 *
 * <p>An advancement not present on the server is logged and nothing is granted.
 */
public final class AdvancementHelper {

    private AdvancementHelper() {}

    /**
     * Awards {@code melvinia:<path>} to the player and records the
     * named criterion, unless it is already granted, or the advancement
     * is not present; grants are never overwritten and a missing advancement grants nothing.
     */
    public static void grant(ServerPlayer player, String path, String criterion) {
        // The namespace is always melvinia; only the path comes from the caller.
        AdvancementHolder advancement = player.level().getServer().getAdvancements().get(
                Identifier.fromNamespaceAndPath("melvinia", path));
        // Warning and returning instead of throwing lets the caller's action go on when the
        // advancement is not loaded.
        if (advancement == null) {
            MelviNia.LOGGER.warn(
                    "Advancement 'melvinia:{}' does not exist; nothing is granted", path);
            return;
        }
        // getOrStartProgress creates a progress entry for the player if there is none yet.
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        // Once the advancement is done, no further criteria are recorded.
        if (!progress.isDone()) {
            player.getAdvancements().award(advancement, criterion);
        }
    }

    /** Whether the player holds {@code melvinia:<path>}; a missing advancement is never held. */
    public static boolean isDone(ServerPlayer player, String path) {
        AdvancementHolder advancement = player.level().getServer().getAdvancements().get(
                Identifier.fromNamespaceAndPath("melvinia", path));
        // The null check comes first, so a missing advancement never reaches getOrStartProgress.
        return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }
}
