/*
 * Every ten game ticks, opens each door whose position is recorded in the level's
 * EmpoweredDoorState when any player is near it, and closes it when none is, playing the wooden
 * door sound. Positions in unloaded chunks are left alone. Loaded positions whose block is no
 * longer a door are removed from the state.
 */
package com.melvinia.util;

import com.melvinia.data.EmpoweredDoorState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class EmpoweredDoorTracker {
    private static final int CHECK_INTERVAL = 10;

    public static void tick(ServerLevel level) {
        // Runs only when the game time is divisible by 10 (e.g. 120, 130). Calls that land between
        // those ticks do nothing.
        if (level.getGameTime() % CHECK_INTERVAL != 0) return;

        EmpoweredDoorState state = EmpoweredDoorState.get(level);
        Set<BlockPos> doors = state.getDoorPositions();
        if (doors.isEmpty()) return;

        // Removal waits until after the loop so the set is not changed while it is being iterated.
        // The list is only created once a stale position is found.
        List<BlockPos> stale = null;
        for (BlockPos pos : doors) {
            if (!level.isLoaded(pos)) continue;
            BlockState bs = level.getBlockState(pos);

            if (!(bs.getBlock() instanceof DoorBlock)) {
                if (stale == null) stale = new ArrayList<>();
                stale.add(pos);
                continue;
            }

            // The box is the door block's cube grown by 4 on every side, about 9×9×9 blocks. Any
            // player inside it counts, with no other filter.
            boolean playerNear = !level.getEntitiesOfClass(Player.class,
                new AABB(pos).inflate(DETECTION_RANGE), p -> true).isEmpty();
            boolean open = bs.getValue(DoorBlock.OPEN);

            if (playerNear && !open) {
                level.setBlock(pos, bs.setValue(DoorBlock.OPEN, true), 3);
                level.playSound(null, pos, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 1.0f, 1.0f);
            } else if (!playerNear && open) {
                level.setBlock(pos, bs.setValue(DoorBlock.OPEN, false), 3);
                level.playSound(null, pos, SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 1.0f);
            }
        }

        if (stale != null) {
            for (BlockPos pos : stale) state.remove(pos);
        }
    }

    private static final double DETECTION_RANGE = 4.0;

    private EmpoweredDoorTracker() {}
}
