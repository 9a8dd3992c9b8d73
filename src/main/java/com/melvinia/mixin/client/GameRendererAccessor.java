package com.melvinia.mixin.client;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.Projection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the game renderer's HUD projection and its UI lightmap flag.
 */
@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    @Accessor("hudProjection")
    Projection melvinia$hudProjection();

    @Accessor("useUiLightmap")
    boolean melvinia$useUiLightmap();

    /**
     * Writes the same field the getter above reads.
     */
    @Accessor("useUiLightmap")
    void melvinia$setUseUiLightmap(boolean value);
}
