/*
 * Computes End terrain noise on the client. Islands gives a height field from 2D simplex noise
 * sampled on an 8-block grid, seeded through its own LegacyRandomSource. Blended mixes two
 * 16-octave Perlin limit noises, with an 8-octave main noise deciding the blend. Both noise kinds
 * share the GRADIENT table and dot helper. The exact order and count of random draws in every
 * constructor fixes the output, so reordering any draw changes the terrain.
 */
package com.melvinia.client;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

// End terrain noise: island height field plus blended limit/main octave noise.
final class EndNoise {

    private EndNoise() {}

    /** End island height field. */
    static final class Islands {
        private final Simplex islandNoise;

        Islands(long seed) {
            RandomSource r = new LegacyRandomSource(seed);
            // The island noise is built from the stream after 17292 draws; changing this count
            // moves every island.
            r.consumeCount(17292);
            islandNoise = new Simplex(r);
        }

        /** (getHeightValue(x / 8, z / 8) - 8) / 128. */
        double compute(int x, int z) {
            // Java division truncates toward zero, so x=100, z=-20 sample (12, -2). The clamp to
            // [-100, 80] keeps the result in [-0.84375, 0.5625].
            return (getHeightValue(islandNoise, x / 8, z / 8) - 8.0) / 128.0;
        }

        private static float getHeightValue(Simplex noise, int chunkX, int chunkZ) {
            // Rings are pairs of grid cells; for negative coordinates the section is 0 or -1,
            // because % keeps the sign.
            int ringX = chunkX / 2, ringZ = chunkZ / 2;
            int sectionX = chunkX % 2, sectionZ = chunkZ % 2;
            // The base falls 8 per unit of distance from the origin: cell (3, 4) lies at distance
            // 5 and gets 60.
            float value = 100.0F - Mth.sqrt(chunkX * chunkX + chunkZ * chunkZ) * 8.0F;
            for (int rx = -12; rx <= 12; rx++) {
                for (int rz = -12; rz <= 12; rz++) {
                    long x = (long) (ringX + rx), z = (long) (ringZ + rz);
                    // Only cells more than 64 from the origin (x²+z² > 4096) whose noise is below
                    // -0.9 hold an island, so the central area keeps just the base falloff.
                    if (x * x + z * z > 4096L && noise.getValue(x, z) < -0.9F) {
                        // Each island cell gets a falloff steepness in [9, 22), derived from its
                        // own coordinates.
                        float abs = (Mth.abs(x) * 3439.0F + Mth.abs(z) * 147.0F) % 13.0F + 9.0F;
                        float nx = (float) (sectionX - rx * 2), nz = (float) (sectionZ - rz * 2);
                        float candidate = 100.0F - Mth.sqrt(nx * nx + nz * nz) * abs;
                        // The highest island around the cell wins, and the base value acts as the
                        // floor.
                        if (candidate > value) value = candidate;
                    }
                }
            }
            return Mth.clamp(value, -100.0F, 80.0F);
        }
    }

    /** Blended noise over minLimit/maxLimit/main octaves; compute() samples it. */
    static final class Blended {
        private final Improved[] minLimitNoise;
        private final Improved[] maxLimitNoise;
        private final Improved[] mainNoise;
        private final double xzMultiplier;
        private final double yMultiplier;
        private final double xzFactor;
        private final double yFactor;
        private final double smearScaleMultiplier;

        /**
         * The min, max and main octaves draw from r in that order, so the order of these calls
         * must stay.
         */
        Blended(RandomSource r, double xzScale, double yScale, double xzFactor, double yFactor, double smearScaleMultiplier) {
            this.minLimitNoise = legacyOctaves(r, 16);
            this.maxLimitNoise = legacyOctaves(r, 16);
            this.mainNoise = legacyOctaves(r, 8);
            this.xzFactor = xzFactor;
            this.yFactor = yFactor;
            this.smearScaleMultiplier = smearScaleMultiplier;
            // The scale arguments multiply a fixed 684.412 base frequency.
            this.xzMultiplier = 684.412 * xzScale;
            this.yMultiplier = 684.412 * yScale;
        }

        private static Improved[] legacyOctaves(RandomSource r, int n) {
            Improved[] a = new Improved[n];
            // Filling from the last slot down means the k-th draw lands at index n-1-k; octave()
            // reverses this, so octave 0 is the first one created.
            a[n - 1] = new Improved(r);
            for (int i = n - 2; i >= 0; i--) a[i] = new Improved(r);
            return a;
        }

        /** Octaves are stored in reverse order, so index from the end. */
        private static Improved octave(Improved[] noise, int vanillaIndex) {
            return noise[noise.length - 1 - vanillaIndex];
        }

