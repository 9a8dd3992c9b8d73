// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block;

public class WallTorchBlock extends TorchBlock {
    public WallTorchBlock(Properties properties) { super(properties); }
}
