/*
 * Takes over mip generation for textures that BlockLayers marks as unmipped whenever more levels
 * are requested than the input array holds. The supplied levels are kept, and each new level is
 * point-sampled from the one before it. This avoids blending, so hard pixel edges survive. The
 * result replaces the vanilla return value, so strategy, alpha cutoff and transparency have no
 * effect on these textures.
 */
package com.melvinia.mixin.client;

import com.melvinia.client.model.BlockLayers;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Transparency;

import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.client.renderer.texture.MipmapStrategy;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** For {@link BlockLayers#unmipped} textures, replaces the vanilla mip generator
 *  with simple sub-sampling: each missing level takes every other pixel of the
 *  level before it.
 */
@Mixin(MipmapGenerator.class)
public abstract class MipmapGeneratorMixin {
    @Inject(method = "generateMipLevels", at = @At("HEAD"), cancellable = true)
    private static void melvinia$pointMips(
            final Identifier location, final NativeImage[] input, final int mipLevel,
            final MipmapStrategy strategy, final float alphaCutoffBias, final Transparency transparency,
            final CallbackInfoReturnable<NativeImage[]> callback) {
        // mipLevel is the highest level index, so mipLevel + 1 images are needed. For example, one
        // input image with mipLevel 4 needs four new levels, while five or more inputs leave
        // vanilla in charge.
        if (mipLevel + 1 <= input.length || !BlockLayers.unmipped(location)) {
            return;
        }
        final NativeImage[] result = new NativeImage[mipLevel + 1];
        // The given levels are reused as they are; only the missing higher levels are generated.
        System.arraycopy(input, 0, result, 0, input.length);
        for (int i = input.length; i <= mipLevel; i++) {
            final NativeImage src = result[i - 1];
            // Shifting right halves each side, rounding down, so a 16x16 base gives 8, 4, 2 and 1.
            // A side that reaches 1 becomes 0, giving an empty image whose pixel loops do nothing.
            final NativeImage dst = new NativeImage(src.getWidth() >> 1, src.getHeight() >> 1, false);
            for (int x = 0; x < dst.getWidth(); x++) {
                for (int y = 0; y < dst.getHeight(); y++) {
                    dst.setPixel(x, y, src.getPixel(x * 2, y * 2));
                }
            }
            result[i] = dst;
        }
        callback.setReturnValue(result);
    }
}
