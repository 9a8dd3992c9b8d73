/*
 * Exposes the container screen's private quickCraftingType int through a getter named
 * melvinia$getHeldButtonType.
 */
package com.melvinia.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface HandledScreenAccessor {
    @Accessor("quickCraftingType")
    int melvinia$getHeldButtonType();
}
