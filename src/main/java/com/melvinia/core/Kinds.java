package com.melvinia.core;

import com.melvinia.item.ModItems;
import com.melvinia.sigil.SigilForce;
import com.melvinia.value.Dial;
import com.melvinia.value.GlyphWrites;
import com.melvinia.value.Intent;
import com.melvinia.value.SummonCost;
import com.melvinia.value.ValueTables;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The table of every sigil kind's shape: slot names, voices, deeds, targets, verbs and reagents.
 * Callers read a kind's facts from here instead of branching on {@link Id}.
 */
public final class Kinds {
    private Kinds() {}

    // ── the kinds ─────────────────────────────────────────────────────────────────────────────

    public enum Id {
        SUMMON_MOB,
        SUMMON_ITEM,
        DRAIN, ATTRIBUTE, WARD
    }

    /** How a kind's work on a target stops. */
    public enum Threshold {
        /** One declared outcome. */
        DECLARED,
        /** One unit at a time. */
        UNIT,
        /** Continuously while it runs. */
        CONTINUOUS
    }

    /** The target classes a kind may accept. */
    public enum Target {
        NONE, CREATURE, WORKED_ITEM, VESSEL, PLAYER
    }

    /** What a kind may commit; each kind's allowed set lives in {@link Kind#verbs()}. */
    public enum Verb {
        SPAWN_CREATURE,
        MAKE_ITEM,
        TAKE_NUMEN,
        CONSUME_WORKED_ITEM,
        WRITE_ON_SUBJECT,
        REMOVE_SUBJECT,
        SEAL_INTO_VESSEL,
        SOUND, BURST
    }

    /** How far a kind is built. */
    public enum Column { BUILT, PARTLY_WIRED, UNWIRED, EMPTY }

    // ── the answer shape, once ────────────────────────────────────────────────────────────────

    /** Resolves a kind's declared output. */
    @FunctionalInterface
    public interface Answer {
        Identifier of(Identifier shaped, double amount, double roll);
    }

    /** The worth of what is actually delivered for a declared output. */
    @FunctionalInterface
    public interface DeliveredWorth {
        double of(Identifier shaped, double amount, double roll);
    }

    /** A reagent: a count of one item. */
    public record Due(int count, Supplier<Item> item) {}

    /** How a slot's value is shown. */
    public enum Face {
        PERCENT,
        FINE_PERCENT,
        LEVELS,
        NUMEN,
        SAME,
        REAL_COST,
        REAL_SECONDS,
        REAL_COUNT,
        REAL_ROLLS,
        REAL_ORBS,
        REAL_HP,
        REAL_DRAIN
    }

    /** A slot's two faces: the journey face and the real face. */
    public record Voice(Face journey, Face real) {}

    /** One consequence a summon commits to. */
    public sealed interface Commit permits SpawnCreature, MakeItem, Burst {}

    public record SpawnCreature(Identifier type, int count, long dest, Intent stamps) implements Commit {}

    public record MakeItem(Identifier item, int count, long dest) implements Commit {}

    public record Burst() implements Commit {}

    // ── the table ─────────────────────────────────────────────────────────────────────────────

    /**
     * One kind's whole shape.
     *
     * @param names          display name of each dial
     * @param voices         each slot's journey and real face
     * @param nature         per-dial value suppliers
     * @param deeds          what each force writes for this kind
     * @param targets        which target classes this kind accepts, and how each stops
     * @param verbs          what this kind is allowed to commit
     * @param reagents       the reagent items handed back as sets
     * @param answer         resolves the declared output
     * @param deliveredWorth worth of what is delivered
     * @param resolvable     whether an output can be named
     * @param paysTax        slots whose spend is taxed
     */
    public record Kind(Id id, Column column, Map<Dial, String> names, Map<Dial, Voice> voices,
            Map<Dial, DoubleSupplier> nature, Map<SigilForce, GlyphWrites.Deed> deeds,
            Map<Target, Threshold> targets, Set<Verb> verbs, List<Due> reagents,
            Answer answer, DeliveredWorth deliveredWorth, Predicate<Identifier> resolvable,
            Set<Dial> paysTax) {}

