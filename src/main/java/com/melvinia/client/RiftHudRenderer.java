package com.melvinia.client;

import com.melvinia.client.render.TextInk;
import com.melvinia.mixin.client.BossBarHudAccessor;
import com.melvinia.screen.RiftAltarVisuals;
import com.melvinia.util.Icons;
import com.melvinia.util.ModifierColorUtil;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * Renders the compact HUD for Level Rifts.
 * Displays a colored pip row for wave progress with a skull for boss fight,
 * and an info line for level, timer, and mob/boss count.
 */
public final class RiftHudRenderer {

    private RiftHudRenderer() {}

    // --- Configurable constants ---
    private static final int PIP_SIZE = 5;
    private static final int PIP_GAP = 2;
    private static final int HUD_Y_NO_BOSS = 2;            // y offset when no boss bar
    private static final int BOSS_BAR_HEIGHT = 19;       // pixels per boss bar
    private static final int BOSS_BAR_START = 5;           // y position of first boss bar
    private static final int BOSS_BAR_PAD = 0;             // extra padding between last boss bar and our HUD
    private static final int LINE_GAP = 2;                 // vertical gap between pip row and info line
    private static final int DASH_GAP = 2;                 // gap between number and dash separators
    private static final float TEXT_SCALE = 0.6F;

    // --- Shared colors ---
    private static final int PIP_ACTIVE = 0xFFFFFFFF;
    /**
     * Carries its own alpha, which applyAlpha scales rather than replacing with opaque.
     */
    private static final int PIP_FUTURE = 0x44FFFFFF;
    private static final int CROSS_COLOR = 0xFFFFFFFF;

    /**
     * RGB only; applyAlpha treats a zero alpha byte as opaque.
     */
    private static final int BOSS_RED = 0xFF5555;

    private static final int TEXT_GRAY = 0xAAAAAA;
    private static final int DOT_GRAY = 0x888888;
    private static final int TIMER_NORMAL = 0xFFFF55;

    private static final int TIMER_WARN = 0xFF5555;

    // --- Animation ---
    private static final long WAVE_ANIM_MS = 400;

    // --- Skull ---
    private static final String BOSS_SKULL = "☠";

    // --- Bonus chest indicator (floating text above hotbar) ---
    private static final int CHEST_TEXT_Y_OFFSET = 62;
    private static final int CHEST_GOLD = 0xFFAA00;
    private static final int CHEST_RED = 0xFF5555;

    /** The text wrapped in the icon on both sides, with a space between each. */
    private static Component between(Icons.Icon icon, String value) {
        return Component.empty().append(Icons.of(icon)).append(Component.literal(" " + value + " ")).append(Icons.of(icon));
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        if (!RiftHudState.isActive()) return;

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) return;
        // Hidden while any container screen is open.
        if (client.gui.screen() instanceof AbstractContainerScreen) return;

        var font = client.font;
        int screenWidth = g.guiWidth();
        int screenHeight = g.guiHeight();

        float alpha = RiftHudState.getGlobalAlpha();
        // Reaches zero once a fade-out has run its course.
        if (alpha <= 0F) return;

        int level = RiftHudState.getLevel();
        int wave = RiftHudState.getCurrentWave();
        int totalWaves = RiftHudState.getTotalWaves();
        String timerText = RiftHudState.getTimerString();
        int mobsAlive = RiftHudState.getMobsAlive();
        boolean bossAlive = RiftHudState.isBossAlive();

        int eraColor = RiftAltarVisuals.getEraTextColor(level);

        // === Compute layout ===
        int hudY = getHudY(client);
        // A zero or negative wave count draws nothing at all.
        if (totalWaves <= 0) return;

        // Wave row: pips plus a skull
        int skullWidth = font.width(BOSS_SKULL);
        // The -PIP_GAP and +PIP_GAP cancel, leaving one gap before the skull. Five waves give 35
        // pixels plus the skull width, which matches skullX in drawWavePips.
        int pipRowWidth = totalWaves * (PIP_SIZE + PIP_GAP) - PIP_GAP + PIP_GAP + skullWidth;

