// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.fml.util.thread;

public class EffectiveSide {
}
