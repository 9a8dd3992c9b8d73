// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    public static final CustomModelData EMPTY = new CustomModelData(List.of(), List.of(), List.of(), List.of());
    public static final Codec<CustomModelData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.listOf().optionalFieldOf("floats", List.of()).forGetter(CustomModelData::floats),
            Codec.BOOL.listOf().optionalFieldOf("flags", List.of()).forGetter(CustomModelData::flags),
            Codec.STRING.listOf().optionalFieldOf("strings", List.of()).forGetter(CustomModelData::strings),
            Codec.INT.listOf().optionalFieldOf("colors", List.of()).forGetter(CustomModelData::colors)
    ).apply(i, CustomModelData::new));
    /**
     * This goes through the JSON codec, while Minecraft's stream codec writes the four lists field
     * by field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CustomModelData> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
}
