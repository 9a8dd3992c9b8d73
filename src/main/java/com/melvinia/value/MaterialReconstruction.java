package com.melvinia.value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeMap;

import org.jetbrains.annotations.Nullable;

/**
 * Reconstructs a material's per-unit value from the gear forged out of it: each
 * appraised gear's cost is split across its parts in proportion to their raw
 * material value, and a material's value is aggregated from the per-unit shares
 * it received.
 */
public final class MaterialReconstruction {
	private MaterialReconstruction() {}

	// Empty snapshots, not null, so lookups before any index has been built return
	// empty rather than throw.
	private static Map<String, List<Double>> gearCounts = Map.of();
	private static Map<String, List<Item>> gearItems = Map.of();
	private static volatile RecipeMap indexedRecipes = null;
	// The material registry version is part of the freshness key as well.
	private static volatile int indexedMaterialVersion = -1;

	private static final Map<Item, Double> CACHE = new ConcurrentHashMap<>();
	/**
	 * ConcurrentHashMap rejects null values, so NaN marks a cached refusal.
	 */
	private static final Double REFUSED = Double.NaN;

	/** The distribution behind a reading - what makes a low estimate explainable. */
	public static List<Double> diagnosticCounts(String material) {
		ensureIndex();
		List<Double> values = gearCounts.get(material);
		// Copied so callers cannot change the index.
		return values == null ? List.of() : List.copyOf(values);
	}

	/**
	 * The gear behind a reading, collected in the same pass that built the
	 * distribution.
	 */
	public static List<Item> gearReached(String material) {
		ensureIndex();
		List<Item> items = gearItems.get(material);
		return items == null ? List.of() : List.copyOf(items);
	}

	/** Drops the index and the cache so the next read rebuilds them. */
	public static void invalidate() {
		gearCounts = Map.of();
		gearItems = Map.of();
		indexedRecipes = null;
		indexedMaterialVersion = -1;
		CACHE.clear();
	}

	/** A material lump's value per unit, reconstructed from the gear forged out of it. null when nothing costed forges it. */
	@Nullable
	public static Double unitValue(ItemStack stack) {
		MaterialRegistry.Material mat = MaterialRegistry.of(stack);
		if (mat == null) return null;
		ensureIndex();
		Item key = stack.getItem();
		Double hit = CACHE.get(key);
		// NaN never equals itself, so the sentinel is detected with isNaN.
		if (hit != null) return Double.isNaN(hit) ? null : hit;
		Double estimate = numenOf(mat);
		// Store the refusal too, so it is not recomputed.
		CACHE.put(key, estimate == null ? REFUSED : estimate);
		return estimate;
	}

	@Nullable
	private static Double numenOf(MaterialRegistry.Material mat) {
		List<Double> shares = gearCounts.get(mat.name());
		if (shares != null && !shares.isEmpty()) return aggregate(shares);
		return null;
	}

	/**
	 * Robust location: the larger of the mean and the median of the shares.
	 */
	static double aggregate(List<Double> shares) {
		List<Double> sorted = new ArrayList<>(shares);
		Collections.sort(sorted);
		int n = sorted.size();
		double median = n % 2 == 1
				? sorted.get(n / 2)
				: 0.5 * (sorted.get(n / 2 - 1) + sorted.get(n / 2));
		double sum = 0;
		for (double x : sorted) sum += x;
		return Math.max(sum / n, median);
	}

	private static void ensureIndex() {
		RecipeMap map = GearDeconstruction.recipes();
		int generation = MaterialRegistry.version();
		// Without recipes there is nothing to index, and the stamp is left untouched.
		if (map == null) return;
		if (indexedRecipes == map && indexedMaterialVersion == generation) return;

		Map<String, List<Double>> counts = new HashMap<>();
		Map<String, List<Item>> items = new HashMap<>();
		for (Item item : GearDeconstruction.producedItems()) {
			ItemStack stack = new ItemStack(item);
			// Classifiable, decomposable and appraised, or it contributes nothing.
			if (!GearValue.canHaveClass(stack)) continue;
			GearDeconstruction.Composition comp = GearDeconstruction.composition(stack);
			if (comp == null) continue;
			OptionalDouble appraised = GearValue.appraise(stack);
			if (appraised.isEmpty()) continue;
			double cost = appraised.getAsDouble() * Appraiser.expectedMultiplier(stack);
			// Also rejects NaN, which fails every comparison.
			if (!(cost > 0)) continue;

			// The raw value of all parts together, which the cost is split against.
			double total = 0;
			boolean complete = true;
			for (Map.Entry<String, Double> slot : comp.parts().entrySet()) {
				MaterialRegistry.Material mat = comp.seen().get(slot.getKey());
				if (mat == null) {
					// A part of an unregistered material cannot be costed: skip the gear
					// rather than split against a partial total.
					complete = false;
					break;
				}
				total += GearDeconstruction.rawUnitValue(mat) * slot.getValue()
						+ mat.additive() * Math.min(1.0, slot.getValue());
			}
			if (!complete || total <= 0) continue;

			// Each part's share of the cost, per unit of that part's material.
			for (Map.Entry<String, Double> slot : comp.parts().entrySet()) {
				MaterialRegistry.Material mat = comp.seen().get(slot.getKey());
				double own = GearDeconstruction.rawUnitValue(mat) * slot.getValue()
						+ mat.additive() * Math.min(1.0, slot.getValue());
				// For example, a cost of 30 split over two parts of raw value 6 each gives a total
				// of 12. A part of 3 units then gets 30 * 6 / 12 / 3 = 5 per unit.
				double share = cost * own / total / slot.getValue();
				// Drops zero and NaN shares.
				if (share > 0) {
					// Both lists grow in lockstep, so entry i of each refers to the same gear.
					counts.computeIfAbsent(slot.getKey(), k -> new ArrayList<>()).add(share);
					items.computeIfAbsent(slot.getKey(), k -> new ArrayList<>()).add(item);
				}
			}
		}
		// The new maps are swapped in whole, with the stamp written after them.
		gearItems = items;
		gearCounts = counts;
		indexedRecipes = map;
		indexedMaterialVersion = generation;
		// Cached values came from the previous index.
		CACHE.clear();
	}
}
