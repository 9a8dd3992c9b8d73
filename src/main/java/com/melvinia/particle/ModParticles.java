/*
 * Declares six simple particle types, each registered under the melvinia namespace as its static
 * field is initialised, so registration happens when the class first loads. The empty register()
 * only forces that load at a chosen point in startup.
 */
package com.melvinia.particle;

import com.melvinia.platform.Reg;
import com.melvinia.platform.fabric.particle.v1.FabricParticleTypes;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The mod's own particle types; the client binds their factories in MelviNiaClient. */
public final class ModParticles {
    private ModParticles() {}

    /**
     * Static initialisers run top to bottom, so declaration order is registration order.
     */
    public static final SimpleParticleType PLAGUE_FOG = register("plague_fog");
    public static final SimpleParticleType PLAGUE_DRIP = register("plague_drip");
    public static final SimpleParticleType PLAGUE_FLY = register("plague_fly");
    public static final SimpleParticleType ESSENCE = register("essence");
    public static final SimpleParticleType SOUL_WISP = register("soul_wisp");
    public static final SimpleParticleType VOID_MOTE = register("void_mote");

    /**
     * Each type comes from FabricParticleTypes.simple() and goes to Reg.register with its path;
     * the field keeps the returned object, so callers hold the registered instance.
     */
    private static SimpleParticleType register(String path) {
        return Reg.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("melvinia", path), FabricParticleTypes.simple());
    }

    /** Class-load anchor. {@link Reg} registers these eagerly at declaration. */
    public static void register() { /* no-op */ }
}
