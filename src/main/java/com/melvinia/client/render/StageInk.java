/*
 * Writes flat, colored geometry into a vertex consumer as quads of four transformed vertices, each
 * vertex with its own packed color whose top byte is alpha. Every shape builder (disc, ribbon,
 * ring, diamond) goes through cquad. Feathered shapes pair a solid core with quads whose outer
 * vertices keep the RGB but have zero alpha, so interpolation fades them out.
 */
package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Shared flat colored quad emission helpers; feathered edges fade to zero alpha. */
public final class StageInk {
	private StageInk() {
	}

	/**
	 * Emits the four corners in the order given, each with its own color, so callers choose the
	 * winding and any per-corner gradient.
	 */
	public static void cquad(VertexConsumer b, Matrix4f m, float ax, float ay, float az, int ac,
			float bx, float by, float bz, int bc, float cx, float cy, float cz, int cc,
			float dx, float dy, float dz, int dc) {
		b.addVertex(m, ax, ay, az).setColor(ac);
		b.addVertex(m, bx, by, bz).setColor(bc);
		b.addVertex(m, cx, cy, cz).setColor(cc);
		b.addVertex(m, dx, dy, dz).setColor(dc);
	}

	/**
	 * Scales only the alpha byte by factor clamped to [0,1], truncating the result, and keeps the
	 * RGB bits. The unsigned shift keeps alphas above 127 positive. Example: alpha 0xFF with
	 * factor 0.5 gives (int)127.5 = 127, factor 2 acts as 1, and -1 acts as 0.
	 */
	public static int fade(int packed, float factor) {
		int alpha = (int) ((packed >>> 24) * Mth.clamp(factor, 0f, 1f));
		return (alpha << 24) | (packed & 0xFFFFFF);
	}

	/**
	 * Fills a disc around the origin of m as 20 wedge quads whose two inner corners both sit at
	 * the center, so each quad is really a triangle. The center has the full color and the rim has
	 * the same RGB at zero alpha, which gives a radial fade.
	 */
	public static void groundDisc(VertexConsumer b, Matrix4f m, float radius, float y, int packed) {
		int edge = packed & 0xFFFFFF;
		int steps = 20;
		for (int i = 0; i < steps; i++) {
			// Wedge i spans i/20 to (i+1)/20 of a full turn; for example i=0 covers 0 to 18
			// degrees.
			double a0 = i / (double) steps * Math.PI * 2.0;
			double a1 = (i + 1) / (double) steps * Math.PI * 2.0;
			cquad(b, m,
					0f, y, 0f, packed,
					0f, y, 0f, packed,
					(float) Math.cos(a1) * radius, y, (float) Math.sin(a1) * radius, edge,
					(float) Math.cos(a0) * radius, y, (float) Math.sin(a0) * radius, edge);
		}
	}

	/**
	 * Draws a straight band in the XZ plane from a to b at height y: a solid core extending width
	 * on each side of the line, plus one feather strip per side out to width+feather, where alpha
	 * reaches zero.
	 */
	public static void ribbon(VertexConsumer b, Matrix4f m, float ax, float az, float bx, float bz,
			float width, float feather, float y, int packed) {
		float dx = bx - ax, dz = bz - az;
		// Length is floored at 0.001, so coincident endpoints give a zero normal and zero-area
		// quads instead of a division by zero.
		float len = Math.max(0.001f, (float) Math.sqrt(dx * dx + dz * dz));
		// (-dz, dx)/len is the unit perpendicular in XZ; for example a->b along +X gives the
		// normal (0, 1), pointing toward +Z.
		float nx = -dz / len, nz = dx / len;
		int edge = packed & 0xFFFFFF;
		float out = width + feather;
		cquad(b, m,
				ax + nx * width, y, az + nz * width, packed,
				bx + nx * width, y, bz + nz * width, packed,
				bx - nx * width, y, bz - nz * width, packed,
				ax - nx * width, y, az - nz * width, packed);
		cquad(b, m,
				ax + nx * out, y, az + nz * out, edge,
				bx + nx * out, y, bz + nz * out, edge,
				bx + nx * width, y, bz + nz * width, packed,
				ax + nx * width, y, az + nz * width, packed);
		cquad(b, m,
				ax - nx * width, y, az - nz * width, packed,
				bx - nx * width, y, bz - nz * width, packed,
				bx - nx * out, y, bz - nz * out, edge,
				ax - nx * out, y, az - nz * out, edge);
	}

	/**
	 * Draws a flat annulus arc around the origin: a core from radius-width to radius+width, with
	 * inner and outer feather strips of size feather that fade to zero alpha. arc is the drawn
	 * fraction of the circle.
	 */
	public static void ringStrip(VertexConsumer b, Matrix4f m, float radius, float width,
			float feather, float y, float arc, int packed) {
		int segments = 64;
		// The circle is split into 64 segments and a prefix of at least 2 is drawn, truncated to
		// whole segments; arc 0.25 gives 16, and arc 0 still gives 2.
		int visible = Math.max(2, (int) (segments * Mth.clamp(arc, 0f, 1f)));
		int edge = packed & 0xFFFFFF;
		float outer = width + feather;
		// visible+1 boundary angles are precomputed so neighbouring segments share exact
		// endpoints.
		float[] c = new float[visible + 1], s = new float[visible + 1];
		for (int i = 0; i <= visible; i++) {
			// Angles start at -pi/2, so the arc begins at (0, -radius) on the -Z side and turns
			// toward +X as i grows.
			double a = -Math.PI / 2.0 + i / (double) segments * Math.PI * 2.0;
			c[i] = (float) Math.cos(a);
			s[i] = (float) Math.sin(a);
		}
		for (int i = 0; i < visible; i++) {
			// Inner feather strip, fading inward.
			cquad(b, m,
					c[i] * (radius - outer), y, s[i] * (radius - outer), edge,
					c[i + 1] * (radius - outer), y, s[i + 1] * (radius - outer), edge,
					c[i + 1] * (radius - width), y, s[i + 1] * (radius - width), packed,
					c[i] * (radius - width), y, s[i] * (radius - width), packed);
			cquad(b, m,
					c[i] * (radius - width), y, s[i] * (radius - width), packed,
					c[i + 1] * (radius - width), y, s[i + 1] * (radius - width), packed,
					c[i + 1] * (radius + width), y, s[i + 1] * (radius + width), packed,
					c[i] * (radius + width), y, s[i] * (radius + width), packed);
			// Outer feather strip, fading outward.
			cquad(b, m,
					c[i] * (radius + width), y, s[i] * (radius + width), packed,
					c[i + 1] * (radius + width), y, s[i + 1] * (radius + width), packed,
					c[i + 1] * (radius + outer), y, s[i + 1] * (radius + outer), edge,
					c[i] * (radius + outer), y, s[i] * (radius + outer), edge);
		}
	}

	/**
	 * A square turned 45 degrees, with corners at distance radius along X and Z from (cx, cz), in
	 * one solid color and without feathering.
	 */
	public static void flatDiamond(VertexConsumer b, Matrix4f m, float cx, float cz, float radius,
			float y, int packed) {
		cquad(b, m,
				cx, y, cz - radius, packed,
				cx + radius, y, cz, packed,
				cx, y, cz + radius, packed,
				cx - radius, y, cz, packed);
	}
}
