package com.melvinia.client.render;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.jspecify.annotations.Nullable;

/**
 * Defers this mod's glow geometry while {@link ShaderStyles#afterPackNow} is
 * on and replays it later through vanilla's feature render dispatcher as a
 * SOLID special submit into the main render target.
 *
 * <p>Each stage (world and hand) keeps its own storage and the camera
 * matrices, lighting and fog captured during the real frame; those are set
 * while the deferred groups render and the previous state is restored
 * afterwards. During the Iris shadow pass all glow goes to throwaway buffers
 * that are never drawn.
 */
public final class AfterPackGlow {

    private AfterPackGlow() {
    }

    /** One render stage's deferred groups + the matrices they replay with. */
    private static final class Slot {
        private final String name;
        /** Level glow uses the level lighting; hand glow replays the captured lights. */
        private final boolean levelLights;
        private final SubmitNodeStorage storage = new SubmitNodeStorage();
        private final List<DrawBuffers> written = new ArrayList<>();
        private final Matrix4f modelView = new Matrix4f();
        private @Nullable GpuBufferSlice projection;
        private ProjectionType projectionType = ProjectionType.PERSPECTIVE;
        private @Nullable GpuBufferSlice lights;
        private @Nullable GpuBufferSlice fog;

        Slot(String name, boolean levelLights) {
            this.name = name;
            this.levelLights = levelLights;
        }

        /**
         * Every buffer handed out is recorded so draw() can flush it; fold is passed on unchanged.
         */
        DrawBuffers buffers(int @Nullable [] fold) {
            DrawBuffers buf = DrawBuffers.held(storage, fold);
            written.add(buf);
            return buf;
        }

        /** Snapshot the live camera matrices + lighting (the exact vanilla view). */
        void capture() {
            projection = RenderSystem.getProjectionMatrixBuffer();
            projectionType = RenderSystem.getProjectionType();
            modelView.set(RenderSystem.getModelViewMatrixCopy());
            lights = RenderSystem.getShaderLights();
            fog = RenderSystem.getShaderFog();
        }

        /**
         * Buffers handed out before a restart are forgotten, so draw() flushes only those
         * requested after it.
         */
        void restart() {
            written.clear();
            capture();
        }

        /**
         * Nothing is submitted when no buffer was requested this frame, when the buffers hold no
         * geometry, or when no projection has been captured yet.
         */
        void draw() {
            if (written.isEmpty()) {
                return;
            }
            List<OrderedGeometry.Run> held = new ArrayList<>();
            for (DrawBuffers buf : written) {
                buf.flush(); // open batches -> held, so they actually draw
                held.addAll(buf.takeHeld());
            }
            // The list is cleared before the projection check. Held geometry taken this frame is
            // dropped if no projection was captured.
            written.clear();
            if (held.isEmpty() || projection == null) {
                return;
            }
            // The submit must come before prepareFrame(storage), which reads this storage.
            storage.submitSpecial(
                    RenderPhaseKeys.SOLID,
                    new OrderedGeometry.Submit(held, false)
            );

            // Live state is saved here and put back in the finally block, even if rendering
            // throws. A slot that was null is left as this draw set it.
            GpuBufferSlice paProjection = RenderSystem.getProjectionMatrixBuffer();
            ProjectionType paProjectionType = RenderSystem.getProjectionType();
            GpuBufferSlice paLights = RenderSystem.getShaderLights();
            GpuBufferSlice paFog = RenderSystem.getShaderFog();

            Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
            modelViewStack.pushMatrix();
            try {
                // The push before this set lets popMatrix() bring back the live model-view.
                modelViewStack.set(modelView);
                RenderSystem.setProjectionMatrix(projection, projectionType);
                Minecraft minecraft = Minecraft.getInstance();
                if (levelLights) {
                    // Same lighting setup the level render uses.
                    minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
                } else if (lights != null) {
                    RenderSystem.setShaderLights(lights);
                }
                if (fog != null) {
                    RenderSystem.setShaderFog(fog);
                }
                RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
                try (
                        FeatureRenderDispatcher.PreparedFrame prepared =
                                minecraft.gameRenderer.featureRenderDispatcher().prepareFrame(storage);
                        SplitPass pass = SplitPass.open(
                                () -> name,
                                target.getColorTextureView(),
                                target.getDepthTextureView()
                        )
                ) {
                    FeatureRenderDispatcher.renderAllFeatures(pass, prepared);
                }
            } finally {
                modelViewStack.popMatrix();
                if (paProjection != null) {
                    RenderSystem.setProjectionMatrix(paProjection, paProjectionType);
                }
                if (paLights != null) {
                    RenderSystem.setShaderLights(paLights);
                }
                if (paFog != null) {
                    RenderSystem.setShaderFog(paFog);
                }
            }
        }
    }

    private static final Slot WORLD = new Slot("melvinia after the pack", true);
    private static final Slot HAND = new Slot("melvinia hand after the pack", false);

    /** Draw every stage's deferred groups. */
    static void drawAll() {
        WORLD.draw();
        // Hand glow goes after world glow, so it is drawn over it in the same colour and depth
        // targets.
        HAND.draw();
    }

    /**
     * Throwaway buffers for the Iris shadow pass; discarded on every use and
     * never drawn.
     */
    private static final DrawBuffers NO_SHADOW =
            DrawBuffers.held(new SubmitNodeStorage(), null);

    /** World pack buffers — the deferred path when the flag is on. */
    public static DrawBuffers or(DrawBuffers buffers) {
        return or(buffers, null);
    }

    /**
     * As {@link #or(DrawBuffers)} but passing {@code fold} on to the held
     * buffers.
     */
    public static DrawBuffers or(DrawBuffers buffers, int @Nullable [] fold) {
        // Checked before the after-pack flag, so shadow-pass geometry never reaches WORLD, even
        // when that flag is on.
        if (ShaderStyles.irisShadowPassNow()) {
            // Cleared on every use so the throwaway buffers don't grow across calls.
            NO_SHADOW.discard();
            return NO_SHADOW;
        }
        if (!ShaderStyles.afterPackNow()) {
            return buffers;
        }
        return WORLD.buffers(fold);
    }

    /** Hand pack buffers, iff the flag is on; restarts the hand slot with fresh matrices. */
    public static DrawBuffers hand(DrawBuffers buffers) {
        if (!ShaderStyles.afterPackNow()) {
            return buffers;
        }
        // Each hand() call re-captures the matrices current at that moment and forgets earlier
        // hand buffers.
        HAND.restart();
        return HAND.buffers(null);
    }

    /** The level just prepared: snapshot the frame's matrices, lighting and fog. */
    public static void worldPrepared() {
        WORLD.capture();
    }

    /** Snapshot the current shader fog for the world slot. */
    public static void worldFog() {
        // Replaces only the fog taken by worldPrepared(). Calling this after it keeps the later
        // fog.
        WORLD.fog = RenderSystem.getShaderFog();
    }

}
