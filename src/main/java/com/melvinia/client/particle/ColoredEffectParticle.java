/*
 * A client particle whose colour and starting transparency come from a packed ARGB int held by its
 * Provider. The constructor picks random horizontal speeds and a random lifetime. Each tick
 * re-selects the sprite from the shared SpriteSet and recomputes f_107230_ from originalAlpha.
 * isCloseToScopingPlayer is checked both at construction and on every tick; when it holds, the
 * constructor passes 0 to m_107271_ and the tick forces f_107230_ to 0.
 */
package com.melvinia.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public class ColoredEffectParticle extends TextureSheetParticle {
    /**
     * One generator shared by every particle of this class, used only for the two horizontal
     * speeds.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private final SpriteSet sprites;
    /**
     * Combined with f_107230_ on each tick. It is written only by the m_107271_ override, so it
     * stays 1 until that override runs.
     */
    private float originalAlpha = 1f;

    protected ColoredEffectParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
        // The xSpeed and zSpeed arguments are not passed on: each horizontal speed is 0.5 minus a
        // draw from RANDOM, while ySpeed goes through unchanged.
        super(level, x, y, z, 0.5 - RANDOM.m_188500_(), ySpeed, 0.5 - RANDOM.m_188500_());
        this.f_172258_ = 0.96F;
        this.f_107226_ = -0.1F;
        this.f_172259_ = true;
        this.sprites = sprites;

        this.f_107216_ *= 0.2F;

        // f_107215_ and f_107217_ are cut to a tenth only when the caller gave no horizontal speed
        // at all; any nonzero component leaves them as set.
        if (xSpeed == 0 && zSpeed == 0) {
            this.f_107215_ *= 0.1F;
            this.f_107217_ *= 0.1F;
        }

        this.f_107663_ *= 0.75F;
        // Math.random() lies in [0, 1), so the divisor lies in [0.2, 1.0) and the result runs from
        // 8 up to 40. A draw of 0.5 gives 8 / 0.6, truncated to 13.
        this.f_107225_ = (int) (8 / (Math.random() * 0.8 + 0.2));
        this.f_107219_ = false;
        this.m_108339_(sprites);

        // This goes through the override below, so originalAlpha becomes 0 as well; any later
        // m_107271_ call, such as the Provider's, replaces both.
        if (isCloseToScopingPlayer()) m_107271_(0f);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.m_108339_(this.sprites);

        // While the check holds the particle stays at zero each tick; once it fails, f_107230_ is
        // recomputed from its current value and originalAlpha with factor 0.05.
        if (isCloseToScopingPlayer()) f_107230_ = 0f;
        else f_107230_ = Mth.m_14179_(0.05f, f_107230_, originalAlpha);
    }

    @Override
    protected void m_107271_(float originalAlpha) {
        // Super runs first, and the value is then recorded so that m_5989_ can rebuild f_107230_
        // from it after zeroing.
        super.m_107271_(originalAlpha);
        this.originalAlpha = originalAlpha;
    }

    private boolean isCloseToScopingPlayer() {
        final Minecraft minecraft = Minecraft.m_91087_();
        final LocalPlayer player = minecraft.f_91074_;
        if (player == null) return false;
        // The check needs a non-null player, an m_82531_ result of at most 9 from the player's
        // m_146892_() point to this particle, the option check, and m_150108_() all true.
        final double distance = player.m_146892_().m_82531_(f_107212_, f_107213_, f_107214_);
        return distance <= 9 && minecraft.f_91066_.m_92176_()
                .m_90612_() && player.m_150108_();
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;
        private final int argb;

        public Provider(SpriteSet sprite, int argb) {
            this.sprite = sprite;
            this.argb = argb;
        }

        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            ColoredEffectParticle particle = new ColoredEffectParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprite);
            // Bits 16-23, 8-15 and 0-7 give the three channels as fractions of 255.
            particle.m_107253_((this.argb >> 16 & 255) / 255f,
                    (this.argb >> 8 & 255) / 255f,
                    (argb & 255) / 255f);

            // The >>> operator keeps the top byte unsigned. For example, argb 0x80FF0000 yields
            // channels 1, 0, 0 and here 128 / 255 ≈ 0.502, whereas >> would give a negative value.
            // Because this runs after the constructor, it replaces the constructor's zero.
            particle.m_107271_((argb >>> 24) / 255f);
            return particle;
        }
    }
}
