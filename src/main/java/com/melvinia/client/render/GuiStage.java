package com.melvinia.client.render;

import com.melvinia.mixin.client.GameRendererAccessor;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.WindowRenderState;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Live 3D rendering inside GUI rendering. A scene is attached to the graphics extractor through
 * {@link GuiHooks} and drawn at draw time, either as an orthographic overlay in GUI coordinates
 * ({@link #gui}) or into a perspective viewport ({@link #perspective}), scissored to the GUI clip.
 *
 * <p>Lighting can be switched to one of the standard setups with {@link #lighting(Lighting.Entry)}
 * or to two custom directions with {@link #lights(Vector3fc, Vector3fc)}. {@link #endFrame()}
 * releases the light storage's frame data and must run after all stages of the frame drew.
 */
public final class GuiStage {

    /**
     * The scene's content: build the pose and submit draws through the given stage.
     */
    public interface Scene {
        void draw(GuiStage stage);
    }

    /**
     * Shared by every stage and refilled through each stage's DrawBuffers. flush() always draws
     * RUNS before MODELS.
     */
    private static final SubmitNodeStorage RUNS = new SubmitNodeStorage();

    private static final SubmitNodeStorage MODELS = new SubmitNodeStorage();

    /** Lazily created, reused across stages. */
    private static @Nullable ProjectionMatrixBuffer projectionBuffer;

    /** Lazily created storage for the light directions written by {@link #lights}. */
    private static @Nullable DynamicGpuDataStorageMapped<Lights> lightsStorage;

    private final FeatureRenderDispatcher features;
    private final RenderTarget screen;
    private final int[] clip;
    private final int[] viewport;
    private final Matrix4f projection;
    private final Matrix4f frustum;
    private final PoseStack pose = new PoseStack();
    private final @Nullable Matrix3x2f guiPose;
    /**
     * Submits into the shared RUNS and MODELS storages under the SOLID phase key. Nothing reaches
     * the screen until flush().
     */
    private final DrawBuffers buffers = new DrawBuffers(RUNS, MODELS, RenderPhaseKeys.SOLID);
    /** Shader lights bound on the next {@link #flush}, seeded from the current shader lights. */
    private @Nullable GpuBufferSlice lights;

    private GuiStage(
            FeatureRenderDispatcher features,
            RenderTarget screen,
            int[] clip,
            int[] viewport,
            Matrix4f projection,
            Matrix4f frustum,
            @Nullable Matrix3x2f guiPose) {
        this.guiPose = guiPose;
        this.features = features;
        this.screen = screen;
        this.clip = clip;
        this.viewport = viewport;
        this.projection = projection;
        this.frustum = frustum;
        // Seeded from whatever shader lights are current when the stage is built. This holds until
        // lighting() or lights() replaces it.
        this.lights = RenderSystem.getShaderLights();
    }

    /**
     * Restrict to the given box and draw — nothing renders outside the scissor rect.
     */
    public static void gui(
            GuiGraphicsExtractor extractor, int minX, int minY, int maxX, int maxY, Scene scene) {
        guiIn(extractor, clipOf(extractor, minX, minY, maxX, maxY), scene);
    }

    /**
     * Whole-view overlay: draws full-screen, scissored to {@code extractor}'s current scissor.
     */
    public static void gui(GuiGraphicsExtractor extractor, Scene scene) {
        ScreenRectangle clip = extractor.peekScissorStack();
        if (clip == null) {
            // No scissor open: draw full-screen.
            Window window = Minecraft.getInstance().getWindow();
            // GUI-scaled units, matching the rectangles on the scissor stack.
            clip = new ScreenRectangle(0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        // A zero-area scissor becomes null, so guiIn drops the scene without registering a hook.
        guiIn(extractor, (clip.width() > 0 && clip.height() > 0) ? clip : null, scene);
    }

    private static void guiIn(
            GuiGraphicsExtractor extractor, @Nullable ScreenRectangle clip, Scene scene) {
        if (clip == null) return; // entirely clipped out

        // Copy the GUI pose now; the extractor's pose keeps changing after this call.
        Matrix3x2f mouth = new Matrix3x2f(extractor.pose());
        // Only the lambda is stored. It runs later at draw time, so it must use the copied pose
        // and the captured clip, not the extractor's current state.
        GuiHooks.add(
                extractor,
                clip,
                context -> {
                    WindowRenderState window = window();
                    // Bottom is the scaled height and top is 0, so GUI y grows downward. Near and
                    // far are given in swapped order, as in perspective().
                    Matrix4f ortho =
                            new Matrix4f()
                                    .setOrtho(
                                            0f,
                                            window.width / (float) window.guiScale,
                                            window.height / (float) window.guiScale,
                                            0f,
                                            10000f,
                                            -10000f,
                                            zeroToOne());
                    // The viewport is the whole window. Projection and frustum are the same matrix
                    // because there is no viewport remap.
                    run(
                            context,
                            clip,
                            new int[] {0, 0, window.width, window.height},
                            ortho,
                            ortho,
                            ProjectionType.ORTHOGRAPHIC,
                            mouth,
                            scene);
                });
    }

    /**
     * Perspective viewport at the given GUI rect, scissored to the given clip box. The perspective
     * matrix is composed with a remap from the full window onto the viewport rect.
     */
    public static void perspective(
            GuiGraphicsExtractor extractor,
            int x,
            int y,
            int width,
            int height,
            float fovy,
            float near,
            float far,
            int clipMinX,
            int clipMinY,
            int clipMaxX,
            int clipMaxY,
            Scene scene) {
        ScreenRectangle clip = clipOf(extractor, clipMinX, clipMinY, clipMaxX, clipMaxY);
        if (clip == null || width <= 0 || height <= 0) return; // viewport empty or clipped out

        // The matrices depend on the window size and scale, so they are built at draw time.
        GuiHooks.add(
                extractor,
                clip,
                context -> {
                    WindowRenderState window = window();
                    int guiScale = window.guiScale;
                    // GUI rect to window pixels with the origin moved to bottom-left. Example:
                    // scale 2, window height 480, x=20, y=10, 100x50 gives {40, 360, 200, 100}.
                    int[] viewportRect =
                            new int[] {x * guiScale, window.height - (y + height) * guiScale, width * guiScale, height * guiScale};
                    float screenX = viewportRect[0];
                    float screenY = viewportRect[1];
                    float viewportWidth = viewportRect[2];
                    float viewportHeight = viewportRect[3];
                    float frameWidth = window.width;
                    float frameHeight = window.height;
                    // Maps full-window NDC onto the viewport rect. Example: frame width 800,
                    // viewport x=40, w=200 gives m00=0.25 and m30=-0.65, so NDC -1 lands on pixel
                    // 40 and +1 on pixel 240.
                    Matrix4f viewportRemap =
                            new Matrix4f()
                                    .m00(viewportWidth / frameWidth)
                                    .m30((2.0f * screenX + viewportWidth) / frameWidth - 1.0f)
                                    .m11(viewportHeight / frameHeight)
                                    .m31((2.0f * screenY + viewportHeight) / frameHeight - 1.0f);
                    // Near and far are passed swapped, for reversed depth.
                    Matrix4f perspective =
                            new Matrix4f().setPerspective(fovy, width / (float) height, far, near, zeroToOne());
                    // Passing a null GUI pose means the scene's pose starts at identity, and
                    // clipTo() uses the rect untransformed.
                    run(
                            context,
                            clip,
                            viewportRect,
                            new Matrix4f(viewportRemap).mul(perspective),
                            perspective,
                            ProjectionType.PERSPECTIVE,
                            null,
                            scene);
                });
    }

    /** Intersection of the extractor scissor stack with the given box, or {@code null}. */
    private static @Nullable ScreenRectangle clipOf(
            GuiGraphicsExtractor extractor, int minX, int minY, int maxX, int maxY) {
        // Pushing and then popping reuses the extractor's intersection with the open scissors. The
        // scissor stack is left as it was.
        extractor.enableScissor(minX, minY, maxX, maxY);
        ScreenRectangle clip = extractor.peekScissorStack();
        extractor.disableScissor();
        return (clip == null || clip.width() <= 0 || clip.height() <= 0) ? null : clip;
    }

    private static WindowRenderState window() {
        return Minecraft.getInstance().gameRenderer.gameRenderState().windowRenderState;
    }

    /**
     * Whether the device's clip-space depth range is [0, 1].
     */
    private static boolean zeroToOne() {
        return RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
    }

    /**
     * Window-pixel scissor rect (origin bottom-left) for a GUI rect, or {@code null} when empty.
     */
    private static int @Nullable [] pixels(ScreenRectangle clip) {
        // Example: scale 2, window 800x480, clip left 10, top 20, right 110, bottom 70 gives {20,
        // 340, 200, 100}. Right and bottom are clamped to the window; left and top are not.
        WindowRenderState window = window();
        int guiScale = window.guiScale;
        double x0 = clip.left() * guiScale;
        double y0 = clip.top() * guiScale;
        double x1 = Math.min(clip.right() * guiScale, window.width);
        double y1 = Math.min(clip.bottom() * guiScale, window.height);
        int w = Math.max(0, (int) (x1 - x0));
        int h = Math.max(0, (int) (y1 - y0));
        return (w == 0 || h == 0) ? null : new int[]{(int) x0, window.height - (int) y1, w, h};
    }

    private static void run(
            GuiHooks.Context ctx,
            ScreenRectangle clip,
            int[] viewport,
            Matrix4f projection,
            Matrix4f frustum,
            ProjectionType type,
            @Nullable Matrix3x2f guiPose,
            Scene scene) {
        // Bail out before any global render state is touched, so an empty clip changes nothing.
        int[] pixels = pixels(clip);
        if (pixels == null) return;

        // A single buffer is created on first use and shared by every stage.
        if (projectionBuffer == null)
            projectionBuffer = new ProjectionMatrixBuffer("melvinia stage");
        var gameRenderer = ((GameRendererAccessor) Minecraft.getInstance().gameRenderer);
        // Read before it is overwritten so the finally block can restore it, even if the scene
        // throws.
        boolean previousUiLightmap = gameRenderer.melvinia$useUiLightmap();
        RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(projection), type);
        // Model-view is reset, so only the stage's pose positions the draws.
        RenderSystem.getModelViewStack().identity();
        RenderSystem.enableScissorForRenderTypeDraws(
                pixels[0], pixels[1], pixels[2], pixels[3]);
        // Draw with the regular lightmap instead of the UI one; restored afterwards.
        gameRenderer.melvinia$setUseUiLightmap(false);
        try {
            // The stage's clip is the pixel scissor rect, not the GUI rect.
            GuiStage stage = new GuiStage(ctx.features(), ctx.screen(), pixels, viewport, projection, frustum, guiPose);
            // The JOML constructor takes columns: the 2D translation goes into the fourth column,
            // and z passes through unchanged.
            if (guiPose != null)
                // Lift the 2D GUI pose into a 4x4 model matrix.
                stage.pose.mulPose(
                        new Matrix4f(
                                guiPose.m00(), guiPose.m01(), 0, 0,
                                guiPose.m10(), guiPose.m11(), 0, 0,
                                0, 0, 1, 0,
                                guiPose.m20(), guiPose.m21(), 0, 1));
            // Depth is cleared before the scene so earlier content cannot occlude it. Under
            // reversed depth, 0 is the far value.
            stage.clearDepth();
            scene.draw(stage);
            // Draws whatever the scene submitted after its last flush.
            stage.flush();
        } finally {
            gameRenderer.melvinia$setUseUiLightmap(previousUiLightmap);
        }
    }

    /**
     * The model-matrix stack for the scene's draws.
     */
    public PoseStack pose() {
        return pose;
    }

    public DrawBuffers buffers() {
        return buffers;
    }

    public Matrix4f projection() {
        return projection;
    }

    /**
     * Scissor rect in window pixels, origin bottom-left.
     */
    public int[] clip() {
        return clip;
    }

    /**
     * Viewport in window pixels, origin bottom-left: {@code x, y, w, h}.
     */
    public int[] viewport() {
        return viewport;
    }

    /**
     * The projection matrix without the viewport remap.
     */
    public Matrix4f frustum() {
        return frustum;
    }

    /**
     * The render target the stage draws into.
     */
    public RenderTarget screen() {
        return screen;
    }

    /**
     * Switches to one of the standard lighting setups for the following draws.
     */
    public void lighting(Lighting.Entry entry) {
        Minecraft.getInstance().gameRenderer.lighting().setupFor(entry);
        // Re-read after setupFor so the next flush binds the new setup rather than the one
        // captured earlier.
        this.lights = RenderSystem.getShaderLights();
    }

    /**
     * Uses two custom light directions for the following draws.
     */
    public void lights(Vector3fc light0, Vector3fc light1) {
        if (lightsStorage == null)
            lightsStorage =
                    new DynamicGpuDataStorageMapped<>(
                            "melvinia stage lights",
                            Lighting.UBO_SIZE,
                            128,
                            8);
        // The directions are copied, so callers may reuse their vectors. The returned slice is
        // valid only until endFrame().
        this.lights = lightsStorage.writeData(new Lights(new Vector3f(light0), new Vector3f(light1)));
    }

    /**
     * Submits the collected buffers and draws them with the current lights.
     */
    public void flush() {
        // Order matters. Pending draws are moved into the storages first, and the lights are bound
        // before either storage draws.
        buffers.flush();
        RenderSystem.setShaderLights(lights);
        draw(RUNS);
        draw(MODELS);
    }

    private void draw(SubmitNodeStorage storage) {
        // Each storage gets its own prepared frame and pass. Both are closed even if rendering
        // throws.
        try (FeatureRenderDispatcher.PreparedFrame frame = features.prepareFrame(storage);
             SplitPass pass =
                     SplitPass.open(
                             () -> "melvinia stage",
                             screen.getColorTextureView(),
                             screen.getDepthTextureView())) {
            FeatureRenderDispatcher.renderAllFeatures(pass, frame);
        }
    }

    /**
     * Narrows the scissor to the given GUI rect intersected with this stage's clip; returns
     * {@code false} when that is empty.
     */
    public boolean clipTo(int minX, int minY, int maxX, int maxY) {
        // Everything submitted so far must draw under the previous scissor.
        flush();
        // ScreenRectangle takes a width and height. For orthographic stages the rect follows the
        // scene's GUI pose.
        ScreenRectangle window = new ScreenRectangle(minX, minY, maxX - minX, maxY - minY);
        if (guiPose != null) window = window.transformAxisAligned(guiPose);
        int[] other = pixels(window);
        if (other == null) return false;
        // Intersected with the stage clip in pixels, so the scissor can only narrow, never widen.
        int x = Math.max(clip[0], other[0]);
        int y = Math.max(clip[1], other[1]);
        int right = Math.min(clip[0] + clip[2], other[0] + other[2]);
        int bottom = Math.min(clip[1] + clip[3], other[1] + other[3]);
        if (right <= x || bottom <= y) return false;
        // The clip field is left untouched, so unclip() can restore it.
        RenderSystem.enableScissorForRenderTypeDraws(x, y, right - x, bottom - y);
        return true;
    }

    /**
     * Widens the scissor back to this stage's clip.
     */
    public void unclip() {
        // Same ordering as clipTo: content submitted under the narrow scissor
        // must draw before the wide one is set.
        flush();
        RenderSystem.enableScissorForRenderTypeDraws(
                clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Clears the target's depth to 0.
     */
    public void clearDepth() {
        RenderSystem.getDevice()
                .createCommandEncoder()
                .clearDepthTexture(screen.getDepthTexture(), 0.0);
    }

    /**
     * Ends the frame for the light storage; call once all stages of the frame drew.
     */
    public static void endFrame() {
        // Every light slice written this frame must have drawn before this runs. Nothing happens
        // if lights() was never called.
        if (lightsStorage != null) lightsStorage.endFrame();
    }

    /**
     * Both light directions, written as std140 vec3s.
     */
    private record Lights(Vector3f light0, Vector3f light1) implements DynamicGpuDataStorage.DynamicGpuData {
        @Override
        public void write(ByteBuffer buffer) {
            // light0 is written first, then light1, into entries sized Lighting.UBO_SIZE, the same
            // size used for the standard light block.
            Std140Builder.intoBuffer(buffer).putVec3(light0).putVec3(light1);
        }
    }
}
