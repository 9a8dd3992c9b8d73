// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.network;

public class ClientPacketDistributor {
}
