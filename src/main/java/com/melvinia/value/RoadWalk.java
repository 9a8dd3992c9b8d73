package com.melvinia.value;

import com.melvinia.core.Kinds;

import java.util.Map;

/** Walks a route stop by stop: the intent is born at the first stop with its sigil's
 *  cells, the handed writes and any echoes applied; every later stop applies its own
 *  sigil's cells, then tax and shake. */
public final class RoadWalk {
    private RoadWalk() {}

    public static final double INSCRIBED = 2.0;
    /** Strength of a sigil's own cells; echoes weaker than this are recorded as bound. */
    public static final double ACTIVE = 2.0;
    public static final double SEATED = 1.0;

    /** One inscribed cell: a force at a potency. */
    public record Cell(com.melvinia.sigil.SigilForce force, int potency) {}

    /** A cell echoed at birth with its own strength. */
    public record Echo(Cell cell, double strength) {}

    /** A sigil: the kind it belongs to, and its cells. */
    public record Sigil(Kinds.Id kind, java.util.List<Cell> cells) {
        public static Sigil of(Kinds.Id kind) { return new Sigil(kind, java.util.List.of()); }
    }

    /** One handed write, applied at birth. */
    public record Write(com.melvinia.sigil.SigilForce force, int potency, double strength) {
        /** A write at strength 1.0. */
        public Write(com.melvinia.sigil.SigilForce force, int potency) {
            this(force, potency, 1.0);
        }
    }

    /** The physics knobs: tax, shake, and the seed for shake's random draws. */
    public record Physics(double tax, double shake, long seed) {
        /**
         * Hands zero tax and zero shake to Intent.birth, with the seed fixed at 0.
         */
        public static final Physics SILENT = new Physics(0.0, 0.0, 0L);
    }

    /** One stop the walk made, with the intent shown as it stood there. */
    public record Leg(RoadPlan.Stop stop, boolean birth, String envelope) {}

    /** One write recorded for the trace. */
    public record Wrote(boolean bound, com.melvinia.sigil.SigilForce force,
            int potency, double strength, Dial dial, GlyphWrites.Way way, double amount) {}

    /** One traced stage of the walk: the dials before and after each step, the writes
     *  made, and the pair of dials shaken. */
    public record Stage(RoadPlan.Stop stop, boolean birth, boolean broke,
            java.util.List<Cell> cells, Map<Dial, Double> arrived,
            Map<Dial, Double> written, Map<Dial, Double> taxed,
            Map<Dial, Double> after, Map<Dial, Double> nature,
            java.util.List<Wrote> wrote,
            Dial shookA, Dial shookB, boolean encore) {
        /** A stage without an encore. */
        public Stage(RoadPlan.Stop stop, boolean birth, boolean broke,
                java.util.List<Cell> cells, Map<Dial, Double> arrived,
                Map<Dial, Double> written, Map<Dial, Double> taxed,
                Map<Dial, Double> after, Map<Dial, Double> nature,
                java.util.List<Wrote> wrote,
                Dial shookA, Dial shookB) {
            this(stop, birth, broke, cells, arrived, written, taxed,
                after, nature, wrote, shookA, shookB, false);
        }
    }

    /** Collects the stages of a walk; a null trace records nothing. The reach is the
     *  factor the walk scaled tax and shake by. */
    public static final class Trace {
        public final java.util.List<Stage> stages = new java.util.ArrayList<>();
        /**
         * Stays 1.0 until a walk sets it.
         */
        public double reach = 1.0;
        /** The dials last shaken, set by shake. */
        Dial shookA; Dial shookB;
        /**
         * Holds the dials right after tax and before shake; applyPhysics sets it at every stop.
         */
        Map<Dial, Double> taxedSnap;
        /** Writes waiting for the next stage. */
        final java.util.List<Wrote> pending = new java.util.ArrayList<>();
    }

    private static GlyphWrites.Sink pen(Trace trace, boolean bound) {
        // Without a trace no sink is made, so no Wrote records are built.
        return trace == null ? null : (force, potency, strength, dial, way, amount) -> {
            trace.pending.add(new Wrote(bound, force, potency, strength, dial, way, amount));
        };
    }

