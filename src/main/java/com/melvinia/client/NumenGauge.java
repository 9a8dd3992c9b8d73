package com.melvinia.client;

import com.melvinia.client.panel.PlaqueInk;
import com.melvinia.client.render.GlowLayers;
import com.melvinia.client.render.GuiQuads;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * The Numen meter, a shared GUI component.
 *
 * <p>Draws a dark well, a shaded fill whose part past the pending loss is drawn in a darker palette,
 * a lit and a dark body overlay, and animated flow sheets on top of the fill. Bars taller than wide
 * fill from the bottom up; all others fill from left to right.
 */
public final class NumenGauge {
	private NumenGauge() {}

	private static final Identifier FLOW = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/kit/numen_flow.png");

	private static final Identifier FLOW_V = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/kit/numen_flow_v.png");

	private static final Identifier BODY_LIT = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/kit/numen_body_lit.png");

	private static final Identifier BODY_DARK = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/kit/numen_body_dark.png");

	private static final int LOOP_LONG = 512;

	private static final int LOOP_SHORT = 64;

	private static final int SHEET_LONG = 1024;

	private static final int SHEET_SHORT = 192;

	private static final float MINIFY_LONG = 1.2F;

	private static final float MINIFY_SHORT = 2.67F;

	private static final int BODY_W = 512;

	private static final int BODY_H = 64;

	/** The inlaid well the fluid sits in. */
	private static final int WELL = 0xFF0B0812;

	private static final int R0 = 0x4A, G0 = 0x16, B0 = 0x31;

	private static final int R1 = 0x60, G1 = 0x1D, B1 = 0x43;

	private static final float TR = 0xB1 / 255F, TG = 0x41 / 255F, TB = 0x81 / 255F;

	private static final float FLOW_STRENGTH = 0.65F;

	/** Body overlay levels, both relative to full scale - idle stays 25% lit and 25% dark. */
	private static final float BODY_LIGHTEN = 0.25F;

	private static final float BODY_DARKEN = 0.25F;

	private static final float UNDER_STRENGTH = 0.30F;

	private static final boolean BANDS = true;

	private static final int UNDER_SPAN = 3;

	/** Extra internal body movement without moving the whole flow band: pixels of maximum sine offset. */
	private static final float WARP_TEXELS = 6.5F;

	/** Number of sine periods along the length of the bar. */
	private static final float WARP_WAVES = 1.0F;

	/** Optional shape crawl; zero keeps the body locked to the axis. */
	private static final float WARP_SPEED = 0.055F;

	private static final int SLICE = 1;

	private static final float DRIFT_X = 11F;

	private static final float DRIFT_Y = 2.5F;

	private static final int SPAN = 2;

	private static final long BORN = System.nanoTime();

	private static float clock() {
		// Seconds since this class was initialised. This drives all flow animation.
		return (System.nanoTime() - BORN) * 1e-9F;
	}

	/** Bars thinner than this get no flow sheets. */
	private static final int LIGHT_FLOOR = 6;

	/** The well colour for the dark palette. */
	private static final int DARK_WELL = 0xFF040206;

	private static final int DR0 = 0x16, DG0 = 0x0A, DB0 = 0x14;

	private static final int DR1 = 0x1E, DG1 = 0x0D, DB1 = 0x1C;

	/** Brightness factor for the flow past the pending loss. */
	private static final float DARK_LIGHT = 0.34F;

	private static final GpuSampler sampler() {
		return RenderSystem.getSamplerCache().getSampler(AddressMode.REPEAT, AddressMode.REPEAT, FilterMode.LINEAR, FilterMode.LINEAR, false);
	}

	private static GuiQuads sheet(GuiGraphicsExtractor g, RenderPipeline pipeline, Identifier texture) {
		// Only FLOW_V skips the explicit REPEAT/LINEAR sampler. All other sheets wrap their
		// scrolling offsets.
		return texture.equals(FLOW_V) ? GuiQuads.textured(g, pipeline, texture) : GuiQuads.textured(g, pipeline, texture, sampler());
	}

