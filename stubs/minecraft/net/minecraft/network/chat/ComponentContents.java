// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component says by itself (its text), before style and siblings. */
public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }
}
