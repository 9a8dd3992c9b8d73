// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        categories.add(category);
    }

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /**
     * Both getters are stub additions; NeoForge's event exposes no registered lists.
     */
    public List<KeyMapping.Category> getCategories() {
        return categories;
    }

    public List<KeyMapping> getMappings() {
        return mappings;
    }
}
