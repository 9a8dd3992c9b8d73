/*
 * Builds the sound schedule for the sky-break show from a SkyTimeline. It adds fixed cues for four
 * impacts, at most one cue per crack id, a rising build-up, and the boom with its glass rain and
 * shards. Echoes follow as pieces start moving, and the whole list is sorted by time at the end.
 * lead and gain turn a cue into a start offset and a volume factor using the per-file ONSET and
 * PEAK tables. Choices come from hashes of crack ids and a Random seeded with 31, so the same
 * timeline always yields the same list.
 */
package com.melvinia.gate.sky;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Звуковые события разрушения неба: список реплик (время, файл, высота, громкость),
 * отсортированный по времени.
 */
public final class SkyCues {
	private SkyCues() {
	}

	public static String eventName(String stem) {
		// Slashes become underscores: "random/glass1" gives "gate.sky.random_glass1".
		return "gate.sky." + stem.replace('/', '_');
	}

	/**
	 * t is the moment the sound should become audible; lead shifts the actual start earlier than
	 * t.
	 */
	public record Cue(float t, String file, float pitch, float volume) {
	}

	/** Сколько секунд от начала файла до слышимого звука (при pitch 1). */
	private static final Map<String, Float> ONSET = Map.ofEntries(
			Map.entry("ambient/underwater/additions/earth_crack", 0.11F),
			Map.entry("random/explode2",                          0.023F),
			Map.entry("random/explode4",                          0.022F),
			Map.entry("mob/warden/sonic_charge1",                 0.642F),
			Map.entry("mob/warden/sonic_boom1",                   0.009F),
			Map.entry("ambient/weather/thunder1",                 0.133F),
			Map.entry("block/end_portal/endportal",               0.061F),
			Map.entry("liquid/lava",                              0.942F)
	);

	/** Пиковая громкость каждого файла; gain() делит на неё громкость реплики. */
	private static final Map<String, Float> PEAK = Map.ofEntries(
			Map.entry("random/glass1", 1.0F), Map.entry("random/glass2", 0.84F), Map.entry("random/glass3", 0.936F),
			Map.entry("block/decorated_pot/shatter1", 0.767F), Map.entry("block/decorated_pot/shatter2", 0.778F),
			Map.entry("block/decorated_pot/shatter3", 0.791F), Map.entry("block/decorated_pot/shatter4", 0.734F),
			Map.entry("block/decorated_pot/shatter5", 0.747F),
			Map.entry("ambient/underwater/additions/earth_crack", 0.086F),
			Map.entry("random/explode2", 1.0F), Map.entry("random/explode4", 1.0F),
			Map.entry("block/amethyst_cluster/break1", 0.411F), Map.entry("block/amethyst_cluster/break2", 0.311F),
			Map.entry("block/amethyst_cluster/break3", 0.357F), Map.entry("block/amethyst_cluster/break4", 0.402F),
			Map.entry("block/amethyst/break1", 0.695F), Map.entry("block/amethyst/break2", 0.683F),
			Map.entry("block/amethyst/break3", 0.558F), Map.entry("block/amethyst/break4", 0.78F),
			Map.entry("block/calcite/break1", 0.875F), Map.entry("block/calcite/break2", 0.746F),
			Map.entry("block/calcite/break3", 0.717F), Map.entry("block/calcite/break4", 0.597F),
			Map.entry("block/respawn_anchor/charge1", 0.554F),
			Map.entry("mob/warden/sonic_charge1", 0.909F), Map.entry("mob/warden/sonic_boom1", 0.889F),
			Map.entry("block/amethyst/resonate1", 0.071F), Map.entry("block/amethyst/resonate2", 0.068F),
			Map.entry("block/amethyst/resonate3", 0.094F), Map.entry("block/amethyst/resonate4", 0.058F),
			Map.entry("note/icechime", 0.167F),
			Map.entry("ambient/weather/thunder1", 1.0F),
			Map.entry("block/end_portal/endportal", 1.0F),
			Map.entry("liquid/lava", 0.654F),
			Map.entry("block/grindstone/grindstone1", 0.447F), Map.entry("block/grindstone/grindstone2", 0.347F),
			Map.entry("block/grindstone/grindstone3", 0.437F)
	);

