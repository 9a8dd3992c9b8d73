// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** Enchantment levels of a stack (levels above the enchantment's max are kept). */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>());
    // Enchantments by id from the enchantment registry; {"ns:id": level}.
    private static final Codec<Holder<Enchantment>> ENCHANTMENT = Identifier.CODEC.comapFlatMap(
            id -> BuiltInRegistries.ACCESS.lookupOrThrow(Registries.ENCHANTMENT).get(id)
                    .<DataResult<Holder<Enchantment>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown enchantment " + id)),
            h -> h.unwrapKey().orElseThrow().identifier());
    /**
     * Any int level decodes here, including zero and negative levels; Minecraft limits levels to 1
     * through 255.
     */
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(ENCHANTMENT, Codec.INT)
            .xmap(map -> new ItemEnchantments(new Object2IntOpenHashMap<>(map)), e -> e.levels);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemEnchantments> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);

    private final Object2IntOpenHashMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntOpenHashMap<Holder<Enchantment>> levels) {
        this.levels = levels;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getInt(enchantment);
    }

    public Set<Holder<Enchantment>> keySet() {
        return java.util.Collections.unmodifiableSet(levels.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return java.util.Collections.unmodifiableSet(levels.object2IntEntrySet());
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && levels.equals(e.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    public static class Mutable {
        private final Object2IntOpenHashMap<Holder<Enchantment>> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new Object2IntOpenHashMap<>(from.levels);
        }

        /**
         * Levels above 255 are stored as given; Minecraft's set and upgrade cap them at 255.
         */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.removeInt(enchantment);
            else levels.put(enchantment, level);
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) levels.merge(enchantment, level, Integer::max);
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return levels.getInt(enchantment);
        }

        public ItemEnchantments toImmutable() {
            return levels.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntOpenHashMap<>(levels));
        }
    }
}
