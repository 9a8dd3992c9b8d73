package com.melvinia.practice;

import java.util.HashMap;
import java.util.Map;

/** Pages for the practice nodes, worked out from the roots down the branch edges. */
public final class PracticeLayout {

    private PracticeLayout() {
    }

    /** Nodes the layout did not reach (a child of a missing parent) have no entry. */
    public static final class Result {
        /** Empty: x and y are required keys of a node, so every position is authored (PracticeNode.uiSet). */
        public final Map<String, int[]> pos = Map.of();
        public final Map<String, String> page = new HashMap<>();
    }

    public static Result compute(PracticeGraph graph) {
        Result out = new Result();
        for (PracticeNode node : graph.all()) {
            if (node.parent == null) {
                place(graph, node, out);
            }
        }
        return out;
    }

    /** Puts the node and its branches on the node's page. */
    private static void place(PracticeGraph graph, PracticeNode node, Result out) {
        out.page.put(node.id, node.page);
        for (PracticeNode child : graph.children(node.id)) {
            if (!out.page.containsKey(child.id)) {
                place(graph, child, out);
            }
        }
    }
}