    private static Map<Dial, Double> rests(Intent i) {
        java.util.EnumMap<Dial, Double> m = new java.util.EnumMap<>(Dial.class);
        for (Dial d : Dial.values()) m.put(d, i.rest(d));
        return java.util.Collections.unmodifiableMap(m);
    }

    private static Map<Dial, Double> snap(Intent i) {
        java.util.EnumMap<Dial, Double> m = new java.util.EnumMap<>(Dial.class);
        for (Dial d : Dial.values()) m.put(d, i.dial(d));
        return java.util.Collections.unmodifiableMap(m);
    }

    /** A road walked to the end of it. */
    public record Walked(Intent intent, java.util.List<Leg> legs) {
        public int passes() { return legs.size() - 1; }
    }

    /** Walks a route without a trace. There must be one sigil per stop. */
    public static Walked walk(RoadPlan.Route route, java.util.List<Sigil> sigils,
            java.util.List<Write> handed, net.minecraft.resources.Identifier species,
            double seatF, Physics physics) {
        return walk(route, sigils, handed, species, seatF, physics, null);
    }

    /** Walks a route without echoes. */
    public static Walked walk(RoadPlan.Route route, java.util.List<Sigil> sigils,
            java.util.List<Write> handed, net.minecraft.resources.Identifier species,
            double seatF, Physics physics, Trace trace) {
        return walk(route, sigils, handed, species, seatF, physics, trace, java.util.List.of());
    }

    /** @param trace receives every stage the walk lived, in order; null records nothing. */
    public static Walked walk(RoadPlan.Route route, java.util.List<Sigil> sigils,
            java.util.List<Write> handed, net.minecraft.resources.Identifier species,
            double seatF, Physics physics, Trace trace, java.util.List<Echo> echoes) {
        // The first sigil belongs to the birth stop, so sigils line up with stops one for one.
        if (sigils.size() != route.stops().size()) {
            throw new IllegalArgumentException("a sigil is needed at every stop: "
                    + sigils.size() + " for " + route.stops().size() + " stops");
        }
        // Birth: the first sigil's cells, the handed writes and the echoes all apply here.
        Sigil first = sigils.get(0);
        Intent instance = Intent.birth(first.kind(), species, seatF,
            physics.tax(), physics.shake());
        // Nature is the intent as born, before any write. At birth the arrived map holds the
        // rests.
        Map<Dial, Double> nature = trace == null ? null : snap(instance);
        Map<Dial, Double> afterBirth = trace == null ? null : rests(instance);
        GlyphWrites.Totals birth = new GlyphWrites.Totals();
        for (Cell cell : first.cells()) GlyphWrites.gather(first.kind(),
                cell.force(), cell.potency(), ACTIVE, birth, pen(trace, false));
        for (Write write : handed) GlyphWrites.gather(first.kind(),
            write.force(), write.potency(), write.strength(), birth, pen(trace, true));
        if (echoes != null) for (Echo echo : echoes) GlyphWrites.gather(first.kind(),
            echo.cell().force(), echo.cell().potency(), echo.strength(), birth, pen(trace, echo.strength() < ACTIVE));
        applyWrites(birth, instance, seatF);
        // Birth has no tax or shake, so the written, taxed and after maps are the same snapshot.
        if (trace != null) trace.stages.add(new Stage(route.birth(), true, false,
            first.cells(), afterBirth, snap(instance), snap(instance), snap(instance),
            nature, java.util.List.copyOf(trace.pending), null, null));
        // Pending writes are cleared after each stage, so every stage lists only its own writes.
        if (trace != null) trace.pending.clear();
        // Seeded from the physics, so the same seed and inputs shake the same dials by the same
        // amounts. Birth draws nothing from it.
        java.util.Random allostasis = new java.util.Random(physics.seed());
        java.util.ArrayList<Leg> legs = new java.util.ArrayList<>();
        legs.add(new Leg(route.birth(), true, show(instance)));
        java.util.List<RoadPlan.Stop> stops = route.stops();
        // The reach is one plus the number of hops between circles; it scales tax and shake.
        int hops = 0;
        for (int s = 1; s < stops.size(); s++) {
            // Example: stops A2, A1, B3, B2, B1 cross one circle boundary, so reach is 2 and a tax
            // dial of 0.3 acts as 0.6.
            if (stops.get(s).node() != stops.get(s - 1).node()) hops++;
        }
        double reach = 1.0 + hops;
        if (trace != null) trace.reach = reach;
        for (int s = 1; s < stops.size(); s++) {
            Sigil sigil = sigils.get(s);
            Map<Dial, Double> bfFold = trace == null ? null : snap(instance);
            GlyphWrites.Totals totalled = new GlyphWrites.Totals();
            // Each later stop applies its sigil's cells, then tax and shake.
            for (Cell cell : sigil.cells()) GlyphWrites.gather(sigil.kind(),
                    cell.force(), cell.potency(), ACTIVE, totalled, pen(trace, false));
            // Writes land before physics, so a stop's own cells are taxed and shaken at that same
            // stop.
            applyWrites(totalled, instance, seatF);
            Map<Dial, Double> bfPhysics = trace == null ? null : snap(instance);
            applyPhysics(instance, allostasis, trace, reach);
            // A stage is marked broke where the stop moves to another circle.
            if (trace != null) trace.stages.add(new Stage(stops.get(s), false,
                stops.get(s).node() != stops.get(s - 1).node(),
                sigil.cells(), bfFold, bfPhysics, trace.taxedSnap, snap(instance),
                null, java.util.List.copyOf(trace.pending), trace.shookA, trace.shookB));
            if (trace != null) {
                trace.pending.clear();
                // Cleared so that a stage where shake does not run records no shaken pair.
                trace.shookA = trace.shookB = null;
            }
            legs.add(new Leg(stops.get(s), false, show(instance)));
        }
        return new Walked(instance, java.util.List.copyOf(legs));
    }

