// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

// The client's end of the loopback: received packets wait for the next client tick; sent ones go to the server's queue.
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Consumer<Packet<?>> toServer;
    private final RegistryAccess registryAccess;
    private final ClientAdvancements advancements = new ClientAdvancements();

    public ClientPacketListener(Minecraft minecraft, RegistryAccess registryAccess, Consumer<Packet<?>> toServer) {
        this.minecraft = minecraft;
        this.registryAccess = registryAccess;
        this.toServer = toServer;
    }

    public void send(Packet<?> packet) { toServer.accept(packet); }

    // Called by the server side's connection; the packet is handled when the client next runs its tasks.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receive(Packet<?> packet) {
        minecraft.execute(() -> ((Packet) packet).handle(this));
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ClientAdvancements getAdvancements() { return advancements; }

    // The menu is made from its type and shown through the screen registered for it.
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        if (minecraft.player == null) return;
        MenuScreens.create(packet.openOn(minecraft.player), minecraft, packet.title());
    }

    @Override
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        if (minecraft.player != null) packet.applyTo(minecraft.player);
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        if (minecraft.player != null) packet.applyTo(minecraft.player);
    }

    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        if (minecraft.player != null) packet.applyTo(minecraft.player);
    }

    // The server's clock replaces the one the client level runs on.
    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        if (minecraft.level == null) return;
        minecraft.level.getLevelData().setGameTime(packet.gameTime());
        minecraft.level.getLevelData().setDayTime(packet.dayTime());
    }

    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        if (packet.event() == ClientboundGameEventPacket.CHANGE_GAME_MODE && minecraft.gameMode != null)
            minecraft.gameMode.setLocalMode(GameType.byId((int) packet.param()));
    }

    // The server's block, set as the game does (its block entity is made from the block), then the block entity's data.
    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        if (minecraft.level != null) minecraft.level.setBlock(packet.pos(), packet.blockState(), 19);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity be = minecraft.level == null ? null : minecraft.level.getBlockEntity(packet.getPos());
        if (be != null && be.getType() == packet.getType() && !packet.getTag().isEmpty())
            be.loadWithComponents(TagValueInput.create(registryAccess, packet.getTag()));
    }

    // The server closed the connection: the client leaves the world.
    @Override
    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        minecraft.disconnect();
    }

    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (minecraft.player != null && minecraft.player.containerMenu.containerId == packet.containerId())
            minecraft.player.clientSideCloseContainer();
    }
}
