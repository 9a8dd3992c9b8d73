// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

// The view: it follows the camera entity's eyes when the frame is set up.
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private Level level;
    private final AttributeProbe probe = new AttributeProbe();

    public void setup(Level level, Entity entity, float partialTick) {
        this.level = level;
        if (entity == null) return;
        setPosition(entity.getEyePosition(partialTick));
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
    }

    public void setPosition(Vec3 position) { this.position = position; }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0);
    }

    public Vec3 position() { return position; }
    public Quaternionf rotation() { return rotation; }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public AttributeProbe attributeProbe() { return probe; }

    // Reads environment values (sun angle, ...) at the camera.
    public final class AttributeProbe {
        public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTick) {
            return attribute.valueAt(level, position);
        }
    }
}
