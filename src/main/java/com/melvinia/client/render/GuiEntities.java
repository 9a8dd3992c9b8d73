package com.melvinia.client.render;

import com.melvinia.mixin.client.PictureTextureAccessor;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Drawing entities on the GUI: untinted ones through the vanilla entity element, tinted
 * ones through a picture of their own, and entities inside a {@link GuiStage}.
 */
public final class GuiEntities {

    private GuiEntities() {
    }

    // Entities made here get negative ids, counting down from -1.
    private static final AtomicInteger GUI_IDS = new AtomicInteger();

    /** Creates an entity for drawing in a GUI, with its own negative id. */
    public static <T extends Entity> @Nullable T make(EntityType<T> type, Level level) {
        T entity = type.create(level, EntitySpawnReason.LOAD);
        if (entity != null) {
            // decrementAndGet on a counter starting at 0 hands out -1, -2 and so on, and calls
            // from several threads still get distinct ids. Past Integer.MIN_VALUE the counter
            // wraps to positive values.
            entity.setId(GUI_IDS.decrementAndGet());
        }
        return entity;
    }

    /** The tint for the entities drawn next; -1 means none. */
    private static int tint = -1;

    /**
     * Sets the tint for the entities drawn next. White turns tinting off; the alpha is
     * ignored.
     */
    public static void shaderColor(float red, float green, float blue, float alpha) {
        // 0xFFFFFFFF is the int -1, so white stores the same value as "no tint". Any other colour
        // gets full alpha from colorFromFloat, whatever alpha was passed.
        tint = red == 1F && green == 1F && blue == 1F
                ? 0xFFFFFFFF : ARGB.colorFromFloat(1F, red, green, blue);
    }

    /**
     * Draws a living entity at (x, y) on the GUI. Without a tint it goes through the
     * vanilla entity element; with one it is drawn into its own picture, which is then
     * blitted with the tint (see {@link TintedRenderer}).
     */
    public static void draw(final GuiGraphicsExtractor graphics, float x, float y, float scale,
            Vector3f offset, Quaternionf rotation,
            @Nullable Quaternionf entityRotation, LivingEntity entity) {
        Matrix3x2f pose = graphics.pose();
        // The centre and the scale in screen pixels, through the GUI's pose.
        Vector2f pixel = pose.transformPosition(x, y, new Vector2f());
        // For a pose that scales evenly by s the determinant is s², so size is scale × s. A pose
        // scaled by 2 with scale 10 gives 20 pixels per unit.
        float size = scale * (float) Math.sqrt(Math.abs(pose.determinant()));
        // A zero determinant or a non-positive scale stops here, before size is used as a divisor
        // below.
        if (size <= 0) {
            return;
        }

        EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(entity).createRenderState(entity, 1);
        // Shadow and outline are dropped on both the tinted and the untinted path.
        state.shadowPieces.clear();
        state.outlineColor = 0;

        // Half the side of the area drawn: the entity's extent plus its offset, with a
        // margin, around the centre rounded to whole pixels.
        float reach = (Math.max(state.boundingBoxWidth, state.boundingBoxHeight)
                + offset.length()) * 1.5F + 1;
        // For example, a box 2 high with no offset gives a reach of 2 × 1.5 + 1 = 4. At size 10
        // the extent is 40 + 2 = 42, so the area is an 84-pixel square.
        int extent = (int) Math.ceil(reach * size) + 2;

        // The rounding is undone through fineOffset: pixel.x 100.4 at size 10 rounds to 100 and
        // adds 0.04 to offset.x.
        int centerX = Math.round(pixel.x);
        int centerY = Math.round(pixel.y);
        int left = centerX - extent;
        int top = centerY - extent;
        int right = centerX + extent;
        int bottom = centerY + extent;

        // The part of the centre lost to rounding is moved into the offset.
        Vector3f fineOffset = new Vector3f(offset).add(
                (pixel.x - centerX) / size, (pixel.y - centerY) / size, 0F);

        // The tint in force now is read here and copied into the Tinted state, so later
        // shaderColor calls don't change an entity already submitted.
        if (tint == -1) {
            graphics.entity(state, size, fineOffset, rotation, entityRotation,
                    left, top, right, bottom);
            return;
        }

        // A tinted entity is drawn at full light into a picture of its own.
        state.lightCoords = 15728880;
        ScreenRectangle scissor = graphics.peekScissorStack();
        ScreenRectangle bounds = PictureInPictureRenderState.getBounds(
                left, top, right, bottom, scissor);
        graphics.submitPictureInPictureRenderState(new GuiEntities.Tinted(state, fineOffset,
                rotation, entityRotation, left, top, right, bottom, size, tint, scissor, bounds));
    }

