// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.submit;

/** Names a point in the level frame where submitted nodes of type T are drawn. */
public record RenderPhaseKey<T>(String name) {
}
