package com.melvinia.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.jspecify.annotations.Nullable;

/**
 * Feature renderer that draws submitted geometry runs in the order they were
 * submitted. While holding is on, a translucent group is not drawn with its
 * frame but queued, and {@link #drawHeld()} draws it later onto the main
 * render target.
 */
public final class OrderedGeometry implements FeatureRenderer<OrderedGeometry.Submit> {

    public static final FeatureRendererType<Submit> TYPE =
            FeatureRendererType.create("melvinia:ordered");

    /**
     * Vertices are written through this identity pose, so each geometry callback must supply final
     * coordinates itself.
     */
    private static final PoseStack.Pose NO_TRANSFORM = new PoseStack().last(); // identity pose

    // Prepared runs per group, whether each group is held, and the held groups' queue.
    private final List<List<Prepared>> groups = new ArrayList<>();
    private final List<Boolean> heldGroups = new ArrayList<>();
    private final List<Held> held = new ArrayList<>();
    /**
     * These are static, so holding applies to every instance, and holder names only the last
     * renderer that queued a group.
     */
    private static boolean holding;   // whether translucent groups are currently held
    private static @Nullable OrderedGeometry holder; // renderer with a held queue; null when none

    private record Held(FeatureFrameContext context, List<Prepared> runs) {
    }

    /** Turns holding of translucent groups on or off. */
    public static void holdTranslucent(boolean on) {
        // Holding is read when a group is prepared, so a change affects only groups prepared
        // afterwards.
        holding = on;
    }

    /** Draws the held groups onto the main render target and empties the queue.
     *  Does nothing when nothing is held. */
    public static void drawHeld() {
        var h = holder;
        // Holder is cleared before drawing, so a second call finds nothing. The finally empties
        // the queue even if a draw throws.
        holder = null;
        if (h == null || h.held.isEmpty()) return;
        var target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        try (var pass = SplitPass.open(() -> "melvinia held translucent",
                target.getColorTextureView(), target.getDepthTextureView())) {
            for (var hd : h.held)
                for (var run : hd.runs())
                    run.execute(hd.context(), null, pass);
        } finally {
            h.held.clear();
        }
    }

    /** A prepared run: the commands executed once per stage. */
    public interface Prepared {
        void execute(FeatureFrameContext ctx, @Nullable OitStage stage, RenderPass pass);
    }

    /** A geometry emission, prepared once per frame. */
    public interface Run {
        boolean blended();

        Prepared prepare(FeatureFrameContext ctx);
    }

    public record Vertices(RenderType type, SubmitNodeCollector.CustomGeometryRenderer vertices, int @Nullable [] clip) implements Run {
        @Override
        public boolean blended() {
            return type.hasBlending();
        }

        @Override
        public Prepared prepare(FeatureFrameContext ctx) {
            PreparedRenderType prepared;
            if (clip != null) {
                // The scissor is on only while the render type is prepared, so it is captured in
                // the prepared state. It is turned off in finally so it cannot reach other
                // preparations.
                RenderSystem.enableScissorForRenderTypeDraws(clip[0], clip[1], clip[2], clip[3]);
                try {
                    prepared = type.prepare();
                } finally {
                    RenderSystem.disableScissorForRenderTypeDraws();
                }
            } else {
                prepared = type.prepare();
            }
            VertexSorting sortingKey = type.sortOnUpload() ? RenderSystem.getProjectionType().vertexSorting() : null;
            StagedVertexBuffer buffer = ctx.stagedVertexBuffer();
            StagedVertexBuffer.Draw draw = buffer.appendDraw(type.format(), type.primitiveTopology(), sortingKey);
            // Vertices are staged now, and the returned command only draws them from the buffer
            // later.
            vertices.render(NO_TRANSFORM, buffer.getVertexBuilder(draw));
            boolean scissorEnabled = prepared.scissorState().enabled();
            return (info, stage, pass) -> {
                if (stage != null) return;
                var executeInfo = info.stagedVertexBuffer().getExecuteInfo(draw);
                if (executeInfo == null) return;
                // With no clip, any scissor left on the pass is cleared before drawing. With a
                // clip it is cleared afterwards, so it does not carry into the next run.
                if (!scissorEnabled) pass.disableScissor();
                prepared.drawFromBuffer(executeInfo, pass);
                if (scissorEnabled) pass.disableScissor();
            };
        }
    }

    /** Wraps another run so that it is executed through ShaderStyles.afterPack
     *  in its own pass on the main render target. */
    public record AfterPack(Run run) implements Run {
        @Override
        public boolean blended() {
            return run.blended();
        }

        @Override
        public Prepared prepare(FeatureFrameContext ctx) {
            // The inner run is prepared within this frame but drawn only when
            // ShaderStyles.afterPack runs the callback.
            Prepared inner = run.prepare(ctx);
            return (info, stage, pass) -> {
                if (stage != null) return;
                ShaderStyles.afterPack(() -> {
                    RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
                    try (var split = SplitPass.open(() -> "melvinia after the pack",
                            target.getColorTextureView(), target.getDepthTextureView())) {
                        inner.execute(info, null, split);
                    }
                });
            };
        }
    }

    /** The submit, in intended draw order. */
    public record Submit(List<Run> runs, boolean translucent) implements SubmitNode {
        public FeatureRendererType<Submit> featureType() {
            return TYPE;
        }
    }

    public OrderedGeometry() {
    }

    @Override
    public void prepareGroup(FeatureFrameContext ctx, List<Submit> group, boolean hasOitLayerDepthStage) {
        List<Prepared> prepared = new ArrayList<>();
        for (Submit submit : group)
            for (Run run : submit.runs())
                prepared.add(run.prepare(ctx));
        // The first submit's flag decides for the whole group, and an empty group is never held.
        boolean heldHere = holding && !group.isEmpty() && group.get(0).translucent();
        // Both lists grow in step, so the group index passed to executeGroup picks the matching
        // entry in each.
        groups.add(prepared);
        heldGroups.add(heldHere);
        if (heldHere) { // queued for drawHeld instead of being drawn with this frame
            held.add(new Held(ctx, prepared));
            holder = this;
        }
    }

    public void executeGroup(FeatureFrameContext ctx, @Nullable OitStage stage, RenderPass pass, int group, List<Submit> submits, boolean prepared) {
        if (heldGroups.get(group)) return; // drawn by drawHeld
        for (Prepared run : groups.get(group)) run.execute(ctx, stage, pass);
    }

    @Override
    public void finishExecute(FeatureFrameContext ctx) {
        // The held queue is dropped here too, so drawHeld must run before this or it draws
        // nothing.
        groups.clear();
        heldGroups.clear();
        held.clear();
        if (holder == this) holder = null;
    }
}
