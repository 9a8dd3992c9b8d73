/*
 * Gives the inventory panel helper the first chance at mouse button and scroll input while a
 * screen is open, by hooking the start of the mouse handler's callbacks. When the helper reports
 * an event as handled, the vanilla handler is cancelled, so the screen never receives it;
 * otherwise input passes through unchanged.
 */
package com.melvinia.mixin.client;

import com.melvinia.screen.InventoryPanelHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MouseHandler.class, priority = 1)
public class HandbookClickMixin {
    @Shadow @Final private Minecraft minecraft;

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void melvinia$onMouseButton(long window, MouseButtonInfo mouseButtonInfo, int action, CallbackInfo ci) {
        var screen = minecraft.gui.screen();
        // With no screen open, clicks go straight to vanilla game input.
        if (screen == null) return;
        int button = mouseButtonInfo.button();
        // The raw action is passed through, so the helper sees releases as well as presses and
        // decides which ones to claim.
        if (InventoryPanelHelper.tryHandleClick(minecraft, button, action)) ci.cancel();
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void melvinia$onMouseScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        // Like clicks, scrolling reaches the panel only while a screen is open.
        if (minecraft.gui.screen() == null) return;
        if (InventoryPanelHelper.tryHandleScroll(minecraft, yOffset)) ci.cancel();
    }
}