        private static double wrap(double v) {
            // Subtracts the nearest multiple of 2^25, putting the value in [-2^24, 2^24].
            return v - Mth.lfloor(v / 3.3554432E7 + 0.5) * 3.3554432E7;
        }

        double compute(int x, int y, int z) {
            double x3 = x * xzMultiplier, y3 = y * yMultiplier, z3 = z * xzMultiplier;
            double px = x3 / xzFactor, py = y3 / yFactor, pz = z3 / xzFactor;
            double pys = yMultiplier * smearScaleMultiplier, pysf = pys / yFactor;
            double v2 = 0.0, v3 = 0.0, v4 = 0.0;
            double frequency = 1.0;
            // Each pass halves the frequency and divides the sample by it, so octave o is sampled
            // at scale 2^-o and weighted 2^o.
            for (int o = 0; o < 8; o++) {
                Improved main = octave(mainNoise, o);
                v4 += main.noise(wrap(px * frequency), wrap(py * frequency),
                        wrap(pz * frequency), pysf * frequency, py * frequency) / frequency;
                frequency /= 2.0;
            }
            // Maps a main sum of -10..10 onto 0..1; for example, v4 = 4 gives 0.7.
            double sel = (v4 / 10.0 + 1.0) / 2.0;
            // At sel ≥ 1 clampedLerp returns only the max sum, and at sel ≤ 0 only the min sum, so
            // the unused 16-octave sum is never computed.
            boolean minDone = sel >= 1.0, maxDone = sel <= 0.0;
            frequency = 1.0;
            for (int o = 0; o < 16; o++) {
                double nx = wrap(x3 * frequency);
                double ny = wrap(y3 * frequency);
                double nz = wrap(z3 * frequency);
                double ys = pys * frequency;
                if (!minDone) {
                    v2 += octave(minLimitNoise, o).noise(nx, ny, nz, ys, y3 * frequency) / frequency;
                }
                if (!maxDone) {
                    v3 += octave(maxLimitNoise, o).noise(nx, ny, nz, ys, y3 * frequency) / frequency;
                }
                frequency /= 2.0;
            }
            // Both limit sums are scaled by 1/512 before blending, and the blend is then divided
            // by 128.
            return Mth.clampedLerp(sel, v2 / 512.0, v3 / 512.0) / 128.0;
        }
    }

    /**
     * There are 16 entries so that hash & 15 can index the table; the last four repeat earlier
     * vectors.
     */
    private static final int[][] GRADIENT = {{1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1}, {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}, {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}};

    private static double dot(int[] gradient, double x, double y, double z) {
        return gradient[0] * x + gradient[1] * y + gradient[2] * z;
    }

    private static double smoothstep(double value) {
        // Quintic fade 6t⁵-15t⁴+10t³: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both
        // ends.
        return value * value * value * (value * (value * 6.0 - 15.0) + 10.0);
    }

    /** Improved (Perlin) noise with a permutation table shuffled from the given random. */
    private static final class Improved {
        private final byte[] p;
        private final double xo, yo, zo;

        Improved(RandomSource r) {
            // The three offsets are drawn before the shuffle; both steps use the same stream, so
            // their order matters.
            this.xo = r.nextDouble() * 256.0;
            this.yo = r.nextDouble() * 256.0;
            this.zo = r.nextDouble() * 256.0;
            this.p = new byte[256];
            int i;
            for (i = 0; i < 256; i++) this.p[i] = (byte) i;
            for (i = 0; i < 256; i++) {
                // Fisher-Yates shuffle: j lies in [0, 256-i), so slot i swaps with a slot from i
                // to 255.
                int j = r.nextInt(256 - i);
                byte t = this.p[i];
                this.p[i] = this.p[i + j];
                this.p[i + j] = t;
            }
        }

        double noise(double x, double y, double z, double yFreq, double yMax) {
            double X = x + xo, Y = y + yo, Z = z + zo;
            int ix = Mth.floor(X), iy = Mth.floor(Y), iz = Mth.floor(Z);
            double dx = X - ix, dy = Y - iy, dz = Z - iz;
            double fy = 0.0;
            if (yFreq != 0.0) {
                // With yFreq 0 there is no y smearing. Otherwise dy, capped at yMax when yMax is
                // in [0, dy), is snapped down to a multiple of yFreq: dy 0.7, yFreq 0.25 and yMax
                // -1 give fy 0.5, so the gradients see 0.2.
                double ty = (yMax >= 0.0 && yMax < dy) ? yMax : dy;
                fy = Mth.floor(ty / yFreq + 1.0E-7F) * yFreq;
            }
            return sampleAndLerp(ix, iy, iz, dx, dy - fy, dz, dy);
        }

