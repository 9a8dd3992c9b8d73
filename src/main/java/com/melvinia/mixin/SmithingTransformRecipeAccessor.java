/*
 * Mixin makes SmithingTransformRecipe implement this interface, so casting a recipe to it reads
 * the private ingredient fields named in each @Accessor.
 */
package com.melvinia.mixin;

import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for SmithingTransformRecipe's template/base/addition ingredients.
 */
@Mixin(SmithingTransformRecipe.class)
public interface SmithingTransformRecipeAccessor {
    @Accessor("base")
    Ingredient melvinia$getBase();

    @Accessor("addition")
    Ingredient melvinia$getAddition();

    @Accessor("template")
    Ingredient melvinia$getTemplate();
}
