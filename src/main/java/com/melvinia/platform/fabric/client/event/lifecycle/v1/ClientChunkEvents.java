/*
 * Exposes two client hooks, chunk load and chunk unload, as static events. Each Event is built
 * from a factory that turns its listener collection into a single invoker. That invoker forwards
 * the world and chunk to every listener in the order the collection yields them.
 */
package com.melvinia.platform.fabric.client.event.lifecycle.v1;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents}.
 *
 * <p>Covers chunk load and unload only.
 */
public final class ClientChunkEvents {

    /**
     * The private constructor keeps the class from being instantiated outside itself, since it
     * only holds static events.
     */
    private ClientChunkEvents() {}

    public static final Event<Load> CHUNK_LOAD = new Event<>(listeners -> (world, chunk) -> {
        for (Load l : listeners) l.onChunkLoad(world, chunk);
    });

    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(listeners -> (world, chunk) -> {
        for (Unload l : listeners) l.onChunkUnload(world, chunk);
    });

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel world, LevelChunk chunk);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ClientLevel world, LevelChunk chunk);
    }
}
