package com.melvinia.platform.fabric.event.player;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.Nullable;

public interface UseEntityCallback {
    /**
     * Event to be fired when a player uses their hand on an entity.
     */
    Event<UseEntityCallback> EVENT = new Event<>(listeners -> (player, world, hand, entity, hitResult) -> {
        for (UseEntityCallback callback : listeners) {
            // hitResult may be null and is passed through as it is.
            final InteractionResult result = callback.interact(player, world, hand, entity, hitResult);

            if (result != InteractionResult.PASS) {
                return result;
            }
        }

        // Reached when every listener passed or none is registered, so PASS here means no listener
        // handled the use.
        return InteractionResult.PASS;
    });

    /**
     * Interface method to be called when a player uses their hand on an entity.
     *
     * @param player Player using their hand
     * @param level  Level the player is in
     * @param hand   Hand the player uses
     * @param entity Entity the player interacts with
     * @param hitResult Additional hit result data, if present
     * @return {@link InteractionResult#PASS} to continue with the next listener; any other result stops
     * iteration and is returned.
     */
    InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, @Nullable EntityHitResult hitResult);
}
