// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;
    private final float xRot;
    private final float yRot;
    private final Vec3 movement;
    private final int data;

    /**
     * The ServerEntity argument is ignored here, and position, rotation and motion come straight
     * from the entity. The game instead takes the server entity's last sent position, rotations
     * and movement, and also carries the head yaw.
     */
    public ClientboundAddEntityPacket(Entity entity, ServerEntity serverEntity, int data) {
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.type = entity.getType();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        this.movement = entity.getDeltaMovement();
        this.data = data;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Vec3 getMovement() {
        return movement;
    }

    public int getData() {
        return data;
    }
}
