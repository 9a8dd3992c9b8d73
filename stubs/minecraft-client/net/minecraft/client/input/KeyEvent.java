// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.input;

// key is the SDL scancode (41 Escape, 40 Return, 42 Backspace, 88 keypad Enter); keycode the SDL keycode.
public record KeyEvent(int key, int keycode, int modifiers) {
}
