// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
