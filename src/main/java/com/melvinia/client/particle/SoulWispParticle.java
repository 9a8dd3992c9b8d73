package com.melvinia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Pale, full-bright wisp that slowly rises, swells and fades. */
public class SoulWispParticle extends SingleQuadParticle {

    protected SoulWispParticle(ClientLevel level, double x, double y, double z,
                               double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.setColor(0.55F + 0.12F * this.random.nextFloat(), 0.90F, 0.85F);
        this.quadSize = 0.18F + 0.14F * this.random.nextFloat();
        // Lifetime is 26 to 45 ticks.
        this.lifetime = 26 + this.random.nextInt(20);
        this.gravity = -0.04F; // negative gravity: wisps drift upward
        this.hasPhysics = false;
        this.alpha = 0F;
        this.setSprite(sprites.get(this.random));
    }

    @Override
    public void tick() {
        super.tick();
        // Fade in over the first 18% of the lifetime, fade out after 55%; swell slightly as they go.
        float life = (float) this.age / this.lifetime;
        // Peak alpha is 0.62. With lifetime 40, age 4 gives about 0.34, age 8 gives 0.62 and age
        // 30 gives about 0.34 again. The max stops a negative alpha past the lifetime.
        this.alpha = 0.62F * Math.min(1F, life / 0.18F) * (life > 0.55F ? Math.max(0F, 1F - (life - 0.55F) / 0.45F) : 1F);
        // Grows 1.2% per tick, so a 45-tick wisp ends about 1.71 times its starting size.
        this.quadSize *= 1.012F;
        // Damp the horizontal velocity so the wisps curl rather than scatter.
        this.xd *= 0.94;
        this.zd *= 0.94;
    }

    @Override
    public int getLightCoords(float partialTick) {
        return 0xF000F0;
    }

    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    /** Creates soul wisp particles from the registered sprite set. */
    public static class Factory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Factory(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y,
                                       double z, double xd, double yd, double zd, RandomSource random) {
            return new SoulWispParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
