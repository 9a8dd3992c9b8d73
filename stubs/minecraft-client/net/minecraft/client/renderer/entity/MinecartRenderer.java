// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class MinecartRenderer extends EntityRenderer<Entity, EntityRenderState> {
    private final ModelPart model;

    public MinecartRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context);
        shadowRadius = 0.7F;
        // This stub never draws the baked model; the game draws the cart and any block it carries.
        model = context.bakeLayer(layer);
    }

    @Override
    public EntityRenderState createRenderState() { return new EntityRenderState(); }
}
