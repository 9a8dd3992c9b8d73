package com.melvinia.network;

import com.melvinia.data.AttributeRangeManager;
import com.melvinia.data.ClassManager;
import com.melvinia.data.ClassMappingManager;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** All four datapack snapshots (classes, mappings, blacklist, ranges) replaced on the client at once. */
public record ClassDataSyncPayload(
        Map<String, String> classes, Map<String, String> mappings, String blacklist, String ranges) implements CustomPacketPayload {
    public static final Type<ClassDataSyncPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "class_data_sync"));

    /**
     * Captures all four managers' raw snapshots together for one packet.
     */
    public static ClassDataSyncPayload current() {
        return new ClassDataSyncPayload(
                ClassManager.INSTANCE.snapshotRaw(),
                ClassMappingManager.INSTANCE.snapshotRawMappings(),
                ClassMappingManager.INSTANCE.snapshotRawBlacklist(),
                com.melvinia.data.AttributeRangeManager.INSTANCE.snapshotRaw());
    }

    /**
     * Applied in this order: classes, then mappings with blacklist, then ranges. Each manager
     * replaces its own state.
     */
    public void apply() {
        ClassManager.INSTANCE.applySynced(classes);
        ClassMappingManager.INSTANCE.applySynced(mappings, blacklist);
        com.melvinia.data.AttributeRangeManager.INSTANCE.applySynced(ranges);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, ClassDataSyncPayload> CODEC = new StreamCodec<>() {
        @Override
        public ClassDataSyncPayload decode(RegistryFriendlyByteBuf buf) {
            // Arguments are evaluated left to right, so the two maps are read before the two big
            // strings, as in encode.
            return new ClassDataSyncPayload(
                    readMap(buf), readMap(buf), readBig(buf), readBig(buf));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ClassDataSyncPayload pl) {
            writeMap(buf, pl.classes());
            writeMap(buf, pl.mappings());
            writeBig(buf, pl.blacklist());
            writeBig(buf, pl.ranges());
        }
    };

    // Raised string length limit (1 MiB) for the large snapshot strings.
    private static final int BIG = 1 << 20;

    private static Map<String, String> readMap(RegistryFriendlyByteBuf buf) {
        int n = Wire.count(buf);
        // LinkedHashMap keeps the wire order on the client. Math.max keeps a minimum capacity of
        // 4, even for n = 0.
        Map<String, String> out = new LinkedHashMap<>(Math.max(4, n));
        // The key is read before the value because put's arguments are evaluated left to right. A
        // repeated key overwrites the earlier value.
        for (int i = 0; i < n; i++) out.put(readBig(buf), readBig(buf));
        return out;
    }

    private static void writeMap(RegistryFriendlyByteBuf buf, Map<String, String> map) {
        buf.writeVarInt(map.size());
        for (Map.Entry<String, String> e : map.entrySet()) {
            writeBig(buf, e.getKey());
            writeBig(buf, e.getValue());
        }
    }

    private static void writeBig(RegistryFriendlyByteBuf buf, String s) { buf.writeUtf(s, BIG); }

    private static String readBig(RegistryFriendlyByteBuf buf) { return buf.readUtf(BIG); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
