/*
 * Hooks the game renderer's render method just before its first getOverlay call, and fires the HUD
 * render callback there when the checks in the handler pass. The handler reads client state
 * through the shadowed f_109059_ field. It gives the callbacks a delta tracker fixed at this
 * frame's partial tick, then runs m_280262_ on the graphics object and clears the depth buffer, so
 * later drawing isn't depth-tested against what the callbacks drew.
 */
package com.melvinia.mixin.client;

import com.melvinia.platform.DeltaTracker;
import com.melvinia.platform.fabric.client.rendering.v1.HudRenderCallback;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fires {@link HudRenderCallback} while the GUI is hidden, as long as a level is
 * rendered and no screen is open.
 */
@Mixin(GameRenderer.class)
public abstract class HudWhileHiddenMixin {

    @Shadow
    @Final
    Minecraft f_109059_;

    @Inject(method = "render", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/Minecraft;getOverlay()Lnet/minecraft/client/gui/screens/Overlay;",
        ordinal = 0))
    private void melvinia$hudWhileHidden(float partialTick, long nanoTime, boolean renderLevel,
            CallbackInfo info, @Local(ordinal = 0) GuiGraphics graphics) {
        // Bails out when the level isn't being rendered, when f_91073_ is null, or when the
        // f_92062_ option flag is off; the class comment ties that flag to the hidden GUI.
        if (!renderLevel || f_109059_.f_91073_ == null || !f_109059_.f_91066_.f_92062_) {
            return;
        }
        // Also bails out while f_91080_ is set, which the class comment describes as an open
        // screen.
        if (f_109059_.f_91080_ != null) {
            return;
        }

        HudRenderCallback.EVENT.invoker().onHudRender(graphics, DeltaTracker.of(partialTick));
        graphics.m_280262_();
        // 256 is the depth buffer bit.
        RenderSystem.clear(256, Minecraft.f_91002_);
    }
}
