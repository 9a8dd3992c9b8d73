/*
 * Declares a tags-loaded event whose invoker passes the registry access and the client flag to
 * every registered listener in turn, in registration order.
 */
package com.melvinia.platform.fabric.event.lifecycle.v1;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.core.RegistryAccess;

public final class CommonLifecycleEvents {
    private CommonLifecycleEvents() {
    }

    /**
     * Invoked once tags have been (re)loaded.
     */
    public static final Event<TagsLoaded> TAGS_LOADED = new Event<>(listeners -> (registries, client) -> {
        // An exception thrown by one listener ends the loop, so later listeners are skipped.
        for (TagsLoaded listener : listeners) {
            listener.onTagsLoaded(registries, client);
        }
    });

    @FunctionalInterface
    public interface TagsLoaded {
        /**
         * @param registries Registry access
         */
        void onTagsLoaded(RegistryAccess registries, boolean client);
    }
}
