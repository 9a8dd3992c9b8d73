package com.melvinia.rift;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps rift participants inside the forcefield: a participant past its edge is pushed back toward
 * the altar each tick, and one still outside after FORCEFIELD_STUCK_SUMMON_TICKS is summoned into
 * the arena.
 */
public final class RiftForcefield {

    /** Horizontal speed of the push, in blocks per tick. */
    private static final double PULL_SPEED = 0.6;

    private RiftForcefield() {}

    /**
     * pullStuckTicks counts, per participant, the ticks spent outside in a row; it is the session's
     * own map, cleared when the session ends.
     */
    public static void tickPlayers(ServerLevel world, BlockPos altarPos, Set<UUID> participants,
                                   Map<UUID, Integer> pullStuckTicks) {
        double centerX = altarPos.getX() + 0.5;
        double centerZ = altarPos.getZ() + 0.5;
        double radius = RiftConstants.FORCEFIELD_RADIUS;
        for (UUID uuid : participants) {
            ServerPlayer player = world.getServer().getPlayerList().getPlayer(uuid);
            // Offline, dead, spectating or elsewhere: nothing to hold, and the count starts over.
            if (player == null || !player.isAlive() || player.isSpectator() || player.level() != world) {
                pullStuckTicks.remove(uuid);
                continue;
            }
            double dx = player.getX() - centerX;
            double dz = player.getZ() - centerZ;
            double distSq = dx * dx + dz * dz;
            if (distSq <= radius * radius) {
                pullStuckTicks.remove(uuid);
                continue;
            }
            int stuck = pullStuckTicks.merge(uuid, 1, Integer::sum);
            if (stuck >= RiftConstants.FORCEFIELD_STUCK_SUMMON_TICKS) {
                // The push did not bring the player back in time: put them on a free spot in the arena.
                Vec3 spot = RiftMobSpawner.findPlayerSummonPosition(world, altarPos);
                player.teleportTo(spot.x, spot.y, spot.z);
                pullStuckTicks.remove(uuid);
                continue;
            }
            double dist = Math.sqrt(distSq);
            player.setDeltaMovement(-dx / dist * PULL_SPEED, Math.max(player.getDeltaMovement().y, 0.1),
                    -dz / dist * PULL_SPEED);
            player.syncVelocity = true;
        }
    }
}
