/*
 * Reads a picture-in-picture renderer's private textureView field, which may be null as the
 * getter's annotation declares.
 */
package com.melvinia.mixin.client;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PictureInPictureRenderer.class)
public interface PictureTextureAccessor {
    @Accessor("textureView")
    @Nullable GpuTextureView melvinia$textureView();
}
