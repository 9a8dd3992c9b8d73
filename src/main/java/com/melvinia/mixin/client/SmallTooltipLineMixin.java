/*
 * Shrinks tooltip lines marked as small. A line counts as small when the style insertion on its
 * first character is "melvinia:small". Such a line's width, height and drawn text are all scaled
 * down by one GUI-scale step. The mark is read once per line object and cached, but the scale is
 * recomputed from the current GUI scale on each call.
 */
package com.melvinia.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Small lines are identified by the insertion on the style of their first character.
@Mixin(ClientTextTooltip.class)
public abstract class SmallTooltipLineMixin {
    @Shadow @Final private FormattedCharSequence text;

    /**
     * Stays null until the first scale call, then holds the result of the first-character check.
     */
    @Unique
    private Boolean melvinia$small; // identified lazily

    @Unique
    private float melvinia$scale() {
        if (melvinia$small == null) {
            boolean[] any = {false};
            // Returning false stops the visit after the first character. Empty text is never
            // visited, so it counts as not small.
            text.accept((i, style, cp) -> {
                any[0] = "melvinia:small".equals(style.getInsertion());
                return false; // only the first character is checked
            });
            melvinia$small = any[0];
        }
        if (!melvinia$small) return 1.0F;
        // shrink by one gui-scale step (gui scale 1 has no shrink -> stays full)
        int gui = (int) Math.round(Minecraft.getInstance().getWindow().getGuiScale());
        // GUI scale 3 gives 2/3 and scale 2 gives 1/2. A scale of 1 or less gives 1.0, which makes
        // all three hooks fall back to the game's own behaviour.
        return gui <= 1 ? 1.0F : (gui - 1.0F) / gui;
    }

    @Inject(method = "getWidth", at = @At("HEAD"), cancellable = true)
    private void melvinia$smallWidth(Font font, CallbackInfoReturnable<Integer> cir) {
        float s = melvinia$scale();
        // The width is rounded up so the scaled text fits. For example, 50 pixels at 2/3 is 33.3,
        // which becomes 34.
        if (s < 1.0F) cir.setReturnValue((int) Math.ceil(font.width(text) * s));
    }

    @Inject(method = "getHeight", at = @At("HEAD"), cancellable = true)
    private void melvinia$smallHeight(Font font, CallbackInfoReturnable<Integer> cir) {
        float s = melvinia$scale();
        // Scales a height of 10. At a factor of 1/2 the line takes 5 pixels.
        if (s < 1.0F) cir.setReturnValue(Math.round(10 * s));
    }

    @Inject(method = "extractText", at = @At("HEAD"), cancellable = true)
    private void melvinia$smallText(GuiGraphicsExtractor extractor, Font font, int x, int y,
                                        CallbackInfo ci) {
        float s = melvinia$scale();
        if (s >= 1.0F) return;
        var pose = extractor.pose();
        pose.pushMatrix();
        // Translating before scaling makes the shrink happen around the line's own corner. The
        // text is then drawn at 0,0, in white with a shadow.
        pose.translate(x, y);
        pose.scale(s, s);
        extractor.text(font, text, 0, 0, 0xFFFFFFFF, true);
        pose.popMatrix();
        ci.cancel();
    }
}
