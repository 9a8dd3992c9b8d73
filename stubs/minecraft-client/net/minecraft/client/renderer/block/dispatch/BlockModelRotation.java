// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.block.dispatch;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public enum BlockModelRotation {
    IDENTITY(0, 0), X90_Y0(90, 0), X180_Y0(180, 0), X270_Y0(270, 0), X0_Y90(0, 90), X0_Y180(0, 180), X0_Y270(0, 270);

    private final Matrix4f transformation;

    BlockModelRotation(int x, int y) {
        transformation = new Matrix4f().rotateY((float) Math.toRadians(-y)).rotateX((float) Math.toRadians(-x));
    }

    public Matrix4fc transformation() { return transformation; }
}
