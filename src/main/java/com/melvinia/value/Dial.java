package com.melvinia.value;

/**
 * The values an intent carries. Each entry names its tuning key, the neutral value it rests at when
 * unwritten, the default weight of a write to it, and whether writes fold (multiply or divide) instead
 * of adding.
 */
public enum Dial {

    /**
     * A folding dial multiplies from its current value, so a folding dial sitting at zero stays at
     * zero under up writes.
     */
    SLOT_1 ("slot1",  1.0, 0.05, true),
    SLOT_2 ("slot2",  1.0, 0.05, true),
    SLOT_3 ("slot3",  1.0, 0.05),
    SLOT_4 ("slot4",  1.0, 0.05),
    SLOT_5 ("slot5",  0.0, 1.0),
    SLOT_6 ("slot6",  1.0, 0.1),
    SLOT_7 ("slot7",  1.0, 0.05),
    SLOT_8 ("slot8",  1.0, 1.0),
    SLOT_9 ("slot9",  1.0, 0.05),
    SLOT_10("slot10", 0.0, 0.05, true),
    SLOT_11("slot11", 0.0, 0.0375),
    SLOT_12("slot12", 0.0, 0.075);

    public final String key;
    public final boolean folds;        // writes multiply or divide the dial instead of adding to it
    public final double neutral;
    /** The fallback used when the ritual tuning table has no weight for this dial; the live one is
     *  {@link #weight()}. */
    private final double defaultWeight;

    Dial(String key, double neutral, double defaultWeight) {
        this(key, neutral, defaultWeight, false);
    }

    Dial(String key, double neutral, double defaultWeight, boolean folds) {
        this.key = key;
        this.neutral = neutral;
        this.defaultWeight = defaultWeight;
        this.folds = folds;
    }

    /** The live weight, read from the ritual tuning table on every call. */
    public double weight() {
        // The key is "weight_" plus the dial key, such as "weight_slot3". Nothing is cached, so
        // table changes apply on the next call.
        return TuningTable.RITUAL.get("weight_" + key, defaultWeight);
    }
}
