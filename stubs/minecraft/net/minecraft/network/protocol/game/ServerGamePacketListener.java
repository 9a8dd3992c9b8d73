// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The server's side of a player's connection (ServerGamePacketListenerImpl implements it). */
public interface ServerGamePacketListener extends net.minecraft.network.PacketListener {
    ServerPlayer getPlayer();

    /** A slot click on the open menu: applied when it is still that menu and valid, then changes go back. */
    default void handleContainerClick(ServerboundContainerClickPacket packet) {
        ServerPlayer player = getPlayer();
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != packet.containerId() || !menu.stillValid(player) || !menu.isValidSlotIndex(packet.slotNum())) return;
        menu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
        if (packet.stateId() != menu.getStateId()) menu.broadcastFullState();
        else menu.broadcastChanges();
    }

    default void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        ServerPlayer player = getPlayer();
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == packet.containerId() && menu.stillValid(player) && menu.clickMenuButton(player, packet.buttonId())) {
            menu.broadcastChanges();
        }
    }

    /** The anvil's name field changed: the open anvil menu, while still valid, takes the name. */
    default void handleRenameItem(ServerboundRenameItemPacket packet) {
        ServerPlayer player = getPlayer();
        if (player.containerMenu instanceof net.minecraft.world.inventory.AnvilMenu anvil && anvil.stillValid(player))
            anvil.setItemName(packet.name());
    }

    /** A right click in the air: the server's game mode uses the held item. */
    default void handleUseItem(ServerboundUseItemPacket packet) {
        ServerPlayer player = getPlayer();
        player.gameMode.useItem(player, player.level(), player.getItemInHand(packet.hand()), packet.hand());
    }

    /** The client released the item it was using: so does the server's player. */
    default void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        if (packet.action() == ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM) getPlayer().releaseUsingItem();
    }

    /** The client closed its screen: the menu is removed and the inventory menu is current again. */
    default void handleContainerClose(ServerboundContainerClosePacket packet) {
        ServerPlayer player = getPlayer();
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != packet.containerId() || menu == player.inventoryMenu) return;
        menu.removed(player);
        player.containerMenu = player.inventoryMenu;
    }
}
