// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Transparency;
import net.minecraft.resources.Identifier;

public class MipmapGenerator {
    // Each missing level averages the 2x2 block under it (alpha included).
    public static NativeImage[] generateMipLevels(Identifier location, NativeImage[] input, int mipLevel,
            MipmapStrategy strategy, float alphaCutoffBias, Transparency transparency) {
        // The strategy, alpha cutoff bias and transparency arguments are ignored here, while
        // Minecraft uses them to shape the mip levels of cutout textures.
        if (mipLevel + 1 <= input.length) return input;
        NativeImage[] out = new NativeImage[mipLevel + 1];
        System.arraycopy(input, 0, out, 0, input.length);
        for (int i = input.length; i <= mipLevel; i++) {
            NativeImage src = out[i - 1];
            NativeImage dst = new NativeImage(src.getWidth() >> 1, src.getHeight() >> 1, false);
            for (int x = 0; x < dst.getWidth(); x++)
                for (int y = 0; y < dst.getHeight(); y++) {
                    int[] sum = new int[4];
                    for (int k = 0; k < 4; k++) {
                        int p = src.getPixel(x * 2 + (k & 1), y * 2 + (k >> 1));
                        for (int c = 0; c < 4; c++) sum[c] += p >>> (c * 8) & 0xFF;
                    }
                    int avg = 0;
                    for (int c = 0; c < 4; c++) avg |= (sum[c] / 4) << (c * 8);
                    dst.setPixel(x, y, avg);
                }
            out[i] = dst;
        }
        return out;
    }
}
