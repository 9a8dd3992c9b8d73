/*
 * Turns a list of kinds into a circular drawing centred on the origin, returned as one element
 * list per ring. drawingRings builds each ring with ring and star, taking star figures from STARS
 * for the first and last rings. It then passes all rings to applyBeadLaw, which first gathers
 * seals and lozenges from every ring and then cuts gaps into circles and breaks figures and
 * two-point lines around them. With two or more rings, heartClear cuts the last ring's paths back
 * from a circle just outside ring 1's outer rule, and meet joins cut ends that cross. Stroke sizes
 * come from a role factor times a voice weight, halved with STROKE_W in halfOf or with INK_W in
 * halfInk, and each ink value is a drawn length that totalInk sums.
 */
package com.melvinia.client.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the elements of a layered drawing, one list of elements per ring.
 */
public final class DrawingScore {

    /**
     * Holds only static members, so no instance is made.
     */
    private DrawingScore() {}

    /**
     * voiceOf gives GRAND to the last ring, MID to the one before it and LEG to the rest; DIM is
     * given to script marks.
     */
    public enum Voice { GRAND, MID, LEG, DIM }

    /** Stroke weight factor of a voice. */
    public static double voiceWeight(Voice v) {
        // LEG and DIM both fall to the default, so they share 0.65.
        return switch (v) { case GRAND -> 1.0; case MID -> 0.8; default -> 0.65; };
    }

    /**
     * Declaration order matters: drawingRings indexes STARS by ordinal, so the rows of STARS must
     * follow this order.
     */
    public enum Kind { SUMMON, DRAIN, PENTAGRAM, SOLOMON }

    /**
     * Sealed, so the switch in inkOf covers every element type without a default branch.
     */
    public sealed interface El permits Ring, Path, Loz, Marks, Seal {}

    /**
     * @param r radius
     * @param role stroke role factor
     * @param v voice
     * @param gaps pairs of start/end angles left undrawn
     * @param ink drawn length
     */
    public record Ring(double r, double role, Voice v, double[] gaps, double ink) implements El {}
    /**
     * A polyline; close tells whether the last point joins back to the first, and ink is its drawn
     * length, including the closing edge for closed paths.
     */
    public record Path(double[][] pts, boolean close, double role, Voice v, double ink) implements El {}
    /**
     * A lozenge centred at polar angle angle on radius r; applyBeadLaw uses kLong as the radius of
     * the disc other strokes must keep clear of.
     */
    public record Loz(double angle, double r, double kLong, double role, Voice v) implements El {}
    /**
     * A band of count marks on radius r; what names the kind of marks.
     */
    public record Marks(String what, double r, int count, Voice v, double ink) implements El {}
    /**
     * A seal disc of radius r centred at (x, y).
     */
    public record Seal(double x, double y, double r, Voice v) implements El {}

    /**
     * Any character other than d, a or w yields SUMMON, so unknown input does not fail here.
     */
    public static Kind kindOf(char k) {
        return switch (k) {
            case 'd' -> Kind.DRAIN;
            case 'a' -> Kind.PENTAGRAM;
            case 'w' -> Kind.SOLOMON;
            default -> Kind.SUMMON;
        };
    }

    /** Star figures by kind ordinal and ring count: {points, step, weight in percent}. */
    static final int[][][][] STARS = {
        // SUMMON
        { {}, { {3,1,85} }, { {6,2,85} }, { {9,3,85},{9,4,30} }, { {12,4,85},{12,5,30} } },
        // DRAIN
        { {}, { {7,3,85} }, { {7,2,85},{7,3,30} }, { {14,4,85},{14,6,30} }, { {14,6,85},{14,4,50} } },
        // PENTAGRAM
        { {}, { {5,2,85} }, { {10,4,85} }, { {10,4,85},{10,3,30} }, { {10,4,85},{10,3,50},{10,2,30} } },
        // SOLOMON
        { {}, { {6,2,85} }, { {6,2,85},{6,1,30} }, { {6,2,85},{12,2,50} }, { {6,2,85},{12,2,50},{12,5,30} } },
    };

    /**
     * Role factors multiply a stroke's width; halfOf and halfInk combine them with the voice
     * weight.
     */
    public static final double ROLE_MASTER = 1.0;   // マスターリング(最大)
    public static final double ROLE_FIGURE = 0.85;
    public static final double ROLE_INNER  = 0.5;
    public static final double ROLE_LINE   = 0.3;   // ライン
    public static final double ROLE_SEAL   = 0.5;
    public static final double ROLE_LOZ    = 0.32;

    /**
     * Full stroke width at role 1 and weight 1; halfOf halves it after scaling.
     */
    public static final double STROKE_W = 0.24;

    public static final double CLEAR_MARGIN = 0.035;

    /**
     * Width used by halfInk for the clearance kept around drawn lines.
     */
    public static final double INK_W = 0.17;

