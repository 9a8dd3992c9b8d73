/*
 * Lets marker elements in the GUI render state run custom actions at their exact position in the
 * draw order. It also sends the whole GUI draw into an offscreen target while a picture is being
 * rendered. While the mesh is built, each GuiHooks.Mark adds no geometry and is recorded as a
 * pending hook with the current draw count and whether the blur point had been passed. At draw
 * time, pending hooks replace the vanilla draw with slices of the draw list, run before and after
 * the blur pass with each hook placed between them. The pending list is cleared at both the start
 * and end of render, so hooks never carry over between frames.
 */
package com.melvinia.mixin.client;

import com.melvinia.client.render.GuiHooks;
import com.melvinia.client.render.GuiPicture;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.WindowRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
public abstract class GuiRendererHooksMixin {

    @Shadow
    @Final
    private List<?> draws;

    /**
     * Integer.MAX_VALUE means no blur point has been recorded yet; any other value is the first
     * draw index that belongs after the blur.
     */
    @Shadow
    private int firstDrawIndexAfterBlur;

    @Shadow
    @Final
    private Projection guiProjection;

    @Shadow
    @Final
    private ProjectionMatrixBuffer guiProjectionMatrixBuffer;

    @Shadow
    @Final
    private FeatureRenderDispatcher featureRenderDispatcher;

    @Shadow
    @Nullable
    private ScreenRectangle previousScissorArea;

    @Shadow
    @Nullable
    private RenderPipeline previousPipeline;

    @Shadow
    @Nullable
    private TextureSetup previousTextureSetup;

    @Shadow
    private StagedVertexBuffer.@Nullable Draw previousDraw;

    /**
     * Shadowed so the slices below reuse the vanilla routine that executes draws from startIndex
     * up to, but not including, endIndexExclusive.
     */
    @Shadow
    private void executeDrawRange(Supplier<String> labelGetter, RenderTarget renderTarget,
                                  GpuBufferSlice projectionMatrixBuffer, int startIndex, int endIndexExclusive) {
        throw new AssertionError();
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void melvinia$forgetHooks(CallbackInfo ci) {
        GuiHooks.clear();
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void melvinia$forgetHooksAfter(CallbackInfo ci) {
        GuiHooks.clear();
    }

    @Inject(method = "addElementToMesh", at = @At("HEAD"), cancellable = true)
    private void melvinia$noteHook(GuiElementRenderState elementState, CallbackInfo ci) {
        if (elementState instanceof GuiHooks.Mark mark) {
            // The index is the number of draws built so far, so the hook runs after exactly those
            // draws.
            GuiHooks.pending().add(new GuiHooks.Pending(this.draws.size(),
                    this.firstDrawIndexAfterBlur != Integer.MAX_VALUE, mark.action()));
            // Dropping the cached scissor, pipeline, texture and draw stops the next element from
            // merging into the draw before the mark. This keeps the recorded index on a draw
            // boundary.
            this.previousScissorArea = null;
            this.previousPipeline = null;
            this.previousTextureSetup = null;
            this.previousDraw = null;
            ci.cancel();
        }
    }

    /** Diverts GuiPictures to their picture's texture, and splits the GUI draw
     *  around the picture hooks so each can render between its batches. */
    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private void melvinia$drawWithHooks(CallbackInfo ci) {
        // A non-null target means this renderer is drawing a GUI picture. All draws go to that
        // target with a projection sized to the picture, and hooks and blur are not handled in
        // this branch.
        RenderTarget inPicture = GuiPicture.target(this);
        if (inPicture != null) {
            ci.cancel();
            // The vanilla draw is already cancelled, so an empty picture renders nothing at all.
            if (this.draws.isEmpty()) return;
            this.guiProjection.setupOrtho(1000.0F, 11000.0F, GuiPicture.width(), GuiPicture.height(), true);
            RenderSystem.setProjectionMatrix(this.guiProjectionMatrixBuffer.getBuffer(this.guiProjection), ProjectionType.ORTHOGRAPHIC);
            GpuBufferSlice pictureTransform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f().setTranslation(0.0F, 0.0F, -11000.0F));
            this.executeDrawRange(() -> "melvinia GUI picture", inPicture, pictureTransform, 0, this.draws.size());
            return;
        }

        List<GuiHooks.Pending> pending = GuiHooks.pending();
        // With no pending hooks, the vanilla draw runs untouched.
        if (pending.isEmpty()) return; // vanilla path otherwise
        ci.cancel();

        Minecraft minecraft = Minecraft.getInstance();
        WindowRenderState windowState = minecraft.gameRenderer.gameRenderState().windowRenderState;
        // The GUI-space size is the window size divided by guiScale; for example, 1920x1080 at
        // scale 2 gives 960x540.
        this.guiProjection.setupOrtho(1000.0F, 11000.0F, (float)windowState.width / windowState.guiScale, (float)windowState.height / windowState.guiScale, true);
        RenderSystem.setProjectionMatrix(this.guiProjectionMatrixBuffer.getBuffer(this.guiProjection), ProjectionType.ORTHOGRAPHIC);

        RenderTarget mainRenderTarget = minecraft.gameRenderer.mainRenderTarget();
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f().setTranslation(0.0F, 0.0F, -11000.0F));

        int end = this.draws.size();
        // Clamps the blur index to the list size. With 40 draws and no blur (MAX_VALUE), mid is
        // 40, so the first half covers every draw.
        int mid = Math.min(this.firstDrawIndexAfterBlur, end);
        this.melvinia$drawHalf(() -> "GUI before blur", mainRenderTarget, transform, 0, mid, pending, false);

        boolean afterBlur = false;
        for (GuiHooks.Pending hook : pending) afterBlur |= hook.afterBlur();
        // The second pass also runs when only a hook was recorded after blur, so that hook still
        // executes even if no draws follow it.
        if (end > this.firstDrawIndexAfterBlur || afterBlur) {
            // Depth is cleared and blur applied before the after-blur draws, in the same order as
            // the two halves are split.
            RenderSystem.getDevice().createCommandEncoder().clearDepthTexture(mainRenderTarget.getDepthTexture(), 0.0);
            minecraft.gameRenderer.processBlurEffect();
            this.melvinia$drawHalf(() -> "GUI after blur", mainRenderTarget, transform, mid, end, pending, true);
        }
    }

    /**
     * Walks the hooks in recorded order, skipping those from the other pass. It executes the draws
     * from the cursor up to each hook's index, runs the hook, and finally draws whatever remains
     * up to end.
     */
    @Unique
    private void melvinia$drawHalf(Supplier<String> label, RenderTarget renderTarget,
                                       GpuBufferSlice transform, int start, int end,
                                       List<GuiHooks.Pending> pending, boolean afterBlurPass) {
        int cursor = start;
        for (GuiHooks.Pending hook : pending) {
            if (hook.afterBlur() != afterBlurPass) continue;
            // Clamps the hook index into the range from cursor to end. For example, with start 0,
            // end 10 and hooks at 3, 3 and 15: draws 0–3 run and then the first hook; the second
            // hook runs at once; the third is clamped to 10, so draws 3–10 run before it and no
            // tail remains.
            int at = Math.max(cursor, Math.min(hook.index(), end));
            if (at > cursor) {
                this.executeDrawRange(label, renderTarget, transform, cursor, at);
                cursor = at;
            }
            GuiHooks.run(hook, this.featureRenderDispatcher, renderTarget);
        }
        if (end > cursor) this.executeDrawRange(label, renderTarget, transform, cursor, end);
    }
}
