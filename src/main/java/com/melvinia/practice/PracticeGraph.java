package com.melvinia.practice;

import com.melvinia.MelviNia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The loaded practice nodes, with their parent-to-children index, computed layout, page order and final node of each page. */
public final class PracticeGraph {

    /**
     * Built from an empty map, this still runs validate and the layout.
     */
    public static final PracticeGraph EMPTY = new PracticeGraph(Map.of());

    private final Map<String, PracticeNode> nodes;
    private final Map<String, List<String>> children;
    private final PracticeLayout.Result layout;
    /** Pages sorted by the lowest pageOrder of their nodes, then by name. */
    private final List<String> pagesInOrder;
    private final Map<String, String> finalOfPage;

    public PracticeGraph(Map<String, PracticeNode> nodes) {
        // The copy keeps the caller's iteration order, which fixes child order and which final
        // wins on a page. Later changes to the caller's map do not reach it.
        this.nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));

        Map<String, List<String>> tree = new LinkedHashMap<>();
        for (PracticeNode node : this.nodes.values()) {
            // Nodes with no parent are roots. Each child list keeps node order.
            if (node.parent != null) {
                tree.computeIfAbsent(node.parent, k -> new ArrayList<>()).add(node.id);
            }
        }
        Map<String, List<String>> frozen = new LinkedHashMap<>();
        tree.forEach((parent, kids) -> frozen.put(parent, Collections.unmodifiableList(kids)));
        this.children = Collections.unmodifiableMap(frozen);

        // validate only logs, and broken references stay in the graph. The child index is built
        // first because compute receives this graph.
        validate();
        this.layout = PracticeLayout.compute(this);

        Map<String, Integer> order = new HashMap<>();
        Map<String, String> finalOf = new HashMap<>();
        for (PracticeNode node : this.nodes.values()) {
            // A page ranks by the lowest pageOrder among its nodes: nodes with orders 3 and 1 give
            // the page 1.
            order.merge(node.page, node.pageOrder, Math::min);
            if (node.isFinal) {
                // If a page has several final nodes, the last in node order wins.
                finalOf.put(node.page, node.id);
            }
        }
        List<String> pages = new ArrayList<>(order.keySet());
        // Equal orders fall back to page name, so the order does not depend on hash order.
        pages.sort(Comparator.<String>comparingInt(order::get).thenComparing(p -> p));
        this.pagesInOrder = Collections.unmodifiableList(pages);
        this.finalOfPage = Collections.unmodifiableMap(finalOf);
    }

    public List<String> pagesInOrder() {
        return pagesInOrder;
    }

    public int pageIndex(String page) {
        // -1 for a page no node names.
        return pagesInOrder.indexOf(page);
    }

    public PracticeNode finalOf(String page) {
        String id = finalOfPage.get(page);
        return id == null ? null : nodes.get(id);
    }

    /** The nodes whose page is the given one, including its final. */
    public List<PracticeNode> onPage(String page) {
        List<PracticeNode> found = new ArrayList<>();
        for (PracticeNode node : nodes.values()) {
            if (page.equals(node.page)) {
                found.add(node);
            }
        }
        return found;
    }

    /** The authored position when set, otherwise the one the layout computed, falling back to the authored one. */
    public int posX(PracticeNode node) {
        int[] pos = layout.pos.get(node.id);
        // An authored position (uiSet) wins over the computed one.
        return node.uiSet || pos == null ? node.uiX : pos[0];
    }

    public int posY(PracticeNode node) {
        int[] pos = layout.pos.get(node.id);
        return node.uiSet || pos == null ? node.uiY : pos[1];
    }

    /** The page the layout put the node on; chapter_one if it has none. */
    public String pageOf(PracticeNode node) {
        // This can differ from node.page, which onPage, finalOf and the page order use.
        return layout.page.getOrDefault(node.id, "chapter_one");
    }

    /** Logs prev and parent references to nodes that do not exist. */
    private void validate() {
        for (PracticeNode node : nodes.values()) {
            for (String prev : node.prev) {
                if (!nodes.containsKey(prev)) {
                    MelviNia.LOGGER.warn("[practice] node '{}' names a prev '{}' that does not exist", node.id, prev);
                }
            }
            if (node.parent != null && !nodes.containsKey(node.parent)) {
                MelviNia.LOGGER.warn("[practice] branch '{}' names a parent '{}' that does not exist", node.id, node.parent);
            }
        }
    }

    public PracticeNode node(String id) {
        return nodes.get(id);
    }

    public Collection<PracticeNode> all() {
        return nodes.values();
    }

    public int size() {
        return nodes.size();
    }

    /** The child nodes of the given one, in file order. */
    public List<PracticeNode> children(String id) {
        List<String> ids = children.get(id);
        if (ids == null) {
            // Nodes with no children get an empty list.
            return List.of();
        }
        List<PracticeNode> out = new ArrayList<>(ids.size());
        for (String childId : ids) {
            PracticeNode child = nodes.get(childId);
            if (child != null) {
                out.add(child);
            }
        }
        return out;
    }
}
