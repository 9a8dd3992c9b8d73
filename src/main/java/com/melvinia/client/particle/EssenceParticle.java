/*
 * Builds a short-lived violet particle through its Factory, which passes the spawn position, the
 * spawn velocity and the registered sprite set into the constructor. The constructor randomises
 * tint, size, lifetime and sprite and starts the mote fully transparent. Each tick the base tick
 * runs first, then alpha is recomputed from age over lifetime and the quad shrinks. Full-bright
 * light and the translucent layer keep the fade visible in any surroundings.
 */
package com.melvinia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Small full-bright violet mote that fades in quickly, then fades out and shrinks slightly. */
public class EssenceParticle extends SingleQuadParticle {

    protected EssenceParticle(ClientLevel level, double x, double y, double z,
                              double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // One roll drives both red and green, so they rise together: shade 0 gives (0.62, 0.22,
        // 0.95) and shade 1 gives (0.80, 0.32, 0.95).
        float shade = this.random.nextFloat();
        // Violet tint, varied slightly per mote.
        this.setColor(0.62F + 0.18F * shade, 0.22F + 0.10F * shade, 0.95F);
        // Size falls in 0.07–0.11 and lifetime in 10–15 ticks.
        this.quadSize = 0.07F + 0.04F * this.random.nextFloat();
        this.lifetime = 10 + this.random.nextInt(6);
        this.gravity = 0F;
        this.hasPhysics = false;
        this.friction = 0.98F;
        // Zero alpha hides the mote until its first tick raises it.
        this.alpha = 0F;
        this.setSprite(sprites.get(this.random));
    }

    @Override
    public void tick() {
        super.tick();
        // Fade in over the first 20% of the lifetime, fade out over the remaining 80%.
        float life = (float) this.age / this.lifetime;
        // With lifetime 10, age 1 gives 0.5, age 2 gives 1 and age 6 gives 0.5, while Math.max
        // keeps alpha at 0 or above once age passes lifetime.
        this.alpha = life < 0.2F ? life / 0.2F : Math.max(0F, 1F - (life - 0.2F) / 0.8F);
        // After 15 ticks the quad is about 0.80 of its starting size.
        this.quadSize *= 0.985F;
    }

    @Override
    public int getLightCoords(float partialTick) {
        // Packed maximum block and sky light, so world lighting does not dim the mote.
        return 0xF000F0;
    }

    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    /** Creates essence particles from the registered sprite set. */
    public static class Factory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Factory(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y,
                                       double z, double xd, double yd, double zd, RandomSource random) {
            // The type and the supplied random are ignored, because the particle rolls with its
            // own random.
            return new EssenceParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
