/*
 * Exposes three world-render stage hooks, each a separate Event built by one shared factory.
 */
package com.melvinia.platform.fabric.client.rendering.v1;

import com.melvinia.platform.fabric.event.Event;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents}.
 *
 * <p>Three stages are exposed: {@link #AFTER_ENTITIES}, {@link #AFTER_TRANSLUCENT} and
 * {@link #LAST}.
 */
public final class WorldRenderEvents {

    private WorldRenderEvents() {}

    public static final Event<Stage> AFTER_ENTITIES = stage();
    public static final Event<Stage> AFTER_TRANSLUCENT = stage();
    public static final Event<Stage> LAST = stage();

    /**
     * Each call builds a new Event, so the three stages keep separate listener sets. The invoker
     * passes one context to every listener in turn.
     */
    private static Event<Stage> stage() {
        return new Event<>(listeners -> context -> {
            for (Stage l : listeners) l.render(context);
        });
    }

    @FunctionalInterface
    public interface Stage {
        void render(WorldRenderContext context);
    }
}
