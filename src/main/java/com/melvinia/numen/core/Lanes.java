package com.melvinia.numen.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two structural facts the engine needs before it prices anything, both pure graph
 * questions, both computed once:
 *
 * Gear lane - every item that is an ingredient of a recipe making gear, directly or
 * through further recipes.
 *
 * Denomination recipes - a recipe made of a single input item that has a reverse recipe
 * turning its output back into that input, where the round trip gives back exactly what
 * went in. Both recipes of such a pair are marked.
 */
final class Lanes
{
	final boolean[] gearLane;
	final boolean[] denomination;

	Lanes(Graph graph, Sources src)
	{
		int items = graph.items();
		gearLane = new boolean[items];
		boolean[] visited = new boolean[items];
		Deque<Integer> work = new ArrayDeque<>();
		// Seeds are gear items that some recipe makes. A seed is marked only if it is itself an
		// ingredient of gear.
		for (int i = 0; i < items; i++)
			if (src.classItem(i) && graph.producers(i).length > 0)
			{
				visited[i] = true;
				work.add(i);
			}
		while (!work.isEmpty())
		{
			for (int r : graph.producers(work.poll()))
				for (Graph.Slot slot : graph.recipe(r).slots())
					for (int id : slot.items())
					{
						// Marked even when already visited. visited only stops cycles from being
						// queued again.
						gearLane[id] = true;
						if (!visited[id])
						{
							visited[id] = true;
							work.add(id);
						}
					}
		}

		// Denomination: a single input item, whose total amount is recorded per recipe.
		denomination = new boolean[graph.recipeCount()];
		int[] singleInput = new int[graph.recipeCount()];
		int[] inputAmount = new int[graph.recipeCount()];
		Map<Integer, List<Integer>> producing = new HashMap<>();
		for (int r = 0; r < graph.recipeCount(); r++)
		{
			Graph.Recipe rec = graph.recipe(r);
			int input = -1;
			// The amount is summed over slots: two slots of the same item with amounts 2 and 3
			// give 5.
			int amount = 0;
			boolean simple = true;
			for (Graph.Slot slot : rec.slots())
			{
				if (slot.items().length != 1)
				{
					simple = false;
					break;
				}
				if (input < 0)
					input = slot.items()[0];
				else if (input != slot.items()[0])
				{
					simple = false;
					break;
				}
				amount += slot.amount();
			}
			if (!simple || input < 0 || input == rec.output())
			{
				singleInput[r] = -1; // choices, several inputs, or self-feeding recipes never denominate
				continue;
			}
			singleInput[r] = input;
			inputAmount[r] = amount;
			producing.computeIfAbsent(input, k -> new ArrayList<>()).add(r);
		}
		for (int r = 0; r < graph.recipeCount(); r++)
		{
			if (singleInput[r] < 0)
				continue;
			Graph.Recipe rec = graph.recipe(r);
			// Candidate reverses are recipes whose single input is this recipe's output.
			for (int q : producing.getOrDefault(rec.output(), List.of()))
			{
				Graph.Recipe inv = graph.recipe(q);
				if (inv.output() != singleInput[r])
					continue;
				// The round trip gives back exactly what went in.
				if ((long) rec.count() * inv.count() == (long) inputAmount[r] * inputAmount[q])
				{
					// Example: 9 A make 1 B, and 1 B makes 9 A. Counts 1×9 equal amounts 9×1, so
					// both are marked. The long products avoid int overflow.
					denomination[r] = true;
					denomination[q] = true;
				}
			}
		}
	}
}
