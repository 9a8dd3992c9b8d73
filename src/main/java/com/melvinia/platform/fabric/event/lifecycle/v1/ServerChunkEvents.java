/*
 * Declares chunk load and unload events for server levels; each combined invoker forwards the
 * level and chunk to each registered listener of its own type, in registration order.
 */
package com.melvinia.platform.fabric.event.lifecycle.v1;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Events for chunks
 */
public final class ServerChunkEvents {
    private ServerChunkEvents() {
    }

    /**
     * With no listeners registered the invoker is a loop over an empty list, so code firing the
     * event needs no isEmpty check first.
     */
    public static final Event<Load> CHUNK_LOAD = new Event<>(listeners ->
            (serverLevel, chunk) -> {
                for (Load event : listeners) {
                    event.onChunkLoad(serverLevel, chunk);
                }
            }
    );

    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(listeners ->
            (serverLevel, chunk) -> {
                for (Unload event : listeners) {
                    event.onChunkUnload(serverLevel, chunk);
                }
            }
    );

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel serverLevel, LevelChunk chunk);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ServerLevel serverLevel, LevelChunk chunk);
    }
}
