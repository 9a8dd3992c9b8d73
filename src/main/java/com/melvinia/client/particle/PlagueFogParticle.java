package com.melvinia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * Drift motes for the Plague Miasma area, drawn translucent.
 * Two flavours sharing one sprite set: small dark-green droplets that fall
 * (real gravity, physics, world light) and larger fog puffs (near-zero
 * gravity, age-shaped fade-in/out, full-bright).
 */
public class PlagueFogParticle extends SingleQuadParticle {

    private final boolean drip;

    protected PlagueFogParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, SpriteSet sprites, boolean drip) {
        super(level, x, y, z, sprites.first());
        this.drip = drip;
        xd = vx;
        yd = vy;
        zd = vz;

        // One shade value drives every channel, so a mote gets lighter or darker without shifting
        // hue.
        float shade = random.nextFloat();
        if (drip) {
            setColor(0.22f + 0.06f * shade, 0.38f + 0.08f * shade, 0.06f);
            quadSize = 0.055f + 0.02f * random.nextFloat();
            lifetime = 22 + random.nextInt(10);
            gravity = 0.65f;
            hasPhysics = true;
        } else {
            setColor(0.30f + 0.10f * shade, 0.55f + 0.15f * shade, 0.10f + 0.06f * shade);
            quadSize = 0.30f + 0.24f * random.nextFloat();
            lifetime = 26 + random.nextInt(20);
            gravity = 0.02f;
            hasPhysics = false;
        }
        // Starts fully transparent so nothing shows before the first tick sets alpha; both
        // flavours ramp up from zero.
        alpha = 0f;
        setSprite(sprites.get(random));
    }

    @Override
    public void tick() {
        super.tick();
        // Age as a fraction of lifetime, 0 at spawn and 1 at expiry.
        float t = (float) age / (float) lifetime;
        if (drip) {
            // Fade in over the first 15%, then fade out from 40% of the
            // lifetime onwards.
            alpha = t < 0.15f ? t / 0.15f : Math.min(1f, 1.4f - t);
        } else {
            // Fade in over 18%, hold, fade out in the last 45%. Slow the
            // drift and let the puff breathe (grow ~1.6% per tick) as it thins.
            float fadeOut = t < 0.55f ? 1f : Math.max(0f, 1f - (t - 0.55f) / 0.45f);
            // Peak alpha is 0.62, held from t = 0.18 to t = 0.55; at t = 0.775 it is 0.31.
            alpha = 0.62f * Math.min(1f, t / 0.18f) * fadeOut;
            // Compounds every tick: a 40-tick puff ends about 1.89 times its spawn size.
            quadSize *= 1.016f;
            // Only horizontal drift is damped, 6% per tick; vertical motion stays with gravity in
            // super.tick().
            xd *= 0.94;
            zd *= 0.94;
        }
    }

    /**
     * The packed value is 0xF000F0 (15728880), block and sky light both at 15.
     */
    @Override
    public int getLightCoords(float partialTick) {
        // Fog puffs render at full brightness; drips take the world light.
        return drip ? super.getLightCoords(partialTick) : 15 << 20 | 15 << 4;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    /**
     * The flavour is fixed per factory, so each particle type always spawns either drips or fog.
     */
    public static class Factory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final boolean drip;

        public Factory(SpriteSet sprites, boolean drip) {
            this.sprites = sprites;
            this.drip = drip;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double vx, double vy, double vz, RandomSource random) {
            return new PlagueFogParticle(level, x, y, z, vx, vy, vz, sprites, drip);
        }
    }
}
