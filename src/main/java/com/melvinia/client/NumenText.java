package com.melvinia.client;

import java.util.Locale;

/**
 * Shared number formatting for Numen amounts. Locale-fixed, so these strings
 * look the same in every client.
 */
public final class NumenText {
	private NumenText() {}

	/** Compact magnitude: exact integers below 999.5, then one-decimal k or M. */
	public static String compact(double v) {
		// Whole numbers below 999.5, e.g. 999.4 gives "999". 999.5 would round to 1000, so it goes
		// to "1.0k" instead.
		if (v < 999.5) return String.valueOf(Math.round(v));
		// 999,950 would print "1000.0k", so from there it switches to "1.0M".
		if (v < 999_950) return String.format(Locale.ROOT, "%.1fk", v / 1_000);
		return String.format(Locale.ROOT, "%.1fM", v / 1_000_000);
	}

	/**
	 * One Numen value in unit form: compact magnitude plus the {@code NM} suffix,
	 * two-decimal only for fractional amounts below 10 and whole at 10 and up.
	 */
	public static String unit(double v) {
		if (v >= 1_000) return compact(v) + " NM";
		if (v >= 10 || v == Math.floor(v)) return Math.round(v) + " NM";
		return String.format(Locale.ROOT, "%.2f", v) + " NM";
	}
}
