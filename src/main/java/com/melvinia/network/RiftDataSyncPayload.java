/*
 * Packs six string-to-string maps of Rift data into one payload. current() fills it from each Rift
 * class's raw snapshot, and apply() hands each map back to the matching Rift class's applySynced
 * method. The codec writes the six maps in the fixed order mobs, loot, bands, variants,
 * difficulty, supplements. Each map goes as a count followed by key and value strings.
 */
package com.melvinia.network;

import com.melvinia.rift.RiftBands;
import com.melvinia.rift.RiftBonusChestManager;
import com.melvinia.rift.RiftDifficulty;
import com.melvinia.rift.RiftLootTable;
import com.melvinia.rift.RiftMobPool;
import com.melvinia.rift.RiftSupplements;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The six Rift data documents (mobs/loot/bands/chest-variants/difficulty/supplements)
 *  as raw string maps. */
public record RiftDataSyncPayload(Map<String, String> mobs, Map<String, String> loot,
                                  Map<String, String> bands, Map<String, String> variants,
                                  Map<String, String> difficulty, Map<String, String> supplements)
        implements CustomPacketPayload {

    public static final Type<RiftDataSyncPayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "rift_data_sync"));

    /** The current states, as one payload. */
    public static RiftDataSyncPayload current() {
        return new RiftDataSyncPayload(RiftMobPool.snapshotRaw(), RiftLootTable.snapshotRaw(),
                RiftBands.snapshotRaw(), RiftBonusChestManager.snapshotVariantsRaw(),
                RiftDifficulty.snapshotRaw(), RiftSupplements.snapshotRaw());
    }

    /**
     * Applies the maps one after another in the order shown, and each Rift class receives only its
     * own map.
     */
    public void apply() {
        RiftMobPool.applySynced(mobs);
        RiftLootTable.applySynced(loot);
        RiftBands.applySynced(bands);
        RiftBonusChestManager.applyVariantsSynced(variants);
        RiftDifficulty.applySynced(difficulty);
        RiftSupplements.applySynced(supplements);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, RiftDataSyncPayload> CODEC = new StreamCodec<>() {
        @Override
        public RiftDataSyncPayload decode(RegistryFriendlyByteBuf buf) {
            // The six identical readMap calls rely on left-to-right argument evaluation to fill
            // the record components in the order encode writes them.
            return new RiftDataSyncPayload(readMap(buf), readMap(buf), readMap(buf),
                    readMap(buf), readMap(buf), readMap(buf));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, RiftDataSyncPayload payload) {
            writeMap(buf, payload.mobs());
            writeMap(buf, payload.loot());
            writeMap(buf, payload.bands());
            writeMap(buf, payload.variants());
            writeMap(buf, payload.difficulty());
            writeMap(buf, payload.supplements());
        }
    };

    private static Map<String, String> readMap(RegistryFriendlyByteBuf buf) {
        int n = Wire.count(buf);
        // LinkedHashMap keeps entries in wire order, which is the sender map's iteration order.
        // The initial capacity is at least 4, even for an empty map.
        Map<String, String> m = new LinkedHashMap<>(Math.max(4, n));
        // Keys and values may be up to 1048576 characters each, the same limit the writer uses. If
        // a key repeats, the later value replaces the earlier one.
        for (int i = 0; i < n; i++) m.put(buf.readUtf(1048576), buf.readUtf(1048576));
        return m;
    }

    private static void writeMap(RegistryFriendlyByteBuf buf, Map<String, String> m) {
        buf.writeVarInt(m.size());
        for (Map.Entry<String, String> e : m.entrySet()) {
            buf.writeUtf(e.getKey(), 1048576);
            buf.writeUtf(e.getValue(), 1048576);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
