package com.melvinia.numen.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The recipe graph, in plain data: string ids in, dense integer codes inside, string ids out.
 * The engine crawls it both ways, so it keeps producers and consumers as two views of the
 * same recipes. It is filled through a Builder.
 */
public final class Graph
{
	/** Where a recipe came from. */
	public enum Kind { CRAFT, COOK, STONECUT, SMITH, MODDED }

	/** One ingredient line: any one of these items will do. */
	public record Slot(int[] items, int amount)
	{
		public boolean accepts(int id)
		{
			// binarySearch needs items sorted ascending. Builder fills slots from a TreeSet, so
			// they are.
			return Arrays.binarySearch(items, id) >= 0;
		}
	}

	/**
	 * index equals the recipe's position in the graph, so recipe(r).index() == r.
	 */
	public record Recipe(int index, String id, Kind kind, int output, int count, Slot[] slots) {}

	private final String[] ids;
	private final java.util.Map<String, Integer> byId;
	private final Recipe[] recipes;
	private final int[][] producers; // item -> recipes whose output it is
	private final int[][] consumers; // item -> recipes it is an ingredient of

	private Graph(String[] ids, java.util.Map<String, Integer> byId, Recipe[] recipes,
	              int[][] producers, int[][] consumers)
	{
		this.ids = ids;
		this.byId = byId;
		this.recipes = recipes;
		this.producers = producers;
		this.consumers = consumers;
	}

	public int items() { return ids.length; }
	public String id(int code) { return ids[code]; }
	/**
	 * Returns -1 for an id the graph does not know.
	 */
	public int item(String id) { Integer n = byId.get(id); return n == null ? -1 : n; }

	public int recipeCount() { return recipes.length; }
	public Recipe recipe(int index) { return recipes[index]; }

	public int[] producers(int item) { return producers[item]; }
	public int[] consumers(int item) { return consumers[item]; }

	public static final class Builder
	{
		/**
		 * A sorted set, so item codes follow sorted id order, not the order items were added in.
		 */
		private final TreeSet<String> items = new TreeSet<>();
		private final List<RawRecipe> raw = new ArrayList<>();

		private record RawSlot(List<String> items, int amount) {}
		private record RawRecipe(String id, Kind kind, String output, int count, List<RawSlot> slots) {}

		/** Idempotent: adding an item twice lists it once. */
		public Builder item(String id)
		{
			items.add(id);
			return this;
		}

		public RecipeBuilder recipe(String id, Kind kind, String output, int count)
		{
			return new RecipeBuilder(this, id, kind, output, count);
		}

		public Graph build()
		{
			String[] ids = items.toArray(new String[0]);
			java.util.Map<String, Integer> byId = new HashMap<>(ids.length * 2);
			for (int i = 0; i < ids.length; i++)
				byId.put(ids[i], i);

			// Recipe indices are assigned by sorted id so iteration order never depends
			// on the order recipes were added in.
			raw.sort((a, b) -> a.id.compareTo(b.id));
			List<Recipe> recipes = new ArrayList<>(raw.size());
			List<List<Integer>> producers = new ArrayList<>(ids.length);
			List<List<Integer>> consumers = new ArrayList<>(ids.length);
			for (int i = 0; i < ids.length; i++)
			{
				producers.add(new ArrayList<>());
				consumers.add(new ArrayList<>());
			}
			for (RawRecipe src : raw)
			{
				Integer out = byId.get(src.output);
				// The output must have been registered with item() before build. A count below 1
				// drops the recipe.
				if (out == null || src.count < 1)
					continue; // unknown output or no count: the recipe is dropped
				List<Slot> slots = new ArrayList<>();
				for (RawSlot s : src.slots)
				{
					// A TreeSet sorts and de-duplicates the codes, which Slot.accepts relies on.
					// Unknown ids are skipped silently.
					TreeSet<Integer> codes = new TreeSet<>();
					for (String id : s.items)
					{
						Integer c = byId.get(id);
						if (c != null)
							codes.add((int) c);
					}
					if (codes.isEmpty())
						continue; // a slot with no known items is dropped
					// Amounts below 1 are raised to 1.
					slots.add(new Slot(codes.stream().mapToInt(Integer::intValue).toArray(), Math.max(1, s.amount)));
				}
				// A recipe whose slots were all dropped is dropped too.
				if (slots.isEmpty())
					continue;
				// The index is taken only after every check, so recipe indices stay dense with no
				// gaps.
				int idx = recipes.size();
				Recipe recipe = new Recipe(idx, src.id, src.kind, out, src.count, slots.toArray(new Slot[0]));
				recipes.add(recipe);
				// Recipes are processed in sorted-id order, so each producers list is in ascending
				// recipe index.
				producers.get(out).add(idx);
				// Each ingredient lists the recipe once, however many slots accept it.
				TreeSet<Integer> members = new TreeSet<>();
				for (Slot s : recipe.slots())
					for (int c : s.items())
						members.add(c);
				for (int c : members)
					consumers.get(c).add(idx);
			}
			return new Graph(ids, byId,
				recipes.toArray(new Recipe[0]),
				listsToArrays(producers), listsToArrays(consumers));
		}

		private static int[][] listsToArrays(List<List<Integer>> in)
		{
			int[][] out = new int[in.size()][];
			for (int i = 0; i < out.length; i++)
				out[i] = in.get(i).stream().mapToInt(Integer::intValue).toArray();
			return out;
		}
	}

	public static final class RecipeBuilder
	{
		private final Builder owner;
		private final String id;
		private final Kind kind;
		private final String output;
		private final int count;
		private final List<Builder.RawSlot> slots = new ArrayList<>();

		private RecipeBuilder(Builder owner, String id, Kind kind, String output, int count)
		{
			this.owner = owner;
			this.id = id;
			this.kind = kind;
			this.output = output;
			this.count = count;
		}

		public RecipeBuilder slot(List<String> items, int amount)
		{
			// Copies the items, so later changes to the caller's list do not reach the recipe.
			slots.add(new Builder.RawSlot(List.copyOf(items), amount));
			return this;
		}

		public Builder done()
		{
			// A recipe is registered only on done(). A RecipeBuilder that is never finished adds
			// nothing.
			owner.raw.add(new Builder.RawRecipe(id, kind, output, count, List.copyOf(slots)));
			return owner;
		}
	}
}
