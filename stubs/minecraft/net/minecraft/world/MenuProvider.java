// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();

    // NeoForge: extra data sent with the open-screen packet, read by an IContainerFactory on the client.
    default void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buf) {
    }
}
