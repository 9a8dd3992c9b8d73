package com.melvinia.book;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** Parses book page text into tokens.
 *
 *  Markup: `term` and {term} are highlighted names, [[target|words]] a clickable link (the target
 *  itself is shown when there is no bar), {key:name} a keybind's current key, and {tip:words|tooltip}
 *  words carrying a tooltip. A line starting with "- " is a bullet; blank lines separate paragraphs. */
public final class BookText {
    private BookText() {}

    public enum Ink { BODY, NAME, LINK }

    public record Style(Ink ink, @Nullable String link, @Nullable String tooltip) {
        public static final Style PLAIN = new Style(Ink.BODY, null, null);

        public boolean interactive() { return link != null || tooltip != null; }
        public @Nullable String link() { return link; }
        public @Nullable String tooltip() { return tooltip; }
    }

    public sealed interface Token permits Word, Space, Break, Bullet {}

    /** One word in a single style. */
    public record Word(String text, Style style) implements Token {}

    public record Space(Style style) implements Token {}

    /** paragraph is set when one or more blank lines came before the next line. */
    public record Break(boolean paragraph) implements Token {}

    public record Bullet() implements Token {}

    /** Resolves a {key:name} to the bound key's current display name. */
    public interface Keys {
        String name(String keyName);
    }

    public static List<Token> parse(String text, Keys keys) {
        List<Token> out = new ArrayList<>();
        // Carriage returns are dropped so CRLF text splits the same as LF. The -1 limit keeps
        // trailing empty lines, but they only set the blank flag and never emit a Break.
        String[] lines = text.replace("\r", "").split("\n", -1);
        boolean blank = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.isBlank()) {
                blank = true;
                continue;
            }
            // Breaks go only between lines, so leading and trailing blank lines produce no tokens.
            // Break(true) means at least one blank line came between.
            if (!out.isEmpty()) out.add(new Break(blank));
            blank = false;
            String content = line;
            // This is checked before trimming, so an indented "- " line is not a bullet.
            boolean bullet = content.startsWith("- ");
            if (bullet) {
                out.add(new Bullet());
                content = content.substring(2);
            }
            // Trimming means the edges of a line never yield Space tokens.
            parseInline(content.trim(), keys, out);
        }
        return out;
    }

    private static void parseInline(String line, Keys keys, List<Token> out) {
        int pos = 0;
        StringBuilder word = new StringBuilder();
        while (pos < line.length()) {
            char c = line.charAt(pos);
            if (c == '`') {
                int close = line.indexOf('`', pos + 1);
                // An unclosed backtick falls through and is kept as a literal character.
                if (close > 0) {
                    flush(word, Style.PLAIN, out);
                    words(line.substring(pos + 1, close), new Style(Ink.NAME, null, null), out);
                    pos = close + 1;
                    continue;
                }
            }
            if (line.startsWith("[[", pos)) {
                int close = line.indexOf("]]", pos + 2);
                if (close > 0) {
                    flush(word, Style.PLAIN, out);
                    String inner = line.substring(pos + 2, close);
                    int bar = inner.indexOf('|');
                    String target = bar < 0 ? inner : inner.substring(0, bar);
                    // Only the target is trimmed. Spaces around the label become Space tokens in
                    // link style.
                    String label = bar < 0 ? inner : inner.substring(bar + 1);
                    words(label, new Style(Ink.LINK, target.trim(), null), out);
                    pos = close + 2;
                    continue;
                }
            }
            if (c == '{') {
                int close = line.indexOf('}', pos + 1);
                if (close > 0) {
                    String body = line.substring(pos + 1, close);
                    if (body.startsWith("key:")) {
                        // The key name is appended to the pending word without a flush, so it
                        // joins the text around it as one plain word, as in "{key:jump}s".
                        word.append(keys.name(body.substring(4).trim()));
                        pos = close + 1;
                        continue;
                    }
                    if (body.startsWith("tip:")) {
                        flush(word, Style.PLAIN, out);
                        String tipBody = body.substring(4);
                        int bar = tipBody.indexOf('|');
                        String text = bar < 0 ? tipBody : tipBody.substring(0, bar);
                        String tip = bar < 0 ? "" : tipBody.substring(bar + 1);
                        // An empty or missing tooltip gives a plain, non-interactive style.
                        words(text, new Style(Ink.BODY, null, tip.isEmpty() ? null : tip), out);
                        pos = close + 1;
                        continue;
                    }
                    // Any other braced text, up to the first closing brace, is shown as a name.
                    flush(word, Style.PLAIN, out);
                    words(body, new Style(Ink.NAME, null, null), out);
                    pos = close + 1;
                    continue;
                }
            }
            word.append(c);
            pos++;
        }
        flush(word, Style.PLAIN, out);
    }

    private static void flush(StringBuilder buf, Style style, List<Token> out) {
        if (buf.length() == 0) return;
        words(buf.toString(), style, out);
        buf.setLength(0);
    }

    private static void words(String text, Style style, List<Token> out) {
        int i = 0;
        int len = text.length();
        while (i < len) {
            // A run of spaces collapses into one Space that carries the segment's style, so a
            // link's inner spaces stay part of the link. Only ' ' separates words; other
            // whitespace stays inside a word.
            if (text.charAt(i) == ' ') {
                out.add(new Space(style));
                while (i < len && text.charAt(i) == ' ') i++;
            } else {
                int start = i;
                while (i < len && text.charAt(i) != ' ') i++;
                out.add(new Word(text.substring(start, i), style));
            }
        }
    }

    /* Link targets are either a web link (an http or https URL) or a book page id. */

    public static boolean isWeb(String target) {
        return target.startsWith("http://") || target.startsWith("https://");
    }

    /** The book page a link targets, or null when it is a web link. */
    public static @Nullable Identifier bookTarget(String target) {
        return isWeb(target) ? null : Identifier.tryParse(target);
    }
}
