package com.melvinia.client.render;

import com.melvinia.block.entity.InfusionTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class InfusionTableBlockEntityRenderer extends LiveBlockEntityRenderer<InfusionTableBlockEntity> {

    private static final float HOVER_HEIGHT = 1.20f;
    private static final float BOB_AMPLITUDE = 0.08f;
    private static final float BOB_SPEED = 0.05f;
    private static final float BLOCK_SCALE = 0.5f;
    private static final float ITEM_SCALE = 0.6f;
    /**
     * How far the item rises at full infusion progress (fraction of a block).
     */
    private static final float INFUSION_RISE_MAX = 0.35f;
    /**
     * Scale swell over the back half of the rise: between 1.0 and 1.12, pulsing over game time.
     */
    private static final float SCALE_BREATHE_MIN = 1.00f;
    private static final float SCALE_BREATHE_MAX = 1.12f;
    private static final float SCALE_BREATHE_SPEED = 0.065f;

    public InfusionTableBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void render(
            InfusionTableBlockEntity tile,
            float partialTicks,
            PoseStack poseStack,
            DrawBuffers buffers,
            int packedLight,
            int packedOverlay) {
        // Slot 1 holds the floating item. An empty slot draws nothing.
        ItemStack floatingItem = tile.getItem(1);
        if (floatingItem == null || floatingItem.isEmpty()) {
            return;
        }

        Level level = tile.getLevel();
        if (level == null) {
            return;
        }

        // Determine if it's a block or an item
        boolean isBlockItem = floatingItem.getItem() instanceof BlockItem;

        double time = level.getGameTime() + (double) partialTicks;
        float yOffset;

        // While the item is locked or rising, the idle bob is replaced by the rise
        // plus a much smaller wobble that grows with the rise.
        boolean locked = tile.isItemLocked();
        float rise = tile.getSmoothedRiseProgress(partialTicks);
        float scaleBreathe = 1.0f;
        // Being locked forces the rise branch even at zero progress. Progress of 0.01 or below
        // counts as idle.
        if (locked || rise > 0.01f) {
            float riseCap = INFUSION_RISE_MAX * rise;
            // At full rise the item sits at 1.55 blocks, wobbling by at most 0.008.
            yOffset = HOVER_HEIGHT + riseCap + Mth.sin(time * 0.0325f) * 0.008f * rise;
            // Swell over the back half of the rise.
            if (rise > 0.5f) {
                // Example: at rise 0.75 the swell is 0.5, so the scale pulses between 1.0 and
                // 1.06. At full rise it pulses between 1.0 and 1.12.
                float breatheFactor = 0.5f + 0.5f * Mth.sin(
                        time * SCALE_BREATHE_SPEED);
                float swell = (rise - 0.5f) * 2.0f; // 0→1 over the back half of the rise
                scaleBreathe = 1.0f + (SCALE_BREATHE_MAX - SCALE_BREATHE_MIN)
                        * swell * breatheFactor;
            }
        } else {
            yOffset = HOVER_HEIGHT + BOB_AMPLITUDE * Mth.sin(time * BOB_SPEED);
        }

        // Light is sampled one block up, with block light at least 8; once the item
        // has risen past 30% it is drawn at full brightness.
        int block = level.getBrightness(LightLayer.BLOCK,
                tile.getBlockPos().above());
        int sky = level.getBrightness(LightLayer.SKY,
                tile.getBlockPos().above());
        block = Math.max(block, 8);
        if (rise > 0.30f) {
            block = 15;
            sky = 15;
        }
        // This packed value replaces the packedLight parameter for the draw.
        int light = LightCoordsUtil.pack(block, sky);

        poseStack.pushPose();
        // Center of the block is X=0.5, Z=0.5
        poseStack.translate(0.5D, yOffset, 0.5D);

        // Rotation smoothed between ticks
        float currentRotation = tile.getSmoothedRotation(partialTicks);
        poseStack.rotate(Axis.YP.rotationDegrees(currentRotation));

        if (isBlockItem) {
            // Render the block's model
            if (floatingItem.getItem() instanceof BlockItem blockItem) {
                BlockState state = blockItem.getBlock().defaultBlockState();
                float s = BLOCK_SCALE * scaleBreathe;
                poseStack.scale(s, s, s);
                // Applied after scaling, this centres the unit-cube block model on the rotation
                // pivot.
                poseStack.translate(-0.5D, -0.5D, -0.5D);
                Draws.block(state, poseStack, buffers, light, OverlayTexture.NO_OVERLAY);
            }
        } else {
            // Render other items at a slightly larger size
            float s = ITEM_SCALE * scaleBreathe;
            poseStack.scale(s, s, s);
            Draws.item(floatingItem, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                    poseStack, buffers, level, 0);
        }

        // Balances the push above so the caller's pose is unchanged.
        poseStack.popPose();
    }
}
