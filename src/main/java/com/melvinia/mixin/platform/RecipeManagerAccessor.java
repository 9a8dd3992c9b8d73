/*
 * Mixin accessor that exposes RecipeManager's private recipes field as a RecipeMap; callers cast a
 * RecipeManager to this interface.
 */
package com.melvinia.mixin.platform;

import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RecipeManager.class)
public interface RecipeManagerAccessor {
    @Accessor("recipes")
    RecipeMap melvinia$recipes();
}
