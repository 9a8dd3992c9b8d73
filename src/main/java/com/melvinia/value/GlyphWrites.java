package com.melvinia.value;

import com.melvinia.core.Kinds;
import com.melvinia.sigil.SigilForce;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;

/**
 * Which dials each sigil force writes on a kind, gathered into a {@link Totals}.
 *
 * <p>Keyed by sigil force: each acting force maps, per kind, to a {@link Deed} holding its main and
 * second write.</p>
 */
public final class GlyphWrites {

    private GlyphWrites() {
    }

    /** Whether a write pushes its dial up, down, or adds to it flat. */
    public enum Way {
        UP, DOWN, FLAT
    }

    /** One write: a dial and the way it moves, or no dial at all. */
    public record Write(Dial dial, Way way) {

        /** A write that moves no dial. */
        public static final Write NONE = new Write(null, Way.UP);

        public static Write up(Dial dial) {
            return new Write(dial, Way.UP);
        }
        public static Write down(Dial dial) {
            return new Write(dial, Way.DOWN);
        }
    }

    /**
     * What an acting force does: a {@code main} write and a {@code second} write, the second carrying
     * half the unscaled step.
     *
     * <p>{@code compensated} scales the main write by {@link #singleEffectScale()}.</p>
     *
     * <p>{@code scaleKey} names a ritual tuning entry (default {@code 0.5}) that further scales the main
     * write.</p>
     *
     * <p>{@code wholeScale}, when present, multiplies both writes.</p>
     */
    public record Deed(Write main, Write second, boolean compensated, String scaleKey, DoubleSupplier wholeScale) {
        public Deed(Write main, Write second) {
            this(main, second, false, null, null);
        }
        public Deed(Write main, Write second, boolean compensated) {
            this(main, second, compensated, null, null);
        }
        public Deed(Write main, Write second, boolean compensated, String scaleKey) {
            this(main, second, compensated, scaleKey, null);
        }
    }

    /**
     * The deed a force makes on one kind, or {@code null} when either is missing or the kind has no
     * deed for that force.
     */
    public static Deed deed(Kinds.Id kind, SigilForce force) {
        if (force == null || kind == null) return null;
        return Kinds.of(kind).deeds().get(force);
    }

    /** Whether the force acts on this kind. */
    public static boolean acts(Kinds.Id kind, SigilForce force) {
        Deed d = deed(kind, force);
        if (d == null) return false;
        // These forces act whenever they have a deed, whether or not it writes a dial.
        if (force == SigilForce.CREATION || force == SigilForce.DESTRUCTION) return true;
        if (force == SigilForce.DARKNESS || force == SigilForce.MATTER) return true;
        // Any other force acts only when at least one of its writes names a dial.
        return d.main().dial() != null || d.second().dial() != null;
    }

    /**
     * The kind's name for a dial, as given by {@link Kinds#slotName}.
     */
    public static String word(Kinds.Id kind, Dial dial) {
        return Kinds.slotName(kind, dial);
    }

    /** The dial move one cast makes: {@code (count / 200) * strength}, with a negative count treated as
     *  zero. */
    public static double step(int count, double strength) {
        // Count 100 with strength 0.6 gives 100 / 200 * 0.6 = 0.3.
        return Math.max(0, count) / 200.0 * strength;
    }

    /** Approaches 1 from below: {@code 0.5 -> 0.33}; zero for non-positive input. */
    public static double approach(double x) {
        // 1 gives 0.5 and 3 gives 0.75. The result never reaches 1.
        return x <= 0 ? 0 : x / (1 + x);
    }

    public static void gather(Kinds.Id kind, SigilForce force, int count, double strength, Totals totals) {
        gather(kind, force, count, strength, totals, null);
    }

    public static void gather(Kinds.Id kind, SigilForce force, int count, double strength, Totals totals,
            Sink sink) {
        gather(Kinds.of(kind).deeds(), force, count, strength, totals, sink);
    }

    /** Folds one cast's writes for {@code force}, looked up in {@code deeds}, into the totals, reporting
     *  each landed write to {@code sink} when one is given. */
    public static void gather(Map<SigilForce, Deed> deeds, SigilForce force, int count, double strength,
            Totals totals, Sink sink) {
        // A null force, a force with no deed, or null totals records nothing. The main write is
        // folded before the second, so the sink sees them in that order.
        Deed deed = force == null ? null : deeds.get(force);
        if (deed == null || totals == null) return;
        double base = step(count, strength);
        double scaled = base;
        // Both scales multiply. A base of 0.3, a single-effect factor of 1.5 and a scale entry of
        // 0.5 give a main write of 0.225, while the second gets 0.15.
        if (deed.compensated()) scaled *= singleEffectScale();
        if (deed.scaleKey() != null) scaled *= TuningTable.RITUAL.get(deed.scaleKey(), 0.5);
        // Read once per cast, then applied to both writes.
        double rs = deed.wholeScale() == null ? 1.0 : deed.wholeScale().getAsDouble();
        fold(deed.main(), scaled * rs, totals, sink, force, count, strength);
        // The second effect carries half the unscaled step.
        fold(deed.second(), base / 2 * rs, totals, sink, force, count, strength);
    }

