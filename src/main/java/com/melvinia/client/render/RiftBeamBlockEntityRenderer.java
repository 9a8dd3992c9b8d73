package com.melvinia.client.render;

import com.melvinia.block.entity.RiftBeamBlockEntity;
import com.melvinia.rift.BeamType;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws a rift pickup beam in its type's colour: a bright core and a softer, breathing body
 * rising from the block, with a collar of light on the ground where it stands.
 */
public class RiftBeamBlockEntityRenderer extends LiveBlockEntityRenderer<RiftBeamBlockEntity> {

    /** How far the beam rises, in blocks. */
    private static final float HEIGHT = 24.0f;

    public RiftBeamBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /** The beam reaches far above its block, so it is kept when the block itself is off screen. */
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }

    @Override
    protected void render(RiftBeamBlockEntity beam, float pt, PoseStack pose, DrawBuffers buffers, int light, int overlay) {
        if (beam.getLevel() == null) return;
        BeamType type = beam.getBeamType();
        float r = type.getRed(), g = type.getGreen(), b = type.getBlue();
        float time = RenderClock.now(beam.getLevel(), pt);
        // The texture scrolls upward along the beam, one repeat every four blocks.
        float scroll = FxSprites.fract(time * 0.025f);
        float breathe = 0.5f + 0.5f * (float) Math.sin(time * 0.15f);
        Matrix4f m = pose.last().pose();
        Vec3 base = new Vec3(0.5, 0.0, 0.5);
        Vec3 top = base.add(0.0, HEIGHT, 0.0);

        FxSprites.tube(buffers.getBuffer(GlowLayers.ADDITIVE.apply(FxSprites.BEAM_CORE)), m, base, top,
                0.12f, -scroll, HEIGHT / 4.0f - scroll, r, g, b, 0.9f);
        FxSprites.tube(buffers.getBuffer(GlowLayers.FILM.apply(FxSprites.BEAM_BODY)), m, base, top,
                0.28f + 0.04f * breathe, scroll, HEIGHT / 4.0f + scroll, r, g, b, 0.25f + 0.15f * breathe);
        // A flat quad in the x/z plane just above the ground.
        FxSprites.oriented(buffers.getBuffer(GlowLayers.ADDITIVE.apply(FxSprites.COLLAR)), m, base.add(0.0, 0.02, 0.0),
                new Vec3(1, 0, 0), new Vec3(0, 1, 0), 0.9f + 0.1f * breathe, 0.9f + 0.1f * breathe,
                r, g, b, 0.6f);
    }
}
