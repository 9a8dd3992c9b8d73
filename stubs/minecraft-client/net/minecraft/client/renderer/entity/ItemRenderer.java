// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// The older item renderer: every item has the plain model (no display transforms).
public class ItemRenderer {
    private static final BakedModel PLAIN = new BakedModel();

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) { return PLAIN; }
}
