package com.melvinia.numen.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The engine: turns the graph and the sources into one price per item, and one refusal
 * with a reason per item it could not price - plus the list of gear whose written price is
 * above its recipe formula.
 *
 * Written prices, gear formulas, material shares and similar gear are settled first and do
 * not depend on each other's rounds. Everything else grows round by round out of those
 * prices. A pass may bar conversions that have an independent producer; passes repeat until
 * no conversion is newly barred.
 */
public final class Engine
{
	/** Upper bound on the grow-rounds of one pass. */
	private static final int MAX_ROUNDS = 512;

	/** Upper bound on the number of passes. */
	private static final int MAX_PASSES = 16;

	private Engine() {}

	public static PriceList build(Graph graph, Sources src)
	{
		// Wall-clock start, reported as PriceList.millis.
		long start = System.nanoTime();
		int items = graph.items();
		Sources.Dials dials = src.dials();

		// Take-apart recipes: a non-gear output made only out of gear items.
		boolean[] gearRecipe = new boolean[graph.recipeCount()];
		{
			for (int r = 0; r < graph.recipeCount(); r++)
			{
				Graph.Recipe rec = graph.recipe(r);
				// A recipe that outputs gear is never a take-apart recipe, whatever it is made of.
				if (src.classItem(rec.output()))
					continue;
				// Every option of every slot must be gear. One non-gear option anywhere
				// disqualifies the recipe.
				boolean gearOnly = true;
				for (Graph.Slot slot : rec.slots())
				{
					for (int id : slot.items())
					{
						if (!src.classItem(id))
						{
							gearOnly = false;
							break;
						}
					}
					if (!gearOnly)
						break;
				}
				gearRecipe[r] = gearOnly;
			}
		}
		Lanes lanes = new Lanes(graph, src);

		Entry[] current = new Entry[items];
		// Written prices are observation, not derivation: every pass starts from them.
		for (int i = 0; i < items; i++)
		{
			double written = src.written(i);
			// Zero, negative and NaN written prices all count as unwritten.
			if (written > 0)
			{
				// value and full carry the bonus. base keeps the normalized written price without
				// it.
				double price = written * dials.normalization() * src.bonus(i);
				current[i] = new Entry(Entry.Rule.WRITTEN, price, price, written * dials.normalization(),
					0, Route.WRITTEN);
			}
		}

		// --- Prices that need no rounds ----------------------------------------------------
		RecipeLaw law = new RecipeLaw(graph, src, gearRecipe);
		List<PriceList.WrittenAboveCraft> hints = new ArrayList<>();
		for (int i = 0; i < items; i++)
		{
			// Only written gear is checked. The hint compares the raw written price with the
			// unnormalized formula score.
			if (current[i] != null && src.classItem(i))
			{
				RecipeLaw.Result r = law.price(i);
				if (r != null && src.written(i) > r.score())
					hints.add(new PriceList.WrittenAboveCraft(i, src.written(i), r.score()));
			}
		}
		// Unwritten gear priced from its recipe's material table.
		Map<Integer, RecipeLaw.Result> formulas = new HashMap<>();
		for (int i = 0; i < items; i++)
		{
			if (current[i] != null || !src.classItem(i))
				continue;
			RecipeLaw.Result r = law.price(i);
			// The negated test also skips NaN scores.
			if (r == null || !(r.score() > 0))
				continue;
			formulas.put(i, r);
			double gearPrice = r.score() * dials.normalization();
			current[i] = new Entry(Entry.Rule.GEAR_FORMULA, gearPrice * src.bonus(i), gearPrice * src.bonus(i),
				r.score() * dials.normalization(), 1,
				new Route(graph.recipe(r.recipe()).id(), new int[0], "material table: " + new TreeMap<>(r.parts())));
		}

		// Shares come only from formula-priced gear, so a written price never feeds a material
		// price.
		MaterialShares materials = new MaterialShares(graph, src, formulas);
		for (int i = 0; i < items; i++)
		{
			if (current[i] != null)
				continue;
			Sources.Material mat = src.material(i);
			if (mat == null)
				continue;
			// NaN when no gear carries the material; the unit > 0 test then skips it.
			double unit = materials.price(mat.name());
			if (unit > 0)
			{
				double price = unit * dials.normalization();
				int count = materials.shares.get(mat.name()).length;
				// Materials take no bonus, so value, full and base are equal.
				current[i] = new Entry(Entry.Rule.MATERIAL, price, price, price, 2,
					new Route(null, new int[0], mat.name() + ": max(average, median) of " + count + " shares"));
			}
		}

		SimilarGear similar = new SimilarGear(src, formulas);
		for (int i = 0; i < items; i++)
		{
			if (current[i] != null || !src.classItem(i))
				continue;
			SimilarGear.Quote q = similar.quote(i);
			if (q == null || !(q.base() > 0))
				continue;
			double base = q.base() * dials.normalization();
			current[i] = new Entry(Entry.Rule.SIMILAR_GEAR, base * src.bonus(i), base * src.bonus(i), base, 3,
				new Route(null, new int[]{ q.peer() }, q.how()));
		}

		// --- Rounds: what falls out of the priced lanes ------------------------------------
		Rounds rounds = new Rounds(graph, src, lanes, gearRecipe);
		// Items barred from the conversion rule: a conversion is barred once a pass finds
		// it has a producer that neither is it nor depends on it.
		boolean[] frozen = new boolean[items];
		Entry[] result = null;
		Refusal[] refusals = null;
		// Stays 3 if no round ever finds anything. Otherwise it holds the last step that found
		// something, in the latest pass that did.
		int rounds_ = 3;
		int pass = 0;
		while (pass < MAX_PASSES)
		{
			pass++;
			// Every pass grows again from the same starting prices.
			result = current.clone();
			refusals = new Refusal[items];
			int[][] onRefusal = new int[items][];
			// Steps continue after the fixed stages 0 to 3, so an entry's step shows how deep it
			// was reached.
			for (int step = 4; step < MAX_ROUNDS; step++)
			{
				// Hits are gathered first and applied after the sweep. An item found in this step
				// therefore never feeds another item in the same step.
				Map<Integer, Rounds.Found> found = new HashMap<>();
				for (int i = 0; i < items; i++)
				{
					if (result[i] != null || refusals[i] != null)
						continue; // priced earlier, or refused this pass
					Rounds.Found hit = src.classItem(i) ? rounds.addingUp(i, result, onRefusal, step)
						: rounds.made(i, result, onRefusal, step);
					// Conversion is tried only when the item's own rule found nothing and the item
					// is not barred.
					if (hit == null && !frozen[i])
						hit = rounds.conversion(i, result, onRefusal, step);
					if (hit != null)
						found.put(i, hit);
				}
				if (found.isEmpty())
					break; // quiet round: nothing more can be reached
				for (Map.Entry<Integer, Rounds.Found> e : found.entrySet())
				{
					if (e.getValue().entry() != null)
					{
						result[e.getKey()] = e.getValue().entry();
						// hasIndependentProducer binary-searches these deps, so they must be
						// sorted ascending.
						onRefusal[e.getKey()] = e.getValue().deps();
					}
					else
						refusals[e.getKey()] = e.getValue().refusal();
				}
				rounds_ = step;
			}
			// Bar every conversion that has an independent producer; if any was newly
			// barred, run the pass again.
			boolean newFrozen = false;
			for (int i = 0; i < items; i++)
			{
				Entry e = result[i];
				if (e != null && e.rule() == Entry.Rule.CONVERSION && !frozen[i]
				    && hasIndependentProducer(i, graph, result, onRefusal, lanes, gearRecipe, rounds))
				{
					frozen[i] = true;
					newFrozen = true;
				}
			}
			// If MAX_PASSES runs out first, the last pass is published even though something was
			// newly barred.
			if (!newFrozen)
				break; // nothing changed: this pass is the one published
		}

		// Refuse everything the graph could not reach, with the reason in human terms.
		for (int i = 0; i < items; i++)
		{
			// Only items that no round priced or refused get a reason from why.
			if (result[i] == null && refusals[i] == null)
				refusals[i] = why(i, graph, src, result, gearRecipe);
		}
		return new PriceList(graph, result, refusals, rounds_, pass,
			(System.nanoTime() - start) / 1_000_000, hints);
	}

