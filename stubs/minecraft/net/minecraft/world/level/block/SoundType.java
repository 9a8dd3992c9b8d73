// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone"), WOOD = new SoundType("wood"),
        GRASS = new SoundType("grass"), METAL = new SoundType("metal"), WOOL = new SoundType("wool"),
        ANVIL = new SoundType("anvil", 0.3f, 1f), DEEPSLATE = new SoundType("deepslate"),
        AMETHYST = new SoundType("amethyst_block"), CALCITE = new SoundType("calcite"),
        BONE_BLOCK = new SoundType("bone_block"), BASALT = new SoundType("basalt");

    private final String name;
    private final float volume, pitch;

    SoundType(String name) { this(name, 1f, 1f); }
    public SoundType(String name, float volume, float pitch) { this.name = name; this.volume = volume; this.pitch = pitch; }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return sound("break"); }

    private SoundEvent sound(String what) {
        // Builds a new event from the name on each call, while Minecraft's SoundType holds fixed,
        // registered sound events.
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + name + "." + what));
    }
}