    /** The tuned single-effect factor, read live from the ritual tuning table. */
    public static double singleEffectScale() {
        return TuningTable.RITUAL.get("single_effect_scale", 1.5);
    }

    private static void fold(Write w, double add, Totals t, Sink sink, SigilForce force, int count,
            double strength) {
        // Non-positive amounts are dropped, so a zero count, zero strength or non-positive whole
        // scale lands nothing and the sink is not called.
        if (w == null || w.dial() == null || add <= 0) return;
        // The dial weight is read live for each write. A zero weight still lands an entry, holding
        // 0.
        double folded = add * w.dial().weight();
        t.add(w.dial(), w.way(), folded);
        if (sink != null) sink.wrote(force, count, strength, w.dial(), w.way(), folded);
    }

    /** Observes every landed write: which force, the step's count and strength, and the dial, way and
     *  weighted amount it added. */
    public interface Sink {
        void wrote(SigilForce force, int count, double strength,
                Dial dial, Way way, double added);
    }

    /** Per-dial totals, split by way. In {@link #lines()}, down totals of folding dials are shown through
     *  {@link GlyphWrites#approach}; every other total is shown raw. */
    public static final class Totals {
        private final Map<Dial, Double> up = new EnumMap<>(Dial.class);
        private final Map<Dial, Double> down = new EnumMap<>(Dial.class);
        private final Map<Dial, Double> flat = new EnumMap<>(Dial.class);

        /** The total written up on {@link Dial#SLOT_10}. */
        public double soul() {
            // Only up writes count here. Down and flat writes on SLOT_10 are ignored.
            return up.getOrDefault(Dial.SLOT_10, 0.0);
        }

        void add(Dial dial, Way way, double amount) {
            (way == Way.UP ? up : way == Way.DOWN ? down : flat).merge(dial, amount, Double::sum);
        }

        public boolean isEmpty() {
            // An entry landed with zero weight still makes the totals non-empty, even though
            // lines() shows nothing for it.
            return up.isEmpty() && down.isEmpty() && flat.isEmpty();
        }

        /** One displayed line: a dial moved in a way, by an amount. */
        public record Line(Dial dial, Way way, double pct) {
        }

        /** The positive totals as display lines in dial order, per dial up first, then flat, then down.
         *  {@link Dial#SLOT_10} is left out. */
        public java.util.List<Line> lines() {
            java.util.List<Line> out = new java.util.ArrayList<>();
            for (Dial d : Dial.values()) {
                // Hidden from display only; applyTo still applies SLOT_10.
                if (d == Dial.SLOT_10) continue;
                Double u = up.get(d);
                if (u != null && u > 0) out.add(new Line(d, Way.UP, u));
                Double f = flat.get(d);
                if (f != null && f > 0) out.add(new Line(d, Way.FLAT, f));
                Double dn = down.get(d);
                if (dn != null && dn > 0) {
                    // Applying divides a folding dial by 1 + total, which removes total / (1 +
                    // total) of it. A total of 1 halves the dial and shows as 0.5.
                    double show = d.folds ? approach(dn) : dn;
                    // A down write on SLOT_8 is displayed as an up line.
                    out.add(new Line(d, d == Dial.SLOT_8 ? Way.UP : Way.DOWN, show));
                }
            }
            return out;
        }

        /** Applies these totals to the intent's dials: folding dials multiply up and divide down by
         *  {@code 1 + total}, the others add or subtract it; flat totals always add. */
        public void applyTo(Intent t) {
            // Up runs first, then down, then flat. A folding dial ends at base * (1 + up) / (1 +
            // down), and flat is added after, unscaled. Base 1 with up 0.5, down 0.5 and flat 0.1
            // ends at 1.1.
            for (Map.Entry<Dial, Double> e : up.entrySet()) {
                Dial d = e.getKey();
                double base = t.dial(d);
                double add = e.getValue();
                t.setDial(d, d.folds ? base * (1 + add) : base + add);
            }
            for (Map.Entry<Dial, Double> e : down.entrySet()) {
                Dial d = e.getKey();
                double base = t.dial(d);
                double folded = d.folds
                        ? base / (1 + e.getValue())
                        : base - e.getValue();
                t.setDial(d, folded);
            }
            for (Map.Entry<Dial, Double> e : flat.entrySet()) {
                t.setDial(e.getKey(), t.dial(e.getKey()) + e.getValue());
            }
        }
    }
}
