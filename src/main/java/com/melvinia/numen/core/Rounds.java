/*
 * Produces candidate prices for one item from values fixed in earlier rounds, with one method per
 * pricing path. addingUp and made walk the item's producing recipes, using cheapest to pick the
 * lowest valued item in each slot. conversion walks recipes that consume the item and reads a
 * price back from a valued product. Each returns a Found holding an Entry and a sorted dependency
 * list built from deps, or null when no recipe can be priced. Only made can return a refusal, and
 * every path skips recipes flagged in takingApart.
 */
package com.melvinia.numen.core;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * The bids one round can place on an item, one per pricing path, read from the
 * values set in earlier rounds.
 */
final class Rounds {

    /** A bid on an item and the items it depends on, or a refusal. */
    record Found(Entry entry, int[] deps, Refusal refusal) {}

    private final Graph graph;
    private final Sources sources;
    private final Lanes lanes;

    /**
     * Indexed by recipe id.
     */
    private final boolean[] takingApart;

    Rounds(Graph graph, Sources sources, Lanes lanes, boolean[] outOfPlay) {
        this.graph = graph;
        this.sources = sources;
        this.lanes = lanes;
        this.takingApart = outOfPlay;
    }

    /** The cheapest already valued item the slot accepts, other than {@code mention}, or -1. */
    int cheapest(Graph.Slot slot, Entry[] values, int mention) {
        // The strict comparison keeps the first item in slot order on ties; items with no value
        // yet are never picked, and -1 means the slot cannot be priced this round.
        int best = -1;
        for (int id : slot.items()) {
            if (id != mention && values[id] != null
                    && (best < 0 || values[id].value() < values[best].value())) {
                best = id;
            }
        }
        return best;
    }

    /** The sum of the ingredients: the cheapest item each slot takes. */
    Found addingUp(int target, Entry[] values, int[][] deps, int dist) {
        // The arrays are sized for every producer, but only the first n entries are filled, so
        // Choice sees only priced recipes.
        int size = graph.producers(target).length;
        double[] prices = new double[size];
        int[][] takes = new int[size][];
        int[] used = new int[size];
        int n = 0;
        for (int id : graph.producers(target)) {
            if (takingApart[id]) {
                continue;
            }
            Graph.Recipe recipe = graph.recipe(id);
            double sum = 0;
            int[] take = new int[recipe.slots().length];
            boolean priced = true;

            for (int j = 0; j < recipe.slots().length; j++) {
                // The target is excluded so its own earlier value cannot price it.
                int cheapest = cheapest(recipe.slots()[j], values, target);
                if (cheapest < 0) {
                    priced = false;
                    break;
                }
                take[j] = cheapest;
                sum += values[cheapest].value() * recipe.slots()[j].amount();
            }

            // Recipes summing to zero or less are dropped here rather than refused.
            if (priced && sum > 0) {
                // Example: 2 of an item valued 3 plus 1 of an item valued 4 sums to 10, and a
                // recipe making 5 prices each output at 2.
                prices[n] = sum / Math.max(1, recipe.count());
                takes[n] = take;
                used[n] = id;
                n++;
            }
        }

        int best = Choice.cheapest(prices, n);
        if (best < 0) {
            return null;
        }

        double price = prices[best];
        // The per-output price is multiplied by the target's bonus, 1 unless set, and the
        // unmultiplied price is stored alongside.
        double viewed = price * sources.bonus(target);
        Route route = new Route(graph.recipe(used[best]).id(), takes[best],
                "ingredients added up, x the average roll");
        // The dependencies are the union of the chosen inputs' own dependency lists.
        return new Found(new Entry(Entry.Rule.ADDING_UP, viewed, viewed, price, dist, route),
                merge(deps, takes[best]), null);
    }

