package com.melvinia.rift;

import com.melvinia.block.entity.RiftAltarBlockEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Fast lookup of which players are in which active rift session,
 * so the owning Altar can be found without scanning all BlockEntities.
 */
public final class RiftPlayerRegistry {

    private RiftPlayerRegistry() {}

    /**
     * Keyed by player id. The same altar can appear under several players.
     */
    private static final Map<UUID, RiftAltarBlockEntity> ACTIVE = new ConcurrentHashMap<>();

    public static void register(UUID playerId, RiftAltarBlockEntity altar) {
        ACTIVE.put(playerId, altar);
    }

    public static void unregister(UUID playerId) {
        ACTIVE.remove(playerId);
    }

    public static boolean hasActiveRift(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    @Nullable
    public static RiftAltarBlockEntity getAltar(UUID playerId) {
        return ACTIVE.get(playerId);
    }

    /** Returns the altar of the active rift session that this player belongs to. */
    @Nullable
    public static RiftAltarBlockEntity findRiftForParticipant(UUID playerUuid) {
        // Check direct registry first
        RiftAltarBlockEntity leader = ACTIVE.get(playerUuid);
        // A direct registration wins over session membership.
        if (leader != null) return leader;

        // Then check session participants
        for (var altar : ACTIVE.values()) {
            RiftSession session = altar.getActiveSession();
            if (session != null && session.getParticipants().contains(playerUuid)) {
                return altar;
            }
        }
        return null;
    }

    /** Returns the rift id for a player, or null if not in a rift. */
    @Nullable
    public static UUID getActiveRiftId(UUID playerUuid) {
        RiftAltarBlockEntity altar = findRiftForParticipant(playerUuid);
        if (altar == null) return null;
        RiftSession session = altar.getActiveSession();
        // A registered altar with no active session gives null.
        return session != null ? session.getRiftId() : null;
    }

    public static void clearAll() {
        ACTIVE.clear();
    }
}
