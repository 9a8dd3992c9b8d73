// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Tells the client to open a menu of a type; extraData is what the provider wrote (NeoForge), empty if nothing. */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, byte[] extraData)
        implements Packet<ClientGamePacketListener> {
    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) {
        this(containerId, type, title, new byte[0]);
    }

    /** Server side: the packet for a just-created menu, with the provider's extra data. */
    public static ClientboundOpenScreenPacket of(AbstractContainerMenu menu, MenuProvider provider, RegistryAccess registries) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        provider.writeClientSideData(menu, buf);
        return new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName(), ByteBufUtil.getBytes(buf));
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleOpenScreen(this);
    }

    /** Client side: makes the menu from the type (reading the extra data) and makes it the player's open menu. */
    public AbstractContainerMenu openOn(Player player) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(extraData), player.registryAccess());
        AbstractContainerMenu menu = type.create(containerId, player.getInventory(), buf);
        player.containerMenu = menu;
        return menu;
    }
}
