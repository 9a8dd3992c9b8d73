/*
 * A smoke particle built on BaseAshSmokeParticle with fixed motion constants and a fixed colour.
 * Its Provider passes position and speed straight through and always uses size 1.0.
 */
package com.melvinia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.BaseAshSmokeParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

public class WhiteSmokeParticle extends BaseAshSmokeParticle {
    protected WhiteSmokeParticle(ClientLevel level, double x, double y, double z, double xa,
                                 double ya, double za, float size, SpriteSet sprites) {
        // Every argument other than position, speed, size and sprites is a fixed constant, so only
        // those vary between particles.
        super(level, x, y, z, 0.1f, 0.1f, 0.1f, xa, ya, za, size, sprites, 0.3f, 8, -0.1f, true);
        // These assignments run after super, so they replace whatever colour the superclass set.
        this.rCol = 0.7294118f;
        this.gCol = 0.69411767f;
        this.bCol = 0.7607843f;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(final SimpleParticleType pType, final ClientLevel pLevel,
                                final double pX, final double pY, final double pZ, final double pXSpeed, final double pYSpeed, final double pZSpeed,
                                final RandomSource random) {
            // The random argument is ignored, and the size is always 1.0.
            return new WhiteSmokeParticle(pLevel, pX, pY, pZ, pXSpeed, pYSpeed, pZSpeed, 1.0f, this.sprites);
        }
    }
}
