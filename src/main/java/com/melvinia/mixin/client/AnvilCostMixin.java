/*
 * Replaces the integer 40 in the anvil screen's label extraction with Integer.MAX_VALUE, so no
 * real repair cost reaches the limit that 40 set there.
 */
package com.melvinia.mixin.client;

import net.minecraft.client.gui.screens.inventory.AnvilScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(AnvilScreen.class)
public class AnvilCostMixin {

    @ModifyConstant(
        method = "extractLabels",
        constant = @Constant(intValue = 40)
    )
    private int melvinia$showRealCost(int original) {
        return Integer.MAX_VALUE;
    }
}
