/*
 * Mixin invoker exposing ItemDisplay's setters for its shown item stack and display context; cast
 * an ItemDisplay entity to this interface to reach them.
 */
package com.melvinia.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker interface to access setters on {@link Display.ItemDisplay}
 * entities.
 */
@Mixin(Display.ItemDisplay.class)
public interface ItemDisplayInvoker {

    @Invoker("setItemStack")
    void melvinia$setItemStack(ItemStack stack);

    /**
     * Context selects which item transform is rendered.
     */
    @Invoker("setItemTransform")
    void melvinia$setItemTransform(ItemDisplayContext context);
}
