// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int red, int green, int blue, int alpha);
    VertexConsumer setColor(int argb);
    VertexConsumer setUv(float u, float v);

    // Overlay, light, uv3, normal and line width are not kept unless an implementation wants them.
    default VertexConsumer setUv1(int u, int v) { return this; }
    default VertexConsumer setUv2(int u, int v) { return this; }
    default VertexConsumer setUv3(float u, float v) { return this; }
    default VertexConsumer setNormal(float x, float y, float z) { return this; }
    default VertexConsumer setLineWidth(float width) { return this; }

    default VertexConsumer addVertex(Matrix4fc matrix, float x, float y, float z) {
        Vector3f v = matrix.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
    }

    default VertexConsumer setOverlay(int packed) { return setUv1(packed & 0xFFFF, packed >> 16 & 0xFFFF); }

    default VertexConsumer setLight(int packed) { return setUv2(packed & 0xFFFF, packed >> 16 & 0xFFFF); }

    /**
     * Minecraft normalizes this transformed normal once the pose has been scaled unevenly or
     * multiplied by a general matrix, but this stub passes it on unnormalized, so after scale(2,
     * 1, 1) a normal of (1, 0, 0) comes out as (0.5, 0, 0).
     */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    // Each corner is transformed by the pose and tinted by the instance's colour.
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        Vector3fc normal = quad.direction() == null ? new Vector3f(0, 1, 0) : quad.direction().getUnitVec3f();
        for (int i = 0; i < 4; i++) {
            Vector3fc p = quad.position(i);
            long uv = quad.packedUV(i);
            addVertex(pose, p.x(), p.y(), p.z())
                    .setColor(instance.getColor(i))
                    .setUv(Float.intBitsToFloat((int) (uv >> 32)), Float.intBitsToFloat((int) uv))
                    .setOverlay(instance.overlayCoords())
                    .setLight(instance.lightCoords(i))
                    .setNormal(pose, normal.x(), normal.y(), normal.z());
        }
    }
}
