package com.melvinia.util;

/**
 * Shared color logic for modifier display, so all screens use consistent quality colors.
 */
public final class ModifierColorUtil {
	/** Color for best value of negative modifier — light red. */
	public static final int COLOR_NEGATIVE_BEST = 0xFF5555;   // #FF5555
	/** Color for worst value of negative modifier — dark red. */
	public static final int COLOR_NEGATIVE_WORST = 0xAA0000;  // #AA0000

	private ModifierColorUtil() {}

	/**
	 * Linear interpolation between two RGB colors; the result is fully opaque.
	 * @param colorA start color
	 * @param colorB end color
	 * @param t interpolation factor (0.0 = colorA, 1.0 = colorB)
	 * @return interpolated ARGB color
	 */
	public static int lerpColor(int colorA, int colorB, float t) {
		t = Math.max(0.0f, Math.min(1.0f, t));
		// Input alpha bits are masked off, so the result is always opaque.
		int a = 0xFF;
		int r = (colorA >> 16) & 0xFF;
		int g = (colorA >> 8) & 0xFF;
		int b = colorA & 0xFF;
		int r2 = (colorB >> 16) & 0xFF;
		int g2 = (colorB >> 8) & 0xFF;
		int b2 = colorB & 0xFF;
		// Channels truncate: 0xAA to 0xFF at t = 0.5 is 170 + 42.5 = 212.5, giving 212.
		return (a << 24)
			| ((int)(r + (r2 - r) * t) << 16)
			| ((int)(g + (g2 - g) * t) << 8)
			| (int)(b + (b2 - b) * t);
	}

	/**
	 * Returns the display color for a modifier roll quality percentage.
	 * @param pct roll quality as a fraction 0.0–1.0
	 * @param blocked true if the modifier is blocked
	 * @return ARGB color (with alpha 0xFF)
	 */
	public static int getRollQualityColor(double pct, boolean blocked) {
		pct = Math.max(0.0, Math.min(1.0, pct));
		// After clamping, any pct of 1.0 or more is gold, but blocked modifiers never are.
		if (pct >= 1.0 && !blocked) {
			return 0xFFB8860B;
		}
		if (blocked) {
			// Blocked modifiers run from dark red at 0 to light red at 1.
			return lerpColor(COLOR_NEGATIVE_WORST, COLOR_NEGATIVE_BEST, (float) pct);
		}
		// Non-blocked: gradient through 0%–100%, perfect = dark goldenrod (#B8860B).
		// Band boundaries: 70%, 90%, 100%.
		if (pct < 0.70) {
			// Light green (#90EE90) → Forest green (#228B22)
			return lerpColor(0x90EE90, 0x228B22, (float)(pct / 0.70));
		} else if (pct < 0.90) {
			// Blue (#5555FF) → Magenta (#AA00AA)
			return lerpColor(0x5555FF, 0xAA00AA, (float)((pct - 0.70) / 0.20));
		} else {
			// Magenta (#AA00AA) → Purple (#6A0DAD)
			return lerpColor(0xAA00AA, 0x6A0DAD, (float)((pct - 0.90) / 0.10));
		}
	}
}
