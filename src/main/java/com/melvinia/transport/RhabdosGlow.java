package com.melvinia.transport;

import com.melvinia.item.RhabdosItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;

/**
 * Places a light block at the eyes of a player holding a charged, consecrated
 * Rhabdos; its level follows the staff's charge.
 */
public final class RhabdosGlow {
    private RhabdosGlow() {}

    /** Where this player's light block is. */
    private record Placed(ResourceKey<Level> dim, BlockPos pos) {}
    /**
     * Held only in memory, keyed by player UUID, one light per player. Nothing is saved, so lights
     * are removed on disconnect and when the server stops.
     */
    private static final Map<UUID, Placed> PLACED = new HashMap<>();

    /** The desired light for this player: 0 (none), or 3 to 11 by the fullest held staff's charge. */
    private static int desiredLevel(ServerPlayer player) {
        // Spectators and dead players get level 0, which removes any light already placed for
        // them.
        if (player.isSpectator() || !player.isAlive()) return 0;
        double fill = 0;
        for (var hand : InteractionHand.values()) {
            var stack = player.getItemInHand(hand);
            if (!RhabdosItem.isRhabdos(stack) || !RhabdosItem.isConsecrated(stack)) continue;
            double capacity = RhabdosItem.capacity(stack);
            // The capacity check avoids dividing by zero. Only consecrated staffs count, and the
            // fullest hand wins.
            if (capacity > 0) fill = Math.max(fill, RhabdosItem.stored(stack) / capacity);
        }
        if (fill <= 0) return 0; // no charge: no light
        // Fill 0.01 gives 3+1=4, fill 0.5 gives 3+4=7, and fill 1 gives 11. A fill above 1 is
        // capped at 11.
        return (int) Math.min(11, 3 + Math.ceil(8 * fill));
    }

    /** One tick: move or resize each player's light block, cleaning up behind. */
    public static void tick(MinecraftServer server) {
        for (var player : server.getPlayerList().getPlayers()) {
            int level = desiredLevel(player);
            var placed = PLACED.get(player.getUUID());
            if (level <= 0) {
                if (placed != null) remove(server, player.getUUID(), placed);
                continue;
            }
            var world = player.level();
            var eyes = BlockPos.containing(player.getEyePosition());
            // Already in place at the right level: nothing to do.
            if (placed != null && placed.dim() == world.dimension() && placed.pos().equals(eyes)
                    && world.getBlockState(eyes).is(Blocks.LIGHT)
                    && world.getBlockState(eyes).getValue(LightBlock.LEVEL) == level)
                continue;
            // The old light is cleared first. When only the level changes, this frees the same
            // cell so the new light can go there.
            if (placed != null) remove(server, player.getUUID(), placed);
            // Only air is replaced. If the eye cell is occupied, nothing is recorded and placement
            // is retried next tick.
            if (world.getBlockState(eyes).isAir()) {
                world.setBlockAndUpdate(eyes,
                    Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, level));
                PLACED.put(player.getUUID(), new Placed(world.dimension(), eyes));
            }
        }
    }

    private static void remove(MinecraftServer server, UUID player, Placed placed) {
        PLACED.remove(player);
        // A dimension that is not loaded gives null; then only the record is dropped.
        var level = server.getLevel(placed.dim());
        // Only a light block is cleared; if something else took the cell, only the record goes.
        if (level != null && level.getBlockState(placed.pos()).is(Blocks.LIGHT))
            level.setBlockAndUpdate(placed.pos(), Blocks.AIR.defaultBlockState());
    }

    public static void onDisconnect(MinecraftServer server, UUID player) {
        var placed = PLACED.get(player);
        if (placed != null) remove(server, player, placed);
    }

    public static void onServerStopping(MinecraftServer server) {
        // Iterates over a copy, because remove deletes from PLACED.
        for (var entry : new HashMap<>(PLACED).entrySet())
            remove(server, entry.getKey(), entry.getValue());
    }
}
