package com.melvinia.platform.fabric.resource;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Simple synchronous reload listener for Fabric resource listener bridge. */
public interface SimpleSynchronousResourceReloadListener
        extends IdentifiableResourceReloadListener, ResourceManagerReloadListener {
}
