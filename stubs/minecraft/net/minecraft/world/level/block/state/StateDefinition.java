// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T, U> {
    }
}
