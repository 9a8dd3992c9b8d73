// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.registries;

public class RegisterEvent {
}
