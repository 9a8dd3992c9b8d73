package com.melvinia.occult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lifts the rite's torches out of the world and puts them back: each torch's
 * block state is remembered when it is removed, and restored where it stood if
 * the spot is still standable, otherwise dropped as an item.
 */
public final class RiteTorches {
    private RiteTorches() {}

    /**
     * Remove every torch, returning the states that stood there, in the same order.
     */
    public static List<BlockState> lift(ServerLevel level, List<BlockPos> torches) {
        List<BlockState> standing = new ArrayList<>(torches.size());
        for (BlockPos place : torches) {
            // The state is read before the block is cleared, so the caller gets back what actually
            // stood there.
            standing.add(level.getBlockState(place));
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(place, Blocks.AIR.defaultBlockState(), 3);
        }
        return standing;
    }

    /**
     * Put one torch's state back at its place, or drop it if there is no ground
     * left to hold it.
     */
    public static void land(ServerLevel level, BlockPos place, BlockState state) {
        if (state == null) return;
        if (RiteGeometry.standable(level, place))
            level.setBlock(place, state, 3);
        else drop(level, place, state);
    }

    /**
     * Put every remembered state back at its place, pairing the lists by index.
     */
    public static void letGo(ServerLevel level, List<BlockPos> torches, List<BlockState> standing) {
        // Pairing stops at the shorter list, so any extra places or states are ignored.
        for (int i = 0; i < torches.size() && i < standing.size(); i++) {
            if (standing.get(i) != null) home(level, torches.get(i), standing.get(i));
        }
    }

    /** Put one torch's state back, or drop it if there is no ground left to hold it. */
    public static void home(ServerLevel level, BlockPos place, BlockState standing) {
        if (standing == null) return;
        // A spot that is no longer air or replaceable on firm ground gets the torch as an item
        // instead.
        if (RiteGeometry.standable(level, place))
            level.setBlock(place, standing, 3);
        else drop(level, place, standing);
    }

    /**
     * Remove every position that still holds a floor torch, dropping nothing.
     */
    public static void consume(ServerLevel level, List<BlockPos> torches) {
        for (BlockPos place : torches) {
            // Places whose torch is already gone are left untouched.
            if (!RiteGeometry.isFloorTorch(level, place)) continue;
            level.setBlock(place, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    private static void drop(ServerLevel level, BlockPos place, BlockState standing) {
        // a block without an item drops nothing
        ItemStack stack = new ItemStack(standing.getBlock().asItem());
        if (stack.isEmpty()) return;
        // The item drops at the centre of the block.
        Containers.dropItemStack(level, place.getX() + 0.5, place.getY() + 0.5, place.getZ() + 0.5, stack);
    }
}
