package com.melvinia.value;

import com.melvinia.util.RecipeView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeMap;

import org.jetbrains.annotations.Nullable;

/**
 * The gear lane's and the re-grade lane's shared view of the recipe graph.
 *
 * <ul>
 *   <li><b>{@link #gearLaneSnapshot gearLane}</b> - the items reached by walking
 *       down from gear through the ingredients of its producer recipes.</li>
 *   <li><b>{@link #denominationSnapshot denominations}</b> - one-item-in,
 *       one-item-out recipes that have a converse over the same pair of items,
 *       i.e. plain re-denominations.</li>
 * </ul>
 *
 * <p>Both are derived from the loaded {@link RecipeMap} alone, with no notion of
 * item value in them.
 */
public final class LaneValue {
	private LaneValue() {}

	/** Bumped whenever the snapshots are rebuilt or invalidated. */
	private static final AtomicInteger GENERATION = new AtomicInteger();

	// Published snapshots: swapped whole under LaneValue.class's lock, read lock-free.
	private static volatile Set<Item> gearLane = Set.of();
	private static volatile Set<Recipe<?>> denominations = Collections.newSetFromMap(new IdentityHashMap<>());
	// What the published snapshots were built against: the recipe map and the
	// material registry version.
	private static volatile RecipeMap indexedRecipes = null;
	private static volatile int indexedMaterialVersion = -1;

	/** The gear lane's items, guaranteed coherent with {@code map}. */
	public static Set<Item> gearLaneSnapshot(RecipeMap map) {
		ensureFresh(map);
		return gearLane;
	}

	/** The denominations, guaranteed coherent with {@code map}. */
	public static Set<Recipe<?>> denominationSnapshot(RecipeMap map) {
		ensureFresh(map);
		return denominations;
	}

	/**
	 * Forces both snapshots to be rebuilt on the next read.
	 */
	public static void invalidate() {
		GENERATION.incrementAndGet();
		// With the key nulled and the version at -1, no recipe map or registry version can match,
		// so the next read rebuilds.
		indexedRecipes = null;
		indexedMaterialVersion = -1;
	}

	/**
	 * Rebuilds both snapshots when the recipe map or the material registry version
	 * has changed since they were last built.
	 */
	private static void ensureFresh(RecipeMap indexedRecipes) {
		int mat = MaterialRegistry.version();
		// Lock-free fast path. The recipe map is compared by identity, so a new map instance
		// forces a rebuild even if it holds the same recipes.
		if (LaneValue.indexedRecipes == indexedRecipes && indexedMaterialVersion == mat) return;
		synchronized (LaneValue.class) {
			// Re-checked under the lock so that threads queued behind a rebuild return instead of
			// building again.
			if (LaneValue.indexedRecipes == indexedRecipes && indexedMaterialVersion == mat) return;
			GENERATION.incrementAndGet();
			gearLane = buildClassifier();
			denominations = buildDenominations();
			// The keys are published only after both snapshots are in place.
			indexedMaterialVersion = mat;
			LaneValue.indexedRecipes = indexedRecipes;
		}
	}

	/**
	 * Starting from every produced item that can have a class, walks its producer
	 * recipes, collects every item offered by their ingredients, and continues from
	 * those items' producers until nothing new is seen. The result holds the
	 * ingredient items reached on the way.
	 */
	private static Set<Item> buildClassifier() {
		Set<Item> gear = new HashSet<>();
		Set<Item> visited = new HashSet<>();
		ArrayDeque<Item> frontier = new ArrayDeque<>();

		for (Item contrib : GearDeconstruction.producedItems()) {
			if (!GearValue.canHaveClass(new ItemStack(contrib))) continue;
			// Seeding the visited set keeps starting items from being queued twice. They enter the
			// result only if some producer uses them as an ingredient.
			if (visited.add(contrib)) frontier.add(contrib);
		}
		while (!frontier.isEmpty()) {
			Item current = frontier.poll();
			for (Recipe<?> recipe : GearDeconstruction.producerRecipes(current)) {
				List<Ingredient> ingredients = ingredients(recipe);
				if (ingredients == null) continue;
				for (Ingredient ingredient : ingredients) {
					if (ingredient == null || ingredient.isEmpty()) continue;
					for (ItemStack option : RecipeView.items(ingredient)) {
						if (option == null || option.isEmpty()) continue;
						Item input = option.getItem();
						// This runs even for items already visited, so a starting gear item that
						// is also an ingredient of other gear still lands in the result.
						gear.add(input);
						// Each item is expanded only once, so cycles such as ingot to block to
						// ingot still end the walk.
						if (visited.add(input)) frontier.add(input);
					}
				}
			}
		}
		// Immutable copy, so callers of the snapshot cannot alter the published set.
		return Set.copyOf(gear);
	}

