/*
 * Holds an ordered list of item stacks, empty stacks included, and gives it two serialized forms:
 * CODEC maps it to a single "items" list field for saved data, and PACKET_CODEC writes a var-int
 * count followed by each stack to a network buffer, which decode reads back in the same order.
 */
package com.melvinia.component;

import com.melvinia.network.Wire;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * The stored item stacks of a mob loot holder, in order; empty stacks are allowed.
 */
public record MobLootData(List<ItemStack> items) {

    /**
     * Uses the optional stack codec so empty stacks survive a save and load and every stack keeps
     * its index in the list.
     */
    public static final Codec<MobLootData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("items").forGetter(MobLootData::items)
    ).apply(inst, MobLootData::new));

    /** Network codec: a var-int count followed by each stack via {@link ItemStack#OPTIONAL_STREAM_CODEC}. */
    public static final StreamCodec<RegistryFriendlyByteBuf, MobLootData> PACKET_CODEC =
            new StreamCodec<>() {
                @Override
                public MobLootData decode(final RegistryFriendlyByteBuf buf) {
                    // The count must be read first because encode writes the size before any
                    // stack; two stacks travel as count 2 followed by two stack entries.
                    final int n = Wire.count(buf);
                    final List<ItemStack> items = new ArrayList<>(n);
                    for (int i = 0; i < n; ++i) items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                    return new MobLootData(items);
                }

                @Override
                public void encode(final RegistryFriendlyByteBuf buf, final MobLootData data) {
                    buf.writeVarInt(data.items().size());
                    for (final ItemStack stack : data.items()) {
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
                    }
                }
            };

    public int itemCount() { return items.size(); }

    public boolean isEmpty() { return items.isEmpty(); }
}