    /** The cheapest recipe, taxed as a dead end unless it is a denomination or leads to gear. */
    Found made(int target, Entry[] values, int[][] deps, int dist) {
        int n = graph.producers(target).length;
        double[] scores = new double[n];
        double[] views = new double[n];
        int[][] takes = new int[n][];
        int[] used = new int[n];
        int count = 0;
        for (int id : graph.producers(target)) {
            if (takingApart[id]) {
                continue;
            }
            Graph.Recipe recipe = graph.recipe(id);
            double sum = 0;
            double viewedSum = 0;
            int[] take = new int[recipe.slots().length];
            boolean priced = true;

            for (int j = 0; j < recipe.slots().length; j++) {
                // Unlike addingUp, -1 excludes nothing, so an already valued target may price its
                // own recipe.
                int cheapest = cheapest(recipe.slots()[j], values, -1);
                if (cheapest < 0) {
                    priced = false;
                    break;
                }
                take[j] = cheapest;
                sum += values[cheapest].value() * recipe.slots()[j].amount();
                // The full values feed the separate view, while value drives the score used to
                // choose.
                viewedSum += values[cheapest].full() * recipe.slots()[j].amount();
            }

            if (priced) {
                int made = Math.max(1, recipe.count());
                // Example: inputs summing to 10 in a recipe making 2 give 5, taxed to 2.5 at the
                // default dead-end tax of 0.5; a denomination recipe or a target on the gear lane
                // keeps 5.
                scores[count] = sum / made
                        * (lanes.denomination[id] || lanes.gearLane[target] ? 1 : sources.dials().deadEndTax());
                views[count] = viewedSum / made;
                takes[count] = take;
                used[count] = id;
                count++;
            }
        }

        int best = Choice.cheapest(scores, count);
        if (best < 0) {
            return null;
        }
        // The negated test also catches NaN, so a zero, negative or NaN best score yields a
        // CONTRADICTION refusal instead of an entry.
        if (!(scores[best] > 0)) {
            return new Found(null, null, new Refusal(Refusal.Reason.CONTRADICTION,
                    "its cheapest recipe, " + graph.recipe(used[best]).id()
                            + ", adds up to " + scores[best]));
        }
        String why = lanes.denomination[used[best]] ? "a denomination, lossless"
                : lanes.gearLane[target] ? "leads to gear, untaxed"
                : "a dead end, x" + sources.dials().deadEndTax();
        Route route = new Route(graph.recipe(used[best]).id(), takes[best], why);
        return new Found(new Entry(Entry.Rule.MADE, scores[best], views[best], scores[best], dist, route),
                merge(deps, takes[best]), null);
    }

    /**
     * The best bid from a recipe that turns the item alone into an already valued
     * product not priced by {@link Entry.Rule#MADE}: the product's value times its
     * count, divided over the total amount of the item the recipe takes.
     */
    Found conversion(int target, Entry[] values, int[][] deps, int dist) {
        int n = graph.consumers(target).length;
        double[] corrected = new double[n];
        double[] replacement = new double[n];
        int[] sharpest = new int[n];
        int[] used = new int[n];
        int count = 0;
        for (int id : graph.consumers(target)) {
            if (takingApart[id]) {
                continue;
            }
            Graph.Recipe recipe = graph.recipe(id);
            int product = recipe.output();
            if (product == target) {
                continue; // a recipe turning the item into itself says nothing.
            }
            Entry backed = values[product];
            // Unvalued products and products priced by MADE cannot back a bid.
            if (backed == null || backed.rule() == Entry.Rule.MADE) {
                continue;
            }
            int grain = 0;
            boolean reversible = true;
            for (Graph.Slot slot : recipe.slots()) {
                // Every slot must accept the target, so the recipe uses the item alone, and grain
                // totals the slot amounts.
                if (!slot.accepts(target)) {
                    reversible = false;
                    break;
                }
                grain += slot.amount();
            }
            if (!reversible || grain == 0) {
                continue;
            }
            // Example: a recipe taking 9 of the item to make 1 product valued 90 bids 10 per item.
            double bid = backed.value() * recipe.count() / grain;
            // Zero, negative and NaN bids are dropped.
            if (!(bid > 0)) {
                continue;
            }
            corrected[count] = bid;
            replacement[count] = backed.full() * recipe.count() / grain;
            sharpest[count] = product;
            used[count] = id;
            count++;
        }
        int best = Choice.best(corrected, count);
        if (best < 0) {
            return null;
        }
        Route route = new Route(graph.recipe(used[best]).id(), new int[] {sharpest[best]},
                "turns alone into the product");
        int[] via = merge(deps, new int[] {sharpest[best]});
        // The target itself is appended to the product's dependencies before sorting.
        via = Arrays.copyOf(via, via.length + 1);
        via[via.length - 1] = target;
        Arrays.sort(via);
        // The bid is divided by the bonus here, whereas addingUp multiplies by it.
        double viewed = corrected[best] / sources.bonus(target);
        return new Found(new Entry(Entry.Rule.CONVERSION, corrected[best], replacement[best], viewed, dist, route),
                via, null);
    }

    /** The sorted union of the dependencies of the given items. */
    private static int[] merge(int[][] deps, int[] items) {
        // The TreeSet removes duplicates and orders the ids, and items with null deps add nothing.
        TreeSet<Integer> all = new TreeSet<>();
        for (int id : items) {
            if (deps[id] != null) {
                for (int d : deps[id]) {
                    all.add(d);
                }
            }
        }
        return all.stream().mapToInt(Integer::intValue).toArray();
    }
}
