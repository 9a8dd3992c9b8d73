// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A typed key into a ContextMap; keys are compared by identity. */
public class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
