// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.particles;

/** Redstone-dust particles of an RGB colour and a scale. */
public class DustParticleOptions implements ParticleOptions {
    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    public int getColor() {
        return color;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
