/*
 * Reloads practice nodes from the data files, merges them into one map keyed by id and publishes a
 * new PracticeGraph, which other code reads through graph().
 */
package com.melvinia.practice;

import com.melvinia.MelviNia;
import com.melvinia.data.DataTable;
import com.melvinia.data.TableCodecs;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** Reload listener that builds the practice graph from all practice data files at once. */
public final class PracticeGraphManager implements SimpleSynchronousResourceReloadListener {

    public static final PracticeGraphManager INSTANCE = new PracticeGraphManager();

    /**
     * Volatile, so a graph published during a reload is seen by readers on other threads; it stays
     * empty until the first reload.
     */
    private volatile PracticeGraph graph = PracticeGraph.EMPTY;

    private PracticeGraphManager() {
    }

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "practice_loader");
    }

    public PracticeGraph graph() {
        return graph;
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        publish(DataTable.readDir(manager, "practice", "practice/", false));
    }

    private void publish(Map<String, String> files) {
        Map<String, PracticeNode> nodes = new LinkedHashMap<>();
        Map<String, List<PracticeNode>> byFile = DataTable.decodeAll(files, TableCodecs::decodePractice, "practice");
        for (Map.Entry<String, List<PracticeNode>> file : byFile.entrySet()) {
            for (PracticeNode node : file.getValue()) {
                if (nodes.containsKey(node.id)) {
                    MelviNia.LOGGER.warn("[practice] node id '{}' is used twice in {}; the last one is kept", node.id, file.getKey());
                }
                // A later duplicate replaces the earlier node but keeps the earlier node's place
                // in the LinkedHashMap order.
                nodes.put(node.id, node);
            }
        }
        // The graph is fully built before this single assignment, so readers see either the old
        // graph or the new one.
        graph = new PracticeGraph(nodes);
    }
}