    private static void applyWrites(GlyphWrites.Totals totals, Intent instance, double seatF) {
        // An empty total leaves the intent untouched.
        if (totals.isEmpty()) return;
        totals.applyTo(instance);
    }

    /** Tax and shake for one stop, both scaled by the reach and capped at 1. A positive
     *  tax grows the dials the kind pays tax on and pulls every other dial toward its rest;
     *  a negative tax shrinks the payers and pushes the other dials, except the tax and
     *  shake dials, away from their rests. */
    private static void applyPhysics(Intent instance, java.util.Random allostasis, Trace trace, double reach) {
        // The cap applies only from above: a negative tax dial times the reach can go below -1.
        double tax = Math.min(1.0, instance.dial(Dial.SLOT_11) * reach);
        double shake = Math.min(1.0, instance.dial(Dial.SLOT_12) * reach);
        if (tax != 0.0 || shake > 0.0) {
        // wash stays 0 for a non-negative tax; only the negative branches use it.
        double wash = tax < 0.0 ? GlyphWrites.approach(GlyphWrites.approach(-tax)) : 0.0;
        var paying = Kinds.of(instance.kind).paysTax();
        // Each dial reads and sets only its own value, so the order of the loop does not matter.
        for (Dial dial : Dial.values()) {
            double arrived = instance.dial(dial);
            double brand = instance.rest(dial);
            if (paying.contains(dial)) {
                // Example: a tax of 0.5 grows a payer at 10 to 15.
                if (tax > 0.0) instance.setDial(dial, arrived * (1.0 + tax));
                else if (tax < 0.0) instance.setDial(dial, arrived * (1.0 - wash));
            } else if (tax > 0.0) {
                // Example: a tax of 0.5 pulls 10 toward a rest of 4, landing at 7. A tax of 1 puts
                // the dial on its rest.
                instance.setDial(dial, arrived + (brand - arrived) * tax);
            } else if (tax < 0.0 && dial != Dial.SLOT_11 && dial != Dial.SLOT_12) {
                // Folding dials move in octaves, the others in weight units.
                if (dial.folds) {
                    double fold = displace(instance, dial);
                    // A folding dial moves wash octaves further in the direction it already
                    // points; one at zero displacement stays put.
                    if (fold != 0.0) place(instance, dial, fold + Math.copySign(wash, fold));
                } else if (arrived != brand) {
                    instance.setDial(dial, arrived + Math.copySign(wash * dial.weight(),
                        arrived - brand));
                }
            }
        }
        // Snapshot after tax and before shake, taken in both branches, for the stage's taxed map.
        if (trace != null) trace.taxedSnap = snap(instance);
        } else if (trace != null) trace.taxedSnap = snap(instance);
        // Shake runs even when tax was zero; it returns at once when its strength is not positive.
        shake(instance, allostasis, trace, reach);
    }

