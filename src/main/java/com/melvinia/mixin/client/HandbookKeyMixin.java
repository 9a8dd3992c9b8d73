/*
 * Offers keyboard presses and typed characters to the inventory panel helper before vanilla
 * handling while a screen is open. Input the helper claims is cancelled, and everything else
 * reaches the screen unchanged.
 */
package com.melvinia.mixin.client;

import com.melvinia.screen.InventoryPanelHelper;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyboardHandler.class, priority = 1)
public class HandbookKeyMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void melvinia$onKey(long window, int action, KeyEvent keyEvent, CallbackInfo ci) {
        // Releases always go to vanilla; only presses and repeats are offered to the helper.
        if (action == GLFW.GLFW_RELEASE) return;
        Minecraft client = Minecraft.getInstance();
        var screen = client.gui.screen();
        if (screen == null) return;

        // The fullscreen and screenshot bindings are checked first, so they keep working even
        // while the panel would claim keys.
        if (client.options.keyFullscreen.matches(keyEvent)) return;
        if (client.options.keyScreenshot.matches(keyEvent)) return;

        if (InventoryPanelHelper.tryHandleKey(keyEvent.key())) {
            ci.cancel();
        }
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void melvinia$onChar(long window, CharacterEvent charEvent, CallbackInfo ci) {
        var screen = Minecraft.getInstance().gui.screen();
        if (screen == null) return;
        // The codepoint is narrowed to a char, so characters above U+FFFF reach the helper as
        // their low 16 bits.
        char chr = (char) charEvent.codepoint();
        if (InventoryPanelHelper.tryHandleChar(chr)) {
            ci.cancel();
        }
    }
}
