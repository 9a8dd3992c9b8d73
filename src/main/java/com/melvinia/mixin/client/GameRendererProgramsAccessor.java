/*
 * Exposes a static shader field of GameRenderer; Mixin replaces the throwing body at runtime, so
 * the AssertionError fires only if the accessor was never applied.
 */
package com.melvinia.mixin.client;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@SuppressWarnings("unused")
@Mixin(GameRenderer.class)
public interface GameRendererProgramsAccessor {
    @Accessor("rendertypeTextBackgroundSeeThroughShader")
    static ShaderInstance melvinia$textBackgroundSeeThrough() {
        throw new AssertionError();
    }
}
