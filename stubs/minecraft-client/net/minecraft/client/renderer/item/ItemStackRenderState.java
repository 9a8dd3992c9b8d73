// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;

// An item ready to draw: the layers its model wrote (ItemModelResolver fills it).
public class ItemStackRenderState {
    private LayerRenderState[] layers = {new LayerRenderState()};
    private int activeLayerCount;
    private final List<Object> modelIdentity = new ArrayList<>();

    public void clear() {
        for (int i = 0; i < activeLayerCount; i++) layers[i].clear();
        activeLayerCount = 0;
        modelIdentity.clear();
    }

    public void appendModelIdentityElement(Object element) { modelIdentity.add(element); }

    public LayerRenderState newLayer() {
        if (activeLayerCount == layers.length) {
            layers = Arrays.copyOf(layers, layers.length * 2);
            for (int i = activeLayerCount; i < layers.length; i++) layers[i] = new LayerRenderState();
        }
        return layers[activeLayerCount++];
    }

    public boolean usesBlockLight() { return activeLayerCount > 0 && layers[0].usesBlockLight; }

    /**
     * The outline colour is ignored here; the game hands it on so outlined items draw their
     * outline.
     */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        for (int i = 0; i < activeLayerCount; i++) layers[i].submit(pose, collector, light, overlay);
    }

    public class LayerRenderState {
        private ItemQuads quads = ItemQuads.EMPTY;
        private Matrix4fc localTransform;
        private RenderType renderType;
        private ItemTransform itemTransform;
        boolean usesBlockLight;

        void clear() {
            quads = ItemQuads.EMPTY;
            localTransform = null;
            renderType = null;
            itemTransform = null;
            usesBlockLight = false;
        }

        public void setQuads(ItemQuads quads) { this.quads = quads; }
        public void setLocalTransform(Matrix4fc transform) { localTransform = transform; }
        /**
         * The supplier is discarded here; the game keeps it to work out the item's bounds.
         */
        public void setExtents(Supplier<Vector3fc[]> extents) { }
        public void setItemTransform(ItemTransform transform) { itemTransform = transform; }
        public void setUsesBlockLight(boolean blockLight) { usesBlockLight = blockLight; }

        private void applyTransform(PoseStack.Pose pose) {
            if (localTransform != null) pose.pose().mul(localTransform);
        }

        /**
         * Only the local transform applies here; the game also applies the stored item transform
         * for the display context.
         */
        void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay) {
            pose.pushPose();
            applyTransform(pose.last());
            QuadInstance instance = new QuadInstance();
            instance.setLightCoords(light);
            instance.setOverlayCoords(overlay);
            RenderType type = renderType != null ? renderType : Sheets.cutoutItemSheet();
            collector.submitCustomGeometry(pose, type, (p, consumer) -> {
                for (BakedQuad quad : quads.all()) consumer.putBakedQuad(p, quad, instance);
            });
            pose.popPose();
        }
    }
}
