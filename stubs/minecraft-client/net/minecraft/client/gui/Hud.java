// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;

// The in-game overlay; only the effect icons are laid out (StatusEffectStackMixin wraps their frame blit).
public class Hud {
    private static final Identifier EFFECT_BACKGROUND = Identifier.withDefaultNamespace("hud/effect_background");
    private final Minecraft minecraft;
    private boolean hidden;
    private int tickCount;

    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public Hud(Minecraft minecraft) { this.minecraft = minecraft; }

    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return effect.unwrapKey().map(k -> k.identifier().withPrefix("mob_effect/"))
                .orElse(Identifier.withDefaultNamespace("mob_effect/missing"));
    }

    public BossHealthOverlay getBossOverlay() { return bossOverlay; }

    public boolean isHidden() { return hidden; }

    public void tick() { tickCount++; }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (hidden) return;
        extractEffects(graphics, delta);
    }

    protected void extractEffects(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (minecraft.player == null) return;
        RenderPipeline pipeline = RenderPipelines.GUI_TEXTURED;
        int beneficial = 0, harmful = 0;
        for (MobEffectInstance effect : minecraft.player.getActiveEffects()) {
            if (!effect.showIcon()) continue;
            boolean good = effect.getEffect().value().isBeneficial();
            int x = graphics.guiWidth() - 25 * (good ? ++beneficial : ++harmful);
            int y = good ? 1 : 27;
            // Only the frame is blitted here, whereas the game also draws the effect's own icon
            // inside it and uses an ambient frame for ambient effects.
            graphics.blitSprite(pipeline, EFFECT_BACKGROUND, x, y, 24, 24);
        }
    }
}
