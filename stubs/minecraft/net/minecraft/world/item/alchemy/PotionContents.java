// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** The potion a bottle, arrow or cloud holds (its effects are not modelled). */
public record PotionContents(Optional<Holder<Potion>> potion) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty());
    public static final Codec<PotionContents> CODEC = BuiltInRegistries.POTION.holderByNameCodec().flatComapMap(PotionContents::new,
            c -> c.potion.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "No potion")));
    public static final StreamCodec<RegistryFriendlyByteBuf, PotionContents> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion));
    }
}