        // Info line
        String levelText = "L" + level;
        String timerStr = timerText;
        String mobStr = bossAlive ? "BOSS" : mobsAlive + " mobs";
        String separator = "-";
        int levelW = font.width(levelText);
        int timerW = font.width(timerStr);
        int mobTextW = font.width(mobStr);
        int sepTextW = font.width(separator);
        // Measured at full size, with the scale applied once to the total. A 100-pixel row comes
        // out 60 wide.
        int infoRowWidth = levelW + DASH_GAP + sepTextW + DASH_GAP + timerW + DASH_GAP + sepTextW + DASH_GAP + mobTextW;
        int scaledInfoWidth = (int) (infoRowWidth * TEXT_SCALE);

        int centerX = screenWidth / 2;

        // === Draw wave pip row + skull ===
        int pipStartX = centerX - pipRowWidth / 2;
        drawWavePips(g, font, pipStartX, hudY, wave, totalWaves, bossAlive, eraColor, alpha);

        // === Draw info line (level, timer, mobs) ===
        int infoY = hudY + PIP_SIZE + LINE_GAP;
        // Center the scaled text: text starts at centerX - scaledWidth/2
        drawInfoLine(g, font, centerX, infoY, infoRowWidth, scaledInfoWidth, levelText, levelW, timerStr, timerW, mobStr, mobTextW, separator, sepTextW, eraColor, bossAlive, alpha);

