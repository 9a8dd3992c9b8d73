// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util.context;

import java.util.IdentityHashMap;
import java.util.Map;

/** Values by ContextKey (loot and recipe-display contexts). */
public class ContextMap {

    ContextMap(Map<ContextKey<?>, Object> params) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<ContextKey<?>, Object> params = new IdentityHashMap<>();

        public <T> Builder set(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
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
