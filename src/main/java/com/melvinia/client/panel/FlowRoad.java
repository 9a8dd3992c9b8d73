/*
 * Turns a server packet, held as NBT, into display text that shows how dial values traveled
 * through a chain of stops and what the final act will do. The static `of` reads the packet's
 * "journey" compound. If there is none, it only sets `silence` to a one-line reason. Otherwise it
 * indexes each stop's slot compounds by key and builds a `Stop` from them. Each `Stop` holds born
 * values, a row for SLOT_10, physics rows for SLOT_11 and SLOT_12, and rows for the nine ask and
 * carry dials, each with `Proof` lines. The last stop's "left" values then become `act` rows.
 * Every formatting helper reads the instance's `kind` and `drainBase`, so `of` sets both before it
 * formats anything.
 */
package com.melvinia.client.panel;

import com.melvinia.core.Kinds;
import com.melvinia.sigil.SigilForce;
import com.melvinia.value.Dial;
import com.melvinia.value.GlyphWrites;
import com.melvinia.value.SummonMath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Holds the parsed result in public, mutable fields that `of` fills in. `kind` decides each dial's
 * display name, its voice and its display offset.
 */
public final class FlowRoad {

    /**
     * One line of explanation under a row. `Eq` is a group of identical writes: the amount of
     * each, the force, the bound flag, a count and a total. `Next` is a group of writes still
     * waiting. `Sum` is the net of several groups. `Gap` separates blocks of lines. `Charge` is a
     * before-and-after line.
     */
    public sealed interface Proof permits Eq, Sum, Gap, Charge, Next {}

    public record Eq    (String each, String force, boolean bound, int n, String total) implements Proof {}

    public record Next  (String each, String force, int n) implements Proof {}

    public record Sum   (String total) implements Proof {}

    public record Gap() implements Proof {}

    public record Charge(String name, String frm, String op, String to) implements Proof {}

    public record Born(String name, String value) {}

    /**
     * Shows a slot as `a`, then `op`, then `b`, with an optional `note`. `moved` marks rows whose
     * value changed or was written at this stop.
     */
    public record Row(String slot, String name, String note, String a, String op, String b, boolean moved,
                      List<Proof> proof) {

        /**
         * Builds the same row with an empty note.
         */
        public Row(String slot, String name, String a, String op, String b, boolean moved, List<Proof> proof) {
            this(slot, name, "", a, op, b, moved, proof);
        }
    }

    /**
     * `tier` comes from the caller's ring-tier map and defaults to 1. `turn` is true when this
     * stop's creature differs from the previous stop's creature after the "minecraft:" prefix is
     * stripped.
     */
    public record Stop(
        int node, int ring, int tier, boolean birth, boolean broke, String creature, String creatureId, boolean turn,
        List<String> grid, List<Born> born, Row soul, List<Row> physics, List<Row> rows, boolean echo
    ) {}

    public record ActRow(String name, String value, List<Proof> proof) {}

    /**
     * A shared instance with every field at its default: no stops, no act rows, and kind
     * SUMMON_MOB.
     */
    public static final FlowRoad EMPTY = new FlowRoad();

    public final List<FlowRoad.Stop> stops = new ArrayList<>();

    public final List<FlowRoad.ActRow> act = new ArrayList<>();

    public String actCreature = "";

    public String actCreatureId = "";

    public String actSoul = "";

    /**
     * Copied from the journey's "passes" entry and not used in any calculation here.
     */
    public int passes;

    /**
     * Set only when the packet has no journey; it stays empty otherwise.
     */
    public String silence = "";

    /**
     * Replaced by the journey's "kind" entry only when that string names a valid constant.
     */
    public Kinds.Id kind = Kinds.Id.SUMMON_MOB;

    /**
     * A per-second base rate. When it is above 0, REAL_DRAIN values print as a rate such as
     * "1.5/s" instead of a percentage.
     */
    private double drainBase = 0.0D;

    /**
     * Lookups keyed by a creature id string. The default implementation below returns 0 when a
     * lookup fails, and callers treat a value of 0 or less as unknown.
     */
    public interface Sheets {
        double worth(String creatureId);

        double capacity(String creatureId);

        double health(String creatureId);
    }

    /**
     * `order()` joins these two arrays into SLOT_1 through SLOT_9, the dials walked for born, row
     * and act lines. SLOT_10, SLOT_11 and SLOT_12 are handled separately.
     */
    private static final Dial[] ASKS = { Dial.SLOT_1, Dial.SLOT_2, Dial.SLOT_3 };

    private static final Dial[] CARRIES = {
        Dial.SLOT_4, Dial.SLOT_5, Dial.SLOT_6,
        Dial.SLOT_7, Dial.SLOT_8, Dial.SLOT_9
    };

    /**
     * A whole value below 1e9 in magnitude prints without decimals, so 3.0 gives "3". Any other
     * value gets two decimals with at most one trailing zero removed, so 2.5 gives "2.50", which
     * becomes "2.5".
     */
    static String dec(double v) {
        if (v == Math.floor(v) && Math.abs(v) < 1e9) return String.valueOf((long) v);
        return String.format(Locale.ROOT, "%.2f", v).replaceAll("0$", "");
    }

    /**
     * A non-integral value below 10 in magnitude keeps two decimals, so 2.5 gives "2.50". Every
     * other value is rounded half up to a whole number: 12.5 gives floor(13.0), which is "13", and
     * -12.5 gives floor(-12.0), which is "-12".
     */
    static String nm(double v) {
        double r = Math.floor(v + 0.5);
        if (!(Math.abs(v) >= 10) && v != Math.floor(v))
            return String.format(Locale.ROOT, "%.2f", v);
        return String.valueOf((long) r);
    }

