/*
 * Builds a dark violet particle through its Factory from the spawn position, the spawn velocity
 * and the registered sprite set. The constructor rolls its shade, size, lifetime and sprite and
 * starts it transparent with a small downward pull and friction. Each tick after the base tick,
 * alpha follows a bloom-then-fade curve scaled to 0.75 at most, and the quad grows. Full-bright
 * light and the translucent layer make dark shades read as a glow.
 */
package com.melvinia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Dark violet, full-bright mote that sinks slowly, swells and fades. */
public class VoidMoteParticle extends SingleQuadParticle {

    protected VoidMoteParticle(ClientLevel level, double x, double y, double z,
                               double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // Shade spread from near-black to bright violet.
        float shade = this.random.nextFloat();
        // Shade 0 gives (0.05, 0.01, 0.10) and shade 1 gives (0.65, 0.16, 0.95).
        this.setColor(0.05F + 0.60F * shade, 0.01F + 0.15F * shade, 0.10F + 0.85F * shade);
        // Size falls in 0.16–0.30 and lifetime in 24–39 ticks.
        this.quadSize = 0.16F + 0.14F * this.random.nextFloat();
        this.lifetime = 24 + this.random.nextInt(16);
        this.gravity = 0.02F; // slight downward pull
        this.hasPhysics = false; // phases through blocks
        // The base class multiplies velocity by this each tick, so the spawn push fades steadily.
        this.friction = 0.955F;
        this.alpha = 0F;
        this.setSprite(sprites.get(this.random));
    }

    @Override
    public void tick() {
        super.tick();
        // Quick bloom, slow fade.
        float life = (float) this.age / this.lifetime;
        // Full opacity is reached at 12% of life and fading starts at 45%. With lifetime 25, age 3
        // gives 0.75 and age 20 gives 0.75 × (1 − 0.35/0.55) ≈ 0.27.
        this.alpha = 0.75F * Math.min(1F, life / 0.12F) * (life > 0.45F ? Math.max(0F, 1F - (life - 0.45F) / 0.55F) : 1F);
        // Over 39 ticks the size grows about 1.36 times.
        this.quadSize *= 1.008F;
    }

    @Override
    public int getLightCoords(float partialTick) {
        return 0xF000F0;
    }

    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    /** Creates void mote particles from the registered sprite set. */
    public static class Factory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Factory(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y,
                                       double z, double xd, double yd, double zd, RandomSource random) {
            return new VoidMoteParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
