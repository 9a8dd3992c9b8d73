// Stand-in for Minecraft 26.x (common side): a float worked out in a loot context.
package net.minecraft.world.level.storage.loot.providers.number.floats;

import net.minecraft.world.level.storage.loot.LootContext;

@FunctionalInterface
public interface ResolvableFloat {
    float resolve(LootContext context);

    /** A named context value; only the default cooking speed (1) is known. */
    static ResolvableFloat fromKey(ContextFloatProviders.Key key) { return ctx -> key.defaultValue(); }

    record Constant(float value) implements ResolvableFloat {
        @Override public float resolve(LootContext context) { return value; }
    }
}
