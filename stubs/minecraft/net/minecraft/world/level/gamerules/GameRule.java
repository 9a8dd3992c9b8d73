// Stand-in for Minecraft 26.x (common side): one game rule and its default value.
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
    private final String id;
    private final T defaultValue;

    GameRule(String id, T defaultValue) { this.id = id; this.defaultValue = defaultValue; }

    public String id() { return id; }
    public T defaultValue() { return defaultValue; }
}
