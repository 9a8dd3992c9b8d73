package com.melvinia.client.panel;

import net.minecraft.core.BlockPos;

/**
 * A panel text tip: a title, an optional body and an optional footnote.
 */
public record Tip(String title, String body, String foot) {
    /** A tip with only a title. */
    public static Tip of(String title) { return new Tip(title, null, null); }

    /** A tip whose body is built from short parts — empty parts dropped, joined with a space. */
    public static Tip of(String title, String... bodyParts) {
        StringBuilder b = new StringBuilder();
        for (String part : bodyParts) {
            // Null and empty parts are skipped, and a space goes only between kept parts.
            if (part != null && !part.isEmpty()) { if (b.length() > 0) b.append(' '); b.append(part); }
        }
        // With no kept parts the body is null, not empty, matching the title-only form.
        return new Tip(title, b.length() == 0 ? null : b.toString(), null);
    }

    /** A tip with a title, a body and a footnote. */
    public static Tip footed(String title, String body, String foot) { return new Tip(title, body, foot); }

    /** A block position as a plain coordinate for a tip body. */
    public static String at(BlockPos p) { return p.getX() + ", " + p.getY() + ", " + p.getZ(); }
}
