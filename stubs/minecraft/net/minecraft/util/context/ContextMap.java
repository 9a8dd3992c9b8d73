// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util.context;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/** Values by ContextKey (loot and recipe-display contexts). */
public class ContextMap {
    private final Map<ContextKey<?>, Object> params;

    ContextMap(Map<ContextKey<?>, Object> params) {
        this.params = params;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean has(ContextKey<?> key) {
        return params.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) {
        return (T) params.get(key);
    }

    public <T> T getOrThrow(ContextKey<T> key) {
        T v = getOptional(key);
        if (v == null) throw new NoSuchElementException(key.name().toString());
        return v;
    }

    public <T> T getOrDefault(ContextKey<T> key, T fallback) {
        T v = getOptional(key);
        return v != null ? v : fallback;
    }

    public static class Builder {
        private final Map<ContextKey<?>, Object> params = new IdentityHashMap<>();

        public <T> Builder set(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            return set(key, value);
        }

        public <T> Builder withOptionalParameter(ContextKey<T> key, T value) {
            if (value == null) params.remove(key);
            else params.put(key, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(ContextKey<T> key) {
            return (T) params.get(key);
        }

        /** Fails when a required key is missing or a key is not allowed. */
        public ContextMap create(ContextKeySet set) {
            for (ContextKey<?> k : params.keySet())
                if (!set.allowed().contains(k)) throw new IllegalArgumentException("Parameters not allowed in this parameter set: " + k);
            for (ContextKey<?> k : set.required())
                if (!params.containsKey(k)) throw new IllegalArgumentException("Missing required parameters: " + k);
            return new ContextMap(new IdentityHashMap<>(params));
        }

        public ContextMap buildAndValidate(ContextKeySet set) {
            return create(set);
        }
    }
}
