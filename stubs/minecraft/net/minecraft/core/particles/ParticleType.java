// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.particles;

/** A kind of particle, spawned with options of type T. */
public abstract class ParticleType<T extends ParticleOptions> {

    protected ParticleType(boolean overrideLimiter) {
    }
}
