// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import org.joml.Matrix3x2f;

// Draws a state into its own texture (sized to the state at the GUI scale), then blits it into the GUI.
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    private GpuTexture texture;
    private GpuTextureView textureView;

    public abstract Class<T> getRenderStateClass();

    public void prepare(T state, GuiRenderState guiState, int guiScale) {
        int w = (state.x1() - state.x0()) * guiScale, h = (state.y1() - state.y0()) * guiScale;
        if (texture == null || texture.getWidth(0) != w || texture.getHeight(0) != h) {
            close();
            texture = RenderSystem.getDevice().createTexture(this::getTextureLabel, 12, GpuFormat.RGBA8_UNORM, Math.max(1, w),
                    Math.max(1, h), 1, 1);
            textureView = RenderSystem.getDevice().createTextureView(texture);
        }
        // The texture is not cleared before drawing and the nodes collected into this
        // SubmitNodeStorage are never drawn, unlike the game's renderer, which clears its textures
        // and draws what was submitted.
        PoseStack pose = new PoseStack();
        pose.translate(w / 2.0F, getTranslateY(h, guiScale), 0.0F);
        float scale = guiScale * state.scale();
        pose.scale(scale, scale, -scale);
        renderToTexture(state, pose, new SubmitNodeStorage());
        blitTexture(state, guiState);
    }

    protected void blitTexture(T state, GuiRenderState guiState) {
        guiState.addBlitToCurrentLayer(new BlitRenderState(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
                TextureSetup.singleTexture(textureView, RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)),
                new Matrix3x2f(state.pose()), state.x0(), state.y0(), state.x1(), state.y1(), 0, 1, 1, 0, -1,
                state.scissorArea(), null));
    }

    protected float getTranslateY(int height, int guiScale) { return height; }

    protected abstract void renderToTexture(T state, PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector);

    protected abstract String getTextureLabel();

    @Override
    public void close() {
        if (textureView != null) textureView.close();
        if (texture != null) texture.close();
        texture = null;
        textureView = null;
    }
}
