// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterConditionalItemModelPropertyEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends ConditionalItemModelProperty>> codecs = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends ConditionalItemModelProperty> codec) {
        codecs.put(id, codec);
    }

    /**
     * A stub addition: NeoForge's event has no getter for the codecs.
     */
    public Map<Identifier, MapCodec<? extends ConditionalItemModelProperty>> getCodecs() {
        return codecs;
    }
}
