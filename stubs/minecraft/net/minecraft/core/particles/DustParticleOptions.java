// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Redstone-dust particles of an RGB colour and a scale. */
public class DustParticleOptions implements ParticleOptions {
    public static final Codec<DustParticleOptions> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("color").forGetter(DustParticleOptions::getColor),
            Codec.FLOAT.fieldOf("scale").forGetter(DustParticleOptions::getScale)).apply(i, DustParticleOptions::new));
    public static final StreamCodec<ByteBuf, DustParticleOptions> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, DustParticleOptions::getColor, ByteBufCodecs.FLOAT, DustParticleOptions::getScale, DustParticleOptions::new);
    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    public int getColor() {
        return color;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
