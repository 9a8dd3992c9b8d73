/*
 * Carries a list of chests between the two sides of a custom packet channel, each chest with a
 * node id, a chest id and its pick options. Encoding writes a chest count, then for every chest
 * its two ids and, per option, the item stacks followed by that option's name and id. Decoding
 * reads everything back in exactly that order. Counts are written as var-ints and read back
 * through Wire.count, and the decoder always builds the three option lists with equal length.
 */
package com.melvinia.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record PracticeChestsPayload(List<Chest> chests) implements CustomPacketPayload {

    /**
     * Pick options per chest: {@code options} holds the items shown for each option;
     * {@code names} and {@code optionIds} run parallel to it.
     */
    public record Chest(String nodeId, String chestId, List<List<ItemStack>> options,
                        List<String> names, List<String> optionIds) {}

    public static final Type<PracticeChestsPayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "practice_chests"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PracticeChestsPayload> CODEC = new StreamCodec<>() {
        @Override
        public PracticeChestsPayload decode(RegistryFriendlyByteBuf buf) {
            int chestCount = Wire.count(buf);
            List<Chest> chests = new ArrayList<>(chestCount);
            for (int i = 0; i < chestCount; i++) {
                String nodeId = buf.readUtf();
                String chestId = buf.readUtf();
                int optionCount = Wire.count(buf);
                List<List<ItemStack>> options = new ArrayList<>(optionCount);
                List<String> names = new ArrayList<>(optionCount);
                List<String> optionIds = new ArrayList<>(optionCount);
                for (int j = 0; j < optionCount; j++) {
                    int stackCount = Wire.count(buf);
                    List<ItemStack> stacks = new ArrayList<>(stackCount);
                    // The optional stream codec lets an option hold empty stacks as well as filled
                    // ones.
                    for (int s = 0; s < stackCount; s++) stacks.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                    options.add(stacks);
                    names.add(buf.readUtf());
                    optionIds.add(buf.readUtf());
                }
                chests.add(new Chest(nodeId, chestId, options, names, optionIds));
            }
            return new PracticeChestsPayload(chests);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, PracticeChestsPayload payload) {
            buf.writeVarInt(payload.chests.size());
            for (Chest chest : payload.chests) {
                buf.writeUtf(chest.nodeId());
                buf.writeUtf(chest.chestId());
                buf.writeVarInt(chest.options().size());
                // Only the size of options drives this loop, so any names or ids beyond the option
                // count are never sent.
                for (int j = 0; j < chest.options().size(); j++) {
                    List<ItemStack> stacks = chest.options().get(j);
                    buf.writeVarInt(stacks.size());
                    for (ItemStack stack : stacks) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
                    // A missing name or id is sent as an empty string, so the reader, which always
                    // reads both after each option, stays aligned. With 3 options and 2 names, the
                    // third name goes out as "".
                    buf.writeUtf(j < chest.names().size() ? chest.names().get(j) : "");
                    buf.writeUtf(j < chest.optionIds().size() ? chest.optionIds().get(j) : "");
                }
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
