// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

// Holds an entity's synced values; set() tells the owner when a value changes and marks it to be sent to the clients.
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final SyncedDataHolder owner;
    private final Map<EntityDataAccessor<?>, Object> values;
    private final Map<EntityDataAccessor<?>, Object> defaults;
    private final Set<EntityDataAccessor<?>> dirty = new LinkedHashSet<>();

    private SynchedEntityData(SyncedDataHolder owner, Map<EntityDataAccessor<?>, Object> values) {
        this.owner = owner;
        this.values = values;
        this.defaults = new HashMap<>(values);
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) throw new IllegalArgumentException("Unknown entity data " + accessor.id());
        return (T) values.get(accessor);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        if (!values.containsKey(accessor)) throw new IllegalArgumentException("Unknown entity data " + accessor.id());
        if (force || !Objects.equals(values.get(accessor), value)) {
            values.put(accessor, value);
            dirty.add(accessor);
            owner.onSyncedDataUpdated(accessor);
        }
    }

    /** The values changed since the last call, for the clients that track the entity (null when none changed). */
    public List<DataValue<?>> packDirty() {
        if (dirty.isEmpty()) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (EntityDataAccessor<?> accessor : dirty) out.add(DataValue.of(accessor, values.get(accessor)));
        dirty.clear();
        return out;
    }

    /** The values that differ from their defaults, for a client that starts tracking the entity (null when none do). */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        values.forEach((accessor, value) -> {
            if (!Objects.equals(defaults.get(accessor), value)) out.add(DataValue.of(accessor, value));
        });
        return out.isEmpty() ? null : out;
    }

    /** The client's side: the server's values replace these, and the owner is told of each. */
    public void assignValues(List<DataValue<?>> list) {
        for (DataValue<?> value : list) {
            for (EntityDataAccessor<?> accessor : values.keySet()) {
                if (accessor.id() != value.id()) continue;
                values.put(accessor, value.value());
                owner.onSyncedDataUpdated(accessor);
                break;
            }
        }
    }

    /** One value as it is sent: the accessor's id and a copy of the value. */
    public record DataValue<T>(int id, T value) {
        @SuppressWarnings("unchecked")
        static <T> DataValue<T> of(EntityDataAccessor<T> accessor, Object value) {
            return new DataValue<>(accessor.id(), accessor.serializer().copy((T) value));
        }
    }

    public static class Builder {
        private final SyncedDataHolder owner;
        private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

        public Builder(SyncedDataHolder owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, values);
        }
    }
}
