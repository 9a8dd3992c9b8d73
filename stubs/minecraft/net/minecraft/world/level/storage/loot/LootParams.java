// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The level and the named values a loot roll can read. */
public class LootParams {
    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> params;
    private final float luck;

    LootParams(ServerLevel level, Map<ContextKey<?>, Object> params, float luck) { this.level = level; this.params = params; this.luck = luck; }

    public ServerLevel getLevel() { return level; }
    public float getLuck() { return luck; }
    public boolean hasParameter(ContextKey<?> key) { return params.containsKey(key); }
    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(ContextKey<T> key) { return (T) params.get(key); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> params = new HashMap<>();
        /**
         * No withLuck here, so luck stays 0.
         */
        private float luck;

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel getLevel() { return level; }
        public <T> Builder withParameter(ContextKey<T> key, T value) { params.put(key, value); return this; }
        public <T> Builder withOptionalParameter(ContextKey<T> key, T value) {
            if (value == null) params.remove(key); else params.put(key, value);
            return this;
        }
        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(ContextKey<T> key) { return (T) params.get(key); }
        /**
         * The set is ignored, unlike Minecraft, which throws when a required parameter is missing
         * or a disallowed one given.
         */
        public LootParams create(LootContextParamSet set) { return new LootParams(level, new HashMap<>(params), luck); }
    }
}
