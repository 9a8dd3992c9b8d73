// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
