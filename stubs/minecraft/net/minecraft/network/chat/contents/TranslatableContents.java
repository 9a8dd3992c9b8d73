// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** A translation key with arguments; resolved through Language (the key itself when untranslated). */
public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The translated template split at %s / %n$s / %% into text and argument pieces. */
    private List<FormattedText> decompose() {
        String template = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%' || i + 1 >= template.length()) {
                text.append(c);
                continue;
            }
            int j = i + 1;
            while (j < template.length() && Character.isDigit(template.charAt(j))) j++;
            int index = -1;
            if (j > i + 1 && j + 1 < template.length() && template.charAt(j) == '$') {
                index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                j++;
            } else {
                j = i + 1;
            }
            char conv = template.charAt(j);
            if (conv == '%' && index < 0) {
                text.append('%');
                i = j;
            } else if (conv == 's' || conv == 'd') {
                if (!text.isEmpty()) parts.add(FormattedText.of(text.toString()));
                text.setLength(0);
                parts.add(arg(index >= 0 ? index : next++));
                i = j;
            } else {
                text.append(c);
            }
        }
        if (!text.isEmpty()) parts.add(FormattedText.of(text.toString()));
        return parts;
    }

    private FormattedText arg(int i) {
        // An index past the arguments gives empty text in this stub. In the game, such an index
        // makes the whole template render unsubstituted instead.
        if (i < 0 || i >= args.length) return FormattedText.of("");
        Object a = args[i];
        return a instanceof Component c ? c : FormattedText.of(String.valueOf(a));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText p : decompose()) {
            Optional<T> r = p.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
