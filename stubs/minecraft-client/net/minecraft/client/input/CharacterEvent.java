// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
