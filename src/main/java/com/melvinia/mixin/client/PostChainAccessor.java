/*
 * Mixin accessor interface that exposes a post chain's private passes field as getPasses; Mixin
 * generates the getter body when it applies the interface.
 */
package com.melvinia.mixin.client;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the passes of a {@link PostChain}.
 */
@Mixin(PostChain.class)
public interface PostChainAccessor {

    @Accessor("passes")
    List<PostPass> getPasses();
}
