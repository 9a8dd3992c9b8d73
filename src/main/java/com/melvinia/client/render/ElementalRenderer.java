/*
 * Draws ElementalEntity with the vanilla blaze model and one of five textures. extractRenderState
 * copies the entity's element byte into a render state, and getTextureLocation maps that byte to a
 * texture. Block light is fixed at 15, so the mob is drawn at full block light wherever it stands.
 */
package com.melvinia.client.render;

import com.melvinia.entity.minion.ElementalEntity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.blaze.BlazeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/**
 * Renders an elemental with the blaze model and a texture chosen by its element.
 */
public class ElementalRenderer extends MobRenderer<ElementalEntity, ElementalRenderer.State, BlazeModel> {
    private static final Identifier FIRE_TEXTURE = Identifier.fromNamespaceAndPath("melvinia", "textures/entity/elemental_fire.png");
    private static final Identifier FROST_TEXTURE = Identifier.fromNamespaceAndPath("melvinia", "textures/entity/elemental_frost.png");
    private static final Identifier LIGHTNING_TEXTURE = Identifier.fromNamespaceAndPath("melvinia", "textures/entity/elemental_lightning.png");
    private static final Identifier EARTH_TEXTURE = Identifier.fromNamespaceAndPath("melvinia", "textures/entity/elemental_earth.png");
    private static final Identifier AIR_TEXTURE = Identifier.fromNamespaceAndPath("melvinia", "textures/entity/elemental_air.png");

    public ElementalRenderer(EntityRendererProvider.Context context) {
        // Bakes the blaze model layer and gives a shadow radius of 0.5.
        super(context, new BlazeModel(context.bakeLayer(ModelLayers.BLAZE)), 0.5f);
    }

    /** Always drawn at full block light. */
    @Override
    protected int getBlockLightLevel(ElementalEntity entity, BlockPos pos) {
        return 15;
    }

    /** Carries the element used to pick the texture. */
    public static final class State extends LivingEntityRenderState {
        /**
         * Filled in extractRenderState and read by getTextureLocation.
         */
        public byte element;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ElementalEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);

        // Copied after the superclass fills the shared living-entity fields.
        state.element = entity.getElement();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        // Values 1 to 4 pick frost, lightning, earth and air; 0 and any other byte fall back to
        // fire.
        return switch (state.element) {
            case 1 -> FROST_TEXTURE;
            case 2 -> LIGHTNING_TEXTURE;
            case 3 -> EARTH_TEXTURE;
            case 4 -> AIR_TEXTURE;
            default -> FIRE_TEXTURE;
        };
    }
}