    /**
     * Shifts a stored multiplier down by 1 so the display shows the change around zero; for
     * example, SLOT_9 at 1.35 shows as 0.35. SLOT_9 always shifts. SLOT_4 and SLOT_6 shift for
     * every kind except SUMMON_MOB, and SLOT_7 shifts only for SUMMON_ITEM.
     */
    private double disp(Dial s, double t) {
        if (s == Dial.SLOT_9)                                 return t - 1d;
        if (s == Dial.SLOT_4 && kind != Kinds.Id.SUMMON_MOB) return t - 1d;

        if (s == Dial.SLOT_7 && kind == Kinds.Id.SUMMON_ITEM) return t - 1d;

        if (s == Dial.SLOT_6 && kind != Kinds.Id.SUMMON_MOB)  return t - 1d;
        return t;
    }

    /**
     * When the caller gives no other dial values, each dial's neutral value stands in for them.
     */
    String speak(Dial s, double t, boolean real, double creatureWorth, String creatureId) {
        return speak(s, t, real, creatureWorth, creatureId, k -> k.neutral);
    }

    /**
     * Uses the real face when `real` is set and the journey face otherwise. A real face of SAME
     * falls back to the journey face. `rest` supplies the values of other dials, which only
     * REAL_HP reads, for SLOT_4.
     */
    String speak(Dial s, double t, boolean real, double creatureWorth, String creatureId,
                 java.util.function.ToDoubleFunction<Dial> rest) {
        double d = disp(s, t);
        Kinds.Voice v = Kinds.voiceOf(kind, s);
        Kinds.Face face = real ? v.real() : v.journey();
        return face(face == Kinds.Face.SAME ? v.journey() : face, d,
            creatureWorth, creatureId, rest);
    }

    /**
     * The journey text with no worth and no creature. Callers compare two of these strings to
     * decide whether a change is visible at display precision.
     */
    String journey(Dial s, double t) { return speak(s, t, false, 0, ""); }

    /**
     * True only for the SLOT_10 dial of a DRAIN kind, which displays as a chance instead of an
     * amount of Numen.
     */
    private boolean drainSoul(Dial s) { return kind == Kinds.Id.DRAIN && s == Dial.SLOT_10; }

    /**
     * Passes the ratio d/d0 minus 1 through `GlyphWrites.approach` and prints the result as a
     * percentage with at most one decimal. When d equals d0 the input is 0; when d0 is 0 or less
     * the result is "0%".
     */
    String chance10(double d, double d0) {
        double c = d0 <= 0 ? 0 : GlyphWrites.approach(d / d0 - 1);
        return trim(String.format(Locale.ROOT, "%.1f", c * 100)) + "%";
    }

    /**
     * Shows the drain soul dial as a chance measured against `d0`. Every other dial ignores `d0`.
     */
    String fine(Dial s, double d, double d0) {
        return drainSoul(s) ? chance10(d, d0) : fine(s, d);
    }

    /**
     * Gives more decimals than `speak`, for physics and charge lines. SLOT_10 always uses NUMEN;
     * FINE_PERCENT uses two decimals, LEVELS three, and any other face a percentage with one
     * decimal. For example, SLOT_9 at 1.123 is shifted to 0.123 and prints as "12.3%".
     */
    String fine(Dial s, double displayed) {
        double d = disp(s, displayed);
        Kinds.Face face = s == Dial.SLOT_10 ? Kinds.Face.NUMEN : Kinds.voiceOf(kind, s).journey();
        return switch (face) {
            case NUMEN -> minus(nm(d));
            case FINE_PERCENT -> trim(String.format(Locale.ROOT, "%.2f", d * 100)) + "%";
            case LEVELS -> trim(String.format(Locale.ROOT, "%.3f", d));
            default -> trim(String.format(Locale.ROOT, "%.1f", d * 100)) + "%";
        };
    }

    private String face(Kinds.Face f, double d, double worth, String creatureId,
                        java.util.function.ToDoubleFunction<Dial> rest) {
        return switch (f) {
            // The creature's worth comes from `sheets`, with the passed worth as the fallback when
            // it is 0 or less. For example, 1.5 × 40 gives "60 NM".
            case REAL_COST  -> { double w = worthOf(creatureId); if (w <= 0) w = worth; yield nm(d * w) + " NM"; }
            case REAL_COUNT -> d2(d);
            // Multiplies the beat's ticks by d, rounds to whole ticks and divides by 20 to get
            // seconds. With a 40-tick beat and d = 1.5, that is 60 ticks, shown as "3s".
            case REAL_SECONDS -> { int beat = com.melvinia.value.ValueTables.actBeatTicks();
                yield trim(String.format(Locale.ROOT, "%.1f", Math.round(beat * d) / 20.0)) + "s"; }
            // Shows only the part above 1, with a tiny tolerance, so 1.5 gives "+0.5" and 1.0
            // gives "0".
            case REAL_ROLLS -> d > 1.000000001 ? "+" + d2(d - 1) : "0";
            case REAL_ORBS  -> d > 1.000000001 ? "+" + d2(d - 1) + "x" : "0";
            case REAL_DRAIN -> drainBase <= 0 ? minus(Math.round(d * 100) + "%")
                                 : trim(String.format(Locale.ROOT, "%.2f", drainBase * d)) + "/s";
            // Multiplies the base max health by the stats multiplier, which is built from d and
            // the SLOT_4 value supplied by `rest`. When the health is unknown it falls back to a
            // whole percentage.
            case REAL_HP -> {
                double hp = sheets.health(creatureId);
                double mult = SummonMath.statsMultiplier(d, rest.applyAsDouble(Dial.SLOT_4));
                if (hp <= 0) yield Math.round(d * 100) + "%";
                yield trim(String.format(Locale.ROOT, "%.1f", hp * mult)) + " HP";
            }
            case NUMEN -> minus(nm(d));
            case LEVELS -> dec(d);
            case FINE_PERCENT -> trim(String.format(Locale.ROOT, "%.2f", d * 100)) + "%";
            default -> minus(Math.round(d * 100) + "%");
        };
    }

