// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.special;

// A model drawn by code rather than quads (chests, signs, ...).
public interface SpecialModelRenderer<T> {
}
