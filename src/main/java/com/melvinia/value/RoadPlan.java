package com.melvinia.value;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The web of conflux circles: each circle may feed a circle of a higher tier. A route
 *  starts at a circle on a given ring, walks its rings down to 1, then walks every ring
 *  of each circle it feeds, from that circle's tier down to 1, up to a circle that feeds
 *  nothing. */
public final class RoadPlan {
    private RoadPlan() {}

    /** A conflux circle as the plan sees it: its tier, and what it feeds (negative for
     *  nothing). */
    public record Node(int id, int tier, int parent) {}

    /** One stop: the circle it happens in, and which ring. */
    public record Stop(int node, int ring) {}

    /** The route, laid out as its stops. */
    public record Route(java.util.List<Stop> stops) {
        /**
         * Counts the moves between stops: a route of 5 stops makes 4 passes.
         */
        public int passes() { return stops.size() - 1; }
        /** The first stop. */
        public Stop birth() { return stops.get(0); }
        /** The last stop. */
        public Stop deed() { return stops.get(stops.size() - 1); }
    }

    /** A malformed web or a ring the circle does not have. */
    public static final class BadShape extends RuntimeException {
        public BadShape(String reason) { super(reason); }
    }

    static Node find(List<Node> nodes, int id) {
        // This is a linear scan; with duplicate ids, the first listed circle is used.
        for (Node node : nodes) if (node.id() == id) return node;
        throw new BadShape("no circle with id " + id);
    }

    /** The route out of a circle at a ring between 1 and its tier. Throws BadShape on a
     *  bad ring, an unknown circle, a cycle, or a circle feeding a tier not above its own. */
    public static Route of(List<Node> nodes, int fromId, int ring) {
        Node source = find(nodes, fromId);
        if (ring < 1 || ring > source.tier()) {
            throw new BadShape("ring " + ring + " on a tier " + source.tier() + " circle");
        }
        java.util.ArrayList<Stop> stops = new java.util.ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        Node node = source;
        // The start circle walks down from the chosen ring; each circle fed after it walks its
        // full tier.
        int laps = ring;
        while (true) {
            if (!seen.add(node.id()) && stops.size() > 1) {
                throw new BadShape("the web feeds itself: circle " + node.id() + " twice");
            }
            // Example: a tier-2 circle A feeding a tier-3 circle B, starting from ring 2, gives
            // A2, A1, B3, B2, B1.
            for (int lap = laps; lap >= 1; lap--) stops.add(new Stop(node.id(), lap));
            if (node.parent() < 0) break;
            Node up = find(nodes, node.parent());
            // Tiers rise strictly at every step, so the walk visits each circle at most once and
            // always ends.
            if (up.tier() <= node.tier()) {
                throw new BadShape("circle " + node.id() + " (tier " + node.tier()
                        + ") feeds tier " + up.tier() + "; a circle must feed a higher tier");
            }
            node = up;
            laps = up.tier();
        }
        return new Route(java.util.List.copyOf(stops));
    }

    /** Every route of every circle, one for each of its rings. */
    public static List<Route> all(List<Node> nodes) {
        java.util.ArrayList<Route> routes = new java.util.ArrayList<>();
        for (Node node : nodes) {
            for (int ring = 1; ring <= node.tier(); ring++) {
                // Routes come out circle by circle with rings ascending; one bad circle makes the
                // whole call throw.
                routes.add(of(nodes, node.id(), ring));
            }
        }
        return routes;
    }
}
