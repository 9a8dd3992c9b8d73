/*
 * Prices an item by expanding its recipes into a mix of named materials and scoring each mix.
 * price tries each producing recipe not flagged as taking apart. walk splits the requested amount
 * across slots, and resolve picks the lowest-scoring item for each slot. walkItem recurses into
 * that item's own producers, and walkSmithing swaps a base material for an addition. Each branch
 * fills fresh parts and seen maps, and only the winning branch is merged into the caller's maps;
 * both maps are always written together, so they share the same names. A shared active set stops
 * cycles, and MAX_DEPTH bounds the recursion.
 */
package com.melvinia.numen.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds the cheapest way to make an item out of named materials.
 *
 * <p>Every recipe producing the item that is not a taking-apart recipe is walked
 * down to materials, choosing the cheapest scoring option in each slot; the
 * recipe whose material mix scores lowest wins.</p>
 */
final class RecipeLaw {

    /** The slot recursion bound. */
    private static final int MAX_DEPTH = 6;

    /** The cheapest way to make an item, and the materials that way uses. */
    record Result(int recipe, double score, Map<String, Double> parts, Map<String, Sources.Material> seen) {}

    private final Graph graph;
    private final Sources sources;

    /**
     * Indexed by recipe id; recipes marked true are skipped as producers both in price and in the
     * nested walkItem.
     */
    private final boolean[] takingApart;

    RecipeLaw(Graph graph, Sources sources, boolean[] outOfPlay) {
        this.graph = graph;
        this.sources = sources;
        this.takingApart = outOfPlay;
    }

    /** The lowest scoring recipe that makes the item, or null when none resolves. */
    Result price(int item) {
        // Stays null when no producer resolves; a later recipe replaces the best only on a
        // strictly lower score, so ties keep the earlier producer.
        Result best = null;
        for (int id : graph.producers(item)) {
            if (takingApart[id]) {
                continue;
            }
            Map<String, Double> parts = new HashMap<>();
            Map<String, Sources.Material> seen = new HashMap<>();
            // The item is marked active up front, so a recipe that needs the item it makes is
            // refused as a cycle rather than expanded.
            Set<Integer> active = new HashSet<>();
            active.add(item);
            if (walk(graph.recipe(id), 1, 0, active, parts, seen)) {
                double score = score(parts, seen, sources.dials());
                if (best == null || score < best.score) {
                    best = new Result(id, score, parts, seen);
                }
            }
        }
        return best;
    }

    /** Adds the materials needed for {@code amount} outputs of the recipe. */
    private boolean walk(Graph.Recipe recipe, double amount, int depth, Set<Integer> active,
                         Map<String, Double> parts, Map<String, Sources.Material> seen) {
        // Depth counts nested items: walk passes its depth on unchanged and only resolve and
        // walkSmithing add one, so an ingredient seven items down fails its branch.
        if (depth > MAX_DEPTH) {
            return false;
        }
        Graph.Kind kind = recipe.kind();
        // Smithing recipes with two or more slots use only the last two, as base and addition; any
        // earlier slots are not walked.
        if (kind == Graph.Kind.SMITH && recipe.slots().length >= 2) {
            return walkSmithing(recipe, amount, depth, active, parts, seen);
        }
        // Example: asking for 1 output of a recipe that makes 4 gives each = 0.25, so a slot
        // needing 2 asks resolve for 0.5; a count of zero or less is treated as 1.
        double each = amount / Math.max(1, recipe.count());
        for (Graph.Slot slot : recipe.slots()) {
            // A single unresolvable slot fails the recipe, and materials merged from earlier slots
            // stay behind, which is why every caller passes fresh maps.
            if (!resolve(slot, each * slot.amount(), depth, active, parts, seen)) {
                return false;
            }
        }
        // A recipe that gathered no material, such as one with no slots, counts as unresolved.
        return !parts.isEmpty();
    }

