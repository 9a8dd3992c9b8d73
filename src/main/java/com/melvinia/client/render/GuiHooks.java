package com.melvinia.client.render;

import com.melvinia.MelviNia;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix4fStack;
import org.jspecify.annotations.Nullable;

/**
 * Custom drawing actions planted at points of the GUI's element list as marks, and run
 * later with the render state restored around them.
 */
public final class GuiHooks {

    private GuiHooks() {
    }

    /** What an action gets when it runs: the feature renderer and the screen's target. */
    public record Context(FeatureRenderDispatcher features, RenderTarget screen) {
    }

    /** A piece of custom drawing, run at a marked point. */
    public interface Action {
        void run(Context context);
    }

    /**
     * A mark in the GUI's element list. It builds no vertices; it carries the action and
     * the bounds the action covers.
     */
    public record Mark(GuiHooks.Action action, ScreenRectangle bounds) implements GuiElementRenderState {

        @Override
        public RenderPipeline pipeline() {
            // The pipeline and texture only satisfy the element interface; buildVertices adds
            // nothing.
            return RenderPipelines.GUI;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public @Nullable ScreenRectangle scissorArea() {
            return null;
        }

        @Override
        public void buildVertices(VertexConsumer consumer) {
        }
    }

    /** An action waiting to run, with its index and whether it runs after the blur. */
    public record Pending(int index, boolean afterBlur, Action action) {
    }

    /** The actions waiting to run. */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** Only the first failure of an action is logged. */
    private static boolean warned;

    /**
     * Adds a mark for the action in a stratum of its own, apart from what was submitted
     * before and what comes after.
     */
    public static void add(GuiGraphicsExtractor graphics, ScreenRectangle bounds, GuiHooks.Action action) {
        graphics.nextStratum();
        graphics.submitGuiElementRenderState(new GuiHooks.Mark(action, bounds));
        graphics.nextStratum();
    }

    /** The actions waiting to run. */
    public static List<Pending> pending() {
        // The live list is returned, so callers add to it and remove from it directly.
        return PENDING;
    }

    /** Forgets all waiting actions. */
    public static void clear() {
        PENDING.clear();
    }

    /**
     * Runs a waiting action and restores the model-view stack, scissor, shader lights and
     * projection afterwards. A failure is logged once and otherwise skipped.
     */
    public static void run(final GuiHooks.Pending pending, FeatureRenderDispatcher features, RenderTarget screen) {
        // These are read before the action runs so that the finally block can put them back.
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType mode = RenderSystem.getProjectionType();
        GpuBufferSlice lights = RenderSystem.getShaderLights();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();

        // The push is outside the try, so the pop in finally always matches it, even when the
        // action throws.
        modelView.pushMatrix();
        try {
            pending.action().run(new GuiHooks.Context(features, screen));
        } catch (Throwable flaw) {
            // Throwable is caught, Errors included. warned is never reset, so later failures from
            // any action are not logged.
            if (!GuiHooks.warned) {
                GuiHooks.warned = true;
                MelviNia.LOGGER.error("A screen's own drawing failed; it is skipped", flaw);
            }
        } finally {
            modelView.popMatrix();
            // The scissor is turned off whether or not it was on before the action.
            RenderSystem.disableScissorForRenderTypeDraws();
            RenderSystem.setShaderLights(lights);
            // If no projection buffer was set beforehand, whatever the action set stays in place.
            if (projection != null) {
                RenderSystem.setProjectionMatrix(projection, mode);
            }
        }
    }
}
