package com.melvinia.client.render;

import com.melvinia.entity.KobalosEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

/**
 * Renders the Kobalos. Its pose comes from {@link KobalosAnimations}, which reads the state
 * filled here and keeps its blending memory in a {@link KobalosAnimations.Play} per entity.
 */
public class KobalosEntityRenderer extends MobRenderer<KobalosEntity, KobalosEntityRenderer.State, KobalosEntityModel> {

    /** Per-frame snapshot filled in extractRenderState. */
    public static final class State extends LivingEntityRenderState {
        /** The entity's animation memory; null until the entity is first extracted. */
        KobalosAnimations.Play play;
        /** KobalosEntity.state(), 0..7. */
        public int kState;
        /** Ticks spent in the current state. */
        public float since;
        /** Horizontal speed over the last tick, in blocks per second. */
        public float moved;
        public boolean dead;
    }

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("melvinia", "textures/entity/kobalos.png");

    public KobalosEntityRenderer(EntityRendererProvider.Context ctx) {
        // 0.4f is the shadow radius.
        super(ctx, new KobalosEntityModel(ctx.bakeLayer(KobalosEntityModel.LAYER)), 0.4f);
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(KobalosEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The Play lives on the entity, so each Kobalos blends from its own last pose. One sized
        // before the animations loaded is replaced.
        if (!(entity.clientAnim instanceof KobalosAnimations.Play p)
                || p.cur.length != KobalosEntityModel.boneNames().length * 9) {
            entity.clientAnim = KobalosAnimations.newPlay();
        }
        state.play = (KobalosAnimations.Play) entity.clientAnim;
        state.kState = entity.state();
        state.since = entity.tickCount - entity.stateStartAge + partialTick;
        double dx = entity.getX() - entity.xo, dz = entity.getZ() - entity.zo;
        state.moved = (float) Math.sqrt(dx * dx + dz * dz) * 20.0F;
        state.dead = entity.isDeadOrDying();
    }

    @Override
    public Identifier getTextureLocation(State state) { return TEXTURE; }
}