	private static final String[] GLASS = {
			"random/glass1", "random/glass2", "random/glass3"
	};
	private static final String[] SHATTER = {
			"block/decorated_pot/shatter1", "block/decorated_pot/shatter2", "block/decorated_pot/shatter3",
			"block/decorated_pot/shatter4", "block/decorated_pot/shatter5"
	};
	/**
	 * Pool for crack cues, indexed by a hash of the crack id.
	 */
	private static final String[] FINE = {
			"random/glass1", "random/glass2", "random/glass3",
			"block/amethyst/break1", "block/amethyst/break2", "block/amethyst/break3", "block/amethyst/break4",
			"block/calcite/break1", "block/calcite/break2", "block/calcite/break3", "block/calcite/break4"
	};

	/** Все звуковые файлы, используемые шоу. */
	public static final List<String> FILES = List.of(
			"random/glass1", "random/glass2", "random/glass3",
			"block/decorated_pot/shatter1", "block/decorated_pot/shatter2", "block/decorated_pot/shatter3",
			"block/decorated_pot/shatter4", "block/decorated_pot/shatter5",
			"ambient/underwater/additions/earth_crack",
			"random/explode2", "random/explode4",
			"block/amethyst_cluster/break1", "block/amethyst_cluster/break2",
			"block/amethyst_cluster/break3", "block/amethyst_cluster/break4",
			"block/amethyst/break1", "block/amethyst/break2", "block/amethyst/break3", "block/amethyst/break4",
			"block/calcite/break1", "block/calcite/break2", "block/calcite/break3", "block/calcite/break4",
			"block/respawn_anchor/charge1",
			"mob/warden/sonic_charge1", "mob/warden/sonic_boom1",
			"block/amethyst/resonate1", "block/amethyst/resonate2", "block/amethyst/resonate3", "block/amethyst/resonate4",
			"note/icechime",
			"ambient/weather/thunder1", "block/end_portal/endportal", "liquid/lava",
			"block/grindstone/grindstone1", "block/grindstone/grindstone2", "block/grindstone/grindstone3"
	);

	/** На сколько секунд раньше cue.t() запускать звук, чтобы слышимое начало пришлось на cue.t(). */
	public static float lead(Cue cue) {
		// A higher pitch plays the file faster, so the onset shrinks by the pitch. Pitch is
		// floored at 0.5, so the onset at most doubles. Example: earth_crack 0.11 at pitch 0.8
		// gives 0.1375 s. Files with no entry get 0.
		return ONSET.getOrDefault(cue.file(), 0.0F) / Math.max(0.5F, cue.pitch());
	}

	/** Множитель громкости: cue.volume относительно пика файла. */
	public static float gain(Cue cue) {
		// PEAK.get has no default, so every file used in a cue must appear in PEAK or the unboxing
		// throws. Example: glass2 at volume 0.65 gives 0.65 / 0.84 ≈ 0.774.
		return cue.volume() / PEAK.get(cue.file());
	}

