/*
 * Draws an "xN" stack count on the HUD icons of the Fury, Combo and Reckoning effects. During one
 * extractEffects call, each wrapped blitSprite call for such an effect records the sprite's x and
 * y. At the end of the call the counts are drawn over all icons. The lists are cleared at both the
 * start and the end, so no positions carry over into another call.
 */
package com.melvinia.mixin.client;

import com.melvinia.effect.ModEffects;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Draws the stack count of stacking effects onto their HUD icons.
@Mixin(Hud.class)
public class StatusEffectStackMixin {
    @Shadow @Final private Minecraft minecraft;

    /**
     * Parallel lists: entry i here has its x at index 2i and its y at index 2i+1 of numberAt.
     */
    @Unique private final List<MobEffectInstance> melvinia$numbered = new ArrayList<>();
    @Unique private final IntArrayList melvinia$numberAt = new IntArrayList();

    @Unique
    private static int melvinia$stackCount(MobEffectInstance e) {
        return (e.is(ModEffects.FURY) || e.is(ModEffects.COMBO) || e.is(ModEffects.RECKONING))
            ? e.getAmplifier() + 1 : 0;
    }

    @Inject(method = "extractEffects", at = @At("HEAD"))
    private void melvinia$forgetNumbers(GuiGraphicsExtractor g, DeltaTracker tick, CallbackInfo ci) {
        melvinia$numbered.clear();
        melvinia$numberAt.clear();
    }

    @WrapOperation(
        method = "extractEffects",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V"))
    private void melvinia$noteFrame(GuiGraphicsExtractor g, RenderPipeline pipe, Identifier sprite,
                                        int x, int y, int w, int h, Operation<Void> original,
                                        @Local MobEffectInstance effect) {
        // The original sprite is drawn first, so wrapping never removes an icon. The @Local effect
        // is the effect instance in scope at this call.
        original.call(g, pipe, sprite, x, y, w, h);
        if (melvinia$stackCount(effect) > 0) {
            melvinia$numbered.add(effect);
            melvinia$numberAt.add(x);
            melvinia$numberAt.add(y);
        }
    }

    /**
     * Runs at TAIL so the counts land on top of every icon drawn in the method.
     */
    @Inject(method = "extractEffects", at = @At("TAIL"))
    private void melvinia$renderStackCounts(GuiGraphicsExtractor g, DeltaTracker tick, CallbackInfo ci) {
        for (int i = 0; i < melvinia$numbered.size(); i++) {
            MobEffectInstance e = melvinia$numbered.get(i);
            // The text's right edge sits 19 pixels right of the recorded x. For example, if "x3"
            // is 11 pixels wide it starts at x + 8, 11 pixels below y.
            String num = "x" + melvinia$stackCount(e);
            int x = melvinia$numberAt.getInt(2 * i);
            int y = melvinia$numberAt.getInt(2 * i + 1);
            // right-aligned near the bottom right of the icon frame
            g.text(minecraft.font, num, x + 19 - minecraft.font.width(num), y + 11, 0xFFFFFFFF, true);
        }
        // Clearing here as well as at HEAD leaves nothing stale if a later call stops before its
        // TAIL.
        melvinia$numbered.clear();
        melvinia$numberAt.clear();
    }
}
