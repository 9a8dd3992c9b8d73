// Stand-in for Minecraft 26.x (common side): rule values by rule; unset rules read their default.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final GameRule<Boolean> TNT_EXPLODES = new GameRule<>("tnt_explodes", true);
    public static final GameRule<Boolean> ENTITY_DROPS = new GameRule<>("entity_drops", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue()); }
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }
}
