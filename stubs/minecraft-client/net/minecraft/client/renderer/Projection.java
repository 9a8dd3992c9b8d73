// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

// A projection matrix set up as orthographic or perspective.
public class Projection {
    private final Matrix4f matrix = new Matrix4f();

    public void setupOrtho(float near, float far, float width, float height, boolean invertY) {
        matrix.setOrtho(0, width, invertY ? height : 0, invertY ? 0 : height, near, far);
    }

    public Matrix4f getMatrix(Matrix4f dest) { return dest.set(matrix); }
}
