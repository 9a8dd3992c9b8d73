/*
 * Draws an animated space backdrop inside a rectangular screen panel, plus a timed burst animation
 * and a decorated item display in the panel's center. A caller-owned State holds every particle
 * list, the random source, the animation clock and the panel rectangle, and each static method
 * reads or changes that State. setPanelBounds must supply a positive size before tick will create
 * stars, nebulae and galaxies. tick then advances the clock and every element, while the render
 * methods only draw from the current State. startUnlock sets a flag that tick advances by 0.025
 * per call, about 40 ticks, spawning and moving streaks until it clears itself.
 */
package com.melvinia.screen;

import com.melvinia.client.render.TextInk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

/**
 * Constellation Core visual effects handler.
 * Full cosmic atmosphere with multiple celestial elements:
 * - Animated twinkling stars (foreground)
 * - Drifting nebula clouds (mid-ground)
 * - Distant galaxy spirals (background)
 * - Warp streak particles for unlock effect
 */
public final class ConstellationCoreEffect {

    /**
     * The class holds only static methods that work on a State, so it is never instantiated.
     */
    private ConstellationCoreEffect() {}

    // === Effect Constants ===
    private static final int MAX_STARS = 60;
    /**
     * Nebulae and galaxies are created exactly this many times at initialization and are never
     * removed or respawned, unlike stars, which die and are replaced up to MAX_STARS.
     */
    private static final int MAX_NEBULA_PARTICLES = 25;
    private static final int MAX_DISTANT_GALAXIES = 5;
    /**
     * Hard cap checked in spawnStreakParticle; the 60-streak opening burst plus at most 3 per tick
     * during the run stays under it, and any spawn beyond it is silently dropped.
     */
    private static final int MAX_STREAK_PARTICLES = 100;

    // Dark space gradient colors
    private static final int BG_DEEP_SPACE = 0xFF020308;
    private static final int BG_SPACE_PURPLE = 0xFF050310;
    private static final int BG_SPACE_BLUE = 0xFF030812;

    // Star colors (cool space colors)
    private static final int[] STAR_COLORS = {
        0xFFFFFFFF,  // White
        0xFFFFFFEE,  // Warm white
        0xFFEEEEFF,  // Cool white
        0xFFAABBFF,  // Light blue
        0xFF88AAFF,  // Blue
        0xFFFFDD88,  // Warm yellow
        0xFFFFAA66,  // Orange
        0xFFFF8888,  // Soft red
    };

    // Nebula particle colors (purples, blues, pinks - space gas)
    private static final int[] NEBULA_COLORS = {
        0xFF4422AA,  // Indigo
        0xFF2244AA,  // Dark blue
        0xFF44AA88,  // Teal
        0xFFAA4466,  // Dark pink
        0xFF6644AA,  // Purple
        0xFF2266AA,  // Deep blue
    };

    // Distant galaxy colors
    private static final int[] GALAXY_COLORS = {
        0xFFAAAACC,  // Light blue-white
        0xFFCCAABB,  // Pale pink
        0xFFBBBBCC,  // Light grey
    };

    // === State Holder ===
    public static class State {
        /**
         * All four lists are filled and updated by tick and only read by the render methods; reset
         * empties them so the next tick rebuilds them.
         */
        private final List<Star> stars = new ArrayList<>();
        private final List<NebulaParticle> nebulae = new ArrayList<>();
        private final List<DistantGalaxy> galaxies = new ArrayList<>();
        private final List<StreakParticle> streaks = new ArrayList<>();
        /**
         * One unseeded Random is shared by every spawn path, so each State gets its own layout.
         */
        private final Random random = new Random();
        /**
         * Advances by 0.05 per tick and drives the background tint pulses and all the item-display
         * pulses and orbit.
         */
        private float animTime = 0f;
        /**
         * Panel rectangle in screen pixels; every particle position is stored as an absolute
         * coordinate inside it, which is why setPanelBounds resets when the panel moves.
         */
        private int panelX, panelY, panelWidth, panelHeight;
        private boolean unlocking = false;
        /**
         * Runs from 0 toward 1 in steps of 0.025 while unlocking, and returns to 0 when the run
         * ends.
         */
        private float unlockProgress = 0f;
        private boolean unlockSoundPlayed = false;
        /**
         * Stays false until the first tick with a positive panel size, and setPanelBounds only
         * treats a position change as a reset trigger once it is true.
         */
        private boolean initialized = false;

        public boolean isUnlocking() { return unlocking; }
        public float getUnlockProgress() { return unlockProgress; }

        /**
         * Returns true at most once per unlock run, so the caller can poll it every frame; it
         * returns false without using up the flag when no unlock is running, and startUnlock
         * clears the flag for the next run.
         */
        public boolean shouldPlayUnlockSound() {
            if (unlocking && !unlockSoundPlayed) {
                unlockSoundPlayed = true;
                return true;
            }
            return false;
        }

