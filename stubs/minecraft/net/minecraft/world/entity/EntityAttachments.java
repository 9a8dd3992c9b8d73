// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

// Attachment points from the entity's size: name tags sit just above the head.
public record EntityAttachments(float width, float height) {
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        return get(attachment, index, yRot);
    }

    public Vec3 get(EntityAttachment attachment, int index, float yRot) {
        return switch (attachment) {
            case NAME_TAG -> new Vec3(0, height + 0.5, 0);
            case PASSENGER -> new Vec3(0, height, 0);
            case WARDEN_CHEST -> new Vec3(0, height / 2, 0);
            case VEHICLE -> Vec3.ZERO;
        };
    }
}
