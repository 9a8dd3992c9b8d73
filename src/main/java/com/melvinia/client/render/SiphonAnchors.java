package com.melvinia.client.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The tip each wielder's siphon beam starts from. The renderer records where it last drew the rig, in world
 * space for third person and in normalized device coordinates for first person, and a recent record is
 * preferred over an estimate so the beam starts where the rig actually sits.
 */
public final class SiphonAnchors {

    private SiphonAnchors() {}

    private static final Map<Integer, Vec3> THIRD = new HashMap<>();
    private static final Map<Integer, Long> THIRD_STAMP = new HashMap<>();

    private static Vector3f firstNdc;
    private static long firstStamp;

    private static final long FRESH_MS = 200L;

    static void thirdPerson(int entityId, Vec3 position) {
        THIRD.put(entityId, position);
        THIRD_STAMP.put(entityId, Util.getMillis());
    }

    static void firstPerson(float x, float y, float z) {
        firstNdc = new Vector3f(x, y, z);
        firstStamp = Util.getMillis();
    }

    /** The beam tip for {@code entity}; falls back to a point in front of the eyes when nothing was drawn recently. */
    public static Vec3 tipOf(LivingEntity entity, Minecraft minecraft, Camera camera,
            float partialTick, Matrix4f projection, Matrix4f modelView) {
        long now = Util.getMillis();
        // Only the local player in a first-person camera uses the screen-space record. Other
        // wielders, and the player in third person, use the world-space record or the estimate.
        if (entity == minecraft.player && minecraft.options.getCameraType().isFirstPerson()
                && firstNdc != null && now - firstStamp < FRESH_MS) {
            // Re-project the recorded depth through the projection, then unproject the recorded screen
            // point back into camera-relative world space.
            Vector4f probe = new Matrix4f(projection).transform(new Vector4f(0f, 0f, firstNdc.z, 1f));
            // The inverse of projection times model-view maps the NDC point back to coordinates
            // relative to the camera. That is why the result is added to the camera position.
            Vector4f viewPoint = new Matrix4f(projection).mul(modelView).invert()
                .transform(new Vector4f(firstNdc.x, firstNdc.y, probe.z / probe.w, 1f));
            // A w near zero gives no finite point. The player then falls through to the
            // third-person record or the estimate.
            if (Math.abs(viewPoint.w) > 1.0e-6f) {
                return camera.position().add(viewPoint.x / viewPoint.w, viewPoint.y / viewPoint.w,
                    viewPoint.z / viewPoint.w);
            }
        }

        Vec3 tip = THIRD.get(entity.getId());
        Long stamp = THIRD_STAMP.get(entity.getId());
        // Both the position and its stamp must exist, and the stamp must be younger than FRESH_MS.
        if (tip != null && stamp != null && now - stamp < FRESH_MS) {
            return tip;
        }
        // No recent record: estimate a point just in front of the eyes along the view direction.
        return entity.getEyePosition().add(entity.getViewVector(partialTick).scale(0.9));
    }
}