        /**
         * Clears particles and animation state but keeps the panel bounds and the Random; the next
         * tick with a positive size re-creates all elements at the current bounds.
         */
        public void reset() {
            stars.clear();
            nebulae.clear();
            galaxies.clear();
            streaks.clear();
            animTime = 0f;
            unlocking = false;
            unlockProgress = 0f;
            unlockSoundPlayed = false;
            initialized = false;
        }
    }

    // === Star Class ===
    private static class Star {
        /**
         * Absolute screen coordinates; stars never move on their own, only clamping in updateStars
         * changes them.
         */
        float x, y;
        int color;
        float size;
        float baseAlpha;
        float currentAlpha;
        /**
         * Radians added to twinklePhase each tick.
         */
        float twinkleSpeed;
        float twinklePhase;
        /**
         * Counts down one per tick; maxLife keeps the starting value so updateStars can compute
         * the fraction of life left for fading.
         */
        int life;
        int maxLife;

        /**
         * currentAlpha starts at baseAlpha and is replaced on the first update.
         */
        Star(float x, float y, int color, float size, float baseAlpha, float twinkleSpeed, float twinklePhase, int life) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.size = size;
            this.baseAlpha = baseAlpha;
            this.currentAlpha = baseAlpha;
            this.twinkleSpeed = twinkleSpeed;
            this.twinklePhase = twinklePhase;
            this.life = life;
            this.maxLife = life;
        }
    }

    // === Nebula Particle Class ===
    private static class NebulaParticle {
        float x, y;
        int color;
        float size;
        float baseAlpha;
        float currentAlpha;
        /**
         * Pixels moved per tick, within ±0.01; updateNebulae flips the sign on hitting the panel
         * margin.
         */
        float driftX, driftY;
        /**
         * Radians feeding the slow alpha pulse, advanced 0.02 per tick.
         */
        float phase;

        NebulaParticle(float x, float y, int color, float size, float baseAlpha, float driftX, float driftY, float phase) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.size = size;
            this.baseAlpha = baseAlpha;
            this.currentAlpha = baseAlpha;
            this.driftX = driftX;
            this.driftY = driftY;
            this.phase = phase;
        }
    }

    // === Distant Galaxy Class ===
    private static class DistantGalaxy {
        float x, y;
        int color;
        float size;
        /**
         * Fixed for the galaxy's lifetime; only rotation changes.
         */
        float alpha;
        float rotation;
        float rotationSpeed;

        DistantGalaxy(float x, float y, int color, float size, float alpha, float rotation, float rotationSpeed) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.size = size;
            this.alpha = alpha;
            this.rotation = rotation;
            this.rotationSpeed = rotationSpeed;
        }
    }

    // === Streak Particle Class (for warp effect) ===
    private static class StreakParticle {
        float x, y;
        /**
         * Per-tick velocity in pixels, multiplied by 1.08 each update so streaks accelerate
         * outward.
         */
        float vx, vy;
        int color;
        float baseLength;
        /**
         * Recomputed every update from baseLength and the run's overall progress.
         */
        float currentLength;
        int life;
        int maxLife;
        float baseAlpha;
        float currentAlpha;

        StreakParticle(float x, float y, float vx, float vy, int color, float baseLength, int life, float baseAlpha) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.color = color;
            this.baseLength = baseLength;
            this.currentLength = baseLength;
            this.life = life;
            this.maxLife = life;
            this.baseAlpha = baseAlpha;
            this.currentAlpha = baseAlpha;
        }
    }

    // === Public API ===

    /**
     * Initialize/update panel bounds. Resets effect if the panel position changed.
     */
    public static void setPanelBounds(State state, int x, int y, int width, int height) {
        // Only a position change on an already initialized State triggers a reset; the first call
        // never resets, and a size change alone keeps existing elements, which updateStars clamps
        // and updateNebulae bounces back inside the new bounds.
        boolean changed = state.initialized && (state.panelX != x || state.panelY != y);
        if (changed) {
            state.reset();
        }
        state.panelX = x;
        state.panelY = y;
        state.panelWidth = width;
        state.panelHeight = height;
    }

    /**
     * Start unlock effect.
     */
    public static void startUnlock(State state) {
        // Calling this during a run restarts it: progress goes back to 0, the sound may play
        // again, and old streaks are discarded.
        state.unlocking = true;
        state.unlockProgress = 0f;
        state.unlockSoundPlayed = false;
        state.streaks.clear();

        // Spawn initial burst of streaks from center
        int centerX = state.panelX + state.panelWidth / 2;
        int centerY = state.panelY + state.panelHeight / 2;
        // All 60 burst streaks are accepted because the list was just cleared and the cap is 100.
        for (int i = 0; i < 60; i++) {
            spawnStreakParticle(state, centerX, centerY, true);
        }
    }

    /**
     * Tick animation update.
     */
    public static void tick(State state) {
        // Advances even before initialization, so the time-based pulses keep running while the
        // panel has no size.
        state.animTime += 0.05f;

        // Initialize cosmic elements on first tick
        if (!state.initialized && state.panelWidth > 0 && state.panelHeight > 0) {
            initializeCosmicElements(state);
            state.initialized = true;
        }

        // Update existing cosmic elements
        updateStars(state);
        updateNebulae(state);
        updateGalaxies(state);

        // Spawn new stars occasionally
        if (state.stars.size() < MAX_STARS && state.random.nextFloat() < 0.1f) {
            spawnStar(state);
        }

        // Handle unlock animation
        if (state.unlocking) {
            // Steps of 0.025 end the run after about 40 ticks.
            state.unlockProgress += 0.025f;

            // Continue spawning streaks during first 60% of animation
            if (state.unlockProgress < 0.6f) {
                int centerX = state.panelX + state.panelWidth / 2;
                int centerY = state.panelY + state.panelHeight / 2;
                for (int i = 0; i < 3; i++) {
                    if (state.random.nextFloat() < 0.8f) {
                        spawnStreakParticle(state, centerX, centerY, false);
                    }
                }
            }

            // Streaks move only while unlocking; they are cleared at the end, so nothing is left
            // frozen on screen.
            updateStreaks(state);

            // End animation
            if (state.unlockProgress >= 1.0f) {
                state.unlocking = false;
                state.unlockProgress = 0f;
                state.streaks.clear();
            }
        }
    }

    // === Cosmic Elements Initialization ===
    private static void initializeCosmicElements(State state) {
        // Nebulae are placed 10 px inside each edge, for example x between panelX+10 and
        // panelX+width-10; with a panel narrower than 20 px the width term goes negative and
        // positions fall before the inset.
        Random rand = state.random;

        // Create initial stars
        for (int i = 0; i < MAX_STARS; i++) {
            spawnStar(state);
        }

        // Create nebula particles
        for (int i = 0; i < MAX_NEBULA_PARTICLES; i++) {
            float x = state.panelX + 10 + rand.nextFloat() * (state.panelWidth - 20);
            float y = state.panelY + 10 + rand.nextFloat() * (state.panelHeight - 20);
            int color = NEBULA_COLORS[rand.nextInt(NEBULA_COLORS.length)];
            // Size 10–25 px, alpha 0.08–0.20, drift within ±0.01 px per tick on each axis.
            float size = 10 + rand.nextFloat() * 15;
            float alpha = 0.08f + rand.nextFloat() * 0.12f;
            float driftX = (rand.nextFloat() - 0.5f) * 0.02f;
            float driftY = (rand.nextFloat() - 0.5f) * 0.02f;
            float phase = rand.nextFloat() * (float)(Math.PI * 2);
            state.nebulae.add(new NebulaParticle(x, y, color, size, alpha, driftX, driftY, phase));
        }

        // Create distant galaxies
        for (int i = 0; i < MAX_DISTANT_GALAXIES; i++) {
            // Galaxies use a 15 px inset, size 4–10 px, alpha 0.15–0.35 and rotation speed within
            // ±0.005 rad per tick.
            float x = state.panelX + 15 + rand.nextFloat() * (state.panelWidth - 30);
            float y = state.panelY + 15 + rand.nextFloat() * (state.panelHeight - 30);
            int color = GALAXY_COLORS[rand.nextInt(GALAXY_COLORS.length)];
            float size = 4 + rand.nextFloat() * 6;
            float alpha = 0.15f + rand.nextFloat() * 0.2f;
            float rotation = rand.nextFloat() * (float)(Math.PI * 2);
            float rotationSpeed = (rand.nextFloat() - 0.5f) * 0.01f;
            state.galaxies.add(new DistantGalaxy(x, y, color, size, alpha, rotation, rotationSpeed));
        }
    }

    /**
     * Places a star 2 px inside the panel with size 1–3 px, alpha 0.4–1.0, twinkle speed 0.1–0.3
     * rad per tick and a life of 200–499 ticks.
     */
    private static void spawnStar(State state) {
        Random rand = state.random;
        float x = state.panelX + 2 + rand.nextFloat() * (state.panelWidth - 4);
        float y = state.panelY + 2 + rand.nextFloat() * (state.panelHeight - 4);
        int color = STAR_COLORS[rand.nextInt(STAR_COLORS.length)];
        float size = 1.0f + rand.nextFloat() * 2.0f;
        float baseAlpha = 0.4f + rand.nextFloat() * 0.6f;
        float twinkleSpeed = 0.1f + rand.nextFloat() * 0.2f;
        float twinklePhase = rand.nextFloat() * (float)(Math.PI * 2);
        int life = 200 + rand.nextInt(300);
        state.stars.add(new Star(x, y, color, size, baseAlpha, twinkleSpeed, twinklePhase, life));
    }

    // === Cosmic Element Updates ===
    private static void updateStars(State state) {
        // Iterator removal lets dead stars be dropped during the traversal without a
        // ConcurrentModificationException.
        Iterator<Star> it = state.stars.iterator();
        while (it.hasNext()) {
            Star star = it.next();
            star.life--;
            if (star.life <= 0) {
                it.remove();
                continue;
            }

            // Twinkling effect
            star.twinklePhase += star.twinkleSpeed;
            // Twinkle runs from 0 to 1, so currentAlpha swings between 0 and baseAlpha.
            float twinkle = 0.5f + 0.5f * (float)Math.sin(star.twinklePhase);
            star.currentAlpha = star.baseAlpha * twinkle;

            // Fade in/out at lifecycle extremes
            float lifeRatio = (float)star.life / star.maxLife;
            if (lifeRatio > 0.9f) {
                star.currentAlpha *= (1.0f - lifeRatio) * 10;
            } else if (lifeRatio < 0.1f) {
                star.currentAlpha *= lifeRatio * 10;
            }

            // Keep in bounds
            star.x = Math.max(state.panelX, Math.min(state.panelX + state.panelWidth - 2, star.x));
            star.y = Math.max(state.panelY, Math.min(state.panelY + state.panelHeight - 2, star.y));
        }
    }

    private static void updateNebulae(State state) {
        for (NebulaParticle nebula : state.nebulae) {
            // Drift movement
            nebula.x += nebula.driftX;
            nebula.y += nebula.driftY;

            // Bounce off bounds
            float margin = 5.0f;
            // On crossing the 5 px margin the drift reverses and the position is clamped back, so
            // a nebula cannot stay outside and flip direction every tick.
            if (nebula.x < state.panelX + margin || nebula.x > state.panelX + state.panelWidth - margin) {
                nebula.driftX = -nebula.driftX;
                nebula.x = Math.max(state.panelX + margin, Math.min(state.panelX + state.panelWidth - margin, nebula.x));
            }
            if (nebula.y < state.panelY + margin || nebula.y > state.panelY + state.panelHeight - margin) {
                nebula.driftY = -nebula.driftY;
                nebula.y = Math.max(state.panelY + margin, Math.min(state.panelY + state.panelHeight - margin, nebula.y));
            }

            // Subtle pulsing
            nebula.phase += 0.02f;
            // Alpha pulses between 70% and 100% of baseAlpha, one full cycle taking about 314
            // ticks.
            nebula.currentAlpha = nebula.baseAlpha * (0.7f + 0.3f * (float)Math.sin(nebula.phase));
        }
    }

    private static void updateGalaxies(State state) {
        for (DistantGalaxy galaxy : state.galaxies) {
            // Rotation only moves the two outer dots drawn by renderGalaxies.
            galaxy.rotation += galaxy.rotationSpeed;
        }
    }

    // === Streak Particles (for warp effect) ===
    private static void spawnStreakParticle(State state, int centerX, int centerY, boolean burst) {
        if (state.streaks.size() >= MAX_STREAK_PARTICLES) return;

        Random rand = state.random;

        // Streaks start within ±5 px of the center on each axis.
        float x = centerX + (rand.nextFloat() - 0.5f) * 10;
        float y = centerY + (rand.nextFloat() - 0.5f) * 10;

        float angle = rand.nextFloat() * (float)(Math.PI * 2);
        // Burst streaks get 3–8 px per tick and continuous ones 2–6 px per tick, in a uniformly
        // random direction.
        float speed = burst ? 3.0f + rand.nextFloat() * 5.0f : 2.0f + rand.nextFloat() * 4.0f;
        float vx = (float)Math.cos(angle) * speed;
        float vy = (float)Math.sin(angle) * speed;

        int color = STAR_COLORS[rand.nextInt(STAR_COLORS.length)];
        float baseLength = 5.0f + rand.nextFloat() * 15.0f;
        // Life of 15–34 ticks, so most streaks expire well before the roughly 40-tick run ends.
        int life = 15 + rand.nextInt(20);
        float baseAlpha = 0.7f + rand.nextFloat() * 0.3f;

        state.streaks.add(new StreakParticle(x, y, vx, vy, color, baseLength, life, baseAlpha));
    }

    private static void updateStreaks(State state) {
        Iterator<StreakParticle> it = state.streaks.iterator();
        while (it.hasNext()) {
            StreakParticle streak = it.next();
            streak.life--;
            if (streak.life <= 0) {
                it.remove();
                continue;
            }

            // Accelerate outward
            streak.vx *= 1.08f;
            streak.vy *= 1.08f;

            streak.x += streak.vx;
            streak.y += streak.vy;

            // Grow then fade
            streak.currentLength = streak.baseLength * (1.0f + state.unlockProgress * 3.0f);
            float lifeRatio = (float)streak.life / streak.maxLife;
            float fadeInOut = 1.0f - state.unlockProgress;
            // Alpha falls with the streak's own remaining life and with the run's remaining
            // progress, so every streak is fading as the run closes.
            streak.currentAlpha = streak.baseAlpha * lifeRatio * fadeInOut;
        }
    }

    // === Rendering ===

    /**
     * Render background gradient and nebulae.
     */
    public static void renderBackground(State state, GuiGraphicsExtractor gui) {
        // Deep space background
        gui.fill(state.panelX, state.panelY,
                state.panelX + state.panelWidth,
                state.panelY + state.panelHeight,
                0xDC020308); // Semi-transparent deep space (220/255 alpha)

        // Very faint spatial tint overlays (almost invisible)
        // Left half: very faint purple-blue hint
        float pulse1 = 0.5f + 0.5f * (float)Math.sin(state.animTime * 0.5f);
        // pulse1 runs 0–1, giving a left-half tint alpha of 0–30 shifted into the top byte; these
        // fills come before nebulae and galaxies so those draw on top.
        gui.fill(state.panelX, state.panelY,
                state.panelX + state.panelWidth / 2,
                state.panelY + state.panelHeight,
                (int)(30 * pulse1) << 24 | 0x050310);

        // Right half: very faint blue hint
        float pulse2 = 0.5f + 0.5f * (float)Math.sin(state.animTime * 0.7f + 1.5f);
        // The right half uses a different rate and a 1.5 rad offset so the two halves pulse out of
        // step, with alpha 0–25.
        gui.fill(state.panelX + state.panelWidth / 2, state.panelY,
                state.panelX + state.panelWidth,
                state.panelY + state.panelHeight,
                (int)(25 * pulse2) << 24 | 0x030812);

        // Render nebula particles first (background elements)
        renderNebulae(state, gui);

        // Render distant galaxies
        renderGalaxies(state, gui);
    }

    private static void renderNebulae(State state, GuiGraphicsExtractor gui) {
        for (NebulaParticle nebula : state.nebulae) {
            // Nebula alpha peaks near 51 because baseAlpha is at most 0.2; faint ones of 1 or less
            // are skipped.
            int alpha = (int)(nebula.currentAlpha * 255);
            if (alpha <= 1) continue;

            // Nebula is a soft blob - render as layered fills
            int baseColor = (alpha << 24) | (nebula.color & 0x00FFFFFF);
            int sx = (int)nebula.x;
            int sy = (int)nebula.y;
            int sz = (int)nebula.size;

            // Outer glow (faintest)
            int glowColor = ((alpha / 3) << 24) | (nebula.color & 0x00FFFFFF);
            // Three nested rectangles, each twice as wide as tall, at a third, half and full
            // alpha; for size 24 they are 48×24, 32×16 and 16×8, and their overlap brightens
            // toward the core.
            gui.fill(sx - sz, sy - sz/2, sx + sz, sy + sz/2, glowColor);

            // Inner brighter area
            int innerGlow = ((alpha / 2) << 24) | (nebula.color & 0x00FFFFFF);
            int isz = sz * 2 / 3;
            gui.fill(sx - isz, sy - isz/2, sx + isz, sy + isz/2, innerGlow);

            // Core (brightest)
            int coreSize = sz / 3;
            gui.fill(sx - coreSize, sy - coreSize/2, sx + coreSize, sy + coreSize/2, baseColor);
        }
    }

    private static void renderGalaxies(State state, GuiGraphicsExtractor gui) {
        for (DistantGalaxy galaxy : state.galaxies) {
            // Galaxy alpha lies in roughly 38–89 and never changes.
            int alpha = (int)(galaxy.alpha * 255);
            if (alpha <= 1) continue;

            int sx = (int)galaxy.x;
            int sy = (int)galaxy.y;
            int size = (int)galaxy.size;

            // Simple spiral galaxy representation
            // Core
            int coreColor = (alpha << 24) | (galaxy.color & 0x00FFFFFF);
            // The core is a fixed 3×3 square whatever the galaxy's size.
            gui.fill(sx - 1, sy - 1, sx + 2, sy + 2, coreColor);

            // Spiral arms (simplified as cross with rotation hint)
            int armColor = ((alpha / 2) << 24) | (galaxy.color & 0x00FFFFFF);
            float cos = (float)Math.cos(galaxy.rotation);
            float sin = (float)Math.sin(galaxy.rotation);

            // Two arms
            int arm1Len = size;
            int arm1Width = size / 3;
            // The horizontal and vertical bars are fixed in orientation, spanning size and size/3
            // pixels; rotation does not affect them.
            gui.fill(sx - arm1Len/2, sy - 1, sx + arm1Len/2, sy + 2, armColor);
            gui.fill(sx - 1, sy - arm1Width/2, sx + 2, sy + arm1Width/2, armColor);

            // Outer glow
            int outerColor = ((alpha / 3) << 24) | (galaxy.color & 0x00FFFFFF);
            int outerSize = size / 2;
            // Two 1-px dots sit opposite each other at (cos, sin/2) times size/2, tracing a
            // flattened ellipse as rotation changes; for size 8 at rotation 0 they land at sx±4,
            // sy.
            int ox = sx + (int)(cos * outerSize);
            int oy = sy + (int)(sin * outerSize / 2);
            gui.fill(ox, oy, ox + 1, oy + 1, outerColor);
            ox = sx - (int)(cos * outerSize);
            oy = sy - (int)(sin * outerSize / 2);
            gui.fill(ox, oy, ox + 1, oy + 1, outerColor);
        }
    }

    /**
     * Render foreground stars (always visible).
     */
    public static void renderStars(State state, GuiGraphicsExtractor gui) {
        // Stars are always visible but fade during unlock
        float visibilityMod = 1.0f;
        if (state.unlocking) {
            // Stars dim during the run, for example to 0.65 at progress 0.5, and never below 0.3.
            visibilityMod = Math.max(0.3f, 1.0f - state.unlockProgress * 0.7f);
        }

        for (Star star : state.stars) {
            // Near-invisible stars, including those at the bottom of a twinkle or at a life edge,
            // are skipped.
            if (star.currentAlpha <= 0.01f) continue;

            int sx = (int)star.x;
            int sy = (int)star.y;
            // The truncated size is used for the bounds test and fills, so a star of size 1.9
            // draws as 1 px.
            int sz = (int)star.size;

            // Bounds check
            if (sx < state.panelX || sx + sz > state.panelX + state.panelWidth ||
                sy < state.panelY || sy + sz > state.panelY + state.panelHeight) {
                // Stars whose square would extend past the panel are not drawn at all.
                continue;
            }

            // Alpha combines twinkle, life fade and unlock dimming, scaled to 0–255.
            int alpha = (int)(star.currentAlpha * visibilityMod * 255);
            if (alpha <= 0) continue;

            int color = (alpha << 24) | (star.color & 0x00FFFFFF);

            // Main pixel
            gui.fill(sx, sy, sx + Math.max(1, sz), sy + Math.max(1, sz), color);

            // Star glow for larger/brighter stars
            if (star.size > 1.5f && alpha > 100) {
                // A square one pixel larger on every side at a third of the alpha, drawn after the
                // main pixel and only when it fits fully inside the panel.
                int glowAlpha = alpha / 3;
                int glowColor = (glowAlpha << 24) | (star.color & 0x00FFFFFF);
                if (sx - 1 >= state.panelX && sx + sz + 1 <= state.panelX + state.panelWidth &&
                    sy - 1 >= state.panelY && sy + sz + 1 <= state.panelY + state.panelHeight) {
                    gui.fill(sx - 1, sy - 1, sx + sz + 1, sy + sz + 1, glowColor);
                }
            }

            // Cross sparkle for bright stars
            if (star.currentAlpha > 0.8f && star.size > 1.5f) {
                // Four white half-alpha dots one pixel off each side; this needs currentAlpha
                // above 0.8, so only stars with a high baseAlpha near a twinkle peak sparkle, and
                // each dot is bounds-checked separately.
                int sparkColor = ((int)(alpha * 0.5f) << 24) | 0xFFFFFF;
                if (sx - 1 >= state.panelX) gui.fill(sx - 1, sy, sx, sy + 1, sparkColor);
                if (sx + sz + 2 <= state.panelX + state.panelWidth) gui.fill(sx + sz + 1, sy, sx + sz + 2, sy + 1, sparkColor);
                if (sy - 1 >= state.panelY) gui.fill(sx, sy - 1, sx + 1, sy, sparkColor);
                if (sy + sz + 2 <= state.panelY + state.panelHeight) gui.fill(sx, sy + sz + 1, sx + 1, sy + sz + 2, sparkColor);
            }
        }
    }

    /**
     * Render unlock effect (energy flare and streak particles).
     */
    public static void renderUnlockEffect(State state, GuiGraphicsExtractor gui) {
        // The flare is drawn before the streaks, so streaks appear over it.
        if (!state.unlocking) return;

        float overlayFade = 1.0f - state.unlockProgress;
        // Squaring makes the flare fade faster toward the end; it stops drawing once the fade
        // drops below about 0.224, near progress 0.78.
        float overlayFadeSq = overlayFade * overlayFade;

        // Central energy flare
        if (overlayFadeSq > 0.05f) {
            int centerX = state.panelX + state.panelWidth / 2;
            int centerY = state.panelY + state.panelHeight / 2;

            // Expanding burst ring
            int ringSize = (int)(5 + state.unlockProgress * 50);
            // At progress 0.5 the fade squared is 0.25, giving ringSize 30 and ringAlpha 37.
            int ringAlpha = (int)(overlayFadeSq * 150);
            int ringColor = (ringAlpha << 24) | 0x00AABBFF;
            // Half of 3 is 1 in integer math, so both bars are 2 px thick; the horizontal bar
            // spans 2·ringSize and the vertical one only ringSize.
            int ringWidth = 3;

            // Horizontal ring segments
            gui.fill(centerX - ringSize, centerY - ringWidth/2,
                    centerX + ringSize, centerY + ringWidth/2, ringColor);
            // Vertical ring segments
            gui.fill(centerX - ringWidth/2, centerY - ringSize/2,
                    centerX + ringWidth/2, centerY + ringSize/2, ringColor);

            // Central bright core
            int coreAlpha = (int)(overlayFadeSq * 200);
            int coreColor = (coreAlpha << 24) | 0xFFFFFF;
            // At progress 0.5 the core alpha is 50 and coreSize truncates to 4, giving an 8×4
            // core.
            int coreSize = (int)(3 + overlayFadeSq * 5);
            gui.fill(centerX - coreSize, centerY - coreSize/2,
                    centerX + coreSize, centerY + coreSize/2, coreColor);
        }

        // Render streak particles
        renderStreaks(state, gui);
    }

    private static void renderStreaks(State state, GuiGraphicsExtractor gui) {
        for (StreakParticle streak : state.streaks) {
            if (streak.currentAlpha <= 0.01f) continue;

            // Alpha is in 0–255 because currentAlpha never exceeds baseAlpha, which is at most 1.
            int alpha = (int)(streak.currentAlpha * 255);
            int color = (alpha << 24) | (streak.color & 0x00FFFFFF);

            int x = (int)streak.x;
            int y = (int)streak.y;
            int len = (int)streak.currentLength;

            float speed = (float)Math.sqrt(streak.vx * streak.vx + streak.vy * streak.vy);
            // The speed is a divisor when finding the unit direction, so near-zero velocities are
            // skipped.
            if (speed < 0.1f) continue;

            int dx = (int)(streak.vx / speed * len);
            // Direction scaled to the current length, giving the tail's full offset behind the
            // head.
            int dy = (int)(streak.vy / speed * len);

            // Main bright point
            gui.fill(x, y, x + 2, y + 2, color);

            // Tail fading backwards
            int tailX = x - dx;
            int tailY = y - dy;
            // One tail dot per 3 px of length, at least one; for length 12 the four dots sit 0, 3,
            // 6 and 9 px back at 100%, 82.5%, 65% and 47.5% alpha, so the tail never reaches the
            // full length.
            int segments = Math.max(1, len / 3);

            for (int i = 0; i < segments; i++) {
                float t = (float)i / segments;
                int px = (int)(x - dx * t);
                int py = (int)(y - dy * t);
                int tailAlpha = (int)(alpha * (1.0f - t * 0.7f));
                int tailColor = (tailAlpha << 24) | (streak.color & 0x00FFFFFF);
                gui.fill(px, py, px + 1, py + 1, tailColor);
            }
        }
    }

    /**
     * Get affix text color during unlock animation (dims toward blue).
     */
    public static int getAffixTextColor(State state, boolean isSelected) {
        // During the run red and green drop from 200 to 100 while blue stays at 255; at progress
        // 0.5 the fade is 0.75 and each is 150. Outside a run the colour depends only on
        // isSelected.
        if (state.unlocking) {
            // Dim red and green, keep blue at full
            float fade = 1.0f - state.unlockProgress * 0.5f;
            int whiteAmount = (int)(200 * fade);
            return 0xFF000000 | (whiteAmount << 16) | (whiteAmount << 8) | 0xFF;
        }
        return isSelected ? 0xFFFF9999 : 0xFFCCDDFF;
    }

    // === Item Display ===

    /**
     * Render item with special star decoration.
     */
    public static void renderItemWithStar(State state, GuiGraphicsExtractor gui, Font font, ItemStack displayItem) {
        int centerX = state.panelX + state.panelWidth / 2;
        // The decoration is centered 3 px below the panel's center.
        int centerY = state.panelY + state.panelHeight / 2 + 3;

        // Background glow
        float glowPulse = 0.6f + 0.4f * (float)Math.sin(state.animTime * 2.0f);
        // The glow alpha pulses between 12 and 20.
        int glowAlpha = (int)(glowPulse * 20);
        int glowColor = (glowAlpha << 24) | 0x008888FF;
        // The glow rectangle is 40 px wide and 28 px tall, since glowRadius/2 + 4 = 14 on each
        // side of centerY - 4 vertically.
        int glowRadius = 20;
        gui.fill(centerX - glowRadius, centerY - glowRadius/2 - 4,
                centerX + glowRadius, centerY + glowRadius/2 + 4, glowColor);

        // Orbiting star
        float orbitRadius = 18;
        float orbitSpeed = 1.5f;
        // The orbit advances 0.075 rad per tick, about 84 ticks per lap, on an ellipse with radii
        // 18 and 9 centered 4 px above centerY.
        float orbitAngle = state.animTime * orbitSpeed;
        float starOrbitX = centerX + (float)Math.cos(orbitAngle) * orbitRadius;
        float starOrbitY = centerY - 4 + (float)Math.sin(orbitAngle) * orbitRadius * 0.5f;

        // Star glow
        float starGlow = 0.7f + 0.3f * (float)Math.sin(state.animTime * 5.0f);
        // The orbiting star's alpha pulses between 140 and 200.
        int starAlpha = (int)(starGlow * 200);
        int starColor = (starAlpha << 24) | 0x00FFDD88;

        int starSize = 2;
        // The star is a 5×5 square around the orbit point.
        gui.fill((int)starOrbitX - starSize, (int)starOrbitY - starSize,
                (int)starOrbitX + starSize + 1, (int)starOrbitY + starSize + 1, starColor);

        // Star sparkle aura
        int sparkleColor = ((starAlpha / 2) << 24) | 0x00FFFFAA;
        // A 9×9 half-alpha square drawn after the core, so it overlays it.
        gui.fill((int)starOrbitX - starSize - 2, (int)starOrbitY - starSize - 2,
                (int)starOrbitX + starSize + 3, (int)starOrbitY + starSize + 3, sparkleColor);

        // Cross sparkle
        int crossLen = 3;
        // Four 3 px arms at a third of the alpha, each starting just outside the 5×5 core.
        int crossColor = ((starAlpha / 3) << 24) | 0x00FFFFFF;
        gui.fill((int)starOrbitX - crossLen - starSize, (int)starOrbitY,
                (int)starOrbitX - starSize, (int)starOrbitY + 1, crossColor);
        gui.fill((int)starOrbitX + starSize + 1, (int)starOrbitY,
                (int)starOrbitX + crossLen + starSize + 1, (int)starOrbitY + 1, crossColor);
        gui.fill((int)starOrbitX, (int)starOrbitY - crossLen - starSize,
                (int)starOrbitX + 1, (int)starOrbitY - starSize, crossColor);
        gui.fill((int)starOrbitX, (int)starOrbitY + starSize + 1,
                (int)starOrbitX + 1, (int)starOrbitY + crossLen + starSize + 1, crossColor);

        // Trail
        for (int i = 1; i <= 5; i++) {
            // Five dots trail 0.15 rad apart behind the star, with alpha 80*(1 - i/6), from 66 for
            // the nearest to 13 for the farthest.
            float trailAngle = orbitAngle - i * 0.15f;
            float trailX = centerX + (float)Math.cos(trailAngle) * orbitRadius;
            float trailY = centerY - 4 + (float)Math.sin(trailAngle) * orbitRadius * 0.5f;
            int trailAlpha = (int)(80 * (1.0f - i / 6.0f));
            int trailColor = (trailAlpha << 24) | 0x00FFDD88;
            gui.fill((int)trailX - 1, (int)trailY - 1, (int)trailX + 2, (int)trailY + 2, trailColor);
        }

        // Level indicator text
        String levelText = "Lv.4 ★";
        float levelScale = 0.9f;
        // The width is scaled because the text is drawn under a 0.9 scale, so subtracting half of
        // it centers the scaled text on centerX.
        int textWidth = (int)(font.width(levelText) * levelScale);
        int textX = centerX - textWidth / 2;
        int textY = centerY + 9;

        float textPulse = 0.8f + 0.2f * (float)Math.sin(state.animTime * 3.0f);
        int textBright = (int)(255 * textPulse);
        // Each of red, green and blue of the gold base colour pulses between 80% and 100%
        // brightness.
        int textColor = 0xFF000000 | (textBright << 16) | (int)(215 * textPulse) << 8 | (int)(100 * textPulse);

        // Push and pop confine the translate and scale to this text; translating first puts the
        // scaled text's origin at textX, textY in unscaled coordinates.
        gui.pose().pushMatrix();
        gui.pose().translate(textX, textY);
        gui.pose().scale(levelScale, levelScale);
        gui.text(font, levelText, 0, 0, TextInk.opaque(textColor), true);
        gui.pose().popMatrix();

        // "Unlocks Level 4" subtitle
        String subtitle = "Unlocks Level 4";
        float subScale = 0.8f;
        int subWidth = (int)(font.width(subtitle) * subScale);
        int subX = centerX - subWidth / 2;
        // The subtitle sits 22 px above the decoration center, centered the same way at 0.8 scale.
        int subY = centerY - 22;

        gui.pose().pushMatrix();
        gui.pose().translate(subX, subY);
        gui.pose().scale(subScale, subScale);
        gui.text(font, subtitle, 0, 0, 0xFFAABBFF, true);
        gui.pose().popMatrix();
    }

    /**
     * Calculate item center X coordinate.
     */
    public static int getItemCenterX(State state) {
        // Returns the panel's horizontal center minus 8, so a 16 px wide item drawn from this x is
        // centered horizontally.
        return state.panelX + state.panelWidth / 2 - 8;
    }

    /**
     * Calculate item center Y coordinate.
     */
    public static int getItemCenterY(State state) {
        // Returns the panel's vertical center minus 8, without the 3 px offset renderItemWithStar
        // applies to its decoration.
        return state.panelY + state.panelHeight / 2 - 8;
    }
}
