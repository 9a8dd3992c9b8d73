// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block;

public class RedstoneWallTorchBlock extends BaseTorchBlock {
    public RedstoneWallTorchBlock(Properties properties) { super(properties); }
}
