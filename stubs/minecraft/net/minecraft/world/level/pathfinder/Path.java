// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.getLast();
    }

    public BlockPos getTarget() {
        return target;
    }

}
