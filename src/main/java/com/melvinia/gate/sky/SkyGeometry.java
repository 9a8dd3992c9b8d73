/*
 * Turns one sky piece into a flat array of sphere-projected quads for drawing. cut covers the
 * bounding box of the piece's polygon (ta, tb) with square cells. Cells whose four corners all
 * pass inside are kept whole; the rest are clipped against each polygon edge by clip. Each
 * surviving polygon is fanned into triangles stored as four-vertex quads, with each vertex mapped
 * to the plane point c + u*e1 + v*e2, rescaled to length rd. Alongside, a per-quad bounding cap is
 * recorded, and both arrays are trimmed to their used length in the returned Mesh.
 */
package com.melvinia.gate.sky;

import java.util.Arrays;

/**
 * Cuts a sky piece's footprint into sphere quads: a grid of cells over the piece's plane,
 * clipped to its polygon, projected onto the sphere of radius {@code rd}.
 */
public final class SkyGeometry {

    /**
     * The horizontal and vertical extents picture coordinates are normalised by when
     * mapping a piece's footprint to texture coordinates.
     */
    public static final float TAN_X = 2.5389295f;
    public static final float TAN_Y = 1.4281478f;
    /**
     * Lower bound on the picture zoom factor angle in cut, applied before the piece's mscale
     * multiplies it.
     */
    private static final float SHRINK = 2.7f;

    private SkyGeometry() {}

    /**
     * v and bound stay parallel, 20 floats per quad in v and 5 per quad in bound, so quad q's cap
     * starts at bound[q*5].
     */
    public static final class Mesh {
        /** x y z u v per vertex, four vertices per quad. */
        public final float[] v;
        /** Per quad: unit bounding-cap x y z, cos(radius), sin(radius) — the frustum cull. */
        public final float[] bound;

        Mesh(float[] v, float[] bound) {
            this.v = v;
            this.bound = bound;
        }

        public int quads() {
            // Four vertices of five floats each make 20 floats per quad.
            return v.length / 20;
        }
    }

    /**
     * The square grid a shard is cut into: the cell size is the span divided by the
     * divisor, clamped between the minimum and maximum, separately for pictures and
     * plain pieces.
     */
    public record Cells(float pictureDiv, float pictureMin, float pictureMax, float plainDiv, float plainMin,
            float plainMax) {
    }

    /** The production grid. */
    public static final Cells PRODUCTION = new Cells(3.0f, 0.07f, 0.09f, 1.5f, 0.08f, 0.1f);

    /** Cut one shard into sphere quads. */
    public static Mesh cut(SkyPiece p) { return cut(p, PRODUCTION); }

