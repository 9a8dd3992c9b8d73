/*
 * Mixin accessor interface that reads AbstractContainerScreen's private int field
 * quickCraftingType through a generated getter.
 */
package com.melvinia.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes AbstractContainerScreen's private quick-crafting type.
 */
@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {

    @Accessor("quickCraftingType")
    int melvinia$getQuickCraftingType();
}
