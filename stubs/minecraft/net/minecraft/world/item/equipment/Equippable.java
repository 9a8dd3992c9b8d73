// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.equipment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Locale;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.EquipmentSlot;

/** The slot an item is worn in. */
public record Equippable(EquipmentSlot slot) {
    /**
     * Only the slot is read and written; the game's Equippable also carries fields such as the
     * equip sound and asset id.
     */
    public static final Codec<Equippable> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.xmap(s -> EquipmentSlot.valueOf(s.toUpperCase(Locale.ROOT)), e -> e.name().toLowerCase(Locale.ROOT))
                    .fieldOf("slot").forGetter(Equippable::slot)
    ).apply(i, Equippable::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Equippable> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
}
