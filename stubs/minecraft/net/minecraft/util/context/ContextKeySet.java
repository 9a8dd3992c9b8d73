// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util.context;

import java.util.LinkedHashSet;
import java.util.Set;

/** Which keys a context may have. */
public class ContextKeySet {
    private final Set<ContextKey<?>> allowed;

    ContextKeySet(Set<ContextKey<?>> allowed) {
        this.allowed = Set.copyOf(allowed);
    }

    public Set<ContextKey<?>> allowed() {
        return allowed;
    }

    public static class Builder {
        private final Set<ContextKey<?>> allowed = new LinkedHashSet<>();

        public Builder optional(ContextKey<?> key) {
            allowed.add(key);
            return this;
        }

        public ContextKeySet build() {
            return new ContextKeySet(allowed);
        }
    }
}
