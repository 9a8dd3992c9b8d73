// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /**
     * Unlike Minecraft's context, this one lacks the resource manager and other services.
     */
    record Context(EntityRenderDispatcher getEntityRenderDispatcher, ItemModelResolver getItemModelResolver,
            EntityModelSet getModelSet, Font getFont) {
        public ModelPart bakeLayer(ModelLayerLocation location) { return getModelSet.bakeLayer(location); }
    }
}
