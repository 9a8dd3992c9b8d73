package com.melvinia.platform.fabric.resource;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Fabric-style resource reload listener metadata for cross-loader mods. */
public interface IdentifiableResourceReloadListener extends PreparableReloadListener {
    /**
     * This identifier names the listener among those registered.
     */
    Identifier getFabricId();
}
