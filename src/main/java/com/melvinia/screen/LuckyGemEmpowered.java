/*
 * Draws the gold layers of the lucky gem reel effect from the shared LuckyGemEffect.State. behind
 * draws rotating rays around the centre of a box. onReel fills each reel with a rising gradient
 * until it lands, then draws an ingot showing its percentage value. over sweeps shine bars across
 * three cells, and flying drops sparkles from the panel. Each entry point reads the phase,
 * outcome, ticks in phase and animation clock, and returns early when the state doesn't call for
 * its layer; behind and over need CELEBRATION with a non-SAD outcome, and flying needs JACKPOT.
 */
package com.melvinia.screen;

import com.melvinia.client.render.GuiQuads;
import com.melvinia.client.render.TextInk;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class LuckyGemEmpowered {

	/**
	 * Packed RGB colours with no alpha; AnvilInk.argb and RaceInk.argb add the alpha at each use.
	 */
	private static final int D0 = 4005888;
	private static final int D4 = 9064960;
	private static final int G1 = 11760384;
	private static final int G2 = 12877312;
	private static final int G3 = 15771648;
	private static final int G4 = 16766286;
	private static final int G5 = 16767068;
	private static final int CREAM = 16776651;
	private static final int WHITE = 16777215;

	private static final int CELEBRATE = 30;

	private LuckyGemEmpowered() {}

	static void behind(LuckyGemEffect.State s, GuiGraphicsExtractor gui, int x, int y, int w, int h) {
		if (s.getPhase() != LuckyGemEffect.Phase.CELEBRATION || s.getOutcome() == LuckyGemEffect.OutcomeTier.SAD) {
			return;
		}
		float t = LuckyGemEffect.ticksInPhase(s);
		float anim = LuckyGemEffect.clockOf(s);
		boolean jackpot = s.getOutcome() == LuckyGemEffect.OutcomeTier.JACKPOT;
		// Ray length eases in over roughly the first 8 ticks of the phase. Rays stay fully opaque
		// until tick 14 and then fade linearly to zero at tick 30; for example, t=22 gives 1-8/16
		// = 0.5.
		float grow = RaceInk.easeOut(t / 8f);
		float len = (jackpot ? 64f : 42f) * grow;
		float fade = t < 14f ? 1f : RaceInk.clamp01(1f - (t - 14f) / 16f);
		float angle0 = anim * 0.02f;
		float cx = x + w / 2f;
		float cy = y + h / 2f;
		// Twelve rays sit 30 degrees apart. Even rays are wider (0.16 rad either side) and full
		// length, odd rays are 0.09 rad and 70% length; a grown jackpot odd ray is 64*0.7 = 44.8
		// px.
		for (int i = 0; i < 12; i++) {
			double ang = angle0 + i * Math.PI * 2 / 12;
			float spread = i % 2 == 0 ? 0.16f : 0.09f;
			ray(gui, cx, cy, ang, spread, len * (i % 2 == 0 ? 1f : 0.7f), G5, 0.55f * fade);
		}
	}

	/**
	 * Draws reel idx inside a 2 px inset of its box. It counts as gilded once landedOf reports it
	 * or while it is the reel currently landing; until then it shows the filling gradient.
	 */
	static void onReel(LuckyGemEffect.State s, GuiGraphicsExtractor gui, Font font, int x, int y, int w, int h, int idx) {
		LuckyGemEffect.Phase phase = s.getPhase();
		float t = LuckyGemEffect.ticksInPhase(s);
		float anim = LuckyGemEffect.clockOf(s);
		int ix = x + 2;
		int iy = y + 2;
		int iw = w - 4;
		int ih = h - 4;
		boolean landed = LuckyGemEffect.landedOf(s, idx);
		boolean justLanded = LuckyGemEffect.landingReelOf(s) == idx;
		boolean gilded = landed || justLanded;
		if (!gilded) {
			// In SETUP each reel starts filling 5 ticks after the previous one (reel 2 starts at
			// t=10) and fills over about 14 ticks; in other phases the fill is complete.
			float spin = phase == LuckyGemEffect.Phase.SETUP ? RaceInk.easeOut((t - 5f * idx) / 14f) : 1f;
			int shown = Math.round(ih * spin);
			gui.enableScissor(ix, iy, ix + iw, iy + ih);
			// Row r is drawn at offset ih-1-r, so the fill grows upward from the bottom. The
			// gradient runs from G1 at the bottom to G4 at the top, and Math.max guards a 1-row
			// reel.
			for (int r = 0; r < shown; r++) {
				float ti = (float) r / Math.max(1, ih - 1);
				int off = ih - 1 - r;
				gui.fill(ix, iy + off, ix + iw, iy + off + 1, AnvilInk.argb(0.35f * 255f, AnvilInk.lerpRgb(G1, G4, ti)));
			}
			// While the reel is partly filled, a cream edge follows the fill top, wobbling up to
			// one pixel per column.
			if (shown > 0 && shown < ih) {
				for (int col = 0; col < iw; col++) {
					float wob = (float) Math.sin(anim * 0.4f + idx + col * 0.35f);
					int py = iy + ih - shown + Math.round(wob);
					gui.fill(ix + col, py, ix + col + 1, py + 1, AnvilInk.argb(0.6f * 255f, CREAM));
				}
			}
			// Once the reel is full, six bubbles rise ih-4 px over a 24-unit life, and their alpha
			// falls from 0.5 to 0. The hash offsets stagger them per bubble and per reel.
			if (shown >= ih) {
				for (int i = 0; i < 6; i++) {
					float life = 24f;
					float ph = (anim + hash(i, idx) * life) % life;
					float px = ix + 2 + hash(i, idx + 11) * (iw - 4);
					float py = iy + ih - 2 - ph * (ih - 4) / life;
					float pa = (1f - ph / life) * 0.5f;
					AnvilInk.rect(gui, px, py, px + 1, py + 1, AnvilInk.argb(pa * 255f, CREAM));
				}
			}
			// Closes the scissor opened above before the early return, so later drawing is not
			// clipped.
			gui.disableScissor();
			return;
		}
		// A reel that has just landed fades in over 3 ticks, and its label shrinks from 1.5x to 1x
		// over about 5 ticks.
		float entry = justLanded ? RaceInk.clamp01(t / 3f) : 1f;
		float pop = justLanded ? 1.5f - 0.5f * RaceInk.easeOut(t / 5f) : 1f;
		ingot(gui, font, ix, iy, iw, ih, LuckyGemEffect.reelValueOf(s, idx), entry, pop, anim, idx);
	}

	/**
	 * Draws a landed value as a bar: a three-gold vertical gradient, bevelled edges, a sweeping
	 * glint and the text "+v%". The value a scales every alpha, and pop scales the text.
	 */
	private static void ingot(GuiGraphicsExtractor gui, Font font, int x, int y, int w, int h, int v, float a, float pop, float anim, int idx) {
		float ab = a * 255f;
		for (int r = 0; r < h; r++) {
			float ti = (float) r / Math.max(1, h - 1);
			// The top half blends G4 to G3 and the bottom half blends G3 to G2, so the middle row
			// is G3.
			int c = ti < 0.5f
				? AnvilInk.lerpRgb(G4, G3, ti * 2f)
				: AnvilInk.lerpRgb(G3, G2, (ti - 0.5f) * 2f);
			gui.fill(x, y + r, x + w, y + r + 1, AnvilInk.argb(ab, c));
		}
		// Light top and left edges and darker right and bottom edges are drawn over the gradient
		// to form a bevel.
		gui.fill(x, y, x + w, y + 1, AnvilInk.argb(ab, CREAM));
		gui.fill(x, y + 1, x + 1, y + h, AnvilInk.argb(ab, G5));
		gui.fill(x + w - 1, y + 1, x + w, y + h, AnvilInk.argb(ab, G1));
		gui.fill(x + 1, y + h - 1, x + w - 1, y + h, AnvilInk.argb(ab, D4));
		gui.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
		float period = 60f;
		// The glint crosses from 8 px left of the bar to 8 px past its right every 60 clock units.
		// Each reel is offset by 20 units, and each row shifts half a pixel, which slants the
		// stripe.
		float off = x - 8 + ((anim + idx * 20f) % period) / period * (w + 16);
		for (int r = 0; r < h; r++) {
			AnvilInk.rect(gui, off + r * 0.5f, y + r, off + r * 0.5f + 3, y + r + 1,
				AnvilInk.argb(ab * 0.25f, WHITE));
		}
		gui.disableScissor();
		String text = "+" + v + "%";
		// The tx value centres the scaled text width, and ty lifts the text by 4 scaled units from
		// the vertical centre.
		float s = 0.72f * pop;
		float tx = x + (w - font.width(text) * s) / 2f;
		float ty = y + h / 2f - 4f * s;
		gui.pose().pushMatrix();
		gui.pose().translate(tx, ty);
		gui.pose().scale(s, s);
		// A cream copy drawn one unit lower sits under the dark text.
		gui.text(font, text, 0, 1, TextInk.opaque(AnvilInk.argb(ab, CREAM)), false);
		gui.text(font, text, 0, 0, TextInk.opaque(AnvilInk.argb(ab, D0)), false);
		gui.pose().popMatrix();
	}

	/**
	 * Splits the box into three cells with 4 px gaps and sweeps each cell over 12 ticks, 2 ticks
	 * apart. With w=98 the cell is 30, and the shines start at x+2, x+36 and x+70 with a width of
	 * 26. The 10 px bottom strip is outside the scissor and gets its own sweep from tick 10, for
	 * JACKPOT only.
	 */
	static void over(LuckyGemEffect.State s, GuiGraphicsExtractor gui, int x, int y, int w, int h) {
		if (s.getPhase() != LuckyGemEffect.Phase.CELEBRATION || s.getOutcome() == LuckyGemEffect.OutcomeTier.SAD) {
			return;
		}
		float t = LuckyGemEffect.ticksInPhase(s);
		int cell = (w - 8) / 3;
		int ih = h - 10;
		gui.enableScissor(x, y, x + w, y + ih);
		for (int i = 0; i < 3; i++) {
			shine(gui, x + 2 + i * (cell + 4), y + 2, cell - 4, ih - 4, (t - i * 2f) / 12f);
		}
		gui.disableScissor();
		if (s.getOutcome() == LuckyGemEffect.OutcomeTier.JACKPOT) {
			shine(gui, x, y + h - 10, w, 10, (t - 10f) / 12f);
		}
	}

	/**
	 * Uses panelOf as x, y and width; a width of 0 or less draws nothing.
	 */
	static void flying(LuckyGemEffect.State s, GuiGraphicsExtractor gui) {
		if (s.getPhase() != LuckyGemEffect.Phase.CELEBRATION || s.getOutcome() != LuckyGemEffect.OutcomeTier.JACKPOT) {
			return;
		}
		int[] pb = LuckyGemEffect.panelOf(s);
		if (pb[2] <= 0) {
			return;
		}
		float t = LuckyGemEffect.ticksInPhase(s);
		gui.pose().pushMatrix();
		// Sparkle i starts 0.9 ticks after the previous one, 10 px above the panel. It spans 8 px
		// past either side, falls 0.9 to 1.4 px per tick, and fades out over 26 ticks.
		for (int i = 0; i < 20; i++) {
			float age = t - i * 0.9f;
			if (age < 0) {
				continue;
			}
			float sx = pb[0] - 8 + hash(i, 4) * (pb[2] + 16);
			float sy = pb[1] - 10 + age * (0.9f + 0.5f * hash(i, 6));
			float a = RaceInk.clamp01(1f - age / 26f);
			sparkle(gui, sx, sy, i % 3 == 0, i % 2 == 0 ? WHITE : G5, a);
		}
		gui.pose().popMatrix();
	}

	/**
	 * The value p is sweep progress, and nothing is drawn outside (0, 1). Alpha follows a sine
	 * peaking at 0.45 when p=0.5. The 5 px band travels from 10 px left of the box to 10 px past
	 * its right, slanting 0.6 px per row.
	 */
	private static void shine(GuiGraphicsExtractor gui, int x, int y, int w, int h, float p) {
		if (p <= 0f || p >= 1f) {
			return;
		}
		float a = 0.45f * (float) Math.sin(p * Math.PI);
		float off = x - 10 + p * (w + 20);
		gui.enableScissor(x, y, x + w, y + h);
		for (int r = 0; r < h; r++) {
			AnvilInk.rect(gui, off + r * 0.6f, y + r, off + r * 0.6f + 5, y + r + 1, AnvilInk.argb(255f * a, WHITE));
		}
		gui.disableScissor();
	}

	/**
	 * Draws the ray as a triangle from the centre to two points at ang ± spread and distance len.
	 * The centre carries the alpha and the tips carry zero, so the ray fades outward; the centre
	 * vertex is repeated to fill the four-vertex quad.
	 */
	private static void ray(GuiGraphicsExtractor gui, float cx, float cy, double ang, float spread, float len, int rgb, float alpha) {
		if (len <= 0.5f || alpha <= 0.004f) {
			return;
		}
		GuiQuads q = GuiQuads.colored(gui);
		float ax = cx + (float) Math.cos(ang - spread) * len;
		float ay = cy + (float) Math.sin(ang - spread) * len;
		float bx = cx + (float) Math.cos(ang + spread) * len;
		float by = cy + (float) Math.sin(ang + spread) * len;
		int core = RaceInk.argb(alpha, rgb);
		int tip = RaceInk.argb(0f, rgb);
		q.addVertex(cx, cy, 0f).setColor(core);
		q.addVertex(bx, by, 0f).setColor(tip);
		q.addVertex(ax, ay, 0f).setColor(tip);
		q.addVertex(cx, cy, 0f).setColor(core);
		q.submit();
	}

	private static void sparkle(GuiGraphicsExtractor gui, float x, float y, boolean big, int rgb, float a) {
		if (a <= 0.004f) {
			return;
		}
		// The centre dot is one pixel on (x, y); the arms use 85% of its alpha.
		int ic = AnvilInk.argb(255f * a, rgb);
		AnvilInk.rect(gui, x - 0.5f, y - 0.5f, x + 0.5f, y + 0.5f, ic);
		// big sparkles get one-pixel arms, small ones are a single dot
		for (int arm = 1; arm <= (big ? 1 : 0); arm++) {
			int c = AnvilInk.argb(255f * a * 0.85f, rgb);
			AnvilInk.rect(gui, x - 0.5f + arm, y - 0.5f, x + 0.5f + arm, y + 0.5f, c);
			AnvilInk.rect(gui, x - 0.5f - arm, y - 0.5f, x + 0.5f - arm, y + 0.5f, c);
			AnvilInk.rect(gui, x - 0.5f, y - 0.5f + arm, x + 0.5f, y + 0.5f + arm, c);
			AnvilInk.rect(gui, x - 0.5f, y - 0.5f - arm, x + 0.5f, y + 0.5f - arm, c);
		}
	}

	// deterministic pseudo-random value in [0, 1) for a pair of ints
	private static float hash(int a, int b) {
		int h = a * 73856093 ^ b * 19349663;
		h = (h ^ (h >>> 13)) * 1540483477;
		h = h ^ (h >>> 15);
		// Keeping 24 bits means the int converts to float exactly before the division by 2^24.
		return (h & 0xFFFFFF) / 16777216f;
	}
}
