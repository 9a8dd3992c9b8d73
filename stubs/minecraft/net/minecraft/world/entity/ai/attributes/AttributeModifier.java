// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.ai.attributes;

import com.mojang.serialization.Codec;
import java.util.Locale;
import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public boolean is(Identifier other) {
        return id.equals(other);
    }

    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL;

        /**
         * Here an unknown name throws from valueOf, where vanilla's codec gives a decode error.
         */
        public static final Codec<Operation> CODEC = Codec.STRING.xmap(s -> valueOf(s.toUpperCase(Locale.ROOT)), o -> o.name().toLowerCase(Locale.ROOT));
    }
}