    /**
     * Removes trailing zeros, and then a bare trailing dot, only when the string has a dot, so
     * "120" is left alone. "1.500" becomes "1.5" and "2.000" becomes "2".
     */
    private static String trim(String s) {
        return minus(s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s);
    }

    /**
     * Replaces a leading hyphen with the Unicode minus sign, so negative values match the "−" used
     * in the operators.
     */
    private static String minus(String s) {
        return s.startsWith("-") ? "−" + s.substring(1) : s;
    }

    /**
     * True when any entry in the stop's "wrote" or "waiting" lists names this slot. Such a slot
     * gets a row even when its displayed value did not change.
     */
    private static boolean written(CompoundTag n, Dial s) {
        ListTag wrote = n.getListOrEmpty("wrote");
        for (int i = 0; i < wrote.size(); i++)
            if (wrote.getCompoundOrEmpty(i).getStringOr("slot", "").equals(s.key)) return true;
        ListTag waiting = n.getListOrEmpty("waiting");
        for (int i = 0; i < waiting.size(); i++)
            if (waiting.getCompoundOrEmpty(i).getStringOr("slot", "").equals(s.key)) return true;
        return false;
    }

    /**
     * The change label used when a slot was written but its display did not move. A difference
     * below 1e-12 gives "±0". Folding dials show a ratio: 2 to 3 gives "x1.5", 4 to 2 gives "÷2",
     * and a start near 0 gives "x1".
     */
    private String netAt(Dial s, double wasT, double nowT) {
        double d = nowT - wasT;
        if (Math.abs(d) < 1e-12) return "±0";
        if (s.folds) {
            double f = Math.abs(wasT) < 1e-12 ? 1 : nowT / wasT;
            return f >= 1
                ? "x" + trim(String.format(Locale.ROOT, "%.3f", f))
                : "÷" + trim(String.format(Locale.ROOT, "%.3f", 1 / f));
        }
        String sgn = d > 0 ? "+" : "−";
        double ad = Math.abs(d);
        if (s == Dial.SLOT_10) return sgn + nm(ad) + (drainSoul(s) ? "%" : "");
        Kinds.Face f = Kinds.voiceOf(kind, s).journey();
        if (f == Kinds.Face.LEVELS) return sgn + trim(String.format(Locale.ROOT, "%.3f", ad));
        if (f == Kinds.Face.NUMEN) return sgn + nm(ad);
        // Tries one, two and then three decimals until the percentage is no longer "0". For a
        // difference of 0.00004, "0.0" and "0.00" both trim to "0", so the result is "+0.004%". A
        // difference that is still zero at three decimals gives "+0%" or "−0%".
        for (int dp = 1; dp <= 3; dp++) {
            String p = trim(String.format(Locale.ROOT, "%." + dp + "f", ad * 100));
            if (!p.equals("0")) return sgn + p + "%";
        }
        return sgn + "0%";
    }

    /**
     * Returns an empty string when the journey text is the same before and after, so only visible
     * moves get an operator. A folding dial that starts near 0 also gets an empty string, because
     * no ratio can be formed.
     */
    private String operation(Dial s, double wasT, double nowT) {
        if (journey(s, wasT).equals(journey(s, nowT))) return "";
        if (s.folds) {
            if (Math.abs(wasT) < 1e-12) return "";
            double f = nowT / wasT;
            return f >= 1
                ? "x" + trim(String.format(Locale.ROOT, "%.3f", f))
                : "÷" + trim(String.format(Locale.ROOT, "%.3f", 1 / f));
        }
        double d = nowT - wasT;
        Kinds.Face face = s == Dial.SLOT_10 ? Kinds.Face.NUMEN : Kinds.voiceOf(kind, s).journey();
        String body = switch (face) {
            case NUMEN -> nm(Math.abs(d)) + (drainSoul(s) ? "%" : "");
            case FINE_PERCENT -> trim(String.format(Locale.ROOT, "%.2f", Math.abs(d) * 100)) + "%";
            case LEVELS -> trim(String.format(Locale.ROOT, "%.3f", Math.abs(d)));
            // For percentage faces, the default rounds to a whole percent: 1.0 to 1.35 gives
            // "+35%".
            default -> Math.round(Math.abs(d) * 100) + "%";
        };
        return (d > 0 ? "+" : "−") + body;
    }

    /**
     * Formats one amount for a proof line, with its sign taken from `neg` and not from the value.
     * On the default face, 0.1234 gives floor(123.4 + 0.5) / 10 = 12.3, shown as "+12.3%". SLOT_10
     * here prints as a percentage with one decimal.
     */
    private String share(Dial s, double t, boolean neg) {
        String sign = neg ? "−" : "+";
        double d = t;
        if (s == Dial.SLOT_10)
            return sign + trim(String.format(Locale.ROOT, "%.1f", d * 100)) + "%";
        Kinds.Face f = Kinds.voiceOf(kind, s).journey();
        if (f == Kinds.Face.NUMEN)      return sign + nm(d);
        if (f == Kinds.Face.LEVELS)     return sign + trim(String.format(Locale.ROOT, "%.3f", d));
        if (f == Kinds.Face.FINE_PERCENT) return sign + trim(String.format(Locale.ROOT, "%.2f", d * 100)) + "%";
        double pct = Math.floor(d * 1000 + 0.5) / 10.0;
        return sign + trim(String.format(Locale.ROOT, "%.1f", pct)) + "%";
    }