    private boolean walkSmithing(Graph.Recipe recipe, double amount, int depth, Set<Integer> active,
                                 Map<String, Double> parts, Map<String, Sources.Material> seen) {
        Graph.Slot[] slots = recipe.slots();
        Graph.Slot base = slots[slots.length - 2];
        Graph.Slot addition = slots[slots.length - 1];
        Map<String, Double> bestParts = null;
        HashMap<String, Sources.Material> bestSeen = null;
        double bestScore = Double.MAX_VALUE;
        for (int baseItem : base.items()) {
            Map<String, Double> basePartsI = new HashMap<>();
            Map<String, Sources.Material> baseSeenI = new HashMap<>();
            // The base is walked for the full requested amount, not divided by the recipe's count.
            if (!walkItem(baseItem, amount, depth + 1, active, basePartsI, baseSeenI)) {
                continue;
            }
            // The base material worth the most (amount x tier, ties by name) is the
            // one the addition replaces.
            String metal = null;
            double amountOf = -1;
            for (Map.Entry<String, Double> e : basePartsI.entrySet()) {
                double c = e.getValue() * baseSeenI.get(e.getKey()).tier();
                // Example: iron 2 at tier 1 weighs 2 and gold 0.5 at tier 3 weighs 1.5, so iron is
                // the metal that gets replaced.
                if (c > amountOf || (c == amountOf && e.getKey().compareTo(metal) < 0)) {
                    amountOf = c;
                    metal = e.getKey();
                }
            }
            for (int addItem : addition.items()) {
                Sources.Material addMaterial = sources.material(addItem);
                if (addMaterial == null) {
                    continue; // only material additions are considered.
                }
                Map<String, Double> partsI = new HashMap<>();
                Map<String, Sources.Material> seenI = new HashMap<>();
                for (Map.Entry<String, Double> e : basePartsI.entrySet()) {
                    // The metal's entry is renamed to the addition's material with its amount
                    // kept; if that name already exists among the base parts, merge sums the
                    // amounts.
                    boolean knap = e.getKey().equals(metal);
                    String name = knap ? addMaterial.name() : e.getKey();
                    partsI.merge(name, e.getValue(), Double::sum);
                    seenI.put(name, knap ? addMaterial : baseSeenI.get(e.getKey()));
                }
                // Each base and addition pair is scored on its own, and the lowest score across
                // all pairs wins.
                double score = score(partsI, seenI, sources.dials());
                if (score < bestScore) {
                    bestScore = score;
                    bestParts = partsI;
                    // seenI is created as a HashMap, so this cast matches its runtime type.
                    bestSeen = (HashMap<String, Sources.Material>) (HashMap<?, ?>) seenI;
                }
            }
        }
        // False when no base item resolved or when no addition item has a material.
        if (bestParts == null) {
            return false;
        }
        // putAll overwrites any material already stored in the caller's map under the same name.
        bestParts.forEach((name, amt) -> parts.merge(name, amt, Double::sum));
        seen.putAll(bestSeen);
        return true;
    }

    private boolean resolve(Graph.Slot slot, double needed, int depth, Set<Integer> active,
                            Map<String, Double> parts, Map<String, Sources.Material> seen) {
        Sources.Material only = null;
        boolean sameNames = true;
        // If every item in the slot that has a material names the same material, the slot takes
        // that material directly and items without one are not explored.
        for (int id : slot.items()) {
            Sources.Material material = sources.material(id);
            if (material == null) {
                continue;
            }
            if (only == null) {
                only = material;
            } else if (!only.name().equals(material.name())) {
                sameNames = false;
                break;
            }
        }
        if (only != null && sameNames) {
            parts.merge(only.name(), needed, Double::sum);
            seen.put(only.name(), only);
            return true;
        }
        Map<String, Double> bestParts = null;
        HashMap<String, Sources.Material> bestSeen = null;
        double bestScore = Double.MAX_VALUE;
        // Otherwise a material item contributes needed units of itself, any other item is expanded
        // one level deeper, and the lowest score wins, with earlier items winning ties.
        for (int id : slot.items()) {
            Map<String, Double> partsI = new HashMap<>();
            Map<String, Sources.Material> seenI = new HashMap<>();
            Sources.Material material = sources.material(id);
            if (material != null) {
                partsI.put(material.name(), needed);
                seenI.put(material.name(), material);
            }
            else if (!walkItem(id, needed, depth + 1, active, partsI, seenI)) {
                continue;
            }
            double score = score(partsI, seenI, sources.dials());
            if (score < bestScore) {
                bestScore = score;
                bestParts = partsI;
                bestSeen = (HashMap<String, Sources.Material>) (HashMap<?, ?>) seenI;
            }
        }
        if (bestParts == null) {
            return false;
        }
        bestParts.forEach((name, amt) -> parts.merge(name, amt, Double::sum));
        seen.putAll(bestSeen);
        return true;
    }

