/*
 * Hooks the tail of Hud.extractRenderState so the mod's HUD, drawn by FabricClientBridge.hud, is
 * extracted after the rest of that method's work in each frame.
 */
package com.melvinia.mixin.client;

import com.melvinia.platform.FabricClientBridge;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.screens.LevelLoadingScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class HudRenderMixin {
    @Shadow
    @Final
    private Minecraft minecraft;

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void melvinia$modHud(GuiGraphicsExtractor extractor, DeltaTracker tracker, CallbackInfo info) {
        // The mod HUD is left out only while the level loading screen is open; any other screen,
        // or none, still gets it.
        if (!(minecraft.gui.screen() instanceof LevelLoadingScreen)) {
            FabricClientBridge.hud(extractor, tracker);
        }
    }
}
