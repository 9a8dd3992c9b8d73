// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number box();

    /** Numbers are immutable: a copy is the tag itself. */
    @Override
    default Tag copy() {
        return this;
    }

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(box());
    }
}