    /** Adds the materials of the cheapest recipe making {@code needed} of the item. */
    private boolean walkItem(int item, double needed, int depth, Set<Integer> active,
                          Map<String, Double> parts, Map<String, Sources.Material> seen) {
        if (depth > MAX_DEPTH) {
            return false;
        }
        // active holds the items on the current path, so add returns false when the item is
        // already on it.
        if (!active.add(item)) {
            return false; // already on the current path: a cycle.
        }
        try {
            Map<String, Double> bestParts = null;
            HashMap<String, Sources.Material> bestSeen = null;
            double bestScore = Double.MAX_VALUE;
            for (int id : graph.producers(item)) {
                if (takingApart[id]) {
                    continue;
                }
                Map<String, Double> partsI = new HashMap<>();
                HashMap<String, Sources.Material> seenI = new HashMap<>();
                // The depth is passed on unchanged because the caller already counted this item's
                // level.
                if (walk(graph.recipe(id), needed, depth, active, partsI, seenI)) {
                    double score = score(partsI, seenI, sources.dials());
                    if (score < bestScore) {
                        bestScore = score;
                        bestParts = partsI;
                        bestSeen = seenI;
                    }
                }
            }
            if (bestParts == null) {
                return false;
            }
            bestParts.forEach((name, amt) -> parts.merge(name, amt, Double::sum));
            seen.putAll(bestSeen);
            return true;
        } finally {
            // Removing the item on every exit, including failure, lets sibling branches use it
            // again.
            active.remove(item);
        }
    }

    /**
     * Scores a material mix: the tier-weighted amount times the unit scale, plus
     * the largest additive contributions (each capped at one unit), up to the
     * dials' maximum count of additives.
     */
    static double score(Map<String, Double> parts, Map<String, Sources.Material> seen, Sources.Dials dials) {
        // Example with scale 20 and three additives allowed: iron 2 at tier 1 with additive 0.5,
        // plus gold 0.5 at tier 3 with additive 2, gives unitValue 3.5 and additives 0.5 and 1.0,
        // so the score is 20 × 3.5 + 1.5 = 71.5.
        double unitValue = 0;
        double[] additives = new double[parts.size()];
        int count = 0;
        for (Map.Entry<String, Double> e : parts.entrySet()) {
            // Every name in parts needs an entry in seen, which the walkers keep by adding both
            // together.
            Sources.Material m = seen.get(e.getKey());
            double amount = e.getValue();
            unitValue += amount * m.tier();
            // Capping the amount at 1 means a material's additive counts in full at most once and
            // only partly under one unit.
            additives[count++] = m.additive() * Math.min(1, amount);
        }
        Arrays.sort(additives, 0, count);
        double worth = 0;
        // Runs from the largest additive downward, so only the biggest materialMaxAdditives
        // contributions count.
        for (int i = count - 1, taken = 0; i >= 0 && taken < dials.materialMaxAdditives(); i--, taken++) {
            worth += additives[i];
        }
        return dials.materialUnitScale() * unitValue + worth;
    }
}
