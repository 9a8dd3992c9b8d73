// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.sounds;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** A sound id, with a fixed hearing range or the volume-based one. */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static final Codec<SoundEvent> DIRECT_CODEC = Identifier.CODEC.xmap(SoundEvent::createVariableRangeEvent, SoundEvent::location);

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }
}
