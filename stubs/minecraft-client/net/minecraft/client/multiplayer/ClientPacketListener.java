// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.multiplayer;

import com.mojang.datafixers.util.Pair;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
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

    // An entity the server tracks for this client: made from its type and the packet, replacing any of the same id.
    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        if (minecraft.level == null) return;
        Entity entity = packet.getType().create(minecraft.level, EntitySpawnReason.LOAD);
        if (entity == null) return;
        entity.recreateFromPacket(packet);
        minecraft.level.removeEntity(packet.getId(), Entity.RemovalReason.DISCARDED);
        minecraft.level.addFreshEntity(entity);
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = entity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    @Override
    public void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
        if (entity(packet.entity()) instanceof LivingEntity living)
            for (Pair<EquipmentSlot, ItemStack> slot : packet.slots()) living.setItemSlot(slot.getFirst(), slot.getSecond());
    }

    // Where the server's copy now is (no interpolation).
    @Override
    public void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet) {
        Entity entity = entity(packet.id());
        // Here the entity jumps straight to the new position. The game's client moves it there
        // smoothly over the following ticks instead.
        if (entity != null) entity.snapTo(packet.position().x, packet.position().y, packet.position().z, packet.yRot(), packet.xRot());
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        if (minecraft.level != null) for (int id : packet.entityIds()) minecraft.level.removeEntity(id, Entity.RemovalReason.DISCARDED);
    }

    // A server-side teleport of this client's player; its rotation stays the client's.
    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        // Here the position is always taken as absolute, the packet's rotation and relative flags
        // are ignored, and nothing is sent back. The game's client applies the flags and rotation
        // and confirms the teleport to the server.
        if (minecraft.player != null)
            minecraft.player.snapTo(packet.position().x, packet.position().y, packet.position().z, minecraft.player.getYRot(), minecraft.player.getXRot());
    }

    @Override
    public void handleSetHealth(ClientboundSetHealthPacket packet) {
        if (minecraft.player == null) return;
        minecraft.player.setHealth(packet.health());
        minecraft.player.getFoodData().setFoodLevel(packet.food());
        minecraft.player.getFoodData().setSaturation(packet.saturation());
    }

    @Override
    public void handleSetExperience(ClientboundSetExperiencePacket packet) {
        if (minecraft.player != null) minecraft.player.setExperienceValues(packet.experienceProgress(), packet.totalExperience(), packet.experienceLevel());
    }

    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        // Only the game-mode change is acted on, and every other event is dropped. The game's
        // client also handles other events, such as the start and end of rain.
        if (packet.event() == ClientboundGameEventPacket.CHANGE_GAME_MODE && minecraft.gameMode != null)
            minecraft.gameMode.setLocalMode(GameType.byId((int) packet.param()));
    }

    @Override
    public void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet) {
        if (entity(packet.entityId()) instanceof LivingEntity living)
            living.forceAddEffect(new MobEffectInstance(packet.effect(), packet.effectDurationTicks(), packet.effectAmplifier(), packet.ambient(),
                    packet.visible(), packet.showIcon()), null);
    }

    @Override
    public void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet) {
        if (entity(packet.entityId()) instanceof LivingEntity living) living.removeEffectNoUpdate(packet.effect());
    }

    // Each attribute takes the server's base value and exactly the server's modifiers.
    @Override
    public void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet) {
        if (!(entity(packet.entityId()) instanceof LivingEntity living)) return;
        for (ClientboundUpdateAttributesPacket.AttributeSnapshot snapshot : packet.values()) {
            AttributeInstance instance = living.getAttribute(snapshot.attribute());
            if (instance == null) continue;
            instance.setBaseValue(snapshot.base());
            instance.removeModifiers();
            for (AttributeModifier modifier : snapshot.modifiers()) instance.addTransientModifier(modifier);
        }
    }

    private Entity entity(int id) {
        return minecraft.level == null ? null : minecraft.level.getEntity(id);
    }
}
