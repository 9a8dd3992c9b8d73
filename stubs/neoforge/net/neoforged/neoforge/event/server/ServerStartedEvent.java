// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