    /**
     * Two decimals, trimmed: 0.35 stays "0.35" and 1.50 becomes "1.5".
     */
    private static String d2(double v) {
        return trim(String.format(Locale.ROOT, "%.2f", v));
    }

    /**
     * Public and non-final, so another `Sheets` can be put in its place. The default parses the id
     * and looks it up in the built-in registries, checking entity types before items. It prices an
     * item through a new stack, and any throwable gives 0.
     */
    public static Sheets sheets = new Sheets() {
        @Override
        public double worth(String creatureId) {
            try {
                net.minecraft.resources.Identifier id =
                    net.minecraft.resources.Identifier.tryParse(creatureId);
                if (id == null) return 0;
                if (net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(id))
                    return com.melvinia.value.SummonCost.ofMob(
                        net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(id))
                        .orElse(0.0);
                if (net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id))
                    return com.melvinia.value.SummonCost.of(
                        new net.minecraft.world.item.ItemStack(
                            net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(id)))
                        .orElse(0.0);
                return 0;
            } catch (Throwable t) { return 0; }
        }

        // Only entity types have a capacity; any other id, a parse failure or a throwable gives 0.
        @Override
        public double capacity(String creatureId) {
            try {
                net.minecraft.resources.Identifier id =
                    net.minecraft.resources.Identifier.tryParse(creatureId);
                if (id == null) return 0;
                if (!net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return 0;
                return com.melvinia.numen.Numen.ofCreature(
                    net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(id))
                    .orElse(0.0);
            } catch (Throwable t) { return 0; }
        }

        @Override
        public double health(String creatureId) { return healthOf(creatureId); }
    };

    /**
     * Goes through the swappable `sheets`, so a replacement changes REAL_COST output as well.
     */
    private static double worthOf(String creatureId) { return sheets.worth(creatureId); }

