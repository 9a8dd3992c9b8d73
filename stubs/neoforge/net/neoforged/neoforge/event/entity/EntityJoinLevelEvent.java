// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
