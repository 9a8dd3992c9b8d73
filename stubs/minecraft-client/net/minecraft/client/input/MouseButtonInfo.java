// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.input;

// Buttons are SDL numbers: 1 primary, 2 middle, 3 secondary.
public record MouseButtonInfo(int button, int modifiers) {
}
