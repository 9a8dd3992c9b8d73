/*
 * Draws the Shade with an extra glow layer and limits the block and sky light it receives to a low
 * cap. Each frame, extractRenderState copies the entity's three animation states and its
 * interpolated flap weight into a reusable State, and the model's setupAnim reads them. After the
 * normal draw, submit adds a shrunken shockwave at the creature's feet while its age is under 16
 * ticks.
 */
package com.melvinia.client.render;

import com.melvinia.entity.ShadeEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.AnimationState;

/**
 * Renders the Shade with its glow layer, caps the light it receives and,
 * during the first ticks of its life, draws an arrival shockwave at its feet.
 */
public class ShadeEntityRenderer extends MobRenderer<ShadeEntity, ShadeEntityRenderer.State, ShadeEntityModel> {

    /**
     * The AnimationState fields are final and refilled by copyFrom on every extract, so one State
     * is reused across frames.
     */
    public static final class State extends LivingEntityRenderState {
        public int id;
        public final AnimationState flapState = new AnimationState();
        public final AnimationState attackState = new AnimationState();
        public final AnimationState roarState = new AnimationState();
        /**
         * Starts at 1 and is overwritten on every extract.
         */
        public float flapWeight = 1f;
    }

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("melvinia", "textures/entity/shade.png");

    /**
     * The shockwave draws while 0 ≤ age < 16 ticks.
     */
    private static final float ARRIVAL_SHOCKWAVE_TICKS = 16f;
    private static final float ARRIVAL_SHOCKWAVE_SCALE = 0.50f;
    /**
     * Colour channels 0–255 passed straight to shockwaveCore.
     */
    private static final int SHOCKWAVE_R = 230, SHOCKWAVE_G = 120, SHOCKWAVE_B = 30;
    /** Upper bound for both block and sky light applied to the creature. */
    private static final int LIGHT_CAP = 4;

    public ShadeEntityRenderer(EntityRendererProvider.Context ctx) {
        // The third argument is the shadow radius; the glow layer is added once here and runs
        // after the base model for every frame.
        super(ctx, new ShadeEntityModel(ctx.bakeLayer(ShadeEntityModel.LAYER)), 0.7f);
        this.addLayer(new ShadeGlowFeatureRenderer(this));
    }

    @Override
    protected int getBlockLightLevel(ShadeEntity entity, BlockPos pos) { return Math.min(super.getBlockLightLevel(entity, pos), LIGHT_CAP); }
    /**
     * Same cap for sky light, so open daylight also renders at 4.
     */
    @Override
    protected int getSkyLightLevel(ShadeEntity entity, BlockPos pos) { return Math.min(super.getSkyLightLevel(entity, pos), LIGHT_CAP); }

    // ── extract ──────────────────────────────────────────────────────────
    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(ShadeEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.id = entity.getId();
        state.flapState.copyFrom(entity.flapState);
        state.attackState.copyFrom(entity.attackState);
        state.roarState.copyFrom(entity.roarState);
        // Uses tickCount + partialTick so the weight changes smoothly between ticks rather than
        // stepping once per tick.
        state.flapWeight = entity.flapWeight(entity.tickCount + partialTick);
    }

    // ── submit ───────────────────────────────────────────────────────────
    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        // The negated range test also returns early when age is NaN; for example, age 15.9 draws
        // and age 16.0 does not.
        float age = state.ageInTicks;
        // the shockwave only plays during the first ticks after arrival
        if (!(age >= 0f && age < ARRIVAL_SHOCKWAVE_TICKS)) return;
        DrawBuffers buffers = new DrawBuffers(collector, null);
        pose.pushPose();
        // lift slightly off the ground plane to avoid z-fighting with the terrain
        pose.translate(0.0, 0.05, 0.0);
        // The 0.05 lift comes before the scale, so it is not halved; the scale of 0.5 halves
        // everything shockwaveCore draws.
        pose.scale(ARRIVAL_SHOCKWAVE_SCALE, ARRIVAL_SHOCKWAVE_SCALE, ARRIVAL_SHOCKWAVE_SCALE);
        RiftVisuals.shockwaveCore(pose, buffers, age, SHOCKWAVE_R, SHOCKWAVE_G, SHOCKWAVE_B);
        pose.popPose();
        buffers.flush();
    }

    @Override
    public Identifier getTextureLocation(State state) { return TEXTURE; }
}