    /** One shake at reach 1, without a trace. */
    static void shake(Intent instance, java.util.Random allostasis) {
        shake(instance, allostasis, null, 1.0);
    }

    /** Picks two distinct dials at random and trades part of their displacements: each
     *  gives up a random share, between half and all of the shake strength, of its own
     *  displacement and takes the same share of the other's. */
    private static void shake(Intent instance, java.util.Random allostasis,
            Trace trace, double reach) {
        double strength = Math.min(1.0, instance.dial(Dial.SLOT_12) * reach);
        // Returning before any draw means the random stream advances only at stops that shake,
        // four draws each.
        if (strength <= 0.0) return;
        Dial[] channels = Dial.values();
        int firstIndex = allostasis.nextInt(channels.length);
        // Drawing from one fewer and stepping past the first gives a distinct pair, every ordered
        // pair equally likely. This needs at least two dials, since nextInt(0) throws.
        int secondIndex = allostasis.nextInt(channels.length - 1);
        if (secondIndex >= firstIndex) secondIndex++;
        Dial firstChannel = channels[firstIndex];
        Dial secondChannel = channels[secondIndex];
        double half = strength / 2.0;
        // Each share lies in [strength/2, strength): a strength of 0.8 gives shares between 0.4
        // and 0.8.
        double firstShare = half + allostasis.nextDouble() * half;
        double secondShare = half + allostasis.nextDouble() * half;
        // Both displacements are read before either dial moves, so the second place uses the first
        // dial's old offset.
        double offsetA = displace(instance, firstChannel);
        double offsetB = displace(instance, secondChannel);
        // Example: offsets 2 and 0 with shares of 0.5 each both end at 1. With unequal shares the
        // total displacement changes.
        place(instance, firstChannel, offsetA - firstShare * offsetA + firstShare * offsetB);
        place(instance, secondChannel, offsetB - secondShare * offsetB + secondShare * offsetA);
        if (trace != null) {
            trace.shookA = firstChannel; trace.shookB = secondChannel;
        }
    }

    /** A dial's displacement from its rest: in octaves for folding dials (zero when the
     *  dial or its rest is not positive), in weight units otherwise. */
    static double displace(Intent instance, Dial dial) {
        double now = instance.dial(dial);
        double brand = instance.rest(dial);
        // Example: rest 4 and now 16 is 2 octaves. A non-positive dial or rest counts as being at
        // rest.
        if (dial.folds) return brand <= 0.0 || now <= 0.0 ? 0.0 : Math.log(now / brand) / Math.log(2.0);
        // Example: rest 1, now 1.5 and weight 0.25 is 2 weight units.
        return (now - brand) / dial.weight();
    }

    /** Sets a dial at a displacement from its rest, the reverse of displace. */
    private static void place(Intent instance, Dial dial, double preserved) {
        double brand = instance.rest(dial);
        // Folding dials become rest * 2^p and the others rest + p * weight, so placing a dial at
        // its own displacement restores it wherever displace is defined.
        instance.setDial(dial, dial.folds
            ? brand * Math.pow(2.0, preserved) : brand + preserved * dial.weight());
    }

    /** Every dial on one line. */
    public static String show(Intent i) {
        StringBuilder line = new StringBuilder();
        for (Dial dial : Dial.values()) {
            // Locale.ROOT keeps '.' as the decimal mark under any default locale.
            line.append(dial.name()).append('=').append(String.format(java.util.Locale.ROOT,
                "%.6f", i.dial(dial))).append(' ');
        }
        // stripTrailing drops the space after the last dial.
        return line.toString().stripTrailing();
    }
}
