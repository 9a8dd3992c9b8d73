// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.submit;

public class RenderPhaseKey<T> {
}
