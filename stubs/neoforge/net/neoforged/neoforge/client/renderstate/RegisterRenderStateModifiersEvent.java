// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.renderstate;

import com.google.common.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Modifiers run after a renderer of the given type extracts an entity's render state. */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    public record Modifier(TypeToken<?> rendererType, BiConsumer<?, ?> modifier) {}

    private final List<Modifier> modifiers = new ArrayList<>();

    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(Class<? extends EntityRenderer<? extends E, ? extends S>> rendererType, BiConsumer<E, S> modifier) {
        modifiers.add(new Modifier(TypeToken.of(rendererType), modifier));
    }

    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(TypeToken<? extends EntityRenderer<? extends E, ? extends S>> rendererType, BiConsumer<E, S> modifier) {
        modifiers.add(new Modifier(rendererType, modifier));
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }
}
