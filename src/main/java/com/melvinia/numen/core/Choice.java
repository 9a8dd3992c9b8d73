package com.melvinia.numen.core;

import java.util.Arrays;

/**
 * The decisions behind the engine's merges, kept pure and data-free so they can be read,
 * tested, and replaced in one sitting.
 *
 * A recipe slot offering a choice is priced by its cheapest option.
 *
 * The same material can appear in several pieces of gear, each giving one share of its price.
 * That list of shares is collapsed to the larger of its average and its median.
 */
final class Choice
{
	/**
	 * Static helpers only; never instantiated.
	 */
	private Choice() {}

	/** Index of the cheapest of the given scores (first one wins a tie). */
	static int cheapest(double[] costs, int count)
	{
		// With count 0 this returns -1. Only the first count entries are read, so the array may be
		// longer.
		int best = -1;
		for (int k = 0; k < count; k++)
			if (best < 0 || costs[k] < costs[best]) best = k;
		return best;
	}

	/** Index of the highest of the given scores (first one wins a tie). */
	static int best(double[] scores, int count)
	{
		int best = -1;
		for (int k = 0; k < count; k++)
			if (best < 0 || scores[k] > scores[best]) best = k;
		return best;
	}

	/** A material's price from every piece of gear carrying it: max(average, median) of the shares. */
	static double material(double[] shares, int count)
	{
		// Sorts a copy, so the caller's array keeps its order. count must be at least 1.
		double[] s = Arrays.copyOf(shares, count);
		Arrays.sort(s);
		// An even count averages the two middle values: shares {1, 2, 3, 10} give median 2.5 and
		// mean 4, so the price is 4.
		double median = count % 2 == 1 ? s[count / 2] : (s[count / 2 - 1] + s[count / 2]) / 2.0;
		double mean = 0;
		for (double v : s)
			mean += v;
		mean /= count;
		return Math.max(mean, median);
	}

	/** The larger of two signals. */
	static double twoSignals(double claim, double floor)
	{
		return Math.max(claim, floor);
	}
}
