// Stand-in for Minecraft 26.x (common side): a standing torch.
package net.minecraft.world.level.block;

public class TorchBlock extends BaseTorchBlock {
    public TorchBlock(Properties properties) { super(properties); }
}
