// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

// Ash or smoke: a grey quad that drifts with a share of its spawn speed for a set lifetime.
public class BaseAshSmokeParticle extends SingleQuadParticle {
    protected BaseAshSmokeParticle(ClientLevel level, double x, double y, double z, float xSpeedMultiplier,
            float ySpeedMultiplier, float zSpeedMultiplier, double xa, double ya, double za, float quadSizeMultiplier,
            SpriteSet sprites, float colorRandomness, int lifetime, float gravity, boolean hasPhysics) {
        super(level, x, y, z, sprites.first());
        this.xd = xa * xSpeedMultiplier;
        this.yd = ya * ySpeedMultiplier;
        this.zd = za * zSpeedMultiplier;
        float shade = 1.0F - random.nextFloat() * colorRandomness;
        setColor(shade, shade, shade);
        this.quadSize *= quadSizeMultiplier;
        this.lifetime = lifetime;
        this.gravity = gravity;
        this.hasPhysics = hasPhysics;
    }

    @Override
    protected Layer getLayer() {
        return Layer.OPAQUE;
    }
}
