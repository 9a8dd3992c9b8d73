/*
 * A Mixin @Invoker interface that exposes ItemDisplay's setItemStack and setItemTransform, so code
 * can set the displayed stack and transform context through a cast.
 */
package com.melvinia.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.ItemDisplay.class)
public interface ItemDisplayAccessor {
    @Invoker("setItemStack")
    void invokeSetItemStack(ItemStack stack);

    @Invoker("setItemTransform")
    void invokeSetItemTransform(ItemDisplayContext itemTransform);
}
