/*
 * Declares server-side entity load and unload events, each dispatching the entity and its level to
 * every listener in registration order.
 */
package com.melvinia.platform.fabric.event.lifecycle.v1;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    private ServerEntityEvents() {
    }

    /**
     * Arguments go entity first, then level, the reverse of the level-then-chunk order used by the
     * chunk events.
     */
    public static final Event<Load> ENTITY_LOAD = new Event<>(listeners -> (entity, level) -> {
        for (Load event : listeners) {
            event.onLoad(entity, level);
        }
    });

    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(listeners -> (entity, level) -> {
        for (Unload event : listeners) {
            event.onUnload(entity, level);
        }
    });

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }
}