    /**
     * Works in the piece's plane coordinates; inside and clip both count a non-negative cross
     * product as inside, so the polygon's interior must lie left of each edge in ta, tb order.
     */
    public static Mesh cut(SkyPiece p, Cells cells) {
        // A negative world index marks a plain piece, which gets a gradient texture coordinate
        // instead of a picture lookup.
        boolean plain = p.world < 0;
        float mna = 1e9f, mxa = -1e9f, mnb = 1e9f, mxb = -1e9f;
        for (int i = 0; i < p.n; i++) {
            mna = Math.min(mna, p.ta[i]); mxa = Math.max(mxa, p.ta[i]);
            mnb = Math.min(mnb, p.tb[i]); mxb = Math.max(mxb, p.tb[i]);
        }
        float span = Math.max(mxa - mna, mxb - mnb);
        // Zoom for picture lookups: 1.404 / span clamped to [2.7, 5.94], then scaled by mscale;
        // span 0.5 gives 2.808, span 0.2 gives 7.02 clamped to 5.94, and the 1e-4 floor keeps a
        // zero span from dividing by zero.
        float angle = Math.max(SHRINK,
                Math.min(5.94f, 1.4039999f / Math.max(span, 1e-4f))) * p.mscale;
        float cr = (float) Math.cos(p.rot), sr = (float) Math.sin(p.rot);
        // Cell size scales with the piece's span, clamped per kind of piece.
        float cell;
        if (plain) {
            cell = Math.max(cells.plainMin(), Math.min(cells.plainMax(), span / cells.plainDiv()));
        } else {
            cell = Math.max(cells.pictureMin(), Math.min(cells.pictureMax(), span / cells.pictureDiv()));
        }
        // Picture with extents 0.2 x 0.1: 0.2 / 3 = 0.067 is raised to 0.07, so nu = ceil(2.86) =
        // 3 and nv = ceil(1.43) = 2; each axis gets at least one cell even at zero extent.
        int nu = Math.max(1, (int) Math.ceil((mxa - mna) / cell));
        int nv = Math.max(1, (int) Math.ceil((mxb - mnb) / cell));
        // Initial capacity is capped at 4096 cells' worth; the doubling checks below grow both
        // arrays when more quads are emitted.
        float[] vv = new float[Math.min(nu * nv, 4096) * 20 + 64];
        float[] bb = new float[(Math.min(nu * nv, 4096) * 5) + 16];
        int vc = 0;
        // Rows are plane u, plane v, texture u, texture v and a fifth channel interpolated with
        // the rest; poly and tmp swap after every clip pass so the latest result is in poly.
        float[][] poly = new float[5][24], tmp = new float[5][24];
        for (int iv = 0; iv < nv; iv++) {
            for (int iu = 0; iu < nu; iu++) {
                float u0 = mna + iu * cell, v0 = mnb + iv * cell, u1 = u0 + cell, v1 = v0 + cell;
                float[] cu = { u0, u1, u1, u0 }, cvv = { v0, v0, v1, v1 };
                int n = 4;
                for (int c = 0; c < 4; c++) {
                    poly[0][c] = cu[c];
                    poly[1][c] = cvv[c];
                    if (plain) {
                        // Texture u is the corner's position across the piece's vertical extent,
                        // clamped to [0,1], or 0.5 when that extent is zero.
                        poly[2][c] = mxb > mnb ? Math.max(0f, Math.min(1f, (cvv[c] - mnb) / (mxb - mnb))) : 0.5f;
                        poly[3][c] = 0f;
                    } else {
                        // Rotate the corner by rot, scale by angle and offset by (ox, oy) in units
                        // of TAN_X, TAN_Y; dividing back and clamping gives [-1,1], mapped to
                        // [0,1] with v flipped, so X = 0 gives 0.5 and Y = TAN_Y gives 0.
                        float X = p.ox * TAN_X + angle * (cr * cu[c] - sr * cvv[c]);
                        float Y = p.oy * TAN_Y + angle * (sr * cu[c] + cr * cvv[c]);
                        poly[2][c] = (Math.max(-1f, Math.min(1f, X / TAN_X)) + 1f) * 0.5f;
                        poly[3][c] = (1f - Math.max(-1f, Math.min(1f, Y / TAN_Y))) * 0.5f;
                    }
                    poly[4][c] = 0f;
                }
                // Fast path: a cell entirely inside the footprint needs no clip — the
                // four corner tests settle it.
                boolean allIn = true;
                for (int c = 0; c < 4 && allIn; c++) allIn = inside(p, poly[0][c], poly[1][c]);
                if (!allIn) {
                    // Clip against each polygon edge in turn, stopping early once nothing is left.
                    for (int e = 0; e < p.n && n > 0; e++) {
                        int e2 = e + 1 == p.n ? 0 : e + 1;
                        n = clip(poly, n, tmp, p.ta[e], p.tb[e], p.ta[e2], p.tb[e2]);
                        float[][] t = poly; poly = tmp; tmp = t;
                    }
                    // Fewer than three vertices means the cell missed the footprint or only
                    // touched its boundary.
                    if (n < 3) continue;
                }
                // Fan from vertex 0: n vertices give n - 2 triangles, each written as a quad whose
                // fourth vertex repeats the third.
                for (int t0 = 1; t0 + 1 < n; t0++) {
                    if (vc + 20 > vv.length) vv = Arrays.copyOf(vv, vv.length * 2);
                    if (((vc / 20) + 1) * 5 > bb.length) bb = Arrays.copyOf(bb, bb.length * 2);
                    int tri = vc;
                    for (int k : new int[] { 0, t0, t0 + 1, t0 + 1 }) {
                        float wx = p.c[0] + poly[0][k] * p.e1[0] + poly[1][k] * p.e2[0],
                                wy = p.c[1] + poly[0][k] * p.e1[1] + poly[1][k] * p.e2[1],
                                wz = p.c[2] + poly[0][k] * p.e1[2] + poly[1][k] * p.e2[2];
                        // Pushes the plane point along its ray from the origin onto the sphere of
                        // radius rd.
                        float s = p.rd / (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
                        vv[vc++] = wx * s;
                        vv[vc++] = wy * s;
                        vv[vc++] = wz * s;
                        vv[vc++] = poly[2][k];
                        vv[vc++] = poly[3][k];
                    }
                    // Bounding cap of this triangle's direction cone, in unit directions.
                    float ax = 0, ay = 0, az = 0;
                    // The axis is the normalised sum of the four unit directions, so the repeated
                    // vertex weighs twice; cosr then becomes the smallest cosine between axis and
                    // any vertex, the cap's angular radius.
                    for (int k = 0; k < 4; k++) {
                        float dx = vv[tri + k * 5], dy = vv[tri + k * 5 + 1], dz = vv[tri + k * 5 + 2];
                        float inv = 1f / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                        ax += dx * inv;
                        ay += dy * inv;
                        az += dz * inv;
                    }
                    float il = 1f / (float) Math.sqrt(ax * ax + ay * ay + az * az);
                    ax *= il;
                    ay *= il;
                    az *= il;
                    float cosr = 1f;
                    for (int k = 0; k < 4; k++) {
                        float dx = vv[tri + k * 5], dy = vv[tri + k * 5 + 1], dz = vv[tri + k * 5 + 2];
                        cosr = Math.min(cosr, (ax * dx + ay * dy + az * dz)
                                / (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
                    }
                    bb[(tri / 20) * 5] = ax;
                    bb[(tri / 20) * 5 + 1] = ay;
                    bb[(tri / 20) * 5 + 2] = az;
                    bb[(tri / 20) * 5 + 3] = cosr;
                    // The max keeps rounding from taking the square root of a negative number.
                    bb[(tri / 20) * 5 + 4] = (float) Math.sqrt(Math.max(0f, 1f - cosr * cosr));
                }
            }
        }
        // Trim both arrays to what was written, five bound floats per emitted quad.
        return new Mesh(Arrays.copyOf(vv, vc), Arrays.copyOf(bb, (vc / 20) * 5));
    }

    /**
     * Inside means on or left of every edge, so boundary points count as inside a counterclockwise
     * convex polygon.
     */
    private static boolean inside(SkyPiece p, float u, float v) {
        for (int e = 0; e < p.n; e++) {
            int e2 = e + 1 == p.n ? 0 : e + 1;
            if ((p.ta[e2] - p.ta[e]) * (v - p.tb[e]) - (p.tb[e2] - p.tb[e]) * (u - p.ta[e]) < 0f) return false;
        }
        return true;
    }

    /**
     * Clips the n-vertex polygon in src against the line a to b into dst and returns the new
     * count; vertices on or left of the line are kept.
     */
    private static int clip(float[][] src, int n, float[][] dst, float ax, float ay, float bx, float by) {
        int m = 0;
        float ex = bx - ax, ey = by - ay;
        for (int e = 0; e < n; e++) {
            int e2 = e + 1 == n ? 0 : e + 1;
            float ds = ex * (src[1][e] - ay) - ey * (src[0][e] - ax);
            float de = ex * (src[1][e2] - ay) - ey * (src[0][e2] - ax);
            boolean si = ds >= 0f, ei = de >= 0f;
            if (si) {
                for (int k = 0; k < 5; k++) dst[k][m] = src[k][e];
                m++;
            }
            if (si != ei) {
                // Fraction along the edge where the signed distance hits zero, applied to all five
                // rows: ds = 2, de = -2 gives 0.5, the midpoint.
                float tt = ds / (ds - de);
                for (int k = 0; k < 5; k++) dst[k][m] = src[k][e] + tt * (src[k][e2] - src[k][e]);
                m++;
            }
        }
        return m;
    }
}
