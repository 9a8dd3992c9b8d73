// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final Set<LootTable> visited = new HashSet<>();

    LootContext(LootParams params, RandomSource random) { this.params = params; this.random = random; }

    public ServerLevel getLevel() { return params.getLevel(); }
    public RandomSource getRandom() { return random; }
    public float getLuck() { return params.getLuck(); }
    public boolean hasParameter(ContextKey<?> key) { return params.hasParameter(key); }
    public <T> T getOptional(ContextKey<T> key) { return params.getOptionalParameter(key); }

    /** Guards nested loot_table entries against cycles. */
    boolean pushVisitedTable(LootTable table) { return visited.add(table); }
    void popVisitedTable(LootTable table) { visited.remove(table); }

    public static class Builder {
        private final LootParams params;
        private RandomSource random;

        public Builder(LootParams params) { this.params = params; }

        public Builder withOptionalRandomSeed(long seed) {
            if (seed != 0) random = RandomSource.create(seed);
            return this;
        }
        /**
         * The sequence is ignored, unlike Minecraft, which draws from the level's random sequence
         * for it when no seed was given.
         */
        public LootContext create(Optional<ResourceKey<LootTable>> sequence) {
            return new LootContext(params, random != null ? random : params.getLevel().getRandom());
        }
    }
}
