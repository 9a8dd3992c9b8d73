// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu; container id -1 means the stack on the cursor. */
public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerSetSlot(this);
    }

    public void applyTo(Player player) {
        if (containerId == -1) {
            if (player.containerMenu != null) player.containerMenu.setCarried(itemStack);
        } else if (containerId == 0) {
            player.inventoryMenu.setItem(slot, stateId, itemStack);
        } else if (player.containerMenu != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.setItem(slot, stateId, itemStack);
        }
    }
}
