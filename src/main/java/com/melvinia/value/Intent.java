package com.melvinia.value;

import com.melvinia.core.Kinds;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.minecraft.resources.Identifier;

/**
 * An intent's dials: each dial's resting value and its current value, plus the kind, subject and worth
 * the intent was born from.
 */
public final class Intent {

    public final Kinds.Id kind;
    /** The identifier of the subject the intent originates from. */
    public final Identifier originSubject;
    public final double originWorth;

    private final EnumMap<Dial, Double> dials = new EnumMap<>(Dial.class);
    private final EnumMap<Dial, Double> rests = new EnumMap<>(Dial.class);

    private Intent(Kinds.Id kind, Identifier originSubject, double originWorth, double dial11, double dial12) {
        this.kind = kind;
        this.originSubject = originSubject;
        this.originWorth = originWorth;
        // Every dial gets a rest and then a current value, so dial() and rest() have an entry for
        // every Dial.
        for (Dial d : Dial.values()) rests.put(d, d.neutral);
        // These three rest at the given values instead of their neutrals.
        rests.put(Dial.SLOT_10, originWorth);
        rests.put(Dial.SLOT_11, dial11);
        rests.put(Dial.SLOT_12, dial12);
        // Current values start equal to the rests, including the three overridden ones.
        for (Dial d : Dial.values()) dials.put(d, rests.get(d));
    }

    /**
     * Creates an intent with its dials at rest, then stamps the kind's nature over them.
     */
    public static Intent birth(Kinds.Id kind, Identifier originSubject, double originWorth,
                               double dial11, double dial12) {
        Intent t = new Intent(kind, originSubject, originWorth, dial11, dial12);
        // Stamping after construction changes only current values, so a kind's nature can leave a
        // dial away from its rest from birth on.
        stamp(t, Kinds.of(kind).nature());
        return t;
    }

    public static Intent birth(Kinds.Id kind, Identifier originSubject, double originWorth) {
        // Dials 11 and 12 rest at 0.0, which matches their neutrals.
        return birth(kind, originSubject, originWorth, 0.0, 0.0);
    }

    /** Overwrites each listed dial's current value with its supplier's value; resting values are left
     *  as they are. */
    public static void stamp(Intent t, Map<Dial, DoubleSupplier> overlay) {
        // Each supplier is called once, here. Later changes to what it reads do not move the dial.
        overlay.forEach((d, s) -> t.dials.put(d, s.getAsDouble()));
    }

    public double dial(Dial d) {
        return dials.get(d);
    }

    public double rest(Dial d) {
        return rests.get(d);
    }

    public void setDial(Dial d, double v) {
        dials.put(d, v);
    }
}
