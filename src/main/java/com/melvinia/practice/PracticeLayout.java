package com.melvinia.practice;

import java.util.HashMap;
import java.util.Map;

/** Grid positions (column, row) and pages for the practice nodes, worked out from the road and branch edges. */
public final class PracticeLayout {

    private PracticeLayout() {
    }

    /** Nodes the layout did not reach (a child of a missing parent) have no entry. */
    public static final class Result {
        public final Map<String, int[]> pos = new HashMap<>();
        public final Map<String, String> page = new HashMap<>();
    }

    public static Result compute(PracticeGraph graph) {
        Result out = new Result();
        Map<String, Integer> columns = new HashMap<>();
        // Next free row per page and column, so roots sharing a column stack below each other's branches.
        Map<String, Integer> nextRow = new HashMap<>();
        for (PracticeNode node : graph.all()) {
            if (node.parent != null) {
                continue;
            }
            int col = column(graph, node, columns);
            String key = node.page + "#" + col;
            nextRow.put(key, place(graph, node, col, nextRow.getOrDefault(key, 0), out) + 1);
        }
        return out;
    }

    /** A road node stands one column right of its furthest prev; a cycle back to a node counts as column 0. */
    private static int column(PracticeGraph graph, PracticeNode node, Map<String, Integer> columns) {
        Integer known = columns.get(node.id);
        if (known != null) {
            return known;
        }
        columns.put(node.id, 0);
        int col = 0;
        for (String id : node.prev) {
            PracticeNode prev = graph.node(id);
            if (prev != null) {
                col = Math.max(col, column(graph, prev, columns) + 1);
            }
        }
        columns.put(node.id, col);
        return col;
    }

    /** Places the node and its branches below it in the same column; returns the last row used. */
    private static int place(PracticeGraph graph, PracticeNode node, int col, int row, Result out) {
        out.pos.put(node.id, new int[]{col, row});
        out.page.put(node.id, node.page);
        for (PracticeNode child : graph.children(node.id)) {
            if (!out.pos.containsKey(child.id)) {
                row = place(graph, child, col, row + 1, out);
            }
        }
        return row;
    }
}
