// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Vector3f;

// A bone: cubes, children and a pose; render() writes every visible cube face as a quad.
public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true, skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public void setInitialPose(PartPose pose) { initialPose = pose; }

    public void resetPose() { loadPose(initialPose); }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    // This part and every part below it.
    public List<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>();
        all.add(this);
        children.values().forEach(c -> all.addAll(c.getAllParts()));
        return all;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0)
            pose.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) { render(pose, consumer, light, overlay, -1); }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) for (Cube cube : cubes) cube.compile(pose.last(), consumer, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, consumer, light, overlay, color);
        pose.popPose();
    }

    public record Cube(int u, int v, float x, float y, float z, float w, float h, float d, float gx, float gy, float gz,
            boolean mirror, int texWidth, int texHeight) {
        private static final int[][] FACES = {{0, 1, 5, 4}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 3, 2}, {4, 5, 7, 6}};
        private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

        void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            float x0 = (x - gx) / 16, y0 = (y - gy) / 16, z0 = (z - gz) / 16;
            float x1 = (x + w + gx) / 16, y1 = (y + h + gy) / 16, z1 = (z + d + gz) / 16;
            for (int f = 0; f < 6; f++) {
                for (int corner : FACES[f]) {
                    Vector3f p = new Vector3f((corner & 4) != 0 ? x1 : x0, (corner & 1) != 0 ? y1 : y0, (corner & 2) != 0 ? z1 : z0);
                    // Every vertex of every face gets the same UV, the cube's texture offset
                    // divided by the texture size, and mirror is never read. In the game, each
                    // face maps to its own rectangle of the texture, and mirror flips it.
                    consumer.addVertex(pose, p.x, p.y, p.z).setColor(color)
                            .setUv((float) u / texWidth, (float) v / texHeight).setOverlay(overlay).setLight(light)
                            .setNormal(pose, NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
                }
            }
        }
    }
}
