// Stand-in for Minecraft 26.x (common side): which parameters a kind of loot roll has (names only, nothing is checked).
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParamSet(String name) {}
