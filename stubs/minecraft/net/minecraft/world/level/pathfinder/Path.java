// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.getLast();
    }

}