        private static double gradDot(int hash, double x, double y, double z) {
            return dot(GRADIENT[hash & 15], x, y, z);
        }

        /**
         * Masks the index into 0..255 and reads the byte as unsigned.
         */
        private int p(int i) { return p[i & 255] & 255; }

        private double sampleAndLerp(int gx, int gy, int gz, double dx, double dy, double dz, double dyOriginal) {
            int i = p(gx), j = p(gx + 1);
            int k = p(i + gy), l = p(i + gy + 1);
            int m = p(j + gy), n = p(j + gy + 1);
            double d1 = gradDot(p(k + gz), dx, dy, dz);
            double d2 = gradDot(p(m + gz), dx - 1.0, dy, dz);
            double d3 = gradDot(p(l + gz), dx, dy - 1.0, dz);
            double d4 = gradDot(p(n + gz), dx - 1.0, dy - 1.0, dz);
            double d5 = gradDot(p(k + gz + 1), dx, dy, dz - 1.0);
            double d6 = gradDot(p(m + gz + 1), dx - 1.0, dy, dz - 1.0);
            double d7 = gradDot(p(l + gz + 1), dx, dy - 1.0, dz - 1.0);
            double d8 = gradDot(p(n + gz + 1), dx - 1.0, dy - 1.0, dz - 1.0);
            // The gradients use the shifted dy, but the y fade uses the unshifted dy, which keeps
            // the interpolation continuous across the lattice cell.
            return Mth.lerp3(smoothstep(dx), smoothstep(dyOriginal), smoothstep(dz), d1, d2, d3, d4, d5, d6, d7, d8);
        }
    }

    /** 2D simplex noise used for the island field. */
    private static final class Simplex {
        private static final double SQRT_3 = Math.sqrt(3.0);
        /**
         * Skew and unskew factors for mapping between the 2D simplex grid and the square grid.
         */
        private static final double F2 = 0.5 * (SQRT_3 - 1.0);
        private static final double G2 = (3.0 - SQRT_3) / 6.0;
        /**
         * Only the first 256 slots are filled and p() masks with 255, so the upper half is never
         * read.
         */
        private final int[] p = new int[512];

        Simplex(RandomSource r) {
            // Three doubles are drawn and discarded before the shuffle; removing them changes the
            // table.
            r.nextDouble();
            r.nextDouble();
            r.nextDouble();
            for (int i = 0; i < 256; i++) p[i] = i;
            for (int i = 0; i < 256; i++) {
                int j = r.nextInt(256 - i);
                int t = p[i];
                p[i] = p[j + i];
                p[j + i] = t;
            }
        }

        private int p(int i) { return p[i & 255]; }

        private static double getCornerNoise3D(int gradIndex, double x, double y, double z, double offset) {
            double t = offset - x * x - y * y - z * z;
            if (t < 0.0) return 0.0;
            t *= t;
            return t * t * dot(GRADIENT[gradIndex], x, y, z);
        }

        /** Noise at ({@code x}, {@code z}) using the 2D skew; the third coordinate is 0. */
        double getValue(double x, double z) {
            double s = (x + z) * F2;
            int i = Mth.floor(x + s), j = Mth.floor(z + s);
            double t = (i + j) * G2;
            double X0 = i - t, Y0 = j - t;
            double x0 = x - X0, y0 = z - Y0;
            int i1, j1;
            // Chooses the lower or upper triangle of the skewed cell, which sets the middle
            // corner.
            if (x0 > y0) { i1 = 1; j1 = 0; } else { i1 = 0; j1 = 1; }
            double x1 = x0 - i1 + G2, y1 = y0 - j1 + G2;
            double x2 = x0 - 1.0 + 2.0 * G2, y2 = y0 - 1.0 + 2.0 * G2;
            int ii = i & 255, jj = j & 255;
            // % 12 limits the simplex corners to the first twelve gradients, which have no
            // repeats.
            int gi0 = p(ii + p(jj)) % 12;
            int gi1 = p(ii + i1 + p(jj + j1)) % 12;
            int gi2 = p(ii + 1 + p(jj + 1)) % 12;
            // The sum of the three corner terms is scaled by 70.
            return 70.0 * (getCornerNoise3D(gi0, x0, y0, 0.0, 0.5) + getCornerNoise3D(gi1, x1, y1, 0.0, 0.5) + getCornerNoise3D(gi2, x2, y2, 0.0, 0.5));
        }
    }
}
