/*
 * Turns a shift-scroll of the mouse wheel, while the main hand holds the Stylus and no screen is
 * open, into a mode-step packet for the server. The scroll is then cancelled, so the game's own
 * scroll handling does not act on it.
 */
package com.melvinia.mixin.client;

import com.melvinia.item.ModItems;
import com.melvinia.network.StylusModePayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MouseHandler.class, priority = 2)
public class StylusScrollMixin {
    @Shadow @Final private Minecraft minecraft;

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void melvinia$stylusModeScroll(long window, double xOffset, double yOffset, CallbackInfo info) {
        // Skips when a screen is open or there is no player. A zero vertical offset, meaning a
        // sideways-only scroll, would otherwise send a -1 step.
        if (minecraft.gui.screen() != null || minecraft.player == null || yOffset == 0.0) return;
        if (!minecraft.player.isShiftKeyDown()) return;
        if (!minecraft.player.getMainHandItem().is(ModItems.STYLUS)) return;

        // Only the direction is sent: any upward scroll is +1 and any downward scroll is -1,
        // whatever its size.
        ClientPlayNetworking.send(new StylusModePayload(yOffset > 0 ? 1 : -1));
        info.cancel();
    }
}
