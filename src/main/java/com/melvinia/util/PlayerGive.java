package com.melvinia.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Hands a stack to a player. What does not fit in the inventory is dropped at the player, or left
 * hovering where the player stands so it cannot fall away (into the void, lava or a rift's edge).
 */
public final class PlayerGive {
    private PlayerGive() {}

    public static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // add() moves what fits out of the stack; only the rest is dropped.
        player.getInventory().add(stack);
        Drops.at(player.level(), player.getX(), player.getY(), player.getZ(), stack, "PlayerGive.giveOrDrop");
    }

    public static void giveOrHover(ServerPlayer player, ItemStack stack) {
        player.getInventory().add(stack);
        ItemEntity hovering = Drops.dropped(player.level(), player.getX(), player.getY(), player.getZ(),
                stack, "PlayerGive.giveOrHover");
        if (hovering != null) {
            hovering.setNoGravity(true);
            hovering.setDeltaMovement(0.0, 0.0, 0.0);
            hovering.setNoPickUpDelay();
        }
    }
}
