/*
 * Builds a unit-sphere mesh of quads once and draws it on each call through the DOME layer in a
 * fixed near-black color. Every vertex is placed by the SkyXf transform, and the opacity is taken
 * from alpha.
 */
package com.melvinia.gate.client;

import net.minecraft.class_4588;
import net.minecraft.class_4597;

/** Dark dome drawn around the sky, behind its pieces. */
final class SkyBackdrop {

    private static final int SECTORS = 24;
    private static final int RINGS = 12;

    private SkyBackdrop() {
    }

    /** Unit sphere as quads, three floats per vertex. */
    private static final float[] SPHERE = build();

    private static final int R = 0x02;
    private static final int G = 0x03;
    private static final int B = 0x06;

    private static float[] build() {
        // 12 rings × 24 sectors × 4 corners × 3 floats give 3456 floats, filled in that order.
        float[] v = new float[RINGS * SECTORS * 4 * 3];
        int k = 0;
        for (int r = 0; r < RINGS; r++) {
            // Latitudes run from -π/2 to π/2, so ring 0 starts at the pole y = -1 and the last
            // ring ends at y = 1. Each quad lists its corners in the order of c.
            double lat0 = Math.PI * (-0.5 + r / (double) RINGS);
            double lat1 = Math.PI * (-0.5 + (r + 1) / (double) RINGS);
            for (int s = 0; s < SECTORS; s++) {
                double lon0 = 2 * Math.PI * s / SECTORS;
                double lon1 = 2 * Math.PI * (s + 1) / SECTORS;
                double[][] c = { { lon0, lat0 }, { lon1, lat0 }, { lon1, lat1 }, { lon0, lat1 } };
                for (double[] p : c) {
                    double cl = Math.cos(p[1]);
                    v[k++] = (float) (cl * Math.cos(p[0]));
                    v[k++] = (float) Math.sin(p[1]);
                    v[k++] = (float) (cl * Math.sin(p[0]));
                }
            }
        }
        return v;
    }

    /** @param alpha opacity of the dome; nothing is drawn at zero. */
    static void draw(class_4597 consumers, SkyXf x, float alpha) {
        // alpha is clamped to [0, 1] before scaling. 0.5 gives round(127.5) = 128, while anything
        // below about 0.002 rounds to 0 and draws nothing.
        int a = Math.round(255f * Math.max(0f, Math.min(1f, alpha)));
        if (a <= 0) {
            return;
        }
        class_4588 vc = consumers.getBuffer(GateLayers.DOME);
        for (int i = 0; i < SPHERE.length; i += 3) {
            float lx = SPHERE[i];
            float ly = SPHERE[i + 1];
            float lz = SPHERE[i + 2];
            vc.method_22912(x.x(lx, ly, lz), x.y(lx, ly, lz), x.z(lx, ly, lz))
                    .method_1336(R, G, B, a);
        }
    }
}