    private static Map<SigilForce, GlyphWrites.Deed> mobDeeds() {
        // An EnumMap iterates in SigilForce declaration order, so the order of these puts does not
        // matter. DARKNESS and MATTER have entries but write nothing.
        var d = new EnumMap<SigilForce, GlyphWrites.Deed>(SigilForce.class);
        d.put(SigilForce.LIFE, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_7), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.DEATH, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_4), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.TIME, new GlyphWrites.Deed(GlyphWrites.Write.down(Dial.SLOT_2), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.SPACE, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_3), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.CREATION,
                new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_10), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.DESTRUCTION,
                new GlyphWrites.Deed(GlyphWrites.Write.down(Dial.SLOT_1), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.LIGHT, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_6), GlyphWrites.Write.NONE));
        d.put(SigilForce.DARKNESS, new GlyphWrites.Deed(GlyphWrites.Write.NONE, GlyphWrites.Write.NONE));
        d.put(SigilForce.MATTER, new GlyphWrites.Deed(GlyphWrites.Write.NONE, GlyphWrites.Write.NONE));
        d.put(SigilForce.VOID, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_9), GlyphWrites.Write.NONE, true));
        // ORDER lowers both slot 11 and slot 12, scaled by ValueTables.orderScale.
        d.put(SigilForce.ORDER, new GlyphWrites.Deed(GlyphWrites.Write.down(Dial.SLOT_11),
                GlyphWrites.Write.down(Dial.SLOT_12), false,
                null, ValueTables::orderScale));
        d.put(SigilForce.CHAOS, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_12), GlyphWrites.Write.NONE));
        return d;
    }

    /**
     * This differs from the mob table only in the "item_extras_scale" name on DEATH, LIFE and
     * SPACE.
     */
    private static Map<SigilForce, GlyphWrites.Deed> itemDeeds() {
        var d = new EnumMap<SigilForce, GlyphWrites.Deed>(SigilForce.class);
        d.put(SigilForce.DEATH,
                new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_4), GlyphWrites.Write.NONE, true,
                        "item_extras_scale"));
        d.put(SigilForce.LIFE,
                new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_7), GlyphWrites.Write.NONE, true,
                        "item_extras_scale"));
        d.put(SigilForce.DARKNESS, new GlyphWrites.Deed(GlyphWrites.Write.NONE, GlyphWrites.Write.NONE));
        d.put(SigilForce.LIGHT, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_6), GlyphWrites.Write.NONE));
        d.put(SigilForce.CREATION,
                new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_10), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.DESTRUCTION,
                new GlyphWrites.Deed(GlyphWrites.Write.down(Dial.SLOT_1), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.TIME, new GlyphWrites.Deed(GlyphWrites.Write.down(Dial.SLOT_2), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.SPACE, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_3), GlyphWrites.Write.NONE, true,
                "item_extras_scale"));
        d.put(SigilForce.MATTER, new GlyphWrites.Deed(GlyphWrites.Write.NONE, GlyphWrites.Write.NONE));
        d.put(SigilForce.VOID, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_9), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.ORDER,
                new GlyphWrites.Deed(GlyphWrites.Write.down(Dial.SLOT_11), GlyphWrites.Write.down(Dial.SLOT_12), false,
                        null, ValueTables::orderScale));
        d.put(SigilForce.CHAOS, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_12), GlyphWrites.Write.NONE));
        return d;
    }

    /**
     * Unlike the summon tables, DESTRUCTION and TIME raise slots 1 and 2 here instead of lowering
     * them, and DEATH carries "drain_drops_scale".
     */
    private static Map<SigilForce, GlyphWrites.Deed> drainDeeds() {
        var d = new EnumMap<SigilForce, GlyphWrites.Deed>(SigilForce.class);
        d.put(SigilForce.DESTRUCTION,
                new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_1), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.CREATION,
                new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_10), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.TIME, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_2), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.SPACE, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_3), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.DARKNESS, new GlyphWrites.Deed(GlyphWrites.Write.NONE, GlyphWrites.Write.NONE));
        d.put(SigilForce.LIGHT, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_6), GlyphWrites.Write.NONE));
        d.put(SigilForce.LIFE, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_7), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.DEATH,
                new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_4), GlyphWrites.Write.NONE, true,
                        "drain_drops_scale"));
        d.put(SigilForce.VOID, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_9), GlyphWrites.Write.NONE, true));
        d.put(SigilForce.MATTER, new GlyphWrites.Deed(GlyphWrites.Write.NONE, GlyphWrites.Write.NONE));
        d.put(SigilForce.ORDER,
                new GlyphWrites.Deed(GlyphWrites.Write.down(Dial.SLOT_11), GlyphWrites.Write.down(Dial.SLOT_12), false,
                        null, ValueTables::orderScale));
        d.put(SigilForce.CHAOS, new GlyphWrites.Deed(GlyphWrites.Write.up(Dial.SLOT_12), GlyphWrites.Write.NONE));
        return d;
    }

    // ── the voices ────────────────────────────────────────────────────────────────────────────

    private static Map<Dial, Voice> summonVoices() {
        var vm = new EnumMap<Dial, Voice>(Dial.class);
        vm.put(Dial.SLOT_1, new Voice(Face.PERCENT, Face.REAL_COST));
        vm.put(Dial.SLOT_2, new Voice(Face.PERCENT, Face.REAL_SECONDS));
        vm.put(Dial.SLOT_3, new Voice(Face.PERCENT, Face.REAL_COUNT));
        vm.put(Dial.SLOT_4, new Voice(Face.PERCENT, Face.REAL_ROLLS));
        vm.put(Dial.SLOT_6, new Voice(Face.PERCENT, Face.REAL_ORBS));
        vm.put(Dial.SLOT_7, new Voice(Face.PERCENT, Face.REAL_HP));
        vm.put(Dial.SLOT_9, new Voice(Face.PERCENT, Face.SAME));
        vm.put(Dial.SLOT_10, new Voice(Face.NUMEN, Face.NUMEN));
        vm.put(Dial.SLOT_11, new Voice(Face.FINE_PERCENT, Face.SAME));
        vm.put(Dial.SLOT_12, new Voice(Face.FINE_PERCENT, Face.SAME));
        return vm;
    }

    /** The summon voices, with slots 4, 7 and 6 read as plain percents. */
    private static Map<Dial, Voice> itemVoices() {
        // summonVoices builds a new map on each call, so these overrides leave the mob summon row
        // untouched.
        var vm = summonVoices();
        vm.put(Dial.SLOT_4, new Voice(Face.PERCENT, Face.SAME));
        vm.put(Dial.SLOT_7, new Voice(Face.PERCENT, Face.SAME));
        vm.put(Dial.SLOT_6, new Voice(Face.PERCENT, Face.SAME));
        return vm;
    }

    private static Map<Dial, Voice> drainVoices() {
        var vm = new EnumMap<Dial, Voice>(Dial.class);
        vm.put(Dial.SLOT_3, new Voice(Face.PERCENT, Face.REAL_COUNT));
        vm.put(Dial.SLOT_4, new Voice(Face.PERCENT, Face.SAME));
        vm.put(Dial.SLOT_1, new Voice(Face.PERCENT, Face.REAL_DRAIN));
        vm.put(Dial.SLOT_2, new Voice(Face.PERCENT, Face.REAL_DRAIN));
        vm.put(Dial.SLOT_6, new Voice(Face.PERCENT, Face.SAME));
        vm.put(Dial.SLOT_7, new Voice(Face.PERCENT, Face.SAME));
        vm.put(Dial.SLOT_9, new Voice(Face.PERCENT, Face.REAL_DRAIN));
        vm.put(Dial.SLOT_10, new Voice(Face.PERCENT, Face.SAME));
        vm.put(Dial.SLOT_11, new Voice(Face.FINE_PERCENT, Face.SAME));
        vm.put(Dial.SLOT_12, new Voice(Face.FINE_PERCENT, Face.SAME));
        return vm;
    }

    /** The voice a slot is shown in for a kind; a plain percent when the kind has no entry. */
    public static Voice voiceOf(Id kind, Dial slot) {
        // A slot with no entry, including every slot of ATTRIBUTE and WARD, falls back to a
        // percent whose real face is the same.
        Voice v = of(kind).voices().get(slot);
        return v != null ? v : new Voice(Face.PERCENT, Face.SAME);
    }

    // ── the table rows ────────────────────────────────────────────────────────────────────────

    private static final Map<Id, Kind> ALL = new EnumMap<>(Id.class);

    static {
        // Map.of and Map.ofEntries reject duplicate keys, so repeating a dial in any row fails
        // class initialisation. In both summon rows, slots 1 and 2 are the only ones with value
        // suppliers and the only taxed slots. The mob worth falls back to the roll argument itself
        // when SummonCost knows no worth for the nearest mob. An id resolves only if it is in the
        // entity registry and SummonCost accepts it as callable.
        ALL.put(Id.SUMMON_MOB, new Kind(Id.SUMMON_MOB, Column.BUILT,
                Map.ofEntries(
                        Map.entry(Dial.SLOT_1, "Cost"),
                        Map.entry(Dial.SLOT_2, "Charge time"),
                        Map.entry(Dial.SLOT_3, "Quantity"),
                        Map.entry(Dial.SLOT_4, "Loot yield"),
                        Map.entry(Dial.SLOT_6, "Experience"),
                        Map.entry(Dial.SLOT_7, "Stats"),
                        Map.entry(Dial.SLOT_9, "Ingredients"),
                        Map.entry(Dial.SLOT_10, "Called worth"),
                        Map.entry(Dial.SLOT_11, "Fade"),
                        Map.entry(Dial.SLOT_12, "Mixing")),
                summonVoices(),
                Map.of(Dial.SLOT_1, (DoubleSupplier) ValueTables::summonCostDial,
                        Dial.SLOT_2, (DoubleSupplier) ValueTables::summonTempoDial),
                mobDeeds(), Map.of(Target.NONE, Threshold.DECLARED),
                Set.<Verb>of(Verb.SPAWN_CREATURE, Verb.MAKE_ITEM, Verb.SOUND, Verb.BURST),
                List.of(new Due(1, () -> Items.BONE), new Due(1, () -> ModItems.SOUL_ASH)),
                (id, c, r) -> BuiltInRegistries.ENTITY_TYPE.getKey(SummonCost.nearest(id, c, r)),
                (id, c, r) -> SummonCost.ofMob(SummonCost.nearest(id, c, r)).orElse(r),
                id -> BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                        && SummonCost.callable(BuiltInRegistries.ENTITY_TYPE.getValue(id)),
                Set.of(Dial.SLOT_1, Dial.SLOT_2)));
        // Any registered item resolves, without the callable check mobs need. Worth is read from a
        // one-item stack of the nearest item and falls back to the roll argument.
        ALL.put(Id.SUMMON_ITEM, new Kind(Id.SUMMON_ITEM, Column.PARTLY_WIRED,
                Map.ofEntries(
                        Map.entry(Dial.SLOT_1, "Cost"),
                        Map.entry(Dial.SLOT_2, "Charge time"),
                        Map.entry(Dial.SLOT_3, "Quantity"),
                        Map.entry(Dial.SLOT_4, "Drops"),
                        Map.entry(Dial.SLOT_6, "Experience"),
                        Map.entry(Dial.SLOT_7, "Crafts"),
                        Map.entry(Dial.SLOT_9, "Ingredients"),
                        Map.entry(Dial.SLOT_10, "Called worth"),
                        Map.entry(Dial.SLOT_11, "Fade"),
                        Map.entry(Dial.SLOT_12, "Mixing")),
                itemVoices(),
                Map.of(Dial.SLOT_1, (DoubleSupplier) ValueTables::summonItemCostDial,
                        Dial.SLOT_2, (DoubleSupplier) ValueTables::summonItemTempoDial),
                itemDeeds(), Map.of(Target.NONE, Threshold.DECLARED),
                Set.<Verb>of(Verb.MAKE_ITEM, Verb.SOUND, Verb.BURST),
                List.of(new Due(1, () -> ModItems.SOUL_ASH)),
                (id, c, r) -> BuiltInRegistries.ITEM.getKey(SummonCost.nearestItem(id, c, r)),
                (id, c, r) -> SummonCost.of(new ItemStack(SummonCost.nearestItem(id, c, r))).orElse(r),
                id -> BuiltInRegistries.ITEM.containsKey(id),
                Set.of(Dial.SLOT_1, Dial.SLOT_2)));
        // DRAIN has no dial suppliers and no taxed slots. Its answer returns the id as given, its
        // worth is the roll argument, and no output ever resolves. Creatures drain continuously
        // and worked items one unit at a time.
        ALL.put(Id.DRAIN, new Kind(Id.DRAIN, Column.PARTLY_WIRED,
                Map.ofEntries(
                        Map.entry(Dial.SLOT_1, "Kept"),
                        Map.entry(Dial.SLOT_2, "Speed"),
                        Map.entry(Dial.SLOT_3, "Locks"),
                        Map.entry(Dial.SLOT_4, "Drops"),
                        Map.entry(Dial.SLOT_6, "Experience"),
                        Map.entry(Dial.SLOT_7, "Bite"),
                        Map.entry(Dial.SLOT_9, "Twice"),
                        Map.entry(Dial.SLOT_10, "Created"),
                        Map.entry(Dial.SLOT_11, "Fade"),
                        Map.entry(Dial.SLOT_12, "Mixing")),
                drainVoices(), Map.of(), drainDeeds(),
                Map.of(Target.CREATURE, Threshold.CONTINUOUS, Target.WORKED_ITEM, Threshold.UNIT),
                Set.<Verb>of(Verb.TAKE_NUMEN, Verb.CONSUME_WORKED_ITEM, Verb.SOUND),
                // no reagents
                List.of(),
                (id, c, r) -> id,
                (id, c, r) -> r,
                id -> false,
                Set.of()));
        // ATTRIBUTE and WARD have targets and verbs but no dials yet.
        ALL.put(Id.ATTRIBUTE, new Kind(Id.ATTRIBUTE, Column.EMPTY,
                Map.of(), Map.of(), Map.of(), Map.of(),
                Map.of(Target.CREATURE, Threshold.DECLARED, Target.PLAYER, Threshold.DECLARED,
                        Target.VESSEL, Threshold.DECLARED),
                Set.<Verb>of(Verb.WRITE_ON_SUBJECT, Verb.MAKE_ITEM, Verb.SOUND, Verb.BURST),
                List.of(), (id, c, r) -> id, (id, c, r) -> r, id -> false, Set.of()));
        // WARD is the only kind allowed to remove a subject or seal it into a vessel, and unlike
        // ATTRIBUTE it accepts no vessel target.
        ALL.put(Id.WARD, new Kind(Id.WARD, Column.EMPTY,
                Map.of(), Map.of(), Map.of(), Map.of(),
                Map.of(Target.CREATURE, Threshold.DECLARED, Target.PLAYER, Threshold.DECLARED),
                Set.<Verb>of(Verb.REMOVE_SUBJECT, Verb.SEAL_INTO_VESSEL, Verb.MAKE_ITEM, Verb.SOUND, Verb.BURST),
                List.of(),
                (id, c, r) -> id, (id, c, r) -> r, id -> false, Set.of()));
    }

    // ── lookups, so nothing downstream ever branches on Id ────────────────────────────────────

    public static Kind of(Id k) { return ALL.get(k); }

    /**
     * A dial the kind does not name reads as an empty string, and ATTRIBUTE and WARD name none.
     */
    public static String slotName(Id k, Dial d) { return ALL.get(k).names().getOrDefault(d, ""); }

    /** The kind for a sigil type: "drain" is DRAIN, anything else a mob or item summon. */
    public static Id idOfSigilType(String sigilType, boolean mobForm) {
        // equals is called on the literal, so a null sigilType yields a summon kind. mobForm is
        // ignored for drain.
        return "drain".equals(sigilType) ? Id.DRAIN : (mobForm ? Id.SUMMON_MOB : Id.SUMMON_ITEM);
    }

    /**
     * The static block gives every Id a row, so this lookup finds one for any non-null kind.
     */
    public static boolean allows(Id k, Verb v) { return ALL.get(k).verbs().contains(v); }

    /** The commit's verb — the capability it needs. */
    public static Verb verbOf(Commit c) {
        // Commit is sealed to three records, so anything that is neither a SpawnCreature nor a
        // MakeItem is a Burst. A newly permitted record would also map to BURST until it gets its
        // own branch.
        return c instanceof SpawnCreature ? Verb.SPAWN_CREATURE
                : c instanceof MakeItem ? Verb.MAKE_ITEM : Verb.BURST;
    }

    /** The whole part of {@code xp}, plus one when {@code roll} falls below the fractional part. */
    public static int countRoll(double xp, double roll) {
        // Rounds xp down, then adds one more when roll is under the fractional part, so for a roll
        // in [0, 1) the extra unit comes with chance equal to that fraction. Example: xp 2.3 gives
        // 3 for roll 0.2 and 2 for roll 0.5, and a whole xp such as 3.0 gives exactly 3.
        int whole = (int) Math.floor(xp);
        return roll < xp - whole ? whole + 1 : whole;
    }

    /** Reagent sets handed back for slot 9's excess over its neutral value; none at or below it. */
    public static int setsBack(double d9, double roll) {
        // Only the excess over slot 9's neutral value counts, so at or below neutral the result is
        // 0 whatever the roll. Example: 1.4 over neutral gives 2 sets for roll 0.3 and 1 set for
        // roll 0.7.
        double xp = d9 - Dial.SLOT_9.neutral;
        return xp <= 0 ? 0 : countRoll(xp, roll);
    }

    /** The commits with slot 9 at neutral, so no reagent sets come back. */
    public static List<Commit> summonCommits(Id kind, Identifier realized, double xp,
            double threatRoll, long dest, Intent stamps) {
        // With d9 at neutral, setsBack returns 0, so the set roll of 0.0 is never read.
        return summonCommits(kind, realized, xp, threatRoll, dest, stamps,
                Dial.SLOT_9.neutral, 0.0);
    }

    /** The summoned output, then any reagent sets handed back, then a burst. */
    public static List<Commit> summonCommits(Id kind, Identifier realized, double xp,
            double threatRoll, long dest, Intent stamps, double d9, double setRoll) {
        // The order is fixed: the summoned output first, then reagent sets, then exactly one Burst
        // last. Only SUMMON_MOB spawns a creature and every other kind gets a MakeItem here. This
        // method does not check the kind's allowed verbs.
        List<Commit> out = new ArrayList<>();
        if (kind == Id.SUMMON_MOB)
            out.add(new SpawnCreature(realized, countRoll(xp, threatRoll), dest, stamps));
        else
            out.add(new MakeItem(realized, countRoll(xp, threatRoll), dest));
        // Each reagent comes back as n times its count, so with n at 2 a mob summon returns 2
        // bones and 2 soul ash. A kind with no reagents adds nothing even when n is positive.
        int n = setsBack(d9, setRoll);
        if (n > 0)
            for (Kinds.Due d : ALL.get(kind).reagents())
                out.add(new MakeItem(BuiltInRegistries.ITEM.getKey(d.item().get()), d.count() * n, dest));
        out.add(new Burst());
        // List.copyOf returns an unmodifiable list, so callers cannot append to the commits.
        return List.copyOf(out);
    }
}
