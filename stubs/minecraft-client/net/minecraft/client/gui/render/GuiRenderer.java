// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import org.joml.Matrix4f;

// Turns a GuiRenderState into draws (one per change of pipeline, texture or scissor) and executes them into nothing.
public class GuiRenderer implements AutoCloseable {
    private final GuiRenderState renderState;
    private final List<Draw> draws = new ArrayList<>();
    private int firstDrawIndexAfterBlur = Integer.MAX_VALUE;
    private final Projection guiProjection = new Projection();
    private final ProjectionMatrixBuffer guiProjectionMatrixBuffer = new ProjectionMatrixBuffer("gui");
    private final FeatureRenderDispatcher featureRenderDispatcher;
    private final Map<Class<?>, PictureInPictureRenderer<?>> pictureRenderers = new HashMap<>();
    private StagedVertexBuffer staged = new StagedVertexBuffer();
    private ScreenRectangle previousScissorArea;
    private RenderPipeline previousPipeline;
    private TextureSetup previousTextureSetup;
    private StagedVertexBuffer.Draw previousDraw;

    public GuiRenderer(GuiRenderState renderState, FeatureRenderDispatcher features, List<PictureInPictureRenderer<?>> pictures) {
        this.renderState = renderState;
        this.featureRenderDispatcher = features;
        for (PictureInPictureRenderer<?> p : pictures) pictureRenderers.put(p.getRenderStateClass(), p);
    }

    public void addPictureRenderer(PictureInPictureRenderer<?> renderer) {
        pictureRenderers.put(renderer.getRenderStateClass(), renderer);
    }

    public void render() {
        draws.clear();
        staged = new StagedVertexBuffer();
        firstDrawIndexAfterBlur = Integer.MAX_VALUE;
        previousScissorArea = null;
        previousPipeline = null;
        previousTextureSetup = null;
        previousDraw = null;
        preparePictures();
        for (List<GuiElementRenderState> stratum : renderState.strata)
            for (GuiElementRenderState element : stratum) addElementToMesh(element);
        draw();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void preparePictures() {
        int scale = Minecraft.getInstance().getWindow().getGuiScale();
        for (PictureInPictureRenderState state : List.copyOf(renderState.pictures)) {
            PictureInPictureRenderer renderer = pictureRenderers.get(state.getClass());
            if (renderer != null) renderer.prepare(state, renderState, scale);
        }
    }

    private void addElementToMesh(GuiElementRenderState element) {
        if (previousDraw == null || element.pipeline() != previousPipeline || element.textureSetup() != previousTextureSetup
                || element.scissorArea() != previousScissorArea) {
            previousDraw = staged.appendDraw(element.pipeline().getVertexFormat(), element.pipeline().getPrimitiveTopology());
            previousPipeline = element.pipeline();
            previousTextureSetup = element.textureSetup();
            previousScissorArea = element.scissorArea();
            draws.add(new Draw(previousDraw, previousPipeline, previousTextureSetup, previousScissorArea));
        }
        element.buildVertices(staged.getVertexBuilder(previousDraw));
    }

    private void draw() {
        if (draws.isEmpty()) return;
        var window = Minecraft.getInstance().getWindow();
        guiProjection.setupOrtho(1000.0F, 11000.0F, window.getGuiScaledWidth(), window.getGuiScaledHeight(), true);
        RenderSystem.setProjectionMatrix(guiProjectionMatrixBuffer.getBuffer(guiProjection), ProjectionType.ORTHOGRAPHIC);
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f().setTranslation(0, 0, -11000));
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // firstDrawIndexAfterBlur is reset to MAX_VALUE and never lowered in this stub, so every
        // draw runs as one range, whereas the game splits the draws around its blur pass.
        executeDrawRange(() -> "GUI", target, transform, 0, Math.min(firstDrawIndexAfterBlur, draws.size()));
    }

    private void executeDrawRange(Supplier<String> label, RenderTarget target, GpuBufferSlice transform, int start, int end) {
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(label, target.getColorTextureView(), java.util.Optional.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            for (int i = start; i < end; i++) {
                Draw d = draws.get(i);
                // Only the pipeline is set for each draw, so the scissor and textures kept in Draw
                // are never applied, whereas the game's GuiRenderer sets the scissor and binds the
                // textures for each draw.
                pass.setPipeline(RenderSystem.getCompiledPipeline(d.pipeline()));
                var info = staged.getExecuteInfo(d.draw());
                if (info != null) pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
            }
        }
    }

    @Override
    public void close() {
        pictureRenderers.values().forEach(PictureInPictureRenderer::close);
    }

    private record Draw(StagedVertexBuffer.Draw draw, RenderPipeline pipeline, TextureSetup textures, ScreenRectangle scissor) {
    }
}
