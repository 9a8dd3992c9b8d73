package com.melvinia.numen.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-material shares: every piece of gear priced by its formula splits its price over the
 * materials in its parts table, weighted by each material's tier and additive, giving one
 * per-unit share per material and piece of gear.
 */
final class MaterialShares
{
	/** name -> one value per piece of gear carrying it. */
	final Map<String, double[]> shares = new HashMap<>();

	MaterialShares(Graph graph, Sources src, Map<Integer, RecipeLaw.Result> formulas)
	{
		var dials = src.dials();
		Map<String, List<Double>> collected = new HashMap<>();
		List<Integer> carriers = new ArrayList<>(formulas.keySet());
		// Sorted carriers and names give a fixed order of shares, independent of HashMap order.
		Collections.sort(carriers);
		for (int i : carriers)
		{
			var r = formulas.get(i);
			// Includes the bonus but not normalization.
			double value = r.score() * src.bonus(i);
			if (!(value > 0))
				continue;
			double units = 0;
			for (var part : r.parts().entrySet())
			{
				// Every material in parts must have an entry in seen.
				var m = r.seen().get(part.getKey());
				units += dials.materialUnitScale() * m.tier() * part.getValue()
				         + m.additive() * Math.min(1.0, part.getValue());
			}
			if (!(units > 0))
				continue;
			List<String> names = new ArrayList<>(r.parts().keySet());
			Collections.sort(names);
			for (String name : names)
			{
				var m = r.seen().get(name);
				double amount = r.parts().get(name);
				// This material's weighted part of the gear price, per unit of the material.
				double per = value * (dials.materialUnitScale() * m.tier() * amount
				                      + m.additive() * Math.min(1.0, amount)) / units / amount;
				// Example: value 100, scale 1, no additives. Material A has tier 2 and amount 3
				// (weight 6); B has tier 1 and amount 4 (weight 4), so units is 10. A gets
				// 100·6/10/3 = 20 per unit, and B gets 10. Amount must be above zero.
				if (per > 0)
					collected.computeIfAbsent(name, k -> new ArrayList<>()).add(per);
			}
		}
		collected.forEach((name, values) -> shares.put(name,
			values.stream().mapToDouble(Double::doubleValue).toArray()));
	}

	double price(String name)
	{
		double[] v = shares.get(name);
		// NaN when no gear carries the material.
		return v == null || v.length == 0 ? Double.NaN : Choice.material(v, v.length);
	}
}
