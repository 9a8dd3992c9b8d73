// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

// Cooldown groups (item ids) with the ticks left; ticked by the player.
public class ItemCooldowns {
    private final Map<Identifier, Integer> cooldowns = new HashMap<>();

    public void addCooldown(Identifier group, int ticks) {
        cooldowns.put(group, ticks);
    }

    public boolean isOnCooldown(ItemStack stack) {
        return cooldowns.containsKey(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public void tick() {
        cooldowns.replaceAll((id, t) -> t - 1);
        cooldowns.values().removeIf(t -> t <= 0);
    }
}
