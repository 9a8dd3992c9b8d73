// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet("chest"), ENTITY = new LootContextParamSet("entity"),
        BLOCK = new LootContextParamSet("block"), CONTAINER_PROCESS = new LootContextParamSet("container_process");

    private LootContextParamSets() {}
}