	/**
	 * Whether some producer of the item, other than denomination and take-apart recipes,
	 * can be built from priced ingredients none of which is the item or depends on it.
	 */
	private static boolean hasIndependentProducer(int item, Graph graph, Entry[] priced, int[][] onRefusal,
	                                              Lanes lanes, boolean[] gearRecipe, Rounds rounds)
	{
		for (int r : graph.producers(item))
		{
			// Denomination and take-apart recipes never count as independent producers.
			if (lanes.denomination[r] || gearRecipe[r])
				continue;
			boolean gearFree = true;
			boolean builds = true;
			// Only the cheapest priced option of each slot is checked.
			for (Graph.Slot slot : graph.recipe(r).slots())
			{
				// A slot with no priced option means this recipe cannot be built now.
				int ing = rounds.cheapest(slot, priced, -1);
				if (ing < 0)
				{
					builds = false;
					break;
				}
				// The ingredient is the item itself, or its price was built on the item.
				if (ing == item || (onRefusal[ing] != null && Arrays.binarySearch(onRefusal[ing], item) >= 0))
				{
					gearFree = false;
					break;
				}
			}
			if (builds && gearFree)
				return true;
		}
		return false;
	}

	private static Refusal why(int item, Graph graph, Sources src, Entry[] priced, boolean[] gearRecipe)
	{
		// Walk back one step and name up to three ingredients nothing priced can fill.
		boolean missing = false;
		boolean gear = false;
		LinkedHashSet<String> names = new LinkedHashSet<>();
		// names keeps at most three, in first-seen order. Each one is the slot's lowest-code item.
		for (int r : graph.producers(item))
		{
			if (gearRecipe[r])
			{
				gear = true;
				continue;
			}
			missing = true;
			Graph.Recipe rec = graph.recipe(r);
			for (Graph.Slot slot : rec.slots())
			{
				boolean offered = false;
				for (int id : slot.items())
					if (priced[id] != null)
					{
						offered = true;
						break;
					}
				if (!offered && names.size() < 3)
					names.add(graph.id(slot.items()[0]));
			}
		}
		// Gear is checked first, so gear never gets a missing-ingredient or take-apart reason.
		if (src.classItem(item))
		{
			return new Refusal(Refusal.Reason.GEAR_UNPRICED, missing
				? "no gear rule could price it; its recipes need " + String.join(", ", names)
				: "no recipe, and no similar gear to compare it with");
		}
		if (missing)
			return new Refusal(Refusal.Reason.MISSING_INGREDIENT, "needs " + String.join(", ", names));
		if (gear)
			return new Refusal(Refusal.Reason.ONLY_TAKING_APART, "its only recipes take a piece of gear apart");

		// Dead end: where does it go instead?
		String other = null;
		String priceable = null;
		for (int r : graph.consumers(item))
		{
			Graph.Recipe rec = graph.recipe(r);
			Entry out = priced[rec.output()];
			if (out == null || gearRecipe[r])
				continue;
			// alone means every slot accepts this item, so the item by itself could make the
			// output.
			boolean alone = true;
			for (Graph.Slot slot : rec.slots())
				if (!slot.accepts(item))
				{
					alone = false;
					break;
				}
			if (!alone && other == null)
				other = graph.id(rec.output());
			if (alone && out.rule() == Entry.Rule.MADE && priceable == null)
				priceable = graph.id(rec.output());
		}
		if (priceable != null)
			return new Refusal(Refusal.Reason.NOTHING_MAKES_IT,
				"no recipe makes it, and alone it only turns into items priced by their own recipes, like " + priceable
					+ " (a conversion never reads a made price)"
					+ (other != null ? "; it also goes into things with other ingredients, like " + other : ""));
		if (other != null)
			return new Refusal(Refusal.Reason.ONLY_LEFTOVERS, "it only goes into things with other ingredients, like " + other);
		return new Refusal(Refusal.Reason.NOTHING_MAKES_IT, "no recipe makes it, and it turns into nothing priced");
	}
}