	/**
	 * A monomeric recipe: {@code inCount} of a single item in, {@code outCount} of a
	 * different single item out.
	 */
	private record Mono(Item in, int inCount, Item out, int outCount, Recipe<?> recipe) {}

	/**
	 * The recipes that are monomeric <em>and</em> paired with a converse over the
	 * very same two items, in matching proportions. Both recipes of each such pair
	 * are included. No price is compared.
	 */
	private static Set<Recipe<?>> buildDenominations() {
		List<Mono> monos = new ArrayList<>();
		for (Item item : GearDeconstruction.producedItems()) {
			for (Recipe<?> recipe : GearDeconstruction.producerRecipes(item)) {
				Mono mono = monoOf(recipe);
				if (mono != null) monos.add(mono);
			}
		}
		// Index them by their input, to join each against the recipes consuming its output.
		Map<Item, List<Mono>> byInput = new HashMap<>();
		for (Mono mono : monos) byInput.computeIfAbsent(mono.in(), item -> new ArrayList<>()).add(mono);

		// Identity set, so recipes are told apart by reference and the double sighting of a pair
		// adds each recipe only once.
		Set<Recipe<?>> paired = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Mono mono : monos) {
			for (Mono back : byInput.getOrDefault(mono.out(), List.of())) {
				// Proportional, not literal: 9 ingots -> 1 block pairs with
				// 1 block -> 9 ingots, the round trip returning what went in.
				if (back.out() == mono.in() && mono.outCount() * back.outCount() == mono.inCount() * back.inCount()) {
					paired.add(mono.recipe());
					paired.add(back.recipe());
				}
			}
		}
		return paired;
	}

	/**
	 * The recipe as a {@link Mono} when all its non-empty ingredients name the same
	 * single item and its result is a different item; otherwise {@code null}.
	 */
	@Nullable
	private static Mono monoOf(Recipe<?> recipe) {
		ItemStack result = result(recipe);
		if (result == null) return null;
		List<Ingredient> ingredients = ingredients(recipe);
		if (ingredients == null || ingredients.isEmpty()) return null;

		Item input = null;
		int inCount = 0;
		for (Ingredient ingredient : ingredients) {
			if (ingredient == null || ingredient.isEmpty()) continue;
			// An ambiguous (tag/choice) input is not "the same item"; decline rather than guess.
			ItemStack[] variants = RecipeView.items(ingredient);
			if (variants == null || variants.length != 1) return null;
			Item item = variants[0].getItem();
			if (input == null) input = item;
			else if (input != item) return null;
			// Counts ingredient slots, one unit per slot. Empty slots, such as gaps in a shaped
			// grid, add nothing.
			inCount++;
		}
		if (input == null || inCount == 0) return null;
		// A recipe with the same item in and out is not a re-denomination, so it is never paired.
		if (input == result.getItem()) return null;
		return new Mono(input, inCount, result.getItem(), result.getCount(), recipe);
	}

	/**
	 * Whether {@code stack}'s item is on the gear lane. {@code null} for an empty
	 * stack or when there are no recipes or registries to classify against yet.
	 */
	@Nullable
	public static Boolean onGearLane(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return null;
		RecipeMap map = GearDeconstruction.recipes();
		if (map == null || GearDeconstruction.registries() == null) return null;
		ensureFresh(map);
		return gearLane.contains(stack.getItem());
	}

	@Nullable
	private static ItemStack result(Recipe<?> recipe) {
		try {
			ItemStack stack = RecipeView.result(recipe, GearDeconstruction.registries());
			return stack == null || stack.isEmpty() ? null : stack;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A recipe's ingredients, or {@code null} when they cannot be read; such a
	 * recipe simply adds nothing.
	 */
	@Nullable
	private static List<Ingredient> ingredients(Recipe<?> recipe) {
		try {
			return GearDeconstruction.recipeIngredients(recipe);
		} catch (Exception e) {
			return null;
		}
	}
}
