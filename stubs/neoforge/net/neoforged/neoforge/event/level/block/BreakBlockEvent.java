// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event.level.block;

public class BreakBlockEvent {
}
