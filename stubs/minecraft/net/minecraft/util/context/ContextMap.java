// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util.context;

import java.util.IdentityHashMap;
import java.util.Map;

/** Values by ContextKey (recipe-display contexts); the stand-in's displays read none of them back. */
public class ContextMap {

    private ContextMap() {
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

        /** Fails when a key is not allowed. */
        public ContextMap buildAndValidate(ContextKeySet set) {
            for (ContextKey<?> k : params.keySet())
                if (!set.allowed().contains(k)) throw new IllegalArgumentException("Parameters not allowed in this parameter set: " + k);
            return new ContextMap();
        }
    }
}
