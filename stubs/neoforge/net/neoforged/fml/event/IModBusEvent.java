// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.fml.event;

// Marks events posted on a mod's bus (the mod bus may be built with this as its marker type).
public interface IModBusEvent {
}
