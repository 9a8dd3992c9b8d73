/*
 * Declares block-break events around a player breaking a block: a before event that answers
 * whether the break may go on, and an after event that notifies each listener in registration
 * order.
 */
package com.melvinia.platform.fabric.event.player;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.jetbrains.annotations.Nullable;

public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {
    }

    // Delegates to NeoForge's break event; registered listeners are not invoked here
    public static final Event<Before> BEFORE = new Event<>(listeners -> (level, player, pos, state, blockEntity) -> {
        // The block entity argument is not carried into the NeoForge event; only level, position,
        // state and player are.
        BreakBlockEvent event = new BreakBlockEvent(level, pos, state, player);
        NeoForge.EVENT_BUS.post(event);
        // True unless some NeoForge handler cancelled the posted event, so the answer reflects
        // only the NeoForge bus.
        return !event.isCanceled();
    });

    public static final Event<After> AFTER = new Event<>(listeners -> (level, player, pos, state, blockEntity) -> {
        for (After listener : listeners) {
            listener.afterBlockBreak(level, player, pos, state, blockEntity);
        }
    });

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }
}
