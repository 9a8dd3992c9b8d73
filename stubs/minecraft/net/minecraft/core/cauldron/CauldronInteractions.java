// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.cauldron;

public final class CauldronInteractions {
    public static final CauldronInteraction.Dispatcher EMPTY = new CauldronInteraction.Dispatcher(), WATER = new CauldronInteraction.Dispatcher(),
        LAVA = new CauldronInteraction.Dispatcher(), POWDER_SNOW = new CauldronInteraction.Dispatcher();

    private CauldronInteractions() {}
}
