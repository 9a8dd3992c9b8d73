// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * What the server sends about one entity to the clients that track it: when one starts, the add packet, the synced values
 * that differ from their defaults and the equipment; each tick after, the new position and rotation (no interpolation)
 * and the changed values (broadcast to every client that tracks it); when one stops, the removal.
 */
public class ServerEntity {
    private final Entity entity;
    private final Consumer<Packet<?>> broadcast;
    private Vec3 lastSentPosition;
    private float lastSentYRot;
    private float lastSentXRot;

    public ServerEntity(Entity entity, Consumer<Packet<?>> broadcast) {
        this.entity = entity;
        this.broadcast = broadcast;
        this.lastSentPosition = entity.position();
        this.lastSentYRot = entity.getYRot();
        this.lastSentXRot = entity.getXRot();
    }

    public void sendChanges() {
        if (!entity.position().equals(lastSentPosition) || entity.getYRot() != lastSentYRot || entity.getXRot() != lastSentXRot) {
            lastSentPosition = entity.position();
            lastSentYRot = entity.getYRot();
            lastSentXRot = entity.getXRot();
            broadcast.accept(new ClientboundEntityPositionSyncPacket(entity.getId(), lastSentPosition, lastSentYRot, lastSentXRot));
        }
        List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
        if (dirty != null) broadcast.accept(new ClientboundSetEntityDataPacket(entity.getId(), dirty));
    }

    public void addPairing(ServerPlayer player) {
        player.connection.send(entity.getAddEntityPacket(this));
        List<SynchedEntityData.DataValue<?>> data = entity.getEntityData().getNonDefaultValues();
        if (data != null) player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), data));
        if (entity instanceof LivingEntity living) {
            List<Pair<EquipmentSlot, ItemStack>> equipment = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = living.getItemBySlot(slot);
                if (!stack.isEmpty()) equipment.add(Pair.of(slot, stack.copy()));
            }
            if (!equipment.isEmpty()) player.connection.send(new ClientboundSetEquipmentPacket(entity.getId(), equipment));
        }
        entity.startSeenByPlayer(player);
    }

    public void removePairing(ServerPlayer player) {
        entity.stopSeenByPlayer(player);
        player.connection.send(new ClientboundRemoveEntitiesPacket(List.of(entity.getId())));
    }
}
