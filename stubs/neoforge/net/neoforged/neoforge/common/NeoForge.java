// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    // The game bus: a real bus from the NeoForged bus library.
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