	public static List<Cue> build(SkyTimeline tl) {
		List<Cue> cues = new ArrayList<>();
		Random rnd = new Random(31);

		// Удары: первый — полный набор, следующие — стекло, осколки и треск с усилением IMPACT_GAIN.
		for (int r = 0; r < 4; r++) {
			float t0 = tl.IMPACT_AT[r];
			float gm = tl.IMPACT_GAIN[r];
			// The first impact ignores IMPACT_GAIN, and k is 1, so its pitches and volumes stand
			// as written.
			if (r == 0) {
				float k = 1.0F;
				cues.add(new Cue(t0, "random/glass1", 0.62F * k, 0.90F));
				cues.add(new Cue(t0, "block/decorated_pot/shatter1", 0.55F * k, 0.60F));
				cues.add(new Cue(t0, "ambient/underwater/additions/earth_crack", 0.80F * k, 0.70F));
				cues.add(new Cue(t0, "random/explode4", 0.50F * k, 0.50F));
				cues.add(new Cue(t0, "block/amethyst_cluster/break1", 0.60F * k, 0.40F));
			} else {
				// For r = 1..3 the glass file cycles glass2, glass3, glass1 via r % 3, and
				// SHATTER[r] picks shatter2 to shatter4.
				float k = new float[]{0.80F, 0.95F, 1.10F}[r - 1];
				cues.add(new Cue(t0, GLASS[r % 3], k, 0.65F * gm));
				cues.add(new Cue(t0, SHATTER[r], 0.80F, 0.40F * gm));
				cues.add(new Cue(t0, "ambient/underwater/additions/earth_crack", 1.0F + 0.1F * r, 0.45F * gm));
			}
		}

		// Тонкие трещины: один звук на трещину, время — точка между первым и последним
		// сегментом, выбранная детерминированным хэшем.
		Set<Integer> done = new HashSet<>();
		for (int p = 0; p < tl.layout.pieces.size(); p++) {
			SkyPiece piece = tl.layout.pieces.get(p);
			for (int i = 0; i < piece.n; i++) {
				int cid = piece.crack[i];
				// done.add runs last, so a dim edge skipped here does not mark its crack id. A
				// brighter edge of the same crack can then still produce the single cue. The 0.04
				// threshold matches the one used for crack segments.
				if (cid <= 0 || piece.bright[i] < 0.04F || !done.add(cid)) continue;
				float u = SkyMath.hash01(cid * 31 + 7);
				boolean common = cid <= 40;
				// Only uncommon cracks with u ≤ 0.12 survive, which is why their pitch below
				// divides u by 0.12.
				if (!common && u > 0.12F) continue; // трещины с id > 40 звучат лишь изредка
				float lo = 1.0e9F;
				float hi = 0.0F;
				for (int s = 0; s < tl.segCount(p, i); s++) {
					lo = Math.min(lo, tl.segTime(p, i, s));
					hi = Math.max(hi, tl.segTime(p, i, s));
				}
				// The cue lands between the earliest and latest segment time. Example: lo 2.0, hi
				// 3.0 and hash 0.25 give 2.25.
				float t = lo + (hi - lo) * SkyMath.hash01(cid * 17 + 3);
				if (t > tl.tBoom - 0.14F) continue; // не ближе 0.14 с к взрыву
				// The trailing % keeps the index in range even if the hash returns exactly 1.0,
				// which would otherwise give index 11.
				String file = FINE[(int)(SkyMath.hash01(cid * 13 + 5) * FINE.length) % FINE.length];
				cues.add(common
						? new Cue(t, file, 0.95F + u * 0.4F, 0.16F + u * 0.1F)   // основные трещины
						: new Cue(t, file, 1.45F + (u / 0.12F) * 0.55F, 0.07F + u * 0.1F)); // высокие крошки
			}
		}

		// Нарастание перед взрывом: заряд якоря и 6 тонов резонанса аметиста, всё выше и громче.
		cues.add(new Cue(tl.tSurge0 - 0.8F, "block/respawn_anchor/charge1", 0.8F, 0.42F));
		float[] relPitch = {0.90F, 1.10F, 1.35F, 1.60F, 1.90F, 2.0F};
		// The six tones are spaced evenly from r0 to r1, with volume rising 0.16 to 0.41. Example:
		// tSurge0 10 and tBoom 12 give r0 9.1, r1 11.84 and a step of 0.548.
		float r0 = tl.tSurge0 - 0.9F;
		float r1 = tl.tBoom - 0.16F;
		for (int k = 0; k < relPitch.length; k++) {
			float t = r0 + (r1 - r0) * k / (relPitch.length - 1);
			// The file number cycles resonate1..4 and then 1, 2.
			cues.add(new Cue(t, "block/amethyst/resonate" + (1 + (k % 4)), relPitch[k], 0.16F + 0.05F * k));
		}

		// Взрыв: заряд вардена заранее, затем удар и сопровождение.
		cues.add(new Cue(tl.tBoom - 0.988F, "mob/warden/sonic_charge1", 1.00F, 0.60F));
		float tb = tl.tBoom;
		cues.add(new Cue(tb, "mob/warden/sonic_boom1", 0.85F, 0.75F));       // удар
		cues.add(new Cue(tb, "random/explode2", 0.50F, 0.58F));              // хлопок поглубже
		cues.add(new Cue(tb, "ambient/weather/thunder1", 0.80F, 0.34F));     // гром вдали
		cues.add(new Cue(tb, "block/end_portal/endportal", 0.90F, 0.32F));   // портал
		cues.add(new Cue(tb, "note/icechime", 1.20F, 0.40F));                // хрустальный звон
		cues.add(new Cue(tb, "block/amethyst/resonate1", 2.00F, 0.40F));     // резонанс октавой выше
		// Дождь стекла: {смещение от взрыва, индекс в GLASS, высота, громкость}.
		float[][] show = {
				{0.00F, 0, 0.70F, 0.50F},
				{0.02F, 1, 0.90F, 0.45F},
				{0.05F, 2, 0.60F, 0.45F},
				{0.08F, 0, 1.00F, 0.40F},
				{0.11F, 1, 0.80F, 0.35F},
				{0.15F, 2, 1.10F, 0.30F},
				{0.20F, 0, 0.75F, 0.28F},
		};
		for (float[] s : show) {
			// Each row stores its GLASS index as a float, cast back to int here.
			cues.add(new Cue(tb + s[0], GLASS[(int)s[1]], s[2], s[3]));
		}
		// Осколки сразу после взрыва.
		for (int r = 0; r < 4; r++) {
			// Shards sound at 0, 0.03, 0.06 and 0.09 s after the boom with pitches 0.7 to 1.0,
			// using shatter1 to shatter4.
			cues.add(new Cue(tb + r * 0.03F, SHATTER[r], 0.7F + r * 0.1F, 0.28F));
		}

		// Отколовшиеся куски: звук зависит от площади куска, время — начало его движения.
		// Большие звучат всегда, мелкие — с малой вероятностью.
		List<Cue> areaEchoes = new ArrayList<>();
		// One State object is reused for every piece; only its start field is read.
		SkyTimeline.State ps = new SkyTimeline.State();
		int thunderCursor = 0;
		for (SkyPiece p : tl.layout.pieces) {
			tl.state(p, tb + 1.0F, ps); // состояние куска через секунду после взрыва
			float t = ps.start;
			// Every piece draws u, and the branches draw more, so reordering pieces or changing
			// thresholds shifts all later random choices.
			float u = rnd.nextFloat();
			// Pieces over area 120 always sound. Between 25 and 120 the chance is u < 0.07,
			// between 4 and 25 it is 0.03, and smaller pieces get 0.02.
			if (p.area > 120.0F) {
				// The grindstone goes on the 1st, 5th, 9th and so on large piece, counting only
				// large pieces.
				if (thunderCursor++ % 4 == 0) {
					areaEchoes.add(new Cue(t, "block/grindstone/grindstone" + (1 + rnd.nextInt(3)), 0.50F, 0.22F));
				}
				areaEchoes.add(new Cue(t, "block/amethyst_cluster/break" + (1 + rnd.nextInt(4)), 0.55F, 0.30F));
			} else if (p.area > 25.0F) {
				if (u < 0.07F) areaEchoes.add(new Cue(t, GLASS[rnd.nextInt(3)], 0.8F + rnd.nextFloat() * 0.3F, 0.20F));
			} else if (p.area > 4.0F) {
				if (u < 0.03F) areaEchoes.add(new Cue(t, "block/amethyst/break" + (1 + rnd.nextInt(4)), 1.2F + rnd.nextFloat() * 0.4F, 0.13F));
			} else if (u < 0.02F) {
				areaEchoes.add(new Cue(t, "note/icechime", 1.6F + rnd.nextFloat() * 0.4F, 0.09F)); // хрусталик вдали
			}
		}
		cues.addAll(areaEchoes);

		// Лава незадолго до взрыва и отзвук портала после него.
		cues.add(new Cue(tb - 0.6F, "liquid/lava", 0.55F, 0.28F));
		cues.add(new Cue(tb + 0.8F, "block/end_portal/endportal", 0.65F, 0.20F));

		// The sort is stable, so cues sharing a time keep their insertion order.
		cues.sort(Comparator.comparingDouble(Cue::t));
		return cues;
	}
}
