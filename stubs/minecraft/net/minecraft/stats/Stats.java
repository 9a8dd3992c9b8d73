// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.stats;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Statistics: custom ones are plain ids (awardStat(Identifier)), the others StatType values. */
public final class Stats {
    public static final Identifier FILL_CAULDRON = Identifier.withDefaultNamespace("fill_cauldron");
    public static final StatType<Item> ITEM_USED = new StatType<>(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("used"));

    private Stats() {
    }
}
