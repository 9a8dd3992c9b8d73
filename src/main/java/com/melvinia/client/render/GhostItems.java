/*
 * Draws an ItemStack as a tinted, faded ghost in a GUI slot by routing it through the
 * picture-in-picture pipeline. draw resolves the stack's render state, snapshots the current pose
 * and scissor, and submits a State record covering a 16×16 slot. Renderer then renders that item
 * into an offscreen picture and blits the picture with the state's tint. The picture's texture
 * view is stored during renderToTexture and read in blitTexture, which skips the blit while
 * nothing has been stored.
 */
package com.melvinia.client.render;

import com.melvinia.mixin.client.PictureTextureAccessor;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/**
 * Draws an item tinted and at reduced alpha through a picture-in-picture render state:
 * the item is rendered into a 16×16 picture, which is then blitted with the tint.
 */
public final class GhostItems {
    private GhostItems() {
    }

    /**
     * Colour channels and alpha are taken in 0..1; an empty stack draws nothing.
     */
    public static void draw(GuiGraphicsExtractor graphics, ItemStack stack,
                            int x, int y, float r, float g, float b, float alpha) {
        if (stack.isEmpty()) {
            return;
        }
        final var minecraft = Minecraft.getInstance();
        final var item = new ItemStackRenderState();
        // Fills a fresh render state with the stack's GUI-context model, using the current level
        // and player as context.
        minecraft.getItemModelResolver().updateForTopItem(item, stack, ItemDisplayContext.GUI,
                minecraft.level, minecraft.player, 0);
        // Copies the pose so the submitted state keeps this transform even if the graphics pose
        // changes later.
        final Matrix3x2f pose = new Matrix3x2f(graphics.pose());
        final ScreenRectangle scissor = graphics.peekScissorStack();
        // Finds the slot's screen rectangle under the pose, clipped to the active scissor when
        // there is one; a null result means the slot is wholly clipped, so nothing is submitted.
        ScreenRectangle bounds = new ScreenRectangle(x, y, 16, 16).transformMaxBounds(pose);
        if (scissor != null) {
            bounds = scissor.intersection(bounds);
        }
        if (bounds == null) {
            return;
        }
        // Premultiplied tint.
        final int tint = ARGB.colorFromFloat(alpha, r * alpha, g * alpha, b * alpha);
        graphics.submitPictureInPictureRenderState(new State(item, pose,
                x, y, x + 16, y + 16, tint, scissor, bounds));
    }

    /**
     * Carries everything the renderer needs: the resolved item, the pose, the slot corners, the
     * tint and the clip areas.
     */
    public record State(ItemStackRenderState item, Matrix3x2f pose,
                        int x0, int y0, int x1, int y1,
                        int tint, @Nullable ScreenRectangle scissorArea,
                        @Nullable ScreenRectangle bounds) implements PictureInPictureRenderState {
        @Override
        public float scale() {
            return 1f;
        }
    }

    public static final class Renderer extends PictureInPictureRenderer<State> {
        /**
         * Set in renderToTexture and read in blitTexture, so a render pass must run before a blit
         * can happen.
         */
        private @Nullable GpuTextureView picture;

        @Override
        public Class<State> getRenderStateClass() {
            return State.class;
        }

        @Override
        protected void renderToTexture(State state, PoseStack poseStack,
                                       SubmitNodeCollector collector) {
            // The base class has no public accessor for its texture view.
            this.picture = ((PictureTextureAccessor) (Object) this).melvinia$textureView();
            // Scale the unit item to the picture's pixel size, y flipped, at full light.
            final float size = state.x1() - state.x0();
            // The picture is sized in real pixels, not GUI units. For example, a 16-pixel slot at
            // gui scale 3 gives fullScale 48: the item is centred at (24, 24), scaled by 48, and
            // its y axis is negated.
            final float fullScale = size * Minecraft.getInstance().getWindow().getGuiScale();
            poseStack.setIdentity();
            poseStack.translate(fullScale / 2f, fullScale / 2f, 0f);
            poseStack.scale(fullScale, -fullScale, fullScale);
            // Chooses the lighting setup from the item's usesBlockLight flag, so 3D and flat items
            // get different lighting.
            Minecraft.getInstance().gameRenderer.lighting()
                    .setupFor(state.item().usesBlockLight()
                            ? Lighting.Entry.ITEMS_3D
                            : Lighting.Entry.ITEMS_FLAT);
            // Submits at full brightness with no overlay, so the ghost's colour comes only from
            // the tint applied at blit time.
            state.item().submit(poseStack, collector, FxSprites.FULL_LIGHT,
                    OverlayTexture.NO_OVERLAY, 0);
        }

        @Override
        protected void blitTexture(State state, GuiRenderState guiState) {
            // With no stored picture, there is nothing to blit.
            if (this.picture == null) {
                return;
            }
            // The picture is premultiplied, so blit it with the premultiplied pipeline.
            guiState.addBlitToCurrentLayer(new BlitRenderState(
                    RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
                    TextureSetup.singleTexture(this.picture,
                            RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)),
                    state.pose(), state.x0(), state.y0(), state.x1(), state.y1(),
                    0f, 1f, 1f, 0f, state.tint(), state.scissorArea(), null));
        }

        @Override
        protected String getTextureLabel() {
            return "melvinia ghost item";
        }
    }
}
