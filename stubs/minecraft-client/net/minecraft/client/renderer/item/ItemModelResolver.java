// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Runs the item's baked model (by the item's id) into a render state; items without one stay empty.
public class ItemModelResolver {
    private final ModelManager models;

    public ItemModelResolver(ModelManager models) { this.models = models; }

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level,
            ItemOwner owner, int seed) {
        state.clear();
        if (stack.isEmpty()) return;
        ItemModel model = models.getItemModel(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (model != null) model.update(state, stack, this, context, level instanceof ClientLevel c ? c : null, owner, seed);
    }
}
