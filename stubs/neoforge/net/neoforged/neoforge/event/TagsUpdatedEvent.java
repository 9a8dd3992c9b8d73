// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    public enum UpdateCause { SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED }

    private final RegistryAccess registries;
    private final UpdateCause cause;

    public TagsUpdatedEvent(RegistryAccess registries, boolean fromClientPacket) {
        this.registries = registries;
        this.cause = fromClientPacket ? UpdateCause.CLIENT_PACKET_RECEIVED : UpdateCause.SERVER_DATA_LOAD;
    }

    public RegistryAccess getRegistries() {
        return registries;
    }

    public UpdateCause getUpdateCause() {
        return cause;
    }
}