    /**
     * Reads the base max health from the entity type's default attribute supplier. It returns 0
     * when the id does not parse, is not an entity type, has no supplier or has no MAX_HEALTH.
     * REAL_HP then falls back to a percentage.
     */
    private static double healthOf(String creatureId) {
        try {
            net.minecraft.resources.Identifier id =
                net.minecraft.resources.Identifier.tryParse(creatureId);
            if (id == null) return 0;
            if (!net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return 0;
            net.minecraft.world.entity.EntityType<?> type =
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(id);
            if (!net.minecraft.world.entity.ai.attributes.DefaultAttributes.hasSupplier(type)) return 0;
            AttributeSupplier sup =
                net.minecraft.world.entity.ai.attributes.DefaultAttributes.getSupplier(type);
            if (!sup.hasAttribute(Attributes.MAX_HEALTH)) return 0;
            return sup.getBaseValue(Attributes.MAX_HEALTH);
        } catch (Throwable t) { return 0; }
    }

    /**
     * Builds the whole road. It sets `drainBase`, `passes` and `kind` first, because every
     * formatter below reads them. It then builds one `Stop` for each entry in "stops", in order,
     * and finally the act rows from the last stop.
     */
    public static FlowRoad of(CompoundTag pkt, Map<Integer, Integer> ringTier, boolean realSymbols) {
        FlowRoad r = new FlowRoad();
        CompoundTag jr = pkt.getCompoundOrEmpty("journey");
        // With no journey, the message is chosen in this order: a drain ring, no rings, unfinished
        // chalk, an illegal verdict that has a reason, an incomplete verdict, and otherwise the
        // default.
        if (jr.isEmpty()) {
            ListTag rings = pkt.getListOrEmpty("rings");
            boolean isDrain = rings.size() > 0
                && rings.getCompoundOrEmpty(0).getStringOr("type", "").equals("drain");
            // A packet with no "sated" entry counts as sated.
            boolean sated = !pkt.contains("sated") || pkt.getBooleanOr("sated", false);
            String verdict = pkt.getStringOr("verdict", "");
            String reason  = pkt.getStringOr("verdictReason", "");
            String why     = pkt.getStringOr("drainRefusal", "");
            r.silence = isDrain
                ? (why.isEmpty() ? "Nothing to drain in reach."
                                 : "Not draining: " + why + ".")
                : rings.isEmpty()
                    ? "No sigil, so no acts can happen."
                    : !sated
                        ? "The chalk is not finished: " + pkt.getIntOr("chalked", 0)
                            + " of " + pkt.getIntOr("chalkRequired", 0) + " blocks laid. "
                            + "Finish the chalk and this fills in."
                        : (verdict.equals("ILLEGAL") && !reason.isEmpty())
                            ? "Nothing flowed, because " + reason + "."
                            : verdict.equals("INCOMPLETE")
                                ? "The drawing is not complete, so no road yet."
                                : "Nothing has traveled here yet.";
            return r;
        }
        // The journey's "ringTrickle" takes precedence over the packet's "tricklePerSec".
        r.drainBase = jr.contains("ringTrickle")
            ? jr.getDoubleOr("ringTrickle", 0)
            : pkt.getDoubleOr("tricklePerSec", 0);
        r.passes = jr.getIntOr("passes", 0);
        // An unknown kind name leaves the current kind, SUMMON_MOB, in place.
        try { if (jr.contains("kind")) r.kind = Kinds.Id.valueOf(jr.getStringOr("kind", "")); }
        catch (IllegalArgumentException ignored) { }
        ListTag stops = jr.getListOrEmpty("stops");
        // Null for the first stop, so the first stop is never marked as a turn.
        String prevCreature = null;
        for (int s = 0; s < stops.size(); s++) {
            CompoundTag stop = stops.getCompoundOrEmpty(s);
            // Keyed by slot key, so a later duplicate key replaces an earlier one. The code below
            // expects every dial it reads to be present in this map.
            Map<String, CompoundTag> n = new LinkedHashMap<>();
            ListTag sl = stop.getListOrEmpty("slots");
            for (int i = 0; i < sl.size(); i++)
                n.put(sl.getCompoundOrEmpty(i).getStringOr("key", ""), sl.getCompoundOrEmpty(i));
            boolean birth = stop.getBooleanOr("birth", false);
            CompoundTag laws = n.get(Dial.SLOT_10.key);
            // "creatureW", when present, is the id used for worth and health. The displayed
            // creature always comes from "creature".
            String creatureId = stop.contains("creatureW")
                ? stop.getStringOr("creatureW", "") : stop.getStringOr("creature", "");
            // The SLOT_10 written value, which serves as the fallback worth for REAL_COST.
            double creatureWorth = laws.getDoubleOr("wrote", 0);

            List<Born> born = new ArrayList<>();
            // At a birth, lists each named dial whose "nature" shows differently from its "rest".
            // Other dials are read at their nature, falling back to rest when there is none.
            if (birth) {
                for (Dial k : FlowRoad.order()) {
                    if (r.name(k).isEmpty()) continue;
                    CompoundTag sk = n.get(k.key);
                    if (!sk.contains("nature")) continue;
                    if (r.journey(k, sk.getDoubleOr("nature", 0))
                        .equals(r.journey(k, sk.getDoubleOr("rest", 0)))) continue;
                    String val = r.speak(k, sk.getDoubleOr("nature", 0), realSymbols, creatureWorth, creatureId,
                        s2 -> { CompoundTag t = n.get(s2.key);
                                return t.contains("nature")
                                    ? t.getDoubleOr("nature", 0) : t.getDoubleOr("rest", 0); });
                    born.add(new Born(r.name(k), val));
                }
            }

            // The starting value is "rest" at a birth and "arrived" otherwise. The row counts as
            // changed only when the rounded Numen text, or for a drain the chance text, differs
            // from the written value.
            double psFrom = birth ? laws.getDoubleOr("rest", 0) : laws.getDoubleOr("arrived", 0);
            boolean psShow = !nm(psFrom).equals(nm(laws.getDoubleOr("wrote", 0)));
            boolean soul = r.drainSoul(Dial.SLOT_10);
            double restAxis = laws.getDoubleOr("rest", 0);
            double wroteAxis = laws.getDoubleOr("wrote", 0);
            if (soul) psShow = !r.chance10(psFrom, restAxis).equals(r.chance10(wroteAxis, restAxis));
            // The "from" text and the operator appear only when the value changed, but the result
            // is always shown: a written value of 42.0 shows "42 NM".
            Row row0 = new Row(Dial.SLOT_10.key, r.name(Dial.SLOT_10),
                !psShow ? "" : (soul ? r.chance10(psFrom, restAxis) : minus(nm(psFrom)) + " NM"),
                psShow ? r.operation(Dial.SLOT_10, psFrom, wroteAxis) : "",
                soul ? r.chance10(wroteAxis, restAxis) : minus(nm(wroteAxis)) + " NM",
                psShow, proofOf(r, stop, Dial.SLOT_10, n, birth));

            List<Row> physics = new ArrayList<>();
            // A physics row is skipped only when its value shows no visible change and its written
            // value sits at neutral.
            for (Dial k : new Dial[]{ Dial.SLOT_11, Dial.SLOT_12 }) {
                CompoundTag sk = n.get(k.key);
                double from = birth ? sk.getDoubleOr("rest", 0) : sk.getDoubleOr("arrived", 0);
                double to   = sk.getDoubleOr("wrote", 0);
                boolean show = !r.fine(k, from).equals(r.fine(k, to));
                boolean headline = Math.abs(to - k.neutral) > 1e-12;
                if (!show && !headline) continue;
                List<Proof> proof = new ArrayList<>(proofOf(r, stop, k, n, birth));
                // Outside a birth, adds report lines: charge lines for SLOT_11 and roll lines for
                // SLOT_12. A `Gap` separates them from the proof only when both parts have lines.
                if (!birth) {
                    List<Proof> report = k == Dial.SLOT_11
                        ? chargeLines(r, n) : rollLines(r, stop, n);
                    if (!proof.isEmpty() && !report.isEmpty()) proof.add(new Gap());
                    proof.addAll(report);
                }
                // The note shows the dial's rest value in parentheses.
                physics.add(new Row(k.key, r.name(k),
                    "(" + r.fine(k, sk.getDoubleOr("rest", 0)) + " base)",
                    show ? r.fine(k, from) : "",
                    show ? r.operation(k, from, to) : "",
                    r.fine(k, to), show, List.copyOf(proof)));
            }

            List<Row> rows = new ArrayList<>();
            String creatureTouched = stop.getStringOr("creature", "");
            // Each named dial gets one of three rows: a visible move with its operator; a write
            // that did not move the display, with `netAt` showing the hidden change; or, outside a
            // birth, a plain row when the value differs from rest.
            for (Dial k : FlowRoad.order()) {
                if (r.name(k).isEmpty()) continue;
                CompoundTag nk = n.get(k.key);
                double from = birth
                    ? (nk.contains("nature") ? nk.getDoubleOr("nature", 0) : nk.getDoubleOr("rest", 0))
                    : nk.getDoubleOr("arrived", 0);
                double to = nk.getDoubleOr("wrote", 0);
                boolean moved = !r.journey(k, from).equals(r.journey(k, to));
                // Other dials are read at the same point as `from`, and `wroteRest` reads them at
                // their written values. That way REAL_HP pairs each side with the matching SLOT_4
                // value.
                java.util.function.ToDoubleFunction<Dial> rest = k2 -> {
                    CompoundTag t = n.get(k2.key);
                    return birth
                        ? (t.contains("nature") ? t.getDoubleOr("nature", 0) : t.getDoubleOr("rest", 0))
                        : t.getDoubleOr("arrived", 0);
                };
                java.util.function.ToDoubleFunction<Dial> wroteRest =
                    k2 -> n.get(k2.key).getDoubleOr("wrote", 0);
                String wasNow = r.speak(k, from, realSymbols, creatureWorth, creatureId, rest);
                String nowNow = r.speak(k, to, realSymbols, creatureWorth, creatureId, wroteRest);
                // The "from" text is blanked when both full texts match.
                String was = wasNow.equals(nowNow) ? "" : wasNow;
                if (moved)
                    rows.add(new Row(k.key, r.name(k), was,
                        r.operation(k, from, to), nowNow, true,
                        proofOf(r, stop, k, n, birth)));
                else if (written(stop, k))
                    rows.add(new Row(k.key, r.name(k), was,
                        r.netAt(k, from, to), nowNow, true,
                        proofOf(r, stop, k, n, birth)));
                else if (!birth && !r.journey(k, to)
                    .equals(r.journey(k, nk.getDoubleOr("rest", 0))))
                    rows.add(new Row(k.key, r.name(k), "", "", nowNow, false, List.of()));
            }
            List<String> grid = new ArrayList<>();
            ListTag faces = stop.getListOrEmpty("grid");
            for (int i = 0; i < faces.size(); i++)
                grid.add(faces.getCompoundOrEmpty(i).getStringOr("force", ""));
            int node = stop.getIntOr("node", 0);
            boolean turn = prevCreature != null
                && !shortId(creatureTouched).equals(shortId(prevCreature));
            r.stops.add(new Stop(node, stop.getIntOr("ring", 0),
                ringTier.getOrDefault(node, 1), birth,
                stop.getBooleanOr("broke", false), shortId(creatureTouched), creatureTouched,
                turn, grid, born, row0, physics, rows, stop.getBooleanOr("echo", false)));
            prevCreature = creatureTouched;
        }
        // The act rows use the "left" values of the final stop.
        CompoundTag last = stops.getCompoundOrEmpty(stops.size() - 1);
        Map<String, CompoundTag> fin = new LinkedHashMap<>();
        ListTag fl = last.getListOrEmpty("slots");
        for (int i = 0; i < fl.size(); i++)
            fin.put(fl.getCompoundOrEmpty(i).getStringOr("key", ""), fl.getCompoundOrEmpty(i));
        r.actCreature = shortId(last.getStringOr("creature", ""));
        r.actCreatureId = last.getStringOr("creature", "");
        // For a drain with a named subject, the act shows that subject in place of the last stop's
        // creature.
        if (r.kind == Kinds.Id.DRAIN && pkt.contains("drainSubjectId")) {
            r.actCreatureId = pkt.getStringOr("drainSubjectId", "");
            r.actCreature = shortId(r.actCreatureId);
        }
        // Used as the fallback worth for act rows and as the left side of the SLOT_1 proof.
        double soulLeft = fin.get(Dial.SLOT_10.key).getDoubleOr("left", 0);
        r.actSoul = r.drainSoul(Dial.SLOT_10)
            ? r.chance10(soulLeft, fin.get(Dial.SLOT_10.key).getDoubleOr("rest", 0))
            : minus(nm(soulLeft)) + " NM";
        for (Dial k : FlowRoad.order()) {
            if (r.name(k).isEmpty()) continue;
            double left = fin.get(k.key).getDoubleOr("left", 0);
            // For every kind except DRAIN, SLOT_1 gets a proof of soul Numen times its multiplier:
            // a soulLeft of 40 and a left of 1.25 give "40" and "x1.25".
            List<Proof> why = (k == Dial.SLOT_1 && r.kind != Kinds.Id.DRAIN)
                ? List.of(new Eq(
                    nm(soulLeft), "", false, 1,
                    "x" + trim(String.format(Locale.ROOT, "%.3f", left))))
                : List.of();
            r.act.add(new ActRow(r.name(k),
                r.speak(k, left, realSymbols, soulLeft, r.actCreatureId,
                    s2 -> fin.get(s2.key).getDoubleOr("left", 0)), why));
        }
        return r;
    }

    /**
     * Builds a new array on each call: SLOT_1 to SLOT_3, then SLOT_4 to SLOT_9.
     */
    private static Dial[] order() {
        Dial[] all = new Dial[FlowRoad.ASKS.length + FlowRoad.CARRIES.length];
        System.arraycopy(FlowRoad.ASKS, 0, all, 0, FlowRoad.ASKS.length);
        System.arraycopy(FlowRoad.CARRIES, 0, all, FlowRoad.ASKS.length, FlowRoad.CARRIES.length);
        return all;
    }

    /**
     * Strips only the "minecraft:" namespace; other namespaces are kept.
     */
    private static String shortId(String creature) {
        return creature.startsWith("minecraft:") ? creature.substring("minecraft:".length()) : creature;
    }

    /**
     * Groups this slot's writes by force, direction, bound flag and amount rounded to 1e-9,
     * counting duplicates. Groups are sorted by force ordinal, then unbound before bound, then
     * larger amounts first. Two UP writes of 0.1 from one force become one `Eq` with count 2 and
     * total "+20%".
     */
    private static List<Proof> proofOf(FlowRoad r, CompoundTag stop, Dial slot,
                                       Map<String, CompoundTag> n, boolean fresh) {
        record G(String force, boolean down, boolean bound, double one) {}
        Map<G, int[]> counts = new LinkedHashMap<>();
        ListTag wrote = stop.getListOrEmpty("wrote");
        for (int i = 0; i < wrote.size(); i++) {
            CompoundTag e = wrote.getCompoundOrEmpty(i);
            if (!e.getStringOr("slot", "").equals(slot.key)) continue;
            counts.computeIfAbsent(new G(e.getStringOr("force", ""),
                "DOWN".equals(e.getStringOr("way", "")),
                e.getBooleanOr("bound", false),
                Math.round(e.getDoubleOr("amount", 0) * 1e9) / 1e9), k -> new int[1])[0]++;
        }
        List<Map.Entry<G, int[]>> rows = new ArrayList<>(counts.entrySet());
        rows.sort(Comparator.<Map.Entry<G, int[]>>comparingInt(e -> SigilForce.byId(e.getKey().force()).ordinal())
            .thenComparing(e -> e.getKey().bound())
            .thenComparing(e -> -e.getKey().one()));
        List<Proof> out = new ArrayList<>();
        double up = 0, down = 0;
        for (Map.Entry<G, int[]> e : rows) {
            G g = e.getKey();
            int count = e.getValue()[0];
            double amt = g.one() * count;
            if (g.down()) down += amt; else up += amt;
            out.add(new Eq(r.share(slot, g.one(), g.down()), g.force(), g.bound(),
                count, r.share(slot, amt, g.down())));
        }
        // Only several groups get a net line: 0.3 up and 0.1 down give "= +20%", and a larger down
        // side gives a minus sign.
        if (rows.size() > 1)
            out.add(new Sum("= " + r.share(slot, Math.abs(up - down), up < down)));
        // Waiting writes are always keyed as bound and stay in arrival order, without sorting.
        Map<G, int[]> waiting = new LinkedHashMap<>();
        ListTag postp = stop.getListOrEmpty("waiting");
        for (int i = 0; i < postp.size(); i++) {
            CompoundTag e = postp.getCompoundOrEmpty(i);
            if (!e.getStringOr("slot", "").equals(slot.key)) continue;
            waiting.computeIfAbsent(new G(e.getStringOr("force", ""),
                "DOWN".equals(e.getStringOr("way", "")), true,
                Math.round(e.getDoubleOr("amount", 0) * 1e9) / 1e9), k -> new int[1])[0]++;
        }
        for (Map.Entry<G, int[]> e : waiting.entrySet()) {
            G g = e.getKey();
            out.add(new Next(r.share(slot, g.one(), g.down()), g.force(), e.getValue()[0]));
        }
        return List.copyOf(out);
    }

    /**
     * Compares each named dial's written value with its taxed value, and lists only the dials
     * whose display changed.
     */
    private static List<Proof> chargeLines(FlowRoad r, Map<String, CompoundTag> n) {
        List<Proof> out = new ArrayList<>();
        for (Dial slot : Dial.values()) {
            if (r.name(slot).isEmpty()) continue;
            CompoundTag e = n.get(slot.key);
            String in = r.fine(slot, e.getDoubleOr("wrote", 0), e.getDoubleOr("rest", 0));
            String after = r.fine(slot, e.getDoubleOr("taxed", 0), e.getDoubleOr("rest", 0));
            if (in.equals(after)) continue;
            out.add(new Charge(r.name(slot), in, "→", after));
        }
        return out;
    }

    /**
     * Reads up to two slot keys from "shookA" and "shookB" and compares each one's taxed value
     * with its left value. An unchanged display still gets a "±0" line, and a blank or unknown key
     * is skipped.
     */
    private static List<Proof> rollLines(FlowRoad r, CompoundTag stop, Map<String, CompoundTag> n) {
        List<Proof> out = new ArrayList<>();
        for (String who : new String[] {
                stop.getStringOr("shookA", ""), stop.getStringOr("shookB", "") }) {
            if (who == null || who.isEmpty()) continue;
            CompoundTag e = n.get(who);
            if (e == null) continue;
            Dial slot = dialOf(who);
            if (r.name(slot).isEmpty()) continue;
            String in  = r.fine(slot, e.getDoubleOr("taxed", 0), e.getDoubleOr("rest", 0));
            String now = r.fine(slot, e.getDoubleOr("left",  0), e.getDoubleOr("rest", 0));
            out.add(in.equals(now)
                ? new Charge(r.name(slot), "", "±0", now)
                : new Charge(r.name(slot), in, "→", now));
        }
        return out;
    }

    /**
     * Returns SLOT_1 when no dial has this key.
     */
    private static Dial dialOf(String key) {
        for (Dial d : Dial.values()) if (d.key.equals(key)) return d;
        return Dial.SLOT_1;
    }

    /**
     * DRAIN and SUMMON_ITEM first try their own texts. Any slot they do not cover falls through to
     * the summon texts.
     */
    public static Tip law(Kinds.Id kind, Dial slot, String name) {
        if (kind == Kinds.Id.DRAIN) switch (slot) {
            case SLOT_1  -> { return Tip.of(name, "How much of what it drains goes into the tank."); }
            case SLOT_2  -> { return Tip.of(name, "How many times a second it drains."); }
            case SLOT_3  -> { return Tip.of(name,
                "How many creatures, or items, it drains at once.",
                "135% is 1, and a 2nd 35% of the time."); }
            case SLOT_6  -> { return Tip.of(name,
                "Each time the prey's full Numen is drained, a chance of a Pure Experience Bottle:",
                "this times its own XP over 63. An item counts its furnace XP, or its enchantments."); }
            case SLOT_4  -> { return Tip.of(name,
                "Each time a creature's full Numen is drained, the chance its drops fall out. On an",
                "item, the chance of 1 of its parts, and it drains that share of their worth longer."); }
            case SLOT_7  -> { return Tip.of(name,
                "How much each bite takes. The bank gets more, the prey loses the same",
                "and empties sooner. 100% is normal."); }
            case SLOT_9  -> { return Tip.of(name,
                "The chance it drains 2 times at once. On items, only from a stack.",
                "35% is a 2nd drain 35% of the time."); }
            case SLOT_10 -> { return Tip.of(name,
                "The chance the numen comes from nothing: the drain gains, the creature",
                "loses nothing. On an item, 2/3 of this is the chance the bitten item is"
                    + " not used up."); }
            case SLOT_11 -> { return Tip.of(name,
                "Each pass from circle to circle, every change the traveler",
                "carries fades this much toward normal. Below 0, they grow instead."); }
            case SLOT_12 -> { return Tip.of(name,
                "Each pass, 2 readings trade part of their change."); }
            default -> { }
        }
        if (kind == Kinds.Id.SUMMON_ITEM) switch (slot) {
            case SLOT_1  -> { return Tip.of(name,
                "What 1 summon costs, against the item's worth.",
                "100% is full price."); }
            case SLOT_2  -> { return Tip.of(name,
                "How long the circle charges before it makes the item.",
                "200% is 2x the normal wait."); }
            case SLOT_3  -> { return Tip.of(name,
                "How many items 1 summon makes.",
                "135% is 1, and a 2nd 35% of the time."); }
            case SLOT_4  -> { return Tip.of(name,
                "The chance 1 summon also gives 1 of the item's parts, an ingredient",
                "of its recipe, at that part's price. 150% is 1, and a 2nd half the time."); }
            case SLOT_7  -> { return Tip.of(name,
                "The chance 1 summon also gives 1 item a recipe makes out of it,",
                "at that item's price. 150% is 1, and a 2nd half the time."); }
            case SLOT_9  -> { return Tip.of(name,
                "The chance 1 summon gives its ingredients back, a fresh set",
                "on the square. 150% is 1 set, and a 2nd half the time."); }
            case SLOT_6  -> { return Tip.of(name,
                "The chance 1 summon also gives a Pure Experience Bottle, at the bottle's",
                "price. 150% is 1, and a 2nd half the time. Gear also gets quality points."); }
            case SLOT_10 -> { return Tip.of(name,
                "The worth the circle calls for. The item priced",
                "closest to it is the one that comes."); }
            default -> { }
        }
        return lawOfSummon(slot, name);
    }

    private static Tip lawOfSummon(Dial slot, String name) {
        return switch (slot) {
            case SLOT_1  -> Tip.of(name,
                "What 1 summon costs, against the creature's worth.",
                "100% is full price.");
            case SLOT_2  -> Tip.of(name,
                "How long the circle charges before it summons.",
                "200% is 2x the normal wait.");
            case SLOT_3  -> Tip.of(name,
                "How many creatures 1 summon makes.",
                "135% is 1, and a 2nd 35% of the time.");
            case SLOT_7  -> Tip.of(name,
                "How strong it is: health, attack, speed, armor, Numen. And it keeps",
                "its Numen: the bleed slows by the same. 100% is normal.");
            case SLOT_4  -> Tip.of(name,
                "Extra drop rolls when it dies, and the same on everything it has:",
                "health, attack, speed, armor, Numen. 200% is 1 extra roll.");
            case SLOT_6  -> Tip.of(name,
                "How much experience it gives when it dies. 150% is half",
                "again, and the leftover part is a chance.");
            case SLOT_9  -> Tip.of(name,
                "The chance 1 summon gives its ingredients back, a fresh set",
                "on the square. 150% is 1 set, and a 2nd half the time.");
            case SLOT_10 -> Tip.of(name,
                "The worth the circle calls for. The creature priced",
                "closest to it is the one that comes.");
            case SLOT_11 -> Tip.of(name,
                "Each pass from circle to circle, the cost and the charge time rise by this much,",
                "and every other change fades this much toward normal. Below 0, the cost and",
                "the charge time drop instead, and the changes grow.");
            case SLOT_12 -> Tip.of(name, "Each pass, 2 readings trade part of their change.");
            // This switch has no default, so a new Dial constant will not compile until it gets a
            // case here.
            case SLOT_5, SLOT_8 -> null;
        };
    }

    /**
     * Returns the tooltip of the first dial whose display name matches, or null for an empty or
     * unmatched name.
     */
    public Tip lawOfRow(String name) {
        if (name == null || name.isEmpty()) return null;
        for (Dial dial : Dial.values())
            if (name(dial).equals(name)) return law(kind, dial, name);
        return null;
    }

    /**
     * An empty name makes every loop in this class skip that dial.
     */
    String name(Dial slot) { return GlyphWrites.word(kind, slot); }

    /**
     * Uses a throwaway instance with only `kind` set, so `drainBase` stays 0.
     */
    public static String speakFor(Kinds.Id kind, Dial slot, double wrote) {
        FlowRoad r = new FlowRoad();
        r.kind = kind;
        return r.journey(slot, wrote);
    }

    public String soulName() { return name(Dial.SLOT_10); }

}
