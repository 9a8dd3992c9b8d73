package com.melvinia.book;

import com.melvinia.reveal.OreSightTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Expands {ores:filter} and {ores:filter|sentence} in page text into prose built from
 * OreSightTable, using each entry's {ore, named} flags.
 *
 * <p>With a sentence, the sentence is expanded itself and every {} in it is replaced
 * by the listed entries.
 *
 * <p>An empty set without a sentence drops the whole line. An empty set with a
 * sentence drops only that expression; the rest of the line stands. An unknown
 * filter is left as written.
 */
public final class OreWords {
    private OreWords() {}

    private static final String OPEN = "{ores:";

    public static String expand(String text) {
        if (!text.contains(OPEN)) return text;
        StringBuilder out = new StringBuilder();
        boolean first = true;
        // The -1 limit keeps trailing empty lines. A dropped line takes its newline with it, so no
        // blank line is left where it stood.
        for (String line : text.split("\n", -1)) {
            String expanded = line(line);
            if (expanded == null) continue; // line the expansion emptied
            if (!first) out.append('\n');
            out.append(expanded);
            first = false;
        }
        return out.toString();
    }

    /** Returns the expanded line, or null when expansion emptied it (drop the line). */
    private static String line(String line) {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (true) {
            int open = line.indexOf(OPEN, pos);
            // closing counts nesting, so a sentence holding its own {...} does not end the
            // expression early. With no balanced close, the rest of the line is kept as written.
            int close = open < 0 ? -1 : closing(line, open);
            if (close < 0) {
                out.append(line, pos, line.length());
                return out.toString();
            }
            out.append(line, pos, open);
            String body = line.substring(open + OPEN.length(), close);
            // bar skips pipes inside nested braces, such as a {tip:words|tooltip} in the sentence.
            int split = bar(body);
            String list = split < 0 ? body : body.substring(0, split);
            String listed = list(list.trim());
            if (listed == null) {
                out.append(line, open, close + 1); // unknown filter: leave verbatim
            } else if (split < 0) {
                // Returning null here also discards any text already built for this line.
                if (listed.isEmpty()) return null; // lone empty set
                out.append(listed);
            } else if (!listed.isEmpty()) {
                // The sentence may hold expressions of its own; expand it before filling in {}.
                String sentence = line(body.substring(split + 1));
                // A nested lone empty set drops the whole outer line too.
                if (sentence == null) return null;
                // The listed text never holds {} because word() strips braces, so this replacement
                // adds no new placeholders.
                out.append(sentence.replace("{}", listed));
            } // else: an empty set with a sentence drops the expression; the rest stands.
            pos = close + 1;
        }
    }

    /** Index of the brace that closes the expression at open, or -1. */
    private static int closing(String line, int from) {
        int depth = 0;
        for (int i = from; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i;
        }
        return -1;
    }

    /** The separator splitting list from sentence, ignoring any nested braces. */
    private static int bar(String body) {
        int depth = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') depth--;
            else if (c == '|' && depth == 0) return i;
        }
        return -1;
    }

    /** The subset a filter asks for, as prose; null when the filter is unknown. */
    private static String list(String filter) {
        return switch (filter) {
            case "sunstone"       -> withOre(OreSightTable.shown(false));
            case "powered"        -> withOre(OreSightTable.shown(true));
            case "sunstone:names" -> names(OreSightTable.shown(false));
            case "powered:names"  -> names(OreSightTable.shown(true));
            case "only_sunstone"  -> join(only(OreSightTable.shown(false)), "or");
            default -> null;
        };
    }

    /** "iron and gold ore" next to the plain list, in the table's order. */
    private static String withOre(List<OreSightTable.Shown> entries) {
        List<String> namedOre = new ArrayList<>();
        List<String> rest     = new ArrayList<>();
        split(entries, namedOre, rest);
        List<String> out = new ArrayList<>();
        // For example, named ores iron and gold plus quartz and debris give "iron and gold ore,
        // quartz and debris".
        if (!namedOre.isEmpty()) out.add(join(namedOre, "and") + " ore");
        out.addAll(rest);
        return join(out, "and");
    }

    /** The named ores and the other entries as one list. With more than one named
     *  ore, the two groups are kept apart: "a and b, and c and d,". */
    private static String names(List<OreSightTable.Shown> entries) {
        List<String> named = new ArrayList<>();
        List<String> rest  = new ArrayList<>();
        split(entries, named, rest);
        String namedList = join(named, "and");
        String restList  = join(rest, "and");
        if (namedList.isEmpty()) return restList;
        if (restList.isEmpty()) return namedList;
        if (named.size() > 1) return namedList + ", and " + restList + ",";
        // With one named ore the groups merge: named [a] and rest [c, d] give "a, c and d".
        List<String> merged = new ArrayList<>(named);
        merged.addAll(rest);
        return join(merged, "and");
    }

    /** The entries only this stone shows. */
    private static List<String> only(List<OreSightTable.Shown> entries) {
        List<String> out = new ArrayList<>();
        for (OreSightTable.Shown shown : entries) {
            String word = word(shown);
            if (shown.onlyThisStone() && !word.isEmpty()) out.add(word);
        }
        return out;
    }

    private static void split(List<OreSightTable.Shown> entries, List<String> named, List<String> rest) {
        for (OreSightTable.Shown shown : entries) {
            String word = word(shown);
            // Entries with an empty cleaned name are left out. Only entries that are both named
            // and ore join the named group.
            if (word.isEmpty()) continue;
            (shown.named() && shown.ore() ? named : rest).add(word);
        }
    }

    /**
     * These characters would be read as BookText markup or would split a line. Removing them keeps
     * a table name from opening a link, name, tip or new line.
     */
    private static final java.util.regex.Pattern BRACKETS
        = java.util.regex.Pattern.compile("[{}\\[\\]|`\\n]");

    /** The table's display string as clean prose: braces, brackets, pipes, backticks
     *  and newlines stripped, and unnamed entries lowercased. */
    private static String word(OreSightTable.Shown shown) {
        // Locale.ROOT makes lowercasing the same under every system locale.
        String raw = shown.named() ? shown.name() : shown.name().toLowerCase(Locale.ROOT);
        return BRACKETS.matcher(raw).replaceAll("").strip();
    }

    private static String join(List<String> items, String conjunction) {
        if (items.isEmpty()) return "";
        if (items.size() == 1) return items.get(0);
        // There is no comma before the conjunction: [a, b, c] gives "a, b and c".
        return String.join(", ", items.subList(0, items.size() - 1)) + " "
            + conjunction + " " + items.get(items.size() - 1);
    }
}
