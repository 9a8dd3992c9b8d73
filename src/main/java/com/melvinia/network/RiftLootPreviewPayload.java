/*
 * Carries the rift loot preview from server to client as two maps of weighted item lists: drops
 * keyed by mob id, and chest loot keyed by a "min-max" level range. encode writes the mob map and
 * then the chest map through writeMap. decode reads them back in that same order through readMap,
 * so the two sides must stay in step. Each item goes over the wire as its item registry id string
 * followed by a float chance.
 */
package com.melvinia.network;

import com.melvinia.util.LootTableWalker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Server → client payload carrying the rift loot preview data: drops per mob
 * id and chest loot per "min-max" level range.
 */
public record RiftLootPreviewPayload(
        Map<String, List<LootTableWalker.WeightedItem>> mobDrops,
        Map<String, List<LootTableWalker.WeightedItem>> chestLoot
) implements CustomPacketPayload {

    public static final Type<RiftLootPreviewPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "rift_loot_preview"));

    /**
     * ofMember pairs the instance encode with the static decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RiftLootPreviewPayload> CODEC =
            StreamCodec.ofMember(RiftLootPreviewPayload::encode, RiftLootPreviewPayload::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * The write order here must match the read order in decode, or the first map's data would be
     * read into the second.
     */
    private void encode(RegistryFriendlyByteBuf buf) {
        writeMap(buf, mobDrops);
        writeMap(buf, chestLoot);
    }

    private static void writeMap(RegistryFriendlyByteBuf buf,
            Map<String, List<LootTableWalker.WeightedItem>> map) {
        // The layout per map is an entry count, then for each entry its key, an item count, and
        // then an (id, chance) pair per item.
        buf.writeVarInt(map.size());
        for (var entry : map.entrySet()) {
            buf.writeUtf(entry.getKey());
            List<LootTableWalker.WeightedItem> items = entry.getValue();
            buf.writeVarInt(items.size());
            for (LootTableWalker.WeightedItem item : items) {
                // Items are sent by registry id, and decode turns each id back into an Item on the
                // receiving side.
                buf.writeUtf(BuiltInRegistries.ITEM.getKey(item.item()).toString());
                buf.writeFloat(item.chance());
            }
        }
    }

    private static RiftLootPreviewPayload decode(RegistryFriendlyByteBuf buf) {
        Map<String, List<LootTableWalker.WeightedItem>> pool = readMap(buf);
        Map<String, List<LootTableWalker.WeightedItem>> chest = readMap(buf);
        return new RiftLootPreviewPayload(pool, chest);
    }

    private static Map<String, List<LootTableWalker.WeightedItem>> readMap(RegistryFriendlyByteBuf buf) {
        // The count is read through Wire.count at the point where writeMap wrote a VarInt size.
        int entries = Wire.count(buf);
        // A LinkedHashMap keeps the sender's entry order, which the client cache depends on for
        // its first-match level-range lookup.
        Map<String, List<LootTableWalker.WeightedItem>> map = new LinkedHashMap<>(entries);
        for (int i = 0; i < entries; i++) {
            String key = buf.readUtf();
            int itemCount = Wire.count(buf);
            List<LootTableWalker.WeightedItem> items = new ArrayList<>(itemCount);
            for (int j = 0; j < itemCount; j++) {
                String itemId = buf.readUtf();
                float chance = buf.readFloat();
                // This resolves the sent id string back to an Item from the item registry.
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
                items.add(new LootTableWalker.WeightedItem(item, chance));
            }
            map.put(key, items);
        }
        return map;
    }
}
