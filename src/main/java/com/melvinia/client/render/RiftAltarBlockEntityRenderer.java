package com.melvinia.client.render;

import com.melvinia.block.entity.RiftAltarBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;

/**
 * Draws the display item floating above the Rift Altar with a gentle bob
 * animation. The item hovers and rotates, then rises when the rift is
 * active.
 *
 * Uses {@link Draws#item} with block light and sky light from the world.
 */
public class RiftAltarBlockEntityRenderer extends LiveBlockEntityRenderer<RiftAltarBlockEntity> {

    /** Height above the BE block pos for the item to hover. */
    private static final float HOVER_HEIGHT = 1.0f;

    /** How much the item bobs up and down. */
    private static final float BOB_AMPLITUDE = 0.06f;
    private static final float BOB_SPEED = 0.04f;

    /** Item scale. Slightly smaller than standard floating items so it sits on the altar. */
    private static final float ITEM_SCALE = 0.6f;

    /** Max rise distance when rift is active (blocks). */
    private static final float RIFT_RISE_MAX = 0.3f;

    /** Scale pulse range when rift is active and item has risen past ring. */
    private static final float SCALE_BREATHE_MIN = 1.0f;
    private static final float SCALE_BREATHE_MAX = 1.15f;
    private static final float SCALE_BREATHE_SPEED = 0.06f;

    public RiftAltarBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    protected void render(RiftAltarBlockEntity altar, float partialTick,
                          PoseStack poseStack, DrawBuffers buffers,
                          int packedLight, int packedOverlay) {
        // With no level or a removed entity, neither the rift visuals nor the item draw.
        if (altar.getLevel() == null) return;
        if (altar.isRemoved()) return;

        // Rift visuals draw whether or not there is a display item.
        RiftVisuals.render(altar, partialTick, poseStack, buffers);

        ItemStack displayStack = getDisplayStack(altar);
        // An empty display stack still gets the rift visuals drawn above.
        if (displayStack.isEmpty()) return;

        boolean riftActive = altar.isRiftActive();
        float riseProgress = altar.getSmoothedRiseProgress(partialTick);

        // Smoothed rotation
        float rotation = altar.getSmoothedRotation(partialTick);

        // Calculate Y offset for rise animation
        float riseOffset = riseProgress * RIFT_RISE_MAX;

        // Bob animation (slower and smaller when rift active, normal otherwise)
        double gameTime = altar.getLevel().getGameTime() + (double) partialTick;
        float bobOffset;
        // Once risen past 0.3, the bob slows to 0.0325 rad per tick and its amplitude shrinks to
        // at most 0.008, down from 0.06.
        if (riftActive && riseProgress > 0.3f) {
            bobOffset = (float) Math.sin(gameTime * BOB_SPEED * 0.8125f) * 0.008f * riseProgress;
        } else {
            bobOffset = (float) Math.sin(gameTime * BOB_SPEED) * BOB_AMPLITUDE;
        }

        // Example: a full rise with zero bob gives a height of 1.3 blocks above the block
        // position.
        float finalHeight = HOVER_HEIGHT + riseOffset + bobOffset;

        // Compute scale: base scale + breathing when rift is active and item has risen past ring
        float scale = 1.0f;
        if (riftActive && riseProgress > 0.5f) {
            // The breathing scale spans 1.0 to 1.15, so the final item scale runs from 0.6 to
            // 0.69.
            float breathePhase = ((float) Math.sin(gameTime * SCALE_BREATHE_SPEED) + 1.0f) * 0.5f; // 0-1
            scale = SCALE_BREATHE_MIN + (SCALE_BREATHE_MAX - SCALE_BREATHE_MIN) * breathePhase;
        }

        // Compute lighting: use block + sky light from the world, floored at 8
        // (never pitch black). Boost to full-bright when the item has risen.
        int lightCoords = packedLight;
        if (altar.getLevel() != null) {
            BlockPos abovePos = altar.getBlockPos().above();
            // Only block light is floored at 8; sky light is taken from the world as it is.
            int blockLight = Math.max(8, altar.getLevel().getBrightness(
                    LightLayer.BLOCK, abovePos));
            int skyLight = altar.getLevel().getBrightness(
                    LightLayer.SKY, abovePos);

            // This uses the same 0.3 threshold as the quieter bob, so the light and the motion
            // change together.
            if (riseProgress > 0.3f) {
                blockLight = 15;
                skyLight = 15;
            }

            lightCoords = LightCoordsUtil.pack(blockLight, skyLight);
        }

        // Render the item floating above the altar.
        poseStack.pushPose();

        // Position at center of the block, elevated.
        poseStack.translate(0.5, finalHeight, 0.5);

        // Apply rotation (Y axis spin)
        poseStack.rotate(Axis.YP.rotationDegrees(rotation));

        // Scale: base + breathing when risen.
        float finalScale = ITEM_SCALE * scale;
        poseStack.scale(finalScale, finalScale, finalScale);

        // Draw with the FIXED display context.
        Draws.item(displayStack, ItemDisplayContext.FIXED, lightCoords,
                OverlayTexture.NO_OVERLAY, poseStack, buffers, altar.getLevel(), 0);

        poseStack.popPose();
    }

    public int getViewDistance() {
        return 128;
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Get the stack to display on the altar: the stored essence's display
     * item if there is one, otherwise the input item.
     */
    private ItemStack getDisplayStack(RiftAltarBlockEntity altar) {
        // Priority 1: If there's a stored essence type, show that essence item
        int essenceTypeIndex = altar.getVisualEssenceTypeIndex();
        // A negative index means no essence is stored.
        if (essenceTypeIndex >= 0) {
            return new ItemStack(RiftAltarBlockEntity.getEssenceItemForDisplay(essenceTypeIndex));
        }

        // Priority 2: Fallback to the input item
        ItemStack inputStack = altar.getItem(0);
        if (!inputStack.isEmpty()) {
            return inputStack;
        }

        return ItemStack.EMPTY;
    }
}
