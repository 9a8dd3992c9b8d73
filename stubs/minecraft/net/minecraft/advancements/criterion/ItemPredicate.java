// Stand-in for Minecraft 26.x (common side): an item condition, its "items" (one item id) only.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemPredicate(Optional<HolderSet<Item>> items) {
    /**
     * The game also accepts a tag or list here; this stub reads and writes one id.
     */
    public static final Codec<ItemPredicate> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.holderByNameCodec().<HolderSet<Item>>xmap(HolderSet::direct, set -> set.contents().getFirst())
                    .optionalFieldOf("items").forGetter(ItemPredicate::items)).apply(i, ItemPredicate::new));

    public boolean test(ItemStack stack) {
        return items.isEmpty() || items.get().stream().anyMatch(item -> stack.is(item.value()));
    }
}
