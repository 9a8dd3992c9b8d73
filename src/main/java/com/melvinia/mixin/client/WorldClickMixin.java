package com.melvinia.mixin.client;

import com.melvinia.client.BullaInputClient;
import com.melvinia.client.StylusBreakClient;
import com.melvinia.network.BullaPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clicks in the world: the primary button pops the bulla under the crosshair, the secondary one
 * severs a thread in Stylus break mode or grabs a bulla. A click they use never reaches vanilla.
 */
@Mixin(value = MouseHandler.class, priority = 2)
public class WorldClickMixin {
    @Shadow @Final private Minecraft minecraft;

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void melvinia$worldClick(long window, MouseButtonInfo mouseButtonInfo, int action, CallbackInfo ci) {
        // Only presses with no screen open; both helpers check the player and level themselves.
        if (action != 1 || minecraft.gui.screen() != null) return;
        int button = mouseButtonInfo.button();
        boolean used = button == 1 ? BullaInputClient.tryAct(BullaPayloads.ACT_POP)
                : button == 3 && (StylusBreakClient.tryBreak() || BullaInputClient.tryAct(BullaPayloads.ACT_GRAB));
        if (used) ci.cancel();
    }
}
