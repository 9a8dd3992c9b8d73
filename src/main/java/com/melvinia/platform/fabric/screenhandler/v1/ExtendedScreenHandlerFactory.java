package com.melvinia.platform.fabric.screenhandler.v1;

import java.util.Iterator;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** A menu provider that sends extra opening data to the client, encoded with the codec of its {@link ExtendedScreenHandlerType}. */
public interface ExtendedScreenHandlerFactory<D> extends MenuProvider {

    /** The data sent to the client on opening; the player is null if the menu holds no slot of a server player's inventory. */
    D getScreenOpeningData(ServerPlayer player);

    /** Finds the opening player through the menu's slots and encodes the opening data, but only for extended menu types. */
    @Override
    default void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buf) {
        // Plain menu types have no codec, so nothing is written to the buffer for them.
        if (!(menu.getType() instanceof ExtendedScreenHandlerType<?, ?> extended)) {
            return;
        }
        ServerPlayer player = null;
        // The first slot backed by a server player's Inventory decides the player, so a menu
        // holding several players' inventories uses whichever comes first in slot order.
        for (Slot slot : menu.slots) {
            if (slot.container instanceof Inventory playerInventory && playerInventory.player instanceof ServerPlayer serverPlayer) {
                player = serverPlayer;
                break;
            }
        }
        extended.encode(buf, getScreenOpeningData(player));
    }
}
