/*
 * Offers a one-line factory for parameterless particle types, passing false as the constructor's
 * only flag.
 */
package com.melvinia.platform.fabric.particle.v1;

import net.minecraft.core.particles.SimpleParticleType;

/** Factory helpers for simple particle types. */
public final class FabricParticleTypes {
    private FabricParticleTypes() {
    }

    public static SimpleParticleType simple() {
        return new SimpleParticleType(false);
    }
}
