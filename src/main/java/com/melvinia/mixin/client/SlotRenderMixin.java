/*
 * Intercepts the start of a container screen's renderSlot. When the screen implements
 * SlotRenderer, it cancels the vanilla drawing and calls the screen's own renderSlot with a
 * runnable that draws the slot the vanilla way. The runnable calls the shadowed m_280092_ with a
 * guard flag set, so if that call reaches renderSlot's head again, the handler lets it run
 * normally instead of delegating again.
 */
package com.melvinia.mixin.client;

import com.melvinia.platform.SlotRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets screens implementing {@link SlotRenderer} draw their slots themselves, with the
 * vanilla slot rendering handed over as a callback.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class SlotRenderMixin {

    /**
     * True only while the callback's vanilla call runs; it is reset in a finally block, so an
     * exception can't leave the screen stuck on vanilla drawing.
     */
    @Unique
    private boolean melvinia$drawingVanilla;

    @Shadow
    private void m_280092_(GuiGraphics graphics, Slot slot) {
    }

    @Inject(method = "renderSlot", at = @At("HEAD"), cancellable = true)
    private void melvinia$ownSlot(GuiGraphics graphics, Slot slot, CallbackInfo info) {
        // Screens not implementing SlotRenderer, and calls made from inside the callback, keep the
        // original path.
        if (melvinia$drawingVanilla || !(this instanceof SlotRenderer renderer)) {
            return;
        }
        // Cancelling skips the rest of the original method, so vanilla drawing happens only if the
        // screen runs the callback.
        info.cancel();
        renderer.renderSlot(graphics, slot, () -> {
            melvinia$drawingVanilla = true;
            try {
                m_280092_(graphics, slot);
            } finally {
                melvinia$drawingVanilla = false;
            }
        });
    }
}
