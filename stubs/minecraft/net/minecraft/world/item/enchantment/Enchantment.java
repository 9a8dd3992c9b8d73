// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/** A data-driven enchantment; its name, level cap and enchanting cost are kept (no effects). */
public record Enchantment(Component description, int maxLevel, Cost minCost) {
    /**
     * A missing max_level decodes here to 1, and a missing min_cost to base 1 plus 10 per level.
     * Minecraft requires both fields and rejects JSON without them.
     */
    public static final Codec<Enchantment> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ComponentSerialization.CODEC.fieldOf("description").forGetter(Enchantment::description),
            Codec.INT.optionalFieldOf("max_level", 1).forGetter(Enchantment::maxLevel),
            Cost.CODEC.optionalFieldOf("min_cost", new Cost(1, 10)).forGetter(Enchantment::minCost)
    ).apply(i, Enchantment::new));

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMinCost(int level) {
        return minCost.calculate(level);
    }

    public record Cost(int base, int perLevelAboveFirst) {
        public static final Codec<Cost> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("base").forGetter(Cost::base),
                Codec.INT.fieldOf("per_level_above_first").forGetter(Cost::perLevelAboveFirst)
        ).apply(i, Cost::new));

        public int calculate(int level) {
            return base + perLevelAboveFirst * (level - 1);
        }
    }
}
