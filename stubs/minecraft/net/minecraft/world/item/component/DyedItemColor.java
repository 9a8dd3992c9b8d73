// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record DyedItemColor(int rgb) {
    /**
     * This accepts only a bare integer, while Minecraft's colour codec also reads a red, green,
     * blue float triple.
     */
    public static final Codec<DyedItemColor> CODEC = Codec.INT.xmap(DyedItemColor::new, DyedItemColor::rgb);
    public static final StreamCodec<RegistryFriendlyByteBuf, DyedItemColor> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
}
