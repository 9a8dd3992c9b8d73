/*
 * Builds a tiny dark particle through its Factory from the spawn position, the spawn velocity and
 * the registered sprite set. It is fully opaque at spawn and has no gravity and no collision. Each
 * tick the base tick moves it first, then the velocity is damped and jittered for the next step,
 * and alpha drops only during the final four ticks. Without a light override it takes the base
 * class's world lighting.
 */
package com.melvinia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Tiny dark fly that drifts erratically and fades out over its last few ticks. */
public class PlagueFlyParticle extends SingleQuadParticle {

    protected PlagueFlyParticle(ClientLevel level, double x, double y, double z,
                                double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.setColor(0.10F, 0.12F, 0.04F);
        // Size falls in 0.032–0.05 and lifetime in 10–21 ticks.
        this.quadSize = 0.032F + 0.018F * this.random.nextFloat();
        this.lifetime = 10 + this.random.nextInt(12);
        this.gravity = 0F;
        this.hasPhysics = false;
        this.alpha = 1F;
        this.setSprite(sprites.get(this.random));
    }

    @Override
    public void tick() {
        super.tick();
        // Erratic, self-damping drift — the flies buzz around rather than travel.
        this.xd = this.xd * 0.80 + (this.random.nextDouble() - 0.5) * 0.10;
        this.yd = this.yd * 0.80 + (this.random.nextDouble() - 0.5) * 0.08;
        this.zd = this.zd * 0.80 + (this.random.nextDouble() - 0.5) * 0.10;
        // With lifetime 12, ages 9, 10 and 11 give alpha 0.75, 0.5 and 0.25, and age 12 gives 0.
        if (this.age > this.lifetime - 4) {
            this.alpha = (this.lifetime - this.age) / 4.0F;
        }
    }

    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    /** Creates plague fly particles from the registered sprite set. */
    public static class Factory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Factory(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y,
                                       double z, double xd, double yd, double zd, RandomSource random) {
            return new PlagueFlyParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
