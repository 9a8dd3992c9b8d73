/*
 * Declares a block-use callback whose invoker asks listeners in registration order and stops at
 * the first answer other than PASS.
 */
package com.melvinia.platform.fabric.event.player;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = new Event<>(listeners -> (player, world, hand, hitResult) -> {
        for (UseBlockCallback callback : listeners) {
            InteractionResult result = callback.interact(player, world, hand, hitResult);

            // For example, answers PASS, SUCCESS, FAIL give SUCCESS and the third listener is
            // never called; no listeners, or all answering PASS, give PASS.
            if (result != InteractionResult.PASS) {
                return result;
            }
        }

        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level world, InteractionHand hand, BlockHitResult hitResult);
}
