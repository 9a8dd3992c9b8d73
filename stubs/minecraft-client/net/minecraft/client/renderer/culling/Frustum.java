// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

// A view frustum from the model-view and projection matrices, tested with JOML.
public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        intersection.set(new Matrix4f(projection).mul(modelView));
    }
}
