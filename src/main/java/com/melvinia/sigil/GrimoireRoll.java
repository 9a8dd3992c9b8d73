package com.melvinia.sigil;

import com.melvinia.value.TuningTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * The grimoire's roll: a random force with at least two candidate
 * attributes, one or two of those attributes, and a potency band with a
 * position inside it.
 */
public final class GrimoireRoll {
    private GrimoireRoll() {}

    /** One potency band: its chance out of 100, the deviation it spans around
     *  the baseline, and whether it only spans upward. */
    public record Band(int chance, double spread, boolean upwardOnly) {}

    /** Dull to brilliant: 50% / 30% / 15% / 5%. */
    public static final List<Band> BANDS = List.of(
            new Band(50, 0.0, false),
            new Band(30, 0.25, false),
            new Band(15, 0.5, false),
            new Band(5, 1.0, true));

    /** Maps a roll in 0..99 to its band index; anything past the last
     *  band's limit falls in the last band. */
    public static int bandOf(int wheel) {
        // The cumulative limits are 50, 80, 95 and 100. A roll of 79 falls in band 1 and a roll of
        // 95 in band 3.
        int cumulative = 0;
        for (int band = 0; band < BANDS.size(); band++) {
            cumulative += BANDS.get(band).chance();
            if (wheel < cumulative) return band;
        }
        // Only reached for rolls of 100 or more. A negative roll lands in band 0.
        return BANDS.size() - 1;
    }

    /** A sealed attempt: the force, its candidate attributes, the rolled band
     *  and the position within it. */
    public record Sealed(SigilForce force, List<String> attributes,
                         int band, float within) {}

    /** Forces with at least two candidate attributes. */
    public static List<SigilForce> askableForces() {
        List<SigilForce> askable = new ArrayList<>();
        for (SigilForce force : SigilForce.values()) {
            // With at least two candidates, a draw that wants MAX_ATTRIBUTES always gets two
            // distinct ids.
            if (pool(force).size() >= 2) askable.add(force);
        }
        return askable;
    }

    /** Every pattern id whose grid contains {@code force}, in file order. */
    public static List<String> pool(SigilForce force) {
        List<String> roots = new ArrayList<>();
        if (force == null) return roots;
        // Reads the current snapshot on every call, so pools follow a pattern reload.
        SigilPatternManager patterns = SigilPatternManager.INSTANCE;
        for (String id : patterns.orderedIds()) {
            List<SigilForce> grid = patterns.gridFor(id);
            if (grid != null && grid.contains(force)) roots.add(id);
        }
        return roots;
    }

    /** Percent chance that a draw carries two attributes. */
    public static final int TWO_ATTRIBUTE_PERCENT = 10;
    /** The most a draw may carry. */
    public static final int MAX_ATTRIBUTES = 2;
    public static final int GLYPHS_WANTED = 8;

    /** Seals one attempt: a random askable force, one to
     *  {@link #MAX_ATTRIBUTES} candidates, a band and a position within it.
     *  Null when no force is askable. */
    public static Sealed seal(RandomSource random) {
        List<SigilForce> askable = askableForces();
        if (askable.isEmpty()) return null;
        SigilForce force = askable.get(random.nextInt(askable.size()));
        List<String> pool = pool(force);
        // Two attributes are wanted in TWO_ATTRIBUTE_PERCENT of draws and one otherwise.
        int wanted = random.nextInt(100) < TWO_ATTRIBUTE_PERCENT ? MAX_ATTRIBUTES : 1;
        // The min keeps subList within the pool.
        int count = Math.min(wanted, pool.size());

        List<String> shuffled = new ArrayList<>(pool);
        // The shuffle is seeded from the given RandomSource, so the whole seal stays determined by
        // that source.
        Collections.shuffle(shuffled, new Random(random.nextLong()));
        List<String> attributes = List.copyOf(shuffled.subList(0, count));
        // Draws happen in a fixed order: force, attribute count, shuffle seed, band, position.
        // Reordering them changes every result for a seeded source.
        return new Sealed(force, attributes, bandOf(random.nextInt(100)),
                random.nextFloat());
    }

    /** The baseline scaled across the band's range by {@code within}
     *  (clamped to 0..1); never negative. */
    public static double potency(int band, float within, double baseline) {
        // An out-of-range band is clamped to the nearest band.
        Band b = BANDS.get(Math.max(0, Math.min(BANDS.size() - 1, band)));
        double t = Math.max(0f, Math.min(1f, within));
        double fromFactor = b.upwardOnly() ? 1.0 : 1.0 - b.spread();
        double toFactor = 1.0 + b.spread();
        // Band 1 spans factors 0.75 to 1.25, so a within of 0.5 gives 1.0. Band 3 spans 1.0 to
        // 2.0, and band 0 is always 1.0.
        double factor = fromFactor + (toFactor - fromFactor) * t;
        // A negative baseline yields 0.
        return Math.max(0.0, baseline * factor);
    }

    /** The graded mean, capped at grimoire_grade_cap (no cap when that is
     *  not positive). */
    public static double baseline(List<ItemStack> cells) {
        // Same as GlyphPotency.grade, but with its own cap key.
        double cap = TuningTable.SIGIL.get("grimoire_grade_cap", 80.0);
        double grade = GlyphPotency.gradedMean(cells);
        return cap > 0 ? Math.min(grade, cap) : grade;
    }
}
