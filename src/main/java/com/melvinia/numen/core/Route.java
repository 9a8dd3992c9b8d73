package com.melvinia.numen.core;

/**
 * How an item got its price: the recipe it leans on, the items that recipe
 * took, and a short note.
 */
public record Route(String recipe, int[] inputs, String note) {

    /** The route of a price written in by hand. */
    public static final Route WRITTEN = new Route(null, new int[0], "written by hand");
}
