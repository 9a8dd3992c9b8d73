// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot.providers.number.floats;

public final class ContextFloatProviders {
    public static final Key COOKING_DEFAULT_SPEED_MULTIPLIER = new Key("cooking_default_speed_multiplier", 1f);

    private ContextFloatProviders() {}

    public record Key(String name, float defaultValue) {}
}