    /**
     * A render state for the entity, without shadow or outline, at full light.
     */
    public static EntityRenderState stateOf(final LivingEntity entity) {
        EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(entity).createRenderState(entity, 1);
        state.shadowPieces.clear();
        state.outlineColor = 0;
        // Full light.
        state.lightCoords = 15728880;
        return state;
    }

    /**
     * Draws an entity into a stage at (x, y), flushes the stage and sets its lighting back
     * to the one for 3-D items.
     */
    public static void inStage(GuiStage stage, EntityRenderState state, float x, float y,
            float scale, Vector3f offset, Quaternionf rotation,
            @Nullable Quaternionf cameraOrientation) {
        PoseStack pose = stage.pose();
        pose.pushPose();
        pose.translate(x, y, 50);
        pose.scale(scale, scale, -scale);
        pose.translate(offset.x, offset.y, offset.z);
        pose.rotate(rotation);

        stage.lighting(Lighting.Entry.ENTITY_IN_UI);
        CameraRenderState camera = new CameraRenderState();
        if (cameraOrientation != null) {
            // conjugate writes into the new quaternion, leaving the caller's untouched. The
            // inverse orientation is then turned half a turn about Y.
            camera.orientation = cameraOrientation.conjugate(new Quaternionf()).rotateY(Mth.PI);
        }
        Minecraft.getInstance().getEntityRenderDispatcher().submit(
                state, camera, 0D, 0D, 0D, pose, stage.buffers().collector());
        pose.popPose();

        // The stage is flushed while the entity lighting is still set; the item lighting is set
        // only afterwards.
        stage.flush();
        stage.lighting(Lighting.Entry.ITEMS_3D);
    }

    /** An entity to be drawn into a picture of its own and blitted with a tint. */
    public record Tinted(EntityRenderState renderState, Vector3fc translation,
            Quaternionfc rotation, @Nullable Quaternionfc overrideCameraAngle,
            int x0, int y0, int x1, int y1, float scale, int tint,
            @Nullable ScreenRectangle scissorArea,
            @Nullable ScreenRectangle bounds) implements PictureInPictureRenderState {
    }

    /**
     * Draws a {@link Tinted} entity into its picture, then blits the picture onto the GUI
     * with the tint as its colour.
     */
    public static final class TintedRenderer
            extends PictureInPictureRenderer<Tinted> {

        private @Nullable GpuTextureView picture;

        @Override
        public Class<Tinted> getRenderStateClass() {
            return Tinted.class;
        }

        // Remembers the picture being drawn into, for blitTexture.
        @Override
        protected void renderToTexture(Tinted state, PoseStack pose, SubmitNodeCollector collector) {
            GuiEntities.TintedRenderer mine = this;
            // blitTexture reads this field, so this renderer has a picture only after
            // renderToTexture has run on it.
            mine.picture = ((PictureTextureAccessor) (Object) mine).melvinia$textureView();
            Minecraft.getInstance().gameRenderer.lighting()
                    .setupFor(Lighting.Entry.ENTITY_IN_UI);

            Vector3fc translation = state.translation();
            pose.translate(translation.x(), translation.y(), translation.z());
            pose.rotate(state.rotation());

            CameraRenderState camera = new CameraRenderState();
            if (state.overrideCameraAngle() != null) {
                // As in inStage, the state's own quaternion is left unchanged.
                camera.orientation = state.overrideCameraAngle().conjugate(new Quaternionf()).rotateY(Mth.PI);
            }
            Minecraft.getInstance().getEntityRenderDispatcher().submit(
                    state.renderState(), camera, 0D, 0D, 0D, pose, collector);
        }

        // The entity is placed half the height down the picture.
        @Override
        protected float getTranslateY(int height, int imageHeight) {
            return height / 2F;
        }

        @Override
        protected void blitTexture(Tinted state, GuiRenderState render) {
            GuiEntities.TintedRenderer mine = this;
            // Nothing is blitted until a picture has been recorded.
            if (mine.picture == null) {
                return;
            }
            // v runs from 1 at y0 to 0 at y1, which flips the picture vertically. The tint is
            // passed as the blit's colour.
            render.addBlitToCurrentLayer(new BlitRenderState(
                    RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
                    TextureSetup.singleTexture(mine.picture, RenderSystem.getSamplerCache()
                            .getRepeat(FilterMode.NEAREST)),
                    new Matrix3x2f(state.pose()),
                    state.x0(), state.y0(), state.x1(), state.y1(),
                    0F, 1F, 1F, 0F, state.tint(),
                    state.scissorArea(), null));
        }

        @Override
        protected String getTextureLabel() {
            return "melvinia tinted entity";
        }
    }
}
