package com.melvinia.gate.sky;

import java.util.ArrayList;
import java.util.List;

/**
 * Сегментация рёбер куска для рендера трещин, выполняется один раз.
 *
 * Каждое достаточно яркое ребро режется на сегменты; {@link #of} упаковывает их
 * в плоский float[count * STRIDE].
 *
 * Раскладка float[SkyCracks.STRIDE] на сегмент:
 *   ax,ay,az — индексы 0..2 ; bx,by,bz — 3..5 ; nx,ny,nz — 6..8 (перпендикуляр к ребру в плоскости куска);
 *   mx,my,mz — 9..11 (направление на середину); половина углового размера — 12; bright — 13; baseWidth — 14.
 * Время сегмента лежит отдельным массивом time[count], номер трещины — id[count].
 */
public final class SkyCracks {
	public static final int STRIDE = 16;

	public final int count;
	public final float[] data;
	public final int[] id;
	public final float[] time;

	private SkyCracks(int count, float[] data, int[] id, float[] time) {
		this.count = count;
		this.data = data;
		this.id = id;
		this.time = time;
	}

	public static float baseWidth(float bright) {
		return 0.001F + 0.0016F * bright;
	}

	/**
	 * Segment c of the result has its row at data[c * STRIDE], crack id id[c] and time time[c];
	 * index 15 of each row stays 0.
	 */
	public static SkyCracks of(SkyPiece piece, int pieceIndex, SkyTimeline tl) {
		List<float[]> segs = new ArrayList<>();
		List<Integer> segId = new ArrayList<>();
		List<Float> segTime = new ArrayList<>();

		for (int i = 0; i < piece.n; i++) {
			float bri = piece.bright[i];
			if (bri < 0.04F) continue;
			// The last edge wraps round to vertex 0.
			int j = i + 1 == piece.n ? 0 : i + 1;
			float ax = piece.ta[i], ay = piece.tb[i];
			float bx = piece.ta[j], by = piece.tb[j];
			float w = bx - ax, h = by - ay;
			float len = (float)Math.sqrt(w * w + h * h);
			// A zero-length edge would make the direction NaN.
			if (len < 1.0e-6F) continue;
			float ux = w / len, uy = h / len;
			float pbx = uy, pby = -ux; // перпендикуляр к ребру в плоскости куска
			float width = baseWidth(bri);
			int n = tl.segCount(pieceIndex, i);

			for (int k = 0; k < n; k++) {
				// Equal splits: len 3 with n = 3 gives [0,1], [1,2], [2,3]; n ≤ 0 gives no
				// segments.
				float t0 = len * k / n, t1 = len * (k + 1) / n;
				float[] row = new float[STRIDE];
				float sax = ax + ux * t0, say = ay + uy * t0;
				float sbx = ax + ux * t1, sby = ay + uy * t1;
				for (int d = 0; d < 3; d++) {
					// Plane coordinates (a, b) map to c + a·e1 + b·e2.
					row[d] = piece.c[d] + sax * piece.e1[d] + say * piece.e2[d];
					row[3 + d] = piece.c[d] + sbx * piece.e1[d] + sby * piece.e2[d];
					row[6 + d] = pbx * piece.e1[d] + pby * piece.e2[d];
				}
				float[] na = SkyMath.norm(new float[]{row[0], row[1], row[2]});
				float[] nb = SkyMath.norm(new float[]{row[3], row[4], row[5]});
				// The sum of two unit vectors, normalised, points midway between them.
				float[] nmid = SkyMath.norm(new float[]{na[0] + nb[0], na[1] + nb[1], na[2] + nb[2]});
				row[9] = nmid[0];
				row[10] = nmid[1];
				row[11] = nmid[2];
				// The clamp keeps acos defined when rounding pushes the dot past ±1; dot 0 gives
				// π/4.
				row[12] = 0.5F * (float)Math.acos(Math.max(-1.0F, Math.min(1.0F, SkyMath.dot(na, nb))));
				row[13] = bri;
				row[14] = width;
				segs.add(row);
				segId.add(piece.crack[i]);
				segTime.add(tl.segTime(pieceIndex, i, k));
			}
		}

		int count = segs.size();
		float[] data = new float[count * STRIDE];
		int[] id = new int[count];
		float[] time = new float[count];
		for (int c = 0; c < count; c++) {
			System.arraycopy(segs.get(c), 0, data, c * STRIDE, STRIDE);
			id[c] = segId.get(c);
			time[c] = segTime.get(c);
		}
		return new SkyCracks(count, data, id, time);
	}
}
