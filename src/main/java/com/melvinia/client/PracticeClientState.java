package com.melvinia.client;

import com.melvinia.network.PracticeChestsPayload;
import com.melvinia.practice.NodeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client mirror of the practice nodes. Each {@link PracticeChestsPayload} lands
 * in the held map and rebuilds the current mirror with the chest's option set
 * stamped in.
 */
public final class PracticeClientState {
	private PracticeClientState() {}

	/** Current mirror; swapped wholesale, read lock-free. */
	private static volatile List<NodeView> nodes = List.of();

	/** nodeId + "#" + chestId to held snapshot. */
	private static final Map<String, PracticeChestsPayload.Chest> held = new HashMap<>();

	public static void apply(List<NodeView> snapshot) {
		// A new node snapshot is re-stamped with held chests, so options that arrived earlier
		// still apply.
		nodes = fill(snapshot);
	}

	public static void applyChests(List<PracticeChestsPayload.Chest> chests) {
		// A later payload for the same node and chest replaces the earlier one. Entries are
		// removed only by clear().
		for (PracticeChestsPayload.Chest c : chests) held.put(c.nodeId() + "#" + c.chestId(), c);
		nodes = fill(nodes);
	}

	public static void clear() {
		held.clear();
		nodes = List.of();
	}

	public static List<NodeView> nodes() {
		return nodes;
	}

	/** Stamp held chest options into a snapshot. */
	private static List<NodeView> fill(List<NodeView> src) {
		List<NodeView> out = new ArrayList<>(src.size());
		for (NodeView n : src) {
			List<NodeView.ChestView> cs = null;
			for (int i = 0; i < n.chests().size(); i++) {
				NodeView.ChestView c = n.chests().get(i);
				// Only chests with state 1 or higher take held options.
				PracticeChestsPayload.Chest h = c.state() >= 1 ? held.get(n.id() + "#" + c.id()) : null;
				if (h != null && h.options() != c.options()) {
					// A node is copied only when one of its chests changes. Otherwise the same
					// instance is reused.
					if (cs == null) cs = new ArrayList<>(n.chests());
					// Options, ids and names come from the held payload. Id, ready, state, pick
					// and chosen stay as sent.
					cs.set(i, new NodeView.ChestView(c.id(), c.ready(), c.state(), c.pick(),
							h.options(), h.optionIds(), c.chosen(), h.names()));
				}
			}
			out.add(cs == null ? n : new NodeView(n.id(), n.label(), n.kind(), n.state(),
					n.uiX(), n.uiY(), n.parent(), n.prev(), n.cost(), n.progress(), n.accepts(),
					n.mobId(), n.page(), n.share(), cs, n.summon(), n.exact()));
		}
		return out;
	}
}
