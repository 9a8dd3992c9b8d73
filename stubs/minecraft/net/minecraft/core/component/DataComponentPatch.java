// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** Changes to a set of default components: a value set, or Optional.empty() for a removed component. */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    // JSON/NBT form: {"ns:type": value, "!ns:type": {}}; transient types (no codec) are skipped.
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
            List<Pair<T, T>> entries = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                DataComponentType<?> type = e.getKey();
                // Transient types are skipped silently here. In the game the patch codec does not
                // skip them: a removed or set component whose type has no persistent codec makes
                // encoding fail.
                if (type.codec() == null) continue;
                String id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
                if (e.getValue().isEmpty()) {
                    entries.add(Pair.of(ops.createString("!" + id), ops.createMap(java.util.stream.Stream.empty())));
                    continue;
                }
                DataResult<T> value = encodeValue(type, e.getValue().get(), ops);
                if (value.isError()) return value;
                entries.add(Pair.of(ops.createString(id), value.getOrThrow()));
            }
            return DataResult.success(ops.createMap(entries.stream()));
        }

        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<java.util.stream.Stream<Pair<T, T>>> map = ops.getMapValues(input);
            if (map.isError()) return DataResult.error(() -> "Not a component map: " + input);
            Builder b = builder();
            for (Pair<T, T> entry : map.getOrThrow().toList()) {
                String key = ops.getStringValue(entry.getFirst()).result().orElse("");
                boolean removed = key.startsWith("!");
                Identifier id = Identifier.tryParse(removed ? key.substring(1) : key);
                DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(id).orElse(null);
                if (type == null) return DataResult.error(() -> "Unknown component type: " + key);
                if (removed) {
                    b.remove(type);
                    continue;
                }
                if (type.codec() == null) return DataResult.error(() -> "Component type is not persistent: " + key);
                DataResult<?> value = type.codec().parse(ops, entry.getSecond());
                if (value.isError()) return DataResult.error(() -> "Bad value for " + key + ": " + value.error().orElseThrow().message());
                b.map.put(type, Optional.of(value.getOrThrow()));
            }
            return DataResult.success(Pair.of(b.build(), input));
        }
    };

    @SuppressWarnings("unchecked")
    private static <V, T> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        return type.codec().encodeStart(ops, (V) value);
    }

    // Network form: count of entries, then per entry the type id, a removed flag and the value.
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public DataComponentPatch decode(RegistryFriendlyByteBuf buf) {
            int n = buf.readVarInt();
            Builder b = builder();
            for (int i = 0; i < n; i++) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buf.readVarInt());
                if (buf.readBoolean()) b.map.put(type, Optional.of(type.streamCodec().decode(buf)));
                else b.remove(type);
            }
            return b.build();
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
            // Entries whose type has no stream codec are dropped here. In the game every
            // registered type has a stream codec, so no entry of a patch is left out when it is
            // sent.
            List<Map.Entry<DataComponentType<?>, Optional<?>>> sent = patch.map.entrySet().stream()
                    .filter(e -> e.getKey().streamCodec() != null).toList();
            buf.writeVarInt(sent.size());
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : sent) {
                buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
                buf.writeBoolean(e.getValue().isPresent());
                e.getValue().ifPresent(v -> encodeValue(buf, e.getKey(), v));
            }
        }
    };

    @SuppressWarnings("unchecked")
    private static <V> void encodeValue(RegistryFriendlyByteBuf buf, DataComponentType<V> type, Object value) {
        ((StreamCodec<? super RegistryFriendlyByteBuf, V>) type.streamCodec()).encode(buf, (V) value);
    }

    final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void forEachEntry(BiConsumer<DataComponentType<?>, Optional<?>> action) {
        map.forEach(action);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && map.equals(p.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "DataComponentPatch" + map;
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public Builder remove(DataComponentType<?> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(Collections.unmodifiableMap(new LinkedHashMap<>(map)));
        }
    }
}
