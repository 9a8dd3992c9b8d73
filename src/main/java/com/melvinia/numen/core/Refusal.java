package com.melvinia.numen.core;

/**
 * Why the resolver could not give an item a number: a reason and a short plain
 * English detail.
 */
public record Refusal(Reason reason, String detail) {

    /** The reason no number is given. */
    public enum Reason {
        /** No recipe makes it and nothing puts a value on it. */
        NOTHING_MAKES_IT,
        /** Every recipe for it needs something that is not priced. */
        MISSING_INGREDIENT,
        /** Only leftovers are left to price it. */
        ONLY_LEFTOVERS,
        /** Only taking something apart is left to price it. */
        ONLY_TAKING_APART,
        /** Its cheapest recipe adds up to zero or less. */
        CONTRADICTION,
        /** The gear it depends on is not priced. */
        GEAR_UNPRICED
    }
}
