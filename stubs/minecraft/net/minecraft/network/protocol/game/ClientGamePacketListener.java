// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;

/** The client's side of the game connection (ClientPacketListener implements it); each packet calls its handler. */
public interface ClientGamePacketListener extends net.minecraft.network.PacketListener {
    // Menus: the packets' applyTo / openOn helpers do the common part.
    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerSetData(ClientboundContainerSetDataPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    /** A sound played for this client; the stand-in client has no audio unless its listener overrides this. */
    default void handleSoundEvent(ClientboundSoundPacket packet) {
    }

    /** An entity the client should add to its level; the stand-in client ignores it unless it overrides this. */
    default void handleAddEntity(ClientboundAddEntityPacket packet) {
    }

    default void handleAnimate(ClientboundAnimatePacket packet) {
    }

    default void handleSetTime(ClientboundSetTimePacket packet) {
    }

    default void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
    }

    /** A block entity's update tag; the stand-in client ignores it unless its listener overrides this. */
    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
    }

    default void handleDisconnect(ClientboundDisconnectPacket packet) {
    }

    // The entities the client tracks, and its own player's state.
    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleSetEquipment(ClientboundSetEquipmentPacket packet);

    void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);

    void handleSetHealth(ClientboundSetHealthPacket packet);

    void handleSetExperience(ClientboundSetExperiencePacket packet);

    void handleGameEvent(ClientboundGameEventPacket packet);

    void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet);

    void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet);

    void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet);
}
