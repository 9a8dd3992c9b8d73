// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

// A stack of model matrices (with their normal matrices) that really multiplies, using JOML.
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() { stack.addLast(last().copy()); }

    public void popPose() { stack.removeLast(); }

    public Pose last() { return stack.getLast(); }

    public void setIdentity() {
        last().pose.identity();
        last().normal.identity();
    }

    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    /**
     * For a scale like (-2, 2, 2), Minecraft only flips the normal by sign, but this stub scales
     * it by the inverse, giving (-0.5, 0.5, 0.5); for (0, 1, 1), the stub leaves the normal
     * unchanged.
     */
    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        if (x != 0 && y != 0 && z != 0 && !(x == y && y == z)) p.normal.scale(1 / x, 1 / y, 1 / z);
        else if (x < 0 || y < 0 || z < 0) p.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
    }

    public void mulPose(Quaternionfc q) {
        last().pose.rotate(q);
        last().normal.rotate(q);
    }

    public void rotate(Quaternionfc q) { mulPose(q); }

    // Rotates about the point (x, y, z) of the current frame.
    public void rotateAround(Quaternionfc q, float x, float y, float z) {
        last().pose.rotateAround(q, x, y, z);
        last().normal.rotate(q);
    }

    public void mulPose(Matrix4fc m) {
        last().pose.mul(m);
        last().normal.mul(new Matrix3f(m).invert().transpose());
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }

        public Matrix3f normal() { return normal; }

        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }
}