    /**
     * Subtracted in connectR so strokes run slightly into a bead, and added in heartClearR to push
     * the heart circle outward.
     */
    public static final double PLANT_DEPTH = 0.02;

    /** Interior angle at a tip of the star polygon {n/step}. */
    static double tipAngle(int n, int step) {
        // For {5/2} this gives pi/5, 36 degrees; for {6/2} it gives pi/3, 60 degrees.
        return Math.PI * (n - 2.0 * step) / n;
    }

    /** Sharp tips are pulled in by one seal radius. */
    static double tipAim(int n, int step) {
        // Tips under 45 degrees return -1, and star subtracts this times the seal radius from the
        // seat radius, so the vertices of {5/2} land one seal radius farther from the centre,
        // while {6/2} at 60 degrees stays on the seat circle.
        return tipAngle(n, step) < Math.PI / 4 ? -1.0 : 0.0;
    }

    /**
     * Keyed by the largest point count on the ring; 0, for a ring without stars, falls into the
     * first case.
     */
    static double sealRadius(int n) { return n <= 5 ? 0.125 : n <= 12 ? 0.115 : 0.110; }
    /**
     * Rings are spaced 1.5 apart: 1.5, 3.0, 4.5, 6.0 for rings 1 to 4.
     */
    public static double ringRadius(int n) { return 1.5 + (n - 1) * 1.5; }
    /**
     * Ring 1 is fixed; for ring 2 the rule is 3.0 + 0.35 = 3.35.
     */
    public static double outerRule(int n)  { return n == 1 ? 1.5 : ringRadius(n) + 0.35; }
    /**
     * For ring 2: 3.35 - 0.19 = 3.16, just inside its outer rule.
     */
    public static double hairline(int n)   { return n == 1 ? 1.3 : outerRule(n) - 0.19; }
    /**
     * For ring 2: 3.0 + 0.04 = 3.04, the circle where star vertices and seals are placed.
     */
    public static double seatRadius(int n) { return n == 1 ? 1.19 : ringRadius(n) + 0.04; }

    /**
     * Valid only for ring index 0 to 4; a larger index throws ArrayIndexOutOfBoundsException.
     */
    static double scriptCount(int n) {
        int[] quota = {0, 60, 120, 150, 180};
        return quota[n];
    }

