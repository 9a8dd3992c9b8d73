/*
 * Holds two listener lists, one for server data and one for every other pack type, and returns the
 * matching helper for a pack type.
 */
package com.melvinia.platform.fabric.resource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.PackType;

public final class ResourceManagerHelper {
    private static final ResourceManagerHelper SERVER = new ResourceManagerHelper();
    private static final ResourceManagerHelper CLIENT = new ResourceManagerHelper();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(PackType type) {
        // Every type other than SERVER_DATA maps to the client helper.
        return type == PackType.SERVER_DATA ? SERVER : CLIENT;
    }

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }

    /**
     * The live list is returned, so callers also see listeners registered later.
     */
    public List<IdentifiableResourceReloadListener> listeners() {
        return listeners;
    }
}
