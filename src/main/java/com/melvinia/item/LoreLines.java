package com.melvinia.item;

import java.util.ArrayList;
import java.util.List;

/**
 * Greedy word-wrap for lore/flavor tooltip lines, splitting the text into
 * several single-line strings while keeping the authored \n / spaces.
 *
 * <p>Wrap budget is 34 chars.
 */
public final class LoreLines {
    /**
     * The budget counts characters, not rendered width.
     */
    public static final int MAX = 34;

    private LoreLines() {}

    /** Wraps on {@code \n} (hard breaks) and spaces (soft breaks). */
    public static List<String> wrap(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        for (String para : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : para.trim().split(" ")) {
                // Runs of spaces split into empty tokens that are skipped, so several spaces
                // collapse to one.
                if (word.isEmpty()) continue;
                // A single word longer than MAX stays whole on its own line. A 40-char word yields
                // a 40-char line.
                if (line.length() > 0 && line.length() + 1 + word.length() > MAX) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            // A blank paragraph adds no line, so "\n\n" produces no empty line.
            if (line.length() > 0) out.add(line.toString());
        }
        return out;
    }
}
