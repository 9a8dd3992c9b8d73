package com.melvinia.item;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Marks tooltip lines as small ones. The mark is stored as the line's insertion string.
 */
public final class SmallLines {

    public static final String MARK = "melvinia:small";

    private SmallLines() {
    }

    /** Mark every line from {@code from} onward as a small tooltip line. */
    public static void markFrom(List<Component> lines, int from) {
        // Edits the list in place, so it must be mutable; a from at or past its size changes
        // nothing.
        for (int i = from; i < lines.size(); i++) {
            // Copied first; any insertion the line already had is replaced by the mark.
            lines.set(i, lines.get(i).copy()
                    .withStyle((UnaryOperator<Style>) style -> style.withInsertion(MARK)));
        }
    }
}
