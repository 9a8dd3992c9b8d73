// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.world.item.ItemStack;

/** Where a server menu sends its changes (set by ServerPlayer through AbstractContainerMenu.setSynchronizer). */
public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data);

    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int id, int value);

    /** Sends every change as a packet, e.g. {@code ContainerSynchronizer.sending(player.connection::send)}. */
    static ContainerSynchronizer sending(Consumer<Packet<?>> send) {
        return new ContainerSynchronizer() {
            @Override
            public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
                send.accept(new ClientboundContainerSetContentPacket(menu.containerId, menu.incrementStateId(), items, carried));
                for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
            }

            @Override
            public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
                send.accept(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, stack));
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
                send.accept(new ClientboundContainerSetSlotPacket(-1, menu.getStateId(), -1, stack));
            }

            @Override
            public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
                send.accept(new ClientboundContainerSetDataPacket(menu.containerId, id, value));
            }
        };
    }
}