        // === Bonus chest indicator (floating text above hotbar) ===
        drawBonusChestIndicator(g, font, screenWidth, screenHeight, alpha);
    }

    // === Wave pip row ===

    private static void drawWavePips(GuiGraphicsExtractor g, Font font, int startX, int y,
                                     int currentWave, int totalWaves, boolean bossAlive, int eraColor, float alpha) {
        long now = System.currentTimeMillis();
        long waveCompleteElapsed = now - RiftHudState.getWaveCompleteMillis();
        int legendCompletedIndex = RiftHudState.getCompletedPipIndex();
        // Uses wall-clock time, so the animation lasts 400 ms whatever the tick rate. A negative
        // index means no wave has finished yet.
        boolean animatingCompleted = waveCompleteElapsed < WAVE_ANIM_MS && legendCompletedIndex >= 0;

        for (int i = 0; i < totalWaves; i++) {
            int px = startX + i * (PIP_SIZE + PIP_GAP);

            // Checked first so the finishing pip animates instead of showing its completed or
            // current look.
            if (animatingCompleted && i == legendCompletedIndex) {
                // Wave completion animation
                drawPipWithAnimation(g, px, y, eraColor, alpha, waveCompleteElapsed);
            } else if (i < currentWave) {
                // Completed wave: era-colored square with white X
                g.fill(px, y, px + PIP_SIZE, y + PIP_SIZE, applyAlpha(eraColor, alpha));
                drawCross(g, px, y, alpha);
            } else if (i == currentWave) {
                // Current wave: white square with pulsing era-colored outline
                float pulse = (float) (0.7 + 0.3 * Math.sin(now * 0.004));
                // White fill
                g.fill(px, y, px + PIP_SIZE, y + PIP_SIZE, applyAlpha(PIP_ACTIVE, alpha));
                // Era-colored outline (pulsing opacity)
                int outlineColor = applyAlpha(eraColor, alpha * pulse);
                // 1px outline around the pip
                g.fill(px - 1, y - 1, px + PIP_SIZE + 1, y, outlineColor);                    // top
                g.fill(px - 1, y + PIP_SIZE, px + PIP_SIZE + 1, y + PIP_SIZE + 1, outlineColor); // bottom
                g.fill(px - 1, y, px, y + PIP_SIZE, outlineColor);                              // left
                g.fill(px + PIP_SIZE, y, px + PIP_SIZE + 1, y + PIP_SIZE, outlineColor);        // right
            } else {
                // Future wave: dim square
                g.fill(px, y, px + PIP_SIZE, y + PIP_SIZE, applyAlpha(PIP_FUTURE, alpha));
            }
        }

        // Boss skull (after all wave pips)
        int skullX = startX + totalWaves * (PIP_SIZE + PIP_GAP);
        int skullY = y - 1;
        int skullColor;
        if (bossAlive) {
            // Boss alive: red/white pulsing
            float bossPulse = (float) (0.5 + 0.5 * Math.sin(now * 0.0042));
            skullColor = applyAlpha(ModifierColorUtil.lerpColor(BOSS_RED, 0xFFFFFF, bossPulse), alpha);
        } else {
            // Boss not yet active: static red
            skullColor = applyAlpha(BOSS_RED, alpha);
        }
        g.text(font, BOSS_SKULL, skullX, skullY, TextInk.opaque(skullColor), true);
    }

    /**
     * The pixel offsets assume a 5-pixel pip. The centre pixel at (2, 2) belongs to the first
     * diagonal, so the second diagonal skips it.
     */
    private static void drawCross(GuiGraphicsExtractor g, int px, int y, float alpha) {
        int crossColor = applyAlpha(CROSS_COLOR, alpha);
        // Diagonal X pattern
        g.fill(px, y, px + 1, y + 1, crossColor);
        g.fill(px + 1, y + 1, px + 2, y + 2, crossColor);
        g.fill(px + 2, y + 2, px + 3, y + 3, crossColor);
        g.fill(px + 3, y + 3, px + 4, y + 4, crossColor);
        g.fill(px + 4, y + 4, px + 5, y + 5, crossColor);
        // Other diagonal
        g.fill(px + 4, y, px + 5, y + 1, crossColor);
        g.fill(px + 3, y + 1, px + 4, y + 2, crossColor);
        g.fill(px + 1, y + 3, px + 2, y + 4, crossColor);
        g.fill(px, y + 4, px + 1, y + 5, crossColor);
    }

    private static void drawPipWithAnimation(GuiGraphicsExtractor g, int px, int y, int eraColor, float alpha, long elapsed) {
        // Stays below 1 because the caller only animates within WAVE_ANIM_MS.
        float t = (float) elapsed / WAVE_ANIM_MS;

        // Fading glow outline in the pip's era color
        int outlineAlpha = (int) (200 * (1F - t) * alpha);
        if (outlineAlpha > 0) {
            // Builds the alpha byte directly instead of going through applyAlpha, so the outline
            // peaks at 200.
            int glowColor = (outlineAlpha << 24) | (eraColor & 0x00FFFFFF);
            // 1px outline around the pip
            g.fill(px - 1, y - 1, px + PIP_SIZE + 1, y, glowColor);                    // top
            g.fill(px - 1, y + PIP_SIZE, px + PIP_SIZE + 1, y + PIP_SIZE + 1, glowColor); // bottom
            g.fill(px - 1, y, px, y + PIP_SIZE, glowColor);                              // left
            g.fill(px + PIP_SIZE, y, px + PIP_SIZE + 1, y + PIP_SIZE, glowColor);        // right
        }

        // Scale pulse: pip starts enlarged and shrinks back to normal size over the first 200ms
        float scaleProgress = Math.min(1F, elapsed / 200F);
        // Quadratic ease-out: the pip starts at 1.4 times size, is 1.1 at 100 ms, and is 1.0 from
        // 200 ms on.
        float eased = (1F - scaleProgress) * (1F - scaleProgress);
        float maxScale = 1F + 0.4F * eased;
        // Held between 5 and 7 pixels. The offset is then 0 or 1 per side, and a size of 6 still
        // gives offset 0.
        int scaledSize = Math.min(7, Math.max(PIP_SIZE, (int) (PIP_SIZE * maxScale)));
        int offset = (scaledSize - PIP_SIZE) / 2;

        // White flash fading into the era color over the same stretch
        int pipColor = ModifierColorUtil.lerpColor(0xFFFFFF, eraColor, scaleProgress);

        g.fill(px - offset, y - offset, px + PIP_SIZE + offset, y + PIP_SIZE + offset, applyAlpha(pipColor, alpha));

        // Fade in X near the end of the pulse
        if (scaleProgress >= 0.8F) {
            drawCross(g, px, y, alpha * scaleProgress);
        }
    }

    // === Info line ===

    private static void drawInfoLine(GuiGraphicsExtractor g, Font font,
                                     int centerX, int y, int rowWidth, int scaledWidth,
                                     String levelText, int levelW,
                                     String timerStr, int timerW,
                                     String mobStr, int mobTextW,
                                     String separator, int sepTextW,
                                     int eraColor, boolean bossAlive, float alpha) {
        // Push matrix and scale for shared scale (affects all positioning)
        float scaledStartX = centerX - scaledWidth / 2F;
        g.pose().pushMatrix();
        g.pose().translate(scaledStartX, y);
        g.pose().scale(TEXT_SCALE, TEXT_SCALE);

        int posX = 0; // shared scale handles spacing

        // Level text — era color
        int levelColor = applyAlpha(eraColor, alpha);
        g.text(font, levelText, posX, 0, TextInk.opaque(levelColor), true);
        posX += levelW + DASH_GAP;

        // Separator dash
        int dotColor = applyAlpha(DOT_GRAY, alpha);
        g.text(font, separator, posX, 0, TextInk.opaque(dotColor), true);
        posX += sepTextW + DASH_GAP;

        // Timer — color based on remaining time
        int timerColor;
        int timerTicks = RiftHudState.getTimerTicks();
        // 2400 ticks is 2 minutes at 20 per second. This reads the synced count rather than the
        // interpolated time in timerStr, so the colour follows the last sync.
        if (timerTicks < 2400) { // < 2 min
            float timerPulse = (float) (0.7 + 0.3 * Math.sin(System.currentTimeMillis() * 0.0042));
            timerColor = applyAlpha(TIMER_WARN, alpha * timerPulse);
        } else {
            timerColor = applyAlpha(TIMER_NORMAL, alpha);
        }
        g.text(font, timerStr, posX, 0, TextInk.opaque(timerColor), true);
        posX += timerW + DASH_GAP;

        // Separator dash
        g.text(font, separator, posX, 0, TextInk.opaque(dotColor), true);
        posX += sepTextW + DASH_GAP;

        // Mob/Boss count — gray, or red/white pulsing when boss alive
        int mobColor;
        if (bossAlive) {
            float bossPulse = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() * 0.0042));
            mobColor = applyAlpha(ModifierColorUtil.lerpColor(BOSS_RED, 0xFFFFFF, bossPulse), alpha);
        } else {
            mobColor = applyAlpha(TEXT_GRAY, alpha);
        }
        g.text(font, mobStr, posX, 0, TextInk.opaque(mobColor), true);

        // Must pair with pushMatrix above, or the scale carries into later HUD drawing.
        g.pose().popMatrix();
    }

    // === Bonus chest indicator ===

    private static void drawBonusChestIndicator(GuiGraphicsExtractor g, Font font,
                                                int screenWidth, int screenHeight, float alpha) {
        int bonusCount = RiftHudState.getBonusChestCount();
        if (bonusCount <= 0) return;

        Component chestText;
        int color;
        if (RiftHudState.isBonusChestFading()) {
            // Singular text for one chest, counted text otherwise.
            chestText = bonusCount == 1
                    ? between(Icons.Icon.WARNING, "Bonus Chest fading!")
                    : between(Icons.Icon.WARNING, bonusCount + " Bonus Chests fading!");
            float pulse = (float) (0.7 + 0.3 * Math.sin(System.currentTimeMillis() * 0.006));
            color = applyAlpha(CHEST_RED, alpha * pulse);
        } else {
            chestText = bonusCount == 1
                    ? between(Icons.Icon.STAR4, "Bonus Chest nearby!")
                    : between(Icons.Icon.STAR4, bonusCount + " Bonus Chests nearby!");
            color = applyAlpha(CHEST_GOLD, alpha);
        }

        int textWidth = font.width(chestText);
        int textX = (screenWidth - textWidth) / 2;
        int textY = screenHeight - CHEST_TEXT_Y_OFFSET;

        g.text(font, chestText, textX, textY, TextInk.opaque(color), true);
    }

    // === Utility ===

    private static int getHudY(Minecraft client) {
        if (client.gui == null) return HUD_Y_NO_BOSS;
        // The cast relies on the mixin accessor being applied to the boss overlay.
        var accessor = (BossBarHudAccessor) client.gui.hud.getBossOverlay();
        int barCount = accessor.melvinia$getBossBars().size();
        // With bars present the HUD goes below them: two bars give 5 + 2 × 19 + 0 = 43.
        if (barCount <= 0) return HUD_Y_NO_BOSS;
        // Boss bars start at y=BOSS_BAR_START, each bar occupies BOSS_BAR_HEIGHT pixels
        return BOSS_BAR_START + barCount * BOSS_BAR_HEIGHT + BOSS_BAR_PAD;
    }

    private static int applyAlpha(int color, float alpha) {
        int a = (color >>> 24) & 0xFF;
        // Colours given as plain RGB have a zero alpha byte and count as opaque, so a fully
        // transparent ARGB colour cannot be passed in.
        if (a == 0) a = 0xFF;
        // alpha is clamped to 0..1. For example, 0x44 at alpha 0.5 becomes 0x22.
        int newA = (int) (a * Math.max(0F, Math.min(1F, alpha)));
        return (newA << 24) | (color & 0x00FFFFFF);
    }
}