	public static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, double current, double capacity, long time) {
		draw(g, x, y, w, h, current, capacity, time, false, 1F);
	}

	public static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, double current, double capacity, long time, float alpha) {
		draw(g, x, y, w, h, current, capacity, time, false, alpha);
	}

	public static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, double current, double capacity, long time, boolean dark) {
		draw(g, x, y, w, h, current, capacity, time, dark, 1F);
	}

	public static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, double current, double capacity, long time, boolean dark, float alpha) {
		draw(g, x, y, w, h, current, capacity, time, dark, alpha, 0);
	}

	public static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, double current, double capacity, long time, boolean dark,
			float alpha, double loss) {
		// Draws this faint are skipped outright, before any scissor is pushed.
		if (alpha <= 0.004F) return;
		// Alpha becomes the top byte of every fill colour, e.g. alpha 0.5 gives 128, which is
		// 0x80000000.
		int A = Math.min(255, Math.max(0, Math.round(alpha * 255F))) << 24;
		// With zero or negative capacity the bar draws empty. An overfull amount is clamped, so it
		// draws full.
		float f = capacity <= 0 ? 0F : (float) Mth.clamp(current / capacity, 0, 1);
		// Square bars count as vertical and fill from the bottom up.
		boolean round = h >= w;
		int len = round ? h : w, thick = round ? w : h;
		int fill = (int) (len * f);
		// Any nonzero amount shows at least one cell, e.g. len 100 at f 0.004 truncates to 0 and
		// becomes 1.
		if (fill == 0 && f > 0) fill = 1;
		// Position along the bar where the pending loss begins; everything past it is drawn dark.
		int cut = capacity <= 0 || !(loss > 0) ? len : (int) Math.round(len * Mth.clamp((capacity - loss) / capacity, 0, 1));

		PlaqueInk.barBead(g, x, y, w, h, alpha);
		g.fill(x, y, x + w, y + h, A | 0xB0812);
		// The band the pending loss will drain is cut out of the base.
		if (cut < len) {
			// Vertical bars fill from the bottom, so the band past the cut is the top len - cut
			// rows.
			if (round) g.fill(x, y, x + w, y + (len - cut), A | 0x40206);
			else g.fill(x + cut, y, x + w, y + h, A | 0x40206);
		}
		if (fill > 0 && thick > 0) {
			// Cross-section brightness runs from about 0.58 at the edges to 1.0 in the middle. For
			// thick 4, the edge cell gets 0.58 + 0.42 * sin(PI/8), about 0.74.
			float[] across = new float[thick];
			for (int i = 0; i < thick; i++) {
				across[i] = 0.58F + 0.42F * Mth.sin((i + 0.5F) / thick * (float) Math.PI);
			}
			for (int i = 0; i < fill; i++) {
				// Brightness rises along the fill with exponent 0.45, so the ramp is steepest near
				// the start. A one-cell fill takes the top colour.
				float t = (float) Math.pow(fill <= 1 ? 1F : (float) i / (fill - 1), 0.45);
				/* Cells past the cut use the dark palette. */
				boolean past = i >= cut;
				float a = past ? (DR0 + 8F * t) : (R0 + 22F * t);
				float b = past ? (DG0 + 3F * t) : (G0 + 7F * t);
				float c = past ? (DB0 + 8F * t) : (B0 + 18F * t);
				for (int j = 0; j < thick; j++) {
					int color = A | (int) (a * across[j]) << 16 | (int) (b * across[j]) << 8 | (int) (c * across[j]);
					if (round) g.fill(x + j, y + h - 1 - i, x + j + 1, y + h - i, color);
					else g.fill(x + i, y + j, x + i + 1, y + j + 1, color);
				}
			}
			// Scissor everything below to the filled run.
			int x0 = x, y0 = y, x1 = x + w, y1 = y + h;
			if (round) y0 = y + h - fill;
			else x1 = x + fill;
			// Everything drawn after this stays inside the filled run. Every return path below
			// must pop this scissor.
			g.enableScissor(x0, y0, x1, y1);

			// The lit body, added over the fill.
			int pw = Math.min(BODY_W, w), ph = Math.min(BODY_H, h);
			sheet(g, GlowLayers.GUI_TEXTURED_ADDITIVE, BODY_LIT).blit(x, y, 0, 0, w, h, pw, ph, BODY_W, BODY_H,
				ARGB.colorFromFloat(BODY_LIGHTEN * alpha, R1 / 255F, G1 / 255F, B1 / 255F)).submit();
			// The dark body, blended over it.
			sheet(g, RenderPipelines.GUI_TEXTURED, BODY_DARK).blit(x, y, 0, 0, w, h, pw, ph, BODY_W, BODY_H,
				ARGB.colorFromFloat(BODY_DARKEN * alpha, 0.04F, 0.03F, 0.07F)).submit();

			// Bars too thin for the flow sheets stop here.
			if (thick < LIGHT_FLOOR) {
				// Pops the fill scissor before the early return, so it does not stay active for
				// later GUI drawing.
				g.disableScissor();
				return;
			}

			// Animation runs on clock(), not on the time argument.
			float secs = clock();
			Identifier sheet = round ? FLOW_V : FLOW;
			// These go in as texture width and height: the horizontal sheet is 1024x192 and the
			// vertical one 192x1024.
			int sheetAlong = round ? SHEET_SHORT : SHEET_LONG, sheetAcross = round ? SHEET_LONG : SHEET_SHORT;
			// Example: len 100 samples 120 texels along, and thick 10 samples 27 texels across.
			// The caps are 256 and 32.
			int texAlong = Math.max(1, Math.min(256, Math.round(len * MINIFY_LONG))),
				texAcross = Math.max(1, Math.min(32, Math.round(thick * MINIFY_SHORT)));
			// At 11 texels a second the main offset loops every 512 / 11, about 46.5 s. Vertical
			// bars run it backwards.
			float px = secs * DRIFT_X % LOOP_LONG;
			float along = round ? LOOP_LONG - px : px;
			// The across offset stays in [64, 128).
			float band = LOOP_SHORT + secs * DRIFT_Y % LOOP_SHORT;
			// The pass layer drifts at half speed, in the opposite sense to the main layer.
			float passX = LOOP_LONG - secs * DRIFT_X * 0.5F % LOOP_LONG;
			float passAlong = round ? LOOP_LONG - passX : passX;
			float passY = LOOP_SHORT + (LOOP_SHORT - secs * DRIFT_Y * 0.6F % LOOP_SHORT) % LOOP_SHORT;
			// The pass layer samples about two thirds of the main layer's caps: 170 of 256 and 21
			// of 32.
			int texPassAlong = Math.max(1, Math.min(170, Math.round(len * MINIFY_LONG))),
				texPassAcross = Math.max(1, Math.min(21, Math.round(thick * MINIFY_SHORT)));
			int rest = ARGB.colorFromFloat(UNDER_STRENGTH * alpha, TR, TG, TB);

			// When the loss cuts into the fill, the pass layer is drawn twice. The first draw is
			// clipped to the part before the cut and uses the normal tint.
			if (cut < fill) {
				if (round) g.enableScissor(x, y + h - cut, x + w, y + h);
				else g.enableScissor(x, y, x + cut, y + h);
				sheet(g, RenderPipelines.GUI_TEXTURED, sheet).blit(x, y, round ? passY : passAlong, round ? passAlong : passY, w, h,
					round ? texPassAcross : texPassAlong, round ? texPassAlong : texPassAcross, sheetAlong, sheetAcross, rest).submit();
				g.disableScissor();
				// The part past the cut gets 0.30 * 0.34, about 0.10 strength.
				rest = ARGB.colorFromFloat(UNDER_STRENGTH * DARK_LIGHT * alpha, TR, TG, TB);
				if (round) g.enableScissor(x, y, x + w, y + h - cut);
				else g.enableScissor(x + cut, y, x + w, y + h);
			}
			sheet(g, RenderPipelines.GUI_TEXTURED, sheet).blit(x, y, round ? passY : passAlong, round ? passAlong : passY, w, h,
				round ? texPassAcross : texPassAlong, round ? texPassAlong : texPassAcross, sheetAlong, sheetAcross, rest).submit();
			// Pops only the second scissor, and only when it was pushed. The fill scissor stays
			// until the end.
			if (cut < fill) g.disableScissor();

			GuiQuads main = sheet(g, RenderPipelines.GUI_TEXTURED, sheet);
			// Texels advanced per strip, e.g. texAlong 120 over len 100 gives 1.2.
			float warpStep = (float) texAlong / Math.max(1, len) * SLICE;
			int segment = 0;
			// One SLICE-wide strip at a time, so each strip takes its own sine offset across the
			// bar. Strips cover the whole length, and the scissor trims them to the fill. All
			// strips are batched in main and submitted once.
			for (int i = 0; i < len; i += SLICE, segment++) {
				int cell = Math.min(SLICE, len - i);
				// Strips are laid out from the top for vertical bars, so there the dark strips are
				// the first len - cut.
				boolean cutCell = round ? (i < len - cut) : i >= cut;
				int cellTint = BANDS ? ARGB.colorFromFloat(FLOW_STRENGTH * (cutCell ? DARK_LIGHT : 1F) * alpha, TR, TG, TB) : rest;
				int block = Math.max(1, Math.round(warpStep * cell / SLICE));
				// Offset of up to 6.5 texels, one period along the bar. The phase crawls at 0.055
				// periods a second, about 18 s per cycle.
				float warp = WARP_TEXELS * Mth.sin(((i + cell * 0.5F) / Math.max(1, len) * WARP_WAVES + secs * WARP_SPEED) * (float) Math.PI * 2F);
				float texBase = along + segment * warpStep;
				if (round) main.blit(x, y + i, band + warp, texBase, w, cell, texAcross, block, sheetAlong, sheetAcross, cellTint);
				else main.blit(x + i, y, texBase, band + warp, cell, h, block, texAcross, sheetAlong, sheetAcross, cellTint);
			}
			main.submit();
			g.disableScissor();
		}
	}
}