    /**
     * sphere must hold 1 to 4 kinds: an empty list fails at get(-1), and more than four runs past
     * the STARS and quota tables. The first kind decorates ring 1 and the last decorates ring n;
     * rings between them get only circles, lozenges and script. With a single kind, ring 1 is also
     * ring n and takes the core figure.
     */
    public static List<List<El>> drawingRings(List<Kind> sphere) {
        int n = sphere.size();
        Kind core = sphere.get(n - 1);
        Kind env = sphere.get(0);
        List<List<El>> rings = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            Voice v = voiceOf(i, n);
            // For sphere [DRAIN, SUMMON, PENTAGRAM], ring 1 gets STARS[DRAIN][1], a {7/3} star,
            // and ring 2 gets none.
            int[][] env0 = i == 1 ? STARS[env.ordinal()][1] : new int[][] {};
            // In that example, ring 3 gets STARS[PENTAGRAM][3], a {10/4} and a {10/3} star.
            int[][] stars = i == n ? STARS[core.ordinal()][n] : env0;
            rings.add(ring(stars, i, v));
        }
        // Bead clipping runs first, so the heart cut works on figures already broken at seals.
        rings = applyBeadLaw(rings);
        // Only the last ring is cut around the heart circle, whose radius follows ring 1's outer
        // rule; with one ring the step is skipped.
        if (n >= 2)
            rings.set(n - 1, heartClear(rings.get(n - 1), n));
        return rings;
    }

    /**
     * Elements come out in draw order: outer rule, hairline, star polygons, lozenges, script
     * marks, then seals.
     */
    static List<El> ring(int[][] stars, int ringIdx, Voice v) {
        List<El> out = new ArrayList<>();
        double r = outerRule(ringIdx);
        double inner = hairline(ringIdx);
        double seat = seatRadius(ringIdx);
        // The ink of a full circle is its circumference.
        out.add(new Ring(r, ROLE_MASTER, v, new double[0], 2 * Math.PI * r));
        out.add(new Ring(inner, ringIdx == 1 ? ROLE_SEAL : 0.35, v, new double[0], 2 * Math.PI * inner));
        // n0 is the largest point count among the figures; with no stars it stays 0 and no seals
        // are made.
        int n0 = 0; for (int[] s : stars) n0 = Math.max(n0, s[0]);
        double rSeal = sealRadius(n0);
        double top = -Math.PI / 2;
        // STARS weights are percents, so 85 becomes a role of 0.85.
        for (int[] s : stars) star(out, s[0], s[1], s[2] / 100.0, seat, rSeal, top, v);

        List<Double> seats = new ArrayList<>();
        // Seats use the same evenly spaced angles from top as the vertices of the star with the
        // most points.
        for (int k = 0; k < n0; k++) seats.add(top + 2 * Math.PI * k / n0);
        // Lozenges at the four quarters, unless a seal already sits there
        for (int d = 0; d < 4; d++) {
            double a = top + d * Math.PI / 2;
            boolean hidden = false;
            // With n0 = 6 the seats fall every 60 degrees, hiding the quarters at 0 and 180
            // degrees from top and leaving two lozenges; n0 = 5 hides only the top one, and n0 =
            // 12 hides all four.
            for (double s : seats) if (angleGap(s, a) < 0.12) hidden = true;
            if (hidden) continue;
            // The lozenge at top, d = 0, gets a larger kLong than the other three.
            out.add(new Loz(a, r, d == 0 ? 0.160 : 0.107, ROLE_LOZ, v));
        }
        // Script sits just inside the outer rule and always uses the DIM voice, whatever the
        // ring's voice.
        out.add(new Marks("script", r - 0.095, (int) scriptCount(ringIdx), Voice.DIM, 1.2));
        for (double a : seats) out.add(new Seal(seat * Math.cos(a), seat * Math.sin(a), rSeal, v));
        return out;
    }

    /** Adds the closed polygons of the star {n/st}. */
    static void star(List<El> out, int n, int st, double weight, double seatR, double rSeal, double top, Voice v) {
        // A star {n/st} whose values share a factor splits into g separate polygons of n/g
        // vertices; {6/2} gives two triangles, vertices 0, 2, 4 and 1, 3, 5.
        int g = gcd(n, st), perPoly = n / g;
        double edge = seatR - tipAim(n, st) * rSeal;
        for (int start = 0; start < g; start++) {
            double[][] pts = new double[perPoly][2];
            double len = 0;
            for (int j = 0; j < perPoly; j++) {
                // The long product keeps start + j*st from overflowing int before the remainder is
                // taken.
                double a = top + 2 * Math.PI * ((start + (long) j * st) % n) / n;
                pts[j][0] = edge * Math.cos(a); pts[j][1] = edge * Math.sin(a);
                if (j > 0) len += Math.hypot(pts[j][0] - pts[j-1][0], pts[j][1] - pts[j-1][1]);
            }
            // Adds the closing edge back to the first vertex, so ink is the full perimeter.
            len += Math.hypot(pts[0][0] - pts[perPoly-1][0], pts[0][1] - pts[perPoly-1][1]);
            out.add(new Path(pts, true, weight, v, len));
        }
    }

    /**
     * Euclid's algorithm; gcd(n, 0) is n.
     */
    static int gcd(int a, int b) { return b == 0 ? a : gcd(b, a % b); }

    static double angleGap(double a, double b) {
        // Returns the smallest absolute difference, in 0 to pi. Java's remainder keeps the sign,
        // so 3 pi is added before the second remainder to make it non-negative. For a = 0.1 and b
        // = 2 pi - 0.1 the result is 0.2.
        return Math.abs(((a - b) % (2 * Math.PI) + 3 * Math.PI) % (2 * Math.PI) - Math.PI);
    }

    static double heartClearR(int n) {
        // For n = 3, ring 1 is LEG, giving 1.5 + 0.078 + 0.02 = 1.598.
        return outerRule(1) + halfOf(ROLE_MASTER, voiceOf(1, n)) + PLANT_DEPTH;
    }

    static double heartCut(Path p, int n) {
        // This is the radius heartClear cuts each path at, so a point at this distance marks a cut
        // end.
        return heartClearR(n) + halfOf(p.role(), p.v());
    }

    /** Intersection point of segments ab and cd, or null. */
    static double[] crossing(double[] a, double[] b, double[] c, double[] d) {
        // Solves a + t(b - a) = c + u(d - c) with 2D cross products; t runs along ab and u along
        // cd.
        double rx = b[0] - a[0], ry = b[1] - a[1];
        double sx = d[0] - c[0], sy = d[1] - c[1];
        double den = rx * sy - ry * sx;
        // Parallel or collinear segments report no crossing.
        if (Math.abs(den) < 1e-12) return null;
        double t = ((c[0] - a[0]) * sy - (c[1] - a[1]) * sx) / den;
        double u = ((c[0] - a[0]) * ry - (c[1] - a[1]) * rx) / den;
        // The small tolerances let crossings at the very ends of either segment count.
        if (t < -1e-9 || t > 1 + 1e-9 || u < -1e-9 || u > 1 + 1e-9) return null;
        return new double[] { a[0] + t * rx, a[1] + t * ry };
    }

    static double meetReach(Path A, Path B) {
        // The sum of the two full stroke widths, the farthest apart two cut ends may be and still
        // be joined.
        return 2.0 * (halfOf(A.role(), A.v()) + halfOf(B.role(), B.v()));
    }

    static boolean heartEnd(Path p, double[] e, int n) {
        // Holds only within 1e-9, so it picks out points that heartClear placed on the cut circle.
        return Math.abs(Math.hypot(e[0], e[1]) - heartCut(p, n)) < 1e-9;
    }

    /** Extends cut ends to where they cross a neighbour and joins paths whose ends meet. */
    static List<Path> meet(List<Path> heart, int n) {
        // First pass finds a replacement point for each cut end, second builds the adjusted point
        // lists, third joins pairs whose adjusted ends coincide. Result indexes match heart, with
        // null where a piece was merged into an earlier one.
        int m = heart.size();
        double[][] [] ext = new double[m][2][]; // [i][0/1] = extended start/end point
        for (int i = 0; i < m; i++) {
            Path p = heart.get(i);
            for (int e = 0; e < 2; e++) {
                double[] end = e == 0 ? p.pts()[0] : p.pts()[p.pts().length - 1];
                double[] nb = e == 0 ? p.pts()[1] : p.pts()[p.pts().length - 2];
                // Ends not on the cut circle, such as those left by seal clipping, stay where they
                // are.
                if (!heartEnd(p, end, n)) continue;
                double bestT = Double.MAX_VALUE; double[] best = null;
                for (int j = 0; j < m; j++) {
                    if (j == i) continue;
                    Path q = heart.get(j);
                    for (int s = 0; s + 1 < q.pts().length; s++) {
                        // The crossing must lie on the piece's own end segment, between the end
                        // and its neighbouring point.
                        double[] x = crossing(end, nb, q.pts()[s], q.pts()[s + 1]);
                        if (x == null) continue;
                        double t = Math.hypot(x[0] - end[0], x[1] - end[1]);
                        if (t >= bestT) continue;
                        // A crossing counts only within meetReach of the end, and only if the
                        // other piece also has a cut end within meetReach of it; the nearest such
                        // crossing wins.
                        if (t > meetReach(p, q)) continue;
                        double[] farEnd = q.pts()[0];
                        double[] lastEnd = q.pts()[q.pts().length - 1];
                        boolean fOk = heartEnd(q, farEnd, n) && Math.hypot(farEnd[0] - x[0], farEnd[1] - x[1]) <= meetReach(p, q);
                        boolean lOk = heartEnd(q, lastEnd, n) && Math.hypot(lastEnd[0] - x[0], lastEnd[1] - x[1]) <= meetReach(p, q);
                        if (!fOk && !lOk) continue;
                        bestT = t; best = x;
                    }
                }
                // null leaves this end unchanged.
                ext[i][e] = best;
            }
        }
        double[][] [] eff = new double[m][][];
        for (int i = 0; i < m; i++) {
            // clone copies the outer array, so replacing an end does not change the original
            // path's list.
            double[][] pts = heart.get(i).pts().clone();
            if (ext[i][0] != null) pts[0] = ext[i][0];
            if (ext[i][1] != null) pts[pts.length - 1] = ext[i][1];
            eff[i] = pts;
        }
        List<Path> out = new ArrayList<>();
        for (int i = 0; i < m; i++) out.add(null);
        boolean[] used = new boolean[m];
        for (int i = 0; i < m; i++) {
            if (used[i]) continue;
            Path p = heart.get(i);
            int bi = -1, be = -1, bf = -1; // partner index, end of p, end of partner
            for (int e = 0; e < 2 && bi < 0; e++) {
                double[] pt = ext[i][e]; if (pt == null) continue;
                // Only later pieces are searched, so each pair is found once, from its lower
                // index.
                for (int k = i + 1; k < m && bi < 0; k++) {
                    if (used[k]) continue;
                    for (int f = 0; f < 2; f++) {
                        double[] ot = ext[k][f]; if (ot == null) continue;
                        // Two pieces join when both of their ends were moved to the same crossing
                        // point.
                        if (Math.hypot(ot[0] - pt[0], ot[1] - pt[1]) < 1e-9) { bi = k; be = e; bf = f; break; }
                    }
                }
            }
            // A piece with no partner still becomes an open path, keeping any moved end.
            if (bi < 0) { out.set(i, lineOf(eff[i], p)); continue; }
            List<double[]> chain = new ArrayList<>();
            double[][] A = eff[i], B = eff[bi];
            // A is ordered to finish at its shared end and B to start there; B's copy of the
            // shared point is skipped so it appears once.
            if (be == 1) for (double[] x : A) chain.add(x); else for (int q = A.length - 1; q >= 0; q--) chain.add(A[q]);
            if (bf == 0) for (int q = 1; q < B.length; q++) chain.add(B[q]); else for (int q = B.length - 2; q >= 0; q--) chain.add(B[q]);
            used[i] = true; used[bi] = true;
            // The joined path is stored at the lower index; the partner's slot stays null.
            out.set(i, lineOf(chain.toArray(new double[0][]), p));
        }
        return out;
    }
    static Path lineOf(double[][] pts, Path tmpl) {
        double len = 0;
        for (int i = 1; i < pts.length; i++) len += Math.hypot(pts[i][0] - pts[i - 1][0], pts[i][1] - pts[i - 1][1]);
        // The result is always open, and its ink is recomputed from the points.
        return new Path(pts, false, tmpl.role(), tmpl.v(), len);
    }

    /** Cuts paths away from the heart circle and rejoins the cut ends that meet. */
    static List<El> heartClear(List<El> heart, int n) {
        // Non-path elements and paths that never enter the cut circle keep their places; each cut
        // path is replaced by its pieces, pooled across all paths so meet can join pieces of
        // different figures.
        List<El> kept = new ArrayList<>(heart.size());
        List<Path> pieces = new ArrayList<>();
        List<int[]> marks = new ArrayList<>(); // {position in kept, first piece, piece count}
        for (El el : heart) {
            if (!(el instanceof Path p)) { kept.add(el); continue; }
            // The cut radius grows by the path's half stroke so the stroke's edge, not its centre
            // line, stays outside heartClearR.
            double cut = heartClearR(n) + halfOf(p.role(), p.v());
            int count = p.pts().length;
            // Closed paths include the wrap-around edge from the last point to the first.
            int last = p.close() ? count : count - 1;
            List<double[]> run = new ArrayList<>();
            double len = 0;
            boolean any = false;
            List<Path> own = new ArrayList<>();
            for (int i = 0; i < last; i++) {
                double ax = p.pts()[i][0], ay = p.pts()[i][1];
                double bxx = p.pts()[(i + 1) % count][0], byy = p.pts()[(i + 1) % count][1];
                double segLen = Math.hypot(bxx - ax, byy - ay);
                double[] inT = spanIn(ax, ay, bxx, byy, 0, 0, cut);
                // When the segment enters the circle, the parts before and after the inside span
                // are kept; a zero-length part is dropped by the check below.
                double[][] outT = inT == null ? new double[][] { { 0, 1 } }
                        : new double[][] { { 0, inT[0] }, { inT[1], 1 } };
                if (inT != null) any = true;
                for (double[] iv : outT) {
                    if (iv[1] - iv[0] <= 1e-9) continue;
                    double[] q0 = { ax + (bxx - ax) * iv[0], ay + (byy - ay) * iv[0] };
                    double[] q1 = { ax + (bxx - ax) * iv[1], ay + (byy - ay) * iv[1] };
                    if (!run.isEmpty()) {
                        double[] prev = run.get(run.size() - 1);
                        // A part that starts where the run ended extends it; otherwise the run is
                        // closed off as a piece and a new one starts.
                        if (Math.hypot(prev[0] - q0[0], prev[1] - q0[1]) < 1e-9) { run.add(q1); len += segLen * (iv[1] - iv[0]); continue; }
                        own.add(new Path(run.toArray(new double[0][]), false, p.role(), p.v(), len));
                        run = new ArrayList<>(); len = 0;
                    }
                    run.add(q0); run.add(q1); len += segLen * (iv[1] - iv[0]);
                }
            }
            if (!any) { kept.add(p); continue; }
            if (!run.isEmpty()) own.add(new Path(run.toArray(new double[0][]), false, p.role(), p.v(), len));
            // Records where the pieces belong (before the next kept element) and which slice of
            // pieces they occupy.
            marks.add(new int[] { kept.size(), pieces.size(), own.size() });
            pieces.addAll(own);
        }
        List<Path> joined = meet(pieces, n);
        List<El> out = new ArrayList<>(kept.size() + joined.size());
        int mk = 0;
        // The loop runs to kept.size() so pieces of paths after the last kept element are still
        // emitted.
        for (int k = 0; k <= kept.size(); k++) {
            while (mk < marks.size() && marks.get(mk)[0] == k) {
                int[] mark = marks.get(mk++);
                for (int j = mark[1]; j < mark[1] + mark[2]; j++) {
                    Path q = joined.get(j);
                    // Skips slots emptied by joining and pieces with ink under 0.22.
                    if (q != null && q.ink() >= 0.22) out.add(q);
                }
            }
            if (k < kept.size()) out.add(kept.get(k));
        }
        return out;
    }

    /**
     * For role 1 in the GRAND voice: 0.17 / 2 = 0.085.
     */
    public static double halfInk(double role, Voice v) { return INK_W * role * voiceWeight(v) / 2; }

    static double connectR(double[] bead, double strokeW) {
        // Bead radius plus a line's half width, less PLANT_DEPTH; a 0.125 seal with half width
        // 0.085 gives 0.19.
        return bead[2] + strokeW - PLANT_DEPTH;
    }

    /**
     * For n = 3, ring 3 is GRAND, ring 2 MID, ring 1 LEG; for n = 1, ring 1 is GRAND.
     */
    public static Voice voiceOf(int ringIdx, int n) {
        return ringIdx == n ? Voice.GRAND : ringIdx == n - 1 ? Voice.MID : Voice.LEG;
    }

    public static List<El> drawing(List<Kind> sphere) {
        List<El> all = new ArrayList<>();
        // Flattens the rings in order, ring 1 first.
        for (List<El> ring : drawingRings(sphere)) all.addAll(ring);
        return all;
    }

    public static double totalInk(List<El> els) {
        double s = 0;
        // Loz and Seal add nothing, so the total is the length of rings, paths and marks.
        for (El e : els) s += inkOf(e);
        return s;
    }

    static double inkOf(El e) {
        return switch (e) {
            case Ring r -> r.ink();
            case Path p -> p.ink();
            case Marks m -> m.ink();
            case Loz l -> 0;
            case Seal k -> 0;
        };
    }

    /**
     * For role 1 in the LEG voice: 0.24 * 0.65 / 2 = 0.078.
     */
    public static double halfOf(double role, Voice v) { return STROKE_W * role * voiceWeight(v) / 2; }

    /** Clips rings and lines so they stop short of seals and lozenges. */
    static List<List<El>> applyBeadLaw(List<List<El>> rings) {
        // Beads are gathered from all rings before any clipping, so a seal or lozenge on one ring
        // also clips strokes of another ring that pass near it.
        List<double[]> beads = new ArrayList<>(); // {x, y, r, half}
        List<double[]> seals = new ArrayList<>(); // {x, y, r, half}
        for (List<El> ring : rings) for (El el : ring) {
            if (el instanceof Seal s) {
                double[] b = { s.x(), s.y(), s.r(), halfOf(ROLE_SEAL, s.v()) };
                seals.add(b); beads.add(b);
            } else if (el instanceof Loz lz) {
                // The lozenge's centre is at its angle on its radius, and kLong serves as its disc
                // radius.
                beads.add(new double[] { lz.r() * Math.cos(lz.angle()), lz.r() * Math.sin(lz.angle()),
                        lz.kLong(), halfOf(lz.role(), lz.v()) });
            }
        }
        List<double[]> lineRings = new ArrayList<>(); // {r, half}
        // Each edge of each closed figure, with the figure's clearance half width in the third
        // slot.
        List<double[][]> fedges = new ArrayList<>();   // {a, b, {half, 0}}
        for (List<El> ring : rings) for (El el : ring) {
            if (el instanceof Ring r) lineRings.add(new double[] { r.r(), halfInk(r.role(), r.v()) });
            else if (el instanceof Path p && p.close()) {
                double h = halfInk(p.role(), p.v());
                for (int i = 0, n = p.pts().length; i < n; i++)
                    fedges.add(new double[][] { p.pts()[i], p.pts()[(i + 1) % n], { h, 0 } });
            }
        }
        List<List<El>> out = new ArrayList<>();
        for (List<El> ring : rings) {
            List<El> res = new ArrayList<>();
            for (El el : ring) switch (el) {
                case Ring r -> res.add(clipRing(r, beads));
                // Only two-point open paths are line-clipped; other open paths reach the default
                // and pass through unchanged.
                case Path p when !p.close() && p.pts().length == 2 -> clipOpen(p, seals, lineRings, fedges, res);
                // Closed figures are clipped against seals only, not lozenges.
                case Path p when p.close() -> clipFigure(p, seals, res);
                default -> res.add(el);
            }
            out.add(res);
        }
        return out;
    }

    /** Adds an angular gap to the ring for every bead it passes through. */
    static Ring clipRing(Ring r, List<double[]> beads) {
        double hr = halfInk(r.role(), r.v());
        List<double[]> iv = new ArrayList<>();
        // Existing gaps are kept and new ones appended; overlapping gaps are not merged, and their
        // angles may fall outside -pi to pi.
        for (int i = 0; i + 1 < r.gaps().length; i += 2) iv.add(new double[] { r.gaps()[i], r.gaps()[i + 1] });
        for (double[] b : beads) {
            double d = Math.hypot(b[0], b[1]);
            double reach = connectR(b, hr);
            // Skips beads at the centre, where the bearing is undefined, and beads too far from
            // the circle to touch the stroke.
            if (d < 1e-9 || Math.abs(d - r.r()) > reach) continue;
            double c = Math.atan2(b[1], b[0]);
            // The law of cosines gives the half angle where the circle lies exactly reach from the
            // bead centre; the clamp guards rounding past plus or minus one. A 0.160 lozenge on
            // the 3.35 rule with reach 0.225 gives about 0.067 radians.
            double da = Math.acos(Math.max(-1, Math.min(1, (r.r() * r.r() + d * d - reach * reach) / (2 * r.r() * d))));
            iv.add(new double[] { c - da, c + da });
        }
        double[] flat = new double[iv.size() * 2];
        for (int i = 0; i < iv.size(); i++) { flat[i*2] = iv.get(i)[0]; flat[i*2+1] = iv.get(i)[1]; }
        return new Ring(r.r(), r.role(), r.v(), flat, r.ink());
    }

    /** Trims a two-point line so it starts outside the seals and ends before seals and figure edges. */
    static void clipOpen(Path p, List<double[]> seals, List<double[]> lines, List<double[][]> fedges, List<El> res) {
        // range holds the kept start and end parameters along the line.
        double hr = halfInk(p.role(), p.v());
        double ax = p.pts()[0][0], ay = p.pts()[0][1], bx = p.pts()[1][0], by = p.pts()[1][1];
        double[] range = { 0, 1 };
        // Three passes, because moving the start out of one seal may leave it inside another.
        for (int it = 0; it < 3; it++) for (double[] b : seals) {
            double reach = connectR(b, hr);
            if (distAt(ax, ay, bx, by, range[0], b) < reach)
                range[0] = exitT(ax, ay, bx, by, range[0], b, reach);
        }
        for (double[] b : seals) {
            double reach = connectR(b, hr);
            // The end moves back to where the line first comes within reach of any seal after the
            // start.
            double t = entryT(ax, ay, bx, by, range[0], 1, t2 -> distAt(ax, ay, bx, by, t2, b) - reach);
            if (t < range[1]) range[1] = t;
        }
        for (double[][] e : fedges) {
            double ux = e[1][0] - e[0][0], uy = e[1][1] - e[0][1];
            double uu = ux * ux + uy * uy;
            if (uu < 1e-12) continue;
            double nx = -uy / Math.sqrt(uu), ny = ux / Math.sqrt(uu); // unit normal of the edge
            double x0 = ax + (bx - ax) * range[0], y0 = ay + (by - ay) * range[0];
            // s records which side of the edge's line the start is on; a start lying exactly on
            // the line skips the edge.
            double d0 = (x0 - e[0][0]) * nx + (y0 - e[0][1]) * ny; // side of the edge the line starts on
            double s = Math.signum(d0);
            if (s == 0) continue;
            // Clearance from the edge is the edge's half width plus the line's, less PLANT_DEPTH,
            // kept above zero.
            double g = Math.max(0.0001, connectR(new double[] { e[0][0], e[0][1], e[2][0] }, hr));
            double t = entryT(ax, ay, bx, by, range[0], 1, t2 -> {
                double x = ax + (bx - ax) * t2, y = ay + (by - ay) * t2;
                double along = ((x - e[0][0]) * ux + (y - e[0][1]) * uy) / uu;
                if (along < 0 || along > 1) return 1; // beside the edge, not across it
                // Turns negative once the line comes within g of the edge on its own side or
                // crosses it.
                return s * ((x - e[0][0]) * nx + (y - e[0][1]) * ny) - g;
            });
            if (t < range[1]) range[1] = t;
        }
        double len = Math.hypot(bx - ax, by - ay) * (range[1] - range[0]);
        // A line shorter than 0.22 after trimming is dropped.
        if (len < 0.22) return;
        res.add(new Path(new double[][] {
                { ax + (bx - ax) * range[0], ay + (by - ay) * range[0] },
                { ax + (bx - ax) * range[1], ay + (by - ay) * range[1] } }, false, p.role(), p.v(), len));
    }

    /**
     * A signed gap along the line; negative means too close.
     */
    private interface Gap { double at(double t); }

    /** First t in [t1, t2] where the gap turns negative, refined by bisection; t2 if none. */
    static double entryT(double ax, double ay, double bx, double by, double t1, double t2, Gap f) {
        // Samples 64 evenly spaced points after t1, without testing t1 itself. At the first
        // negative sample, 20 halvings narrow the change between it and the previous sample, and
        // the lower end is returned; over [0, 1] the final interval is 1/64/2^20.
        int n = 64;
        double prev = t1;
        for (int i = 1; i <= n; i++) {
            double t = t1 + (t2 - t1) * i / n;
            if (f.at(t) < 0) {
                double lo = prev, hi = t;
                for (int k = 0; k < 20; k++) {
                    double m = (lo + hi) / 2;
                    if (f.at(m) < 0) hi = m; else lo = m;
                }
                return lo;
            }
            prev = t;
        }
        return t2;
    }
    /**
     * Coarse: returns the first of 64 steps past t1 that is at least reach from the bead, with no
     * refinement, or 1 if no step is.
     */
    static double exitT(double ax, double ay, double bx, double by, double t1, double[] b, double reach) {
        int n = 64;
        for (int i = 1; i <= n; i++) {
            double t = t1 + (1 - t1) * i / n;
            if (distAt(ax, ay, bx, by, t, b) >= reach) return t;
        }
        return 1;
    }
    static double distAt(double ax, double ay, double bx, double by, double t, double[] b) {
        // Distance from the point at parameter t on ab to the bead centre.
        return Math.hypot(ax + (bx - ax) * t - b[0], ay + (by - ay) * t - b[1]);
    }

    /** Breaks a closed figure where it passes through seals, keeping the visible runs. */
    static void clipFigure(Path p, List<double[]> seals, List<El> res) {
        double hr = halfInk(p.role(), p.v());
        List<double[]> disc = new ArrayList<>();
        // Each seal's disc radius is grown by the figure's clearance half width through connectR.
        for (double[] b : seals) disc.add(new double[] { b[0], b[1], connectR(b, hr) });
        int n = p.pts().length;
        List<List<double[]>> edges = new ArrayList<>(); // visible parameter ranges per edge
        boolean any = false;
        for (int i = 0; i < n; i++) {
            double ax = p.pts()[i][0], ay = p.pts()[i][1], bx = p.pts()[(i + 1) % n][0], by = p.pts()[(i + 1) % n][1];
            List<double[]> hit = new ArrayList<>();
            for (double[] b : disc) {
                double[] iv = spanIn(ax, ay, bx, by, b[0], b[1], b[2]);
                if (iv != null && iv[1] - iv[0] > 1e-7) hit.add(iv);
            }
            // Sorting lets one sweep collect the visible gaps, and taking the max of t handles
            // overlapping hidden spans.
            hit.sort((u, v) -> Double.compare(u[0], v[0]));
            double t = 0;
            List<double[]> vis = new ArrayList<>();
            for (double[] iv : hit) {
                if (iv[0] > t) vis.add(new double[] { t, iv[0] });
                t = Math.max(t, iv[1]); any = true;
            }
            if (t < 1) vis.add(new double[] { t, 1 });
            edges.add(vis);
        }
        // A figure no seal touches stays whole and closed.
        if (!any) { res.add(p); return; }
        List<Path> pieces = new ArrayList<>();
        List<double[]> run = null; double len = 0;
        for (int i = 0; i < n; i++) {
            double ax = p.pts()[i][0], ay = p.pts()[i][1], bx = p.pts()[(i + 1) % n][0], by = p.pts()[(i + 1) % n][1];
            double L = Math.hypot(bx - ax, by - ay);
            for (double[] iv : edges.get(i)) {
                double[] q0 = { ax + (bx - ax) * iv[0], ay + (by - ay) * iv[0] };
                double[] q1 = { ax + (bx - ax) * iv[1], ay + (by - ay) * iv[1] };
                if (run == null) { run = new ArrayList<>(); len = 0; }
                // A range that starts where the run ended, as at an unhidden vertex, extends the
                // run.
                if (!run.isEmpty()) {
                    double[] last = run.get(run.size() - 1);
                    if (Math.hypot(last[0] - q0[0], last[1] - q0[1]) < 1e-9) { run.add(q1); len += L * (iv[1] - iv[0]); continue; }
                    pieces.add(new Path(run.toArray(new double[0][]), false, p.role(), p.v(), len));
                    run = new ArrayList<>(); len = 0;
                }
                run.add(q0); run.add(q1); len += L * (iv[1] - iv[0]);
            }
        }
        if (run != null && !run.isEmpty()) {
            // The last run continues into the first one across the figure's closing vertex
            if (!pieces.isEmpty()) {
                Path first = pieces.get(0);
                double[] last = run.get(run.size() - 1);
                // They match when the last edge is visible up to vertex 0 and edge 0 is visible
                // from it; the shared point is kept once and the two inks add.
                if (Math.hypot(last[0] - first.pts()[0][0], last[1] - first.pts()[0][1]) < 1e-9) {
                    run.remove(run.size() - 1);
                    for (double[] x : first.pts()) run.add(x);
                    pieces.set(0, new Path(run.toArray(new double[0][]), false, p.role(), p.v(), first.ink() + len));
                    run = null;
                }
            }
            if (run != null) pieces.add(new Path(run.toArray(new double[0][]), false, p.role(), p.v(), len));
        }
        // Pieces with ink under 0.22 are dropped.
        for (Path piece : pieces) if (piece.ink() >= 0.22) res.add(piece);
    }

    /** Parameter range of segment ab inside the circle (c, r), or null if it misses. */
    static double[] spanIn(double ax, double ay, double bx, double by, double cx, double cy, double r) {
        // Solves |a + t(b - a) - c|^2 = r^2 as a quadratic in t; its roots bound the inside span,
        // clipped to 0 to 1.
        double dx = bx - ax, dy = by - ay, fx = ax - cx, fy = ay - cy;
        double a = dx * dx + dy * dy, b = 2 * (fx * dx + fy * dy), c = fx * fx + fy * fy - r * r;
        double disc = b * b - 4 * a * c;
        // A negative discriminant means the line misses the circle; a == 0 means a zero-length
        // segment.
        if (disc < 0 || a == 0) return null;
        double sq = Math.sqrt(disc);
        double t1 = (-b - sq) / (2 * a), t2 = (-b + sq) / (2 * a);
        // The span lies wholly before a or after b; a segment wholly inside gives {0, 1}.
        if (t2 <= 0 || t1 >= 1) return null;
        return new double[] { Math.max(0, t1), Math.min(1, t2) };
    }
}
