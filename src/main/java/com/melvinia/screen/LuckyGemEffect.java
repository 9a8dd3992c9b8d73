/*
 * Drives a three-reel slot-machine animation that reveals a pre-rolled percentage, and draws its
 * panel, its particles and its cue flags each frame. Callers keep one State and pass it to every
 * static method: startSelecting, startWaitingForResult and resumeAtProgress move it between
 * phases, and tick advances it once per game tick. The render methods only read the State, except
 * that they use frameDelta for sub-tick smoothness. resumeAtProgress seeds the shared Random and
 * then splits the roll into reels and builds their strips. Because of that seed, the same result
 * and affix give the same reels each time, provided the order of random draws stays unchanged.
 * Sounds are not played here: advancePhase and tick raise flags, and the shouldPlay methods return
 * each flag once and clear it.
 */
package com.melvinia.screen;

import com.melvinia.client.render.TextInk;
import com.melvinia.config.SettingsManager;
import com.melvinia.util.AttributeFormat;
import com.melvinia.util.LuckyGemConstants;
import com.melvinia.util.ModifierColorUtil;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * Controller for the lucky gem slot-machine effect: reel animation,
 * particles and sound cues.
 */
public final class LuckyGemEffect {
    /**
     * Holds no instance state; everything that belongs to one animation lives in State, which
     * every static method takes as an argument.
     */
    private LuckyGemEffect() {
        // Utility class
    }

    // ==================== TIMING CONSTANTS ====================
    
    // Setup timing
    private static final int SETUP_TICKS = 30;
    
    // Reel timings - now based on velocity systems
    private static final int REEL_LAND_TICKS = 18;
    
    // Celebration
    private static final int CELEBRATION_TICKS = 30;
    
    // Max ticks for safety/hard limits
    private static final int MAX_SPIN_TICKS = 88;
    
    // Total animation length
    public static final int TOTAL_ANIMATION_TICKS = 
        SETUP_TICKS + 
        MAX_SPIN_TICKS + REEL_LAND_TICKS + 
        MAX_SPIN_TICKS + REEL_LAND_TICKS + 
        MAX_SPIN_TICKS + REEL_LAND_TICKS +
        CELEBRATION_TICKS; // 378 ticks

    // ==================== OUTCOME THRESHOLDS ====================
    
    // Bad: final < 25%, Good: 25-75%, Excellent: 75-100%
    private static final float THRESHOLD_SAD = 0.25f;
    /**
     * determineOutcome compares roll/100 against both thresholds: 24 gives SAD, 25 through 74 give
     * OKAY, and 75 or more give JACKPOT.
     */
    private static final float THRESHOLD_JACKPOT = 0.75f;
    
    // Number of visible slots vertically
    private static final int VISIBLE_SLOTS = 3;

    // Outline color of the die
    private static final int OUT = 0;

    // ==================== COLOR PALETTE ====================

    // Dark bronze shades
    private static final int D0 = 0x3D2000;
    private static final int D1 = 0x4C2E00;
    private static final int D2 = 0x523100;
    private static final int D3 = 0x7B4900;
    private static final int D4 = 0x8A5200;
    
    // Gold shades
    private static final int G1 = 0xB37300;
    private static final int G2 = 0xC47E00;
    private static final int G3 = 0xF0A800;  // Warm gold
    private static final int G4 = 0xFFD54E;
    private static final int G5 = 0xFFD85C;  // Bright gold - for result showcase
    
    // Cream accent
    private static final int CREAM = 0xFFFDCB;
    
    // Bright white flash
    private static final int WHITE = 0xFFFFFF;
    
    // Background
    private static final int BG0 = 0x160B00;
    private static final int BG1 = 0x2A1600;
    
    // Reel window mid-tone
    private static final int WIN = 0x120900;

    // ==================== DIE DRAWING ====================
    //
    // 7x7 pixel die: # outline, L light face, C centre, G face, D dark face.
    private static final String[] D20 = {"..###..", ".#LLG#.", "#LLCGG#", "#LCCCG#", "#GGGGD#", ".#GGD#.", "..###.."};

    // Celebration particle colors (ARGB)
    private static final int COLOR_GOLD_BRIGHT = 0xFFFFD700;
    private static final int COLOR_GOLD_LIGHT = 0xFFF4C430;
    private static final int COLOR_JACKPOT_CORE = 0xFFAAFFCC;
    private static final int COLOR_OKAY_CORE = 0xFFAABBFF;
    public static final int PICKED_TEXT = 0xFFFFD85C;

    // ==================== ENUMS ====================

    /**
     * Animation phases
     */
    public enum Phase {
        /**
         * Declaration order matters: isAnimating, isStillPlaying, hasReelLanded and the tint check
         * in renderPanelBackground compare ordinals, so SETUP through COMPLETED must stay
         * contiguous and in timeline order.
         */
        INACTIVE,
        SELECTING,
        WAITING_FOR_RESULT,
        SETUP,
        REEL_1_SPIN,
        REEL_1_LAND,
        REEL_2_SPIN,
        REEL_2_LAND,
        REEL_3_SPIN,
        REEL_3_LAND,
        CELEBRATION,
        COMPLETED
    }

    /**
     * Outcome tiers for visual feedback
     */
    public enum OutcomeTier {
        /**
         * NONE is the value after reset; determineOutcome always replaces it with one of the other
         * three tiers.
         */
        NONE,       // Still in progress
        SAD,        // Bad roll
        OKAY,   // Good roll
        JACKPOT     // Excellent roll
    }

    /**
     * Landing behavior for reels
     */
    public enum LandingBehavior {
        /**
         * The ordinal is passed to LuckyGemConstants to pick a velocity map and spin duration, so
         * reordering these constants changes which map each behavior gets.
         */
        NORMAL,
        UNDERSHOOT,
        OVERSHOOT
    }

    // ==================== VELOCITY SYSTEMS ====================

    // Velocity maps come from LuckyGemConstants as (tick, velocity) points;
    // velocities between two points are linearly interpolated.
    private static float getVelocityAtTick(float[][] velocityMap, int tick) {
        // The map's first and last tick keys clamp the lookup: earlier ticks get the first
        // velocity and later ticks get the last. Between two keys the value is linear; for
        // example, with points (0, 2) and (10, 0.5), tick 5 gives 2 + (0.5 - 2) * 0.5 = 1.25.
        if (tick <= velocityMap[0][0]) {
            return velocityMap[0][1];
        }
        if (tick >= velocityMap[velocityMap.length - 1][0]) {
            return velocityMap[velocityMap.length - 1][1];
        }
        // Finds the segment whose half-open range [startTick, endTick) holds the tick, and
        // interpolates by the fraction of the way through that segment.
        for (int i = 0; i < velocityMap.length - 1; i++) {
            float startTick = velocityMap[i][0];
            float endTick = velocityMap[i + 1][0];
            if (tick >= startTick && tick < endTick) {
                float startVel = velocityMap[i][1];
                return startVel + (velocityMap[i + 1][1] - startVel) * ((tick - startTick) / (endTick - startTick));
            }
        }
        // When the keys strictly increase, every tick between the clamped ends falls into one
        // segment, so this fallback is reached only for maps whose keys do not increase.
        return 0.0f;
    }

    private static float[][] getVelocityMap(LandingBehavior behavior) {
        return LuckyGemConstants.getVelocityMap(behavior.ordinal());
    }

    private static int getSpinDuration(LandingBehavior behavior) {
        return LuckyGemConstants.getSpinDuration(behavior.ordinal());
    }

    /**
     * Integrates velocity one tick at a time (the sum of v(0) to v(currentTick-1)), then shifts
     * the result so the curve ends exactly on targetSlot. The loop is linear in currentTick and
     * runs on every call. The caller in tick truncates the result to detect slot changes for the
     * scroll sound.
     */
    private static float calculateScrollPosition(int currentTick, int targetSlot, LandingBehavior behavior) {
        float[][] velocityMap = getVelocityMap(behavior);
        float position = 0.0f;
        
        for (int i = 0; i < currentTick; i++) {
            position += getVelocityAtTick(velocityMap, i);
        }
        
        // Adjust to ensure we land on targetSlot
        int totalDuration = (int) velocityMap[velocityMap.length-1][0];
        // Same sum as getTotalDistance, taken over the whole map up to its last key.
        float totalDist = 0;
        for(int i=0; i<totalDuration; i++) {
            totalDist += getVelocityAtTick(velocityMap, i);
        }
        // The offset makes the position at the final key equal targetSlot. Because buildReelStrip
        // sets targetSlot to the rounded total distance, the start lies within half a slot of
        // zero; for example, a total of 40.3 gives target 40, a start at -0.3 and an end at 40.0.
        return position + (targetSlot - totalDist);
    }

    /** Continuous-tick variant (sub-tick velocity) for smooth scroll at any fps. */
    private static float calculateScrollPosition(float currentTick, int targetSlot, LandingBehavior behavior) {
        // Adds the current tick's velocity scaled by the fractional part. This equals the integer
        // version at whole ticks and joins it continuously at the next tick, because base(n+1) =
        // base(n) + v(n).
        int whole = (int) Math.floor(currentTick);
        float[][] velocityMap = getVelocityMap(behavior);
        float base = calculateScrollPosition(whole, targetSlot, behavior);
        return base + getVelocityAtTick(velocityMap, whole) * (currentTick - whole);
    }

    /**
     * Distance a reel covers over its whole velocity map; buildReelStrip rounds it to choose the
     * index where the target value sits.
     */
    private static float getTotalDistance(LandingBehavior behavior) {
        float[][] velocityMap = getVelocityMap(behavior);
        int totalDuration = (int) velocityMap[velocityMap.length-1][0];
        float dist = 0;
        for(int i=0; i<totalDuration; i++) {
            dist += getVelocityAtTick(velocityMap, i);
        }
        return dist;
    }

    /** Quadratic ease-in-out for the flying trail numbers */
    private static float easeInOut(float t) {
        // Quadratic ease-in-out: 0 maps to 0, 0.25 to 0.125, 0.5 to 0.5, 0.75 to 0.875 and 1 to 1.
        return t < 0.5f ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2;
    }

    // ==================== STATE ====================

    /**
     * Reel strip - TRUE slot machine mode:
     * Unknown values = random fake percentages
     * Target value = our pre-rolled value
     */
    private static class ReelStrip {
        /**
         * numbers holds the filler values and the real value; targetSlot is the index of the real
         * value; maxFakeValue also bounds the off-strip fillers that drawReelNumbers generates.
         */
        final int[] numbers;
        final int targetSlot;
        final int maxFakeValue;
        final LandingBehavior landingBehavior;
        
        ReelStrip(int[] numbers, int targetSlot, int maxFakeValue, LandingBehavior landingBehavior) {
            this.numbers = numbers;
            this.targetSlot = targetSlot;
            this.maxFakeValue = maxFakeValue;
            this.landingBehavior = landingBehavior;
        }
        
        int getNumber(int slot) {
            // Out-of-range slots read as 0, but drawReelNumbers sends those slots to fillerNumber
            // and never asks here.
            if (slot < 0 || slot >= numbers.length) return 0;
            return numbers[slot];
        }
        
        int length() {
            return numbers.length;
        }
    }

    /**
     * Animation state with particle systems
     */
    public static class State {
        // Random (reseeded deterministically per roll)
        private final java.util.Random random = new java.util.Random();
        
        // Phase tracking
        private Phase phase = Phase.INACTIVE;
        /**
         * Ticks since the current phase began. advancePhase zeroes it, and tick compares it with
         * the phase duration to decide when to advance.
         */
        private int phaseTicks = 0;
        
        /**
         * Advances by 0.05 per tick, even while INACTIVE, so clock() reports roughly whole ticks,
         * and every sin-based pulse keeps moving between animations.
         */
        private float animTime = 0f;

        // Waiting state
        private int pendingAffixIndex = -1;
        /**
         * Counts ticks spent in WAITING_FOR_RESULT, separately from phaseTicks; after 40 ticks
         * tick falls back to SELECTING.
         */
        private int waitingTicks = 0;

        // Roll values for each reel
        private final int[] reelValues = new int[3];
        
        // Reel strips for ticker animation
        private final ReelStrip[] strips = new ReelStrip[3];
        
        // Final state
        private int finalRollPercent = 0;
        /**
         * Sum of the reels landed so far. It steps up at the end of each spin, not gradually; the
         * bottom-row number and the affix preview read it, while the fill bar uses its own eased
         * value.
         */
        private int accumulatedPercent = 0;
        
        // Locked affix info
        private int selectedAffixIndex = -1;
        /**
         * Label data for the bottom row, filled by resumeAtProgress and cleared to empty strings
         * by reset; empty strings make the bottom row show "???".
         */
        private String affixName = "";
        private String affixValueFormat = "";
        private String attributeId = "";
        private double finalRawValue = 0.0;
        private boolean affixIsNegative = false;
        
        // Flying numbers to bottom row
        private final java.util.List<TrailParticle> trails = new java.util.ArrayList<>();
        
        // Sparkle particles around the selected row
        private final java.util.List<DiceParticle> diceParticles = new java.util.ArrayList<>();
        
        // Celebration particles
        private final java.util.List<CelebrationParticle> celebrationParticles = new java.util.ArrayList<>();

        // Panel bounds (relative to screen)
        private int panelX, panelY, panelWidth, panelHeight;
        /**
         * Bounds of the highlighted row, where DiceParticles spawn and bounce; a zero width stops
         * spawning.
         */
        private int selectedRowX, selectedRowY, selectedRowWidth, selectedRowHeight;
        
        // Sound cues
        private boolean pendingReelSound = false;
        /**
         * Cue flags raised by advancePhase and read-and-cleared by the shouldPlay methods; several
         * raises before one poll produce one cue.
         */
        private boolean pendingLandSound = false;
        private boolean pendingOutcomeSound = false;
        private boolean pendingScrollTickSound = false;
        /**
         * Last whole scroll position seen for each reel; a change raises pendingScrollTickSound.
         */
        private final int[] lastScrollSlot = new int[3];

        // Empowered variant draws the extra LuckyGemEmpowered layers
        private boolean empowered = false;

        // Outcome tier for visual feedback
        private OutcomeTier outcome = OutcomeTier.NONE;
        
        // Frame delta for smooth interpolation
        private float frameDelta = 0f;

        /**
         * reset clears this flag, so call it after any reset for the variant to take effect.
         */
        public void setEmpowered(boolean empowered) {
            this.empowered = empowered;
        }

        // Getters
        public Phase getPhase() { return phase; }
        public boolean isActive() { return phase != Phase.INACTIVE; }
        public boolean isSelecting() { return phase == Phase.SELECTING; }
        public boolean isWaitingForResult() { return phase == Phase.WAITING_FOR_RESULT; }
        /**
         * True from SETUP through COMPLETED, while isStillPlaying stops at CELEBRATION; the
         * difference is only the COMPLETED phase.
         */
        public boolean isAnimating() { return phase.ordinal() >= Phase.SETUP.ordinal() && phase.ordinal() <= Phase.COMPLETED.ordinal(); }
        public boolean isCompleted() { return phase == Phase.COMPLETED; }
        public boolean isStillPlaying() { return phase.ordinal() >= Phase.SETUP.ordinal() && phase.ordinal() <= Phase.CELEBRATION.ordinal(); }
        public int getSelectedAffixIndex() { return selectedAffixIndex; }
        public int getPendingAffixIndex() { return pendingAffixIndex; }
        public OutcomeTier getOutcome() { return outcome; }
        
        /**
         * Fraction of the current phase, capped at 1. It uses the one-argument duration table, so
         * a spin always counts against 88 ticks; a celebration 15 ticks in reports 0.5.
         */
        public float getPhaseProgress() {
            int dur = getPhaseDuration(phase);
            return dur <= 0 ? 0.0f : Math.min(1.0f, (float) phaseTicks / dur);
        }

        /**
         * Returns the state to INACTIVE with no reels, labels or particles. Panel bounds,
         * frameDelta and the Random's sequence are kept.
         */
        public void reset() {
            phase = Phase.INACTIVE;
            phaseTicks = 0;
            animTime = 0f;
            pendingAffixIndex = -1;
            waitingTicks = 0;
            for (int i = 0; i < 3; i++) {
                reelValues[i] = 0;
                strips[i] = null;
                lastScrollSlot[i] = 0;
            }
            finalRollPercent = 0;
            accumulatedPercent = 0;
            selectedAffixIndex = -1;
            affixName = "";
            affixValueFormat = "";
            attributeId = "";
            finalRawValue = 0.0;
            affixIsNegative = false;
            selectedRowX = selectedRowY = selectedRowWidth = selectedRowHeight = 0;
            trails.clear();
            diceParticles.clear();
            celebrationParticles.clear();
            outcome = OutcomeTier.NONE;
            pendingReelSound = pendingLandSound = pendingOutcomeSound = pendingScrollTickSound = false;
            empowered = false;
        }
    }

    // ==================== PARTICLE CLASSES ====================

    /**
     * Flying number trail
     */
    private static class TrailParticle {
        /**
         * Start is the reel's centre and target is the percent cell of the bottom row; value is
         * that reel's share of the roll.
         */
        final float startX, startY, targetX, targetY;
        final int value;
        /**
         * progress runs from 0 to 1 in updateTrailParticles, which also rewrites scale and alpha
         * every tick.
         */
        float progress = 0f;
        float scale = 2.0f;
        float alpha = 1.0f;
        
        TrailParticle(float startX, float startY, float targetX, float targetY, int value) {
            this.startX = startX;
            this.startY = startY;
            this.targetX = targetX;
            this.targetY = targetY;
            this.value = value;
        }
        
        /**
         * The x arc bends the path up to 20 pixels to the left at mid-flight, where
         * sin(progress*PI) is 1, and returns to the exact target at progress 1.
         */
        float getX() { 
            // Smooth easing with slight arc
            float eased = easeInOut(progress);
            float arc = -(float)Math.sin(progress * Math.PI) * 20f;
            return startX + (targetX - startX) * eased + arc;
        }
        
        /**
         * y follows the eased line with no arc.
         */
        float getY() { 
            float eased = easeInOut(progress);
            return startY + (targetY - startY) * eased;
        }
    }

    /**
     * Sparkle particle with simple physics, bounded around the selected row
     */
    private static class DiceParticle {
        /**
         * Sparkle around the selected row; life counts down once per tick, and the particle is
         * removed when it reaches 0.
         */
        float x, y, vx, vy, rotation, rotationSpeed, alpha, life, maxLife;
        final int minX, maxX, minY, maxY;
        
        DiceParticle(java.util.Random rnd, int boxX, int boxY, int boxW, int boxH) {
            this.x = boxX + rnd.nextFloat() * boxW;
            // Vertical start is uniform across the whole box height, centred on its middle.
            this.y = boxY + boxH / 2f + (rnd.nextFloat() - 0.5f) * boxH;
            this.vx = (rnd.nextFloat() - 0.5f) * 0.6f;
            // A base of -0.1 moves new sparkles upward at first, until the gravity in
            // updateDiceParticles turns them back.
            this.vy = -0.1f + (rnd.nextFloat() - 0.5f) * 0.3f; // Slight upward bias
            this.rotation = rnd.nextFloat() * 360f;
            this.rotationSpeed = (rnd.nextFloat() - 0.5f) * 5f;
            // Lives 30 to 49 ticks.
            this.maxLife = 30 + rnd.nextInt(20);
            this.life = maxLife;
            this.alpha = 0.8f;
            // Bounce limits extend 5 pixels beyond the row horizontally and 8 pixels vertically,
            // so sparkles can drift slightly outside it.
            this.minX = boxX - 5;
            this.maxX = boxX + boxW + 5;
            this.minY = boxY - 8;
            this.maxY = boxY + boxH + 8;
        }
    }

    /**
     * Celebration particle whose lifetime, color and size depend on the outcome
     */
    private static class CelebrationParticle {
        float x, y, vx, vy, rotation, rotationSpeed, alpha, life, maxLife, scale;
        final int color;
        final int minX, maxX, minY, maxY;

        /**
         * Bounces at the exact panel edges, but starts 5 pixels inside them. Velocity is a random
         * direction at 0.5 to 2.0 pixels per tick, and the tier then sets lifetime, colour and
         * size.
         */
        CelebrationParticle(java.util.Random rnd, int boxX, int boxY, int boxW, int boxH, OutcomeTier tier) {
            this.minX = boxX;
            this.maxX = boxX + boxW;
            this.minY = boxY;
            this.maxY = boxY + boxH;

            // Start inside the panel, away from the edges
            this.x = boxX + 5 + rnd.nextFloat() * (boxW - 10);
            this.y = boxY + 5 + rnd.nextFloat() * (boxH - 10);

            // Random outward burst
            float angle = rnd.nextFloat() * (float)Math.PI * 2f;
            float speed = 0.5f + rnd.nextFloat() * 1.5f;
            this.vx = (float)Math.cos(angle) * speed;
            this.vy = (float)Math.sin(angle) * speed;

            this.rotation = rnd.nextFloat() * 360f;
            this.rotationSpeed = (rnd.nextFloat() - 0.5f) * 8f;
            this.scale = 0.6f + rnd.nextFloat() * 0.5f;
            this.alpha = 1.0f;
            
            // Different particle types based on outcome
            switch (tier) {
                // Each branch assigns both maxLife and the final color, as Java requires for the
                // final field. JACKPOT particles live 40 to 69 ticks and are larger, OKAY 30 to
                // 49, and any other tier 20 to 34 and smaller.
                case JACKPOT -> {
                    // Gold and mint for JACKPOT
                    this.maxLife = 40 + rnd.nextInt(30);
                    this.color = rnd.nextBoolean() ? COLOR_GOLD_BRIGHT : COLOR_JACKPOT_CORE;
                    this.scale *= 1.2f;
                }
                case OKAY -> {
                    // Pale blue/gold sparkles
                    this.maxLife = 30 + rnd.nextInt(20);
                    this.color = rnd.nextBoolean() ? COLOR_OKAY_CORE : COLOR_GOLD_LIGHT;
                }
                default -> {
                    // Grey for lose
                    this.maxLife = 20 + rnd.nextInt(15);
                    this.color = 0xFFAAAAAA;
                    this.scale *= 0.8f;
                }
            }
            
            // life starts full; updateCelebrationParticles keeps alpha at 1 until life drops below
            // 30 percent of maxLife.
            this.life = maxLife;
        }
    }

    // ==================== CORE LOGIC ====================

    /**
     * Build reel strip
     */
    private static ReelStrip buildReelStrip(java.util.Random rnd, int targetValue, 
                                            LandingBehavior behavior, int maxFakeValue) {
        // The strip must reach the index that the scroll curve ends on, so the real value goes at
        // the rounded total distance. Five to eight filler slots after it keep the two rows below
        // the landed number inside the strip.
        int numForLand = Math.round(getTotalDistance(behavior));
        int padding = 5 + rnd.nextInt(4);
        int stripLength = numForLand + padding;
        
        // Keeps nextInt's bound positive when maxFakeValue is 0 or negative.
        int safeMaxFake = Math.max(1, maxFakeValue);
        int[] numbers = new int[stripLength];
        for (int i = 0; i < stripLength; i++) {
            // Only this index holds the real value; every other slot is a filler.
            if (i == numForLand) {
                numbers[i] = targetValue;
            } else {
                // Half the fillers span the full range, the rest a random narrower one
                int bound = rnd.nextBoolean() ? safeMaxFake + 1 : rnd.nextInt(safeMaxFake) + 1;
                // With safeMaxFake 40, a filler is either 0 to 40 or below a random bound such as
                // 12, giving 0 to 11. Smaller fakes therefore show up more often than a uniform
                // draw would produce.
                numbers[i] = rnd.nextInt(bound);
            }
        }
        
        // The unclamped maxFakeValue is stored; drawReelNumbers clamps it again for off-strip
        // fillers.
        return new ReelStrip(numbers, numForLand, maxFakeValue, behavior);
    }
    
    /** Stable pseudo-filler for slots outside the strip (never flickers between frames) */
    private static int fillerNumber(int slot, int salt, int bound) {
        // Mixes slot and salt with multiply and xor-shift steps, so the value depends only on its
        // inputs and an off-strip slot shows the same number every frame.
        int h = slot * 0x9E3779B1 + salt;
        h = (h ^ (h >>> 15)) * 0x85EBCA77;
        h = h ^ (h >>> 13);
        // floorMod keeps the result in 0 to bound-1, even for negative hashes and negative slot
        // indices.
        return Math.floorMod(h, bound);
    }

    /**
     * Initialize all reel strips with random landing behaviors
     */
    private static void initializeReelStrips(State state) {
        // Draws from the seeded Random in a fixed order (behavior, then strip, reel by reel). Any
        // added or reordered draw changes every reel shown for a given seed.
        java.util.Random rnd = state.random;
        
        // Share of 100 that the roll did not reach; it lifts the ceiling for fake values on every
        // reel.
        int remainingSum = 100 - (state.reelValues[0] + state.reelValues[1] + state.reelValues[2]);
        int currentReelSum = 0;
        
        for (int i = 0; i < 3; i++) {
            // 20 percent UNDERSHOOT, 20 percent OVERSHOOT, 60 percent NORMAL.
            int selection = rnd.nextInt(100);
            LandingBehavior behavior;
            if (selection < 20) behavior = LandingBehavior.UNDERSHOOT;
            else if (selection < 40) behavior = LandingBehavior.OVERSHOOT;
            else behavior = LandingBehavior.NORMAL;
            
            // Averages the unrolled share with what is left before this reel. For reels 20, 30 and
            // 10 (remaining 40), the ceilings are (40+100)/2 = 70, then (40+80)/2 = 60, then
            // (40+50)/2 = 45.
            int maxFake = Math.round((remainingSum + (100 - currentReelSum)) / 2.0f);
            // The ceiling is never below the reel's own value.
            maxFake = Math.max(state.reelValues[i], maxFake);
            
            state.strips[i] = buildReelStrip(rnd, state.reelValues[i], behavior, maxFake);
            // Running total of the earlier reels, used by the next reel's ceiling.
            currentReelSum += state.reelValues[i];
        }
    }

    /**
     * Split total roll into three weighted reels
     */
    private static void splitIntoReels(State state, int totalRoll) {
        // Splits totalRoll into three integer reel values that sum to it. A pattern chosen from 20
        // equally likely cases gives the weights; fixed patterns get a small jitter, and the
        // weights are normalised before rounding.
        java.util.Random rnd = state.random;
        // A zero or negative roll gives three zero reels, with no random draws.
        if (totalRoll <= 0) {
            state.reelValues[2] = state.reelValues[1] = state.reelValues[0] = 0;
            return;
        }

        float r1, r2, r3;
        
        // Weighting patterns
        int pattern = rnd.nextInt(20);
        
        // Each case is drawn once in 20, so the trailing comments give its share. Cases 0 and 1
        // share the balanced split, and the default branch covers case 19 only.
        switch (pattern) {
            case 0, 1 -> { r1 = 0.333f; r2 = 0.333f; r3 = 0.334f; }  // 10% balanced
            case 2 -> { r1 = 0.12f; r2 = 0.07f; r3 = 0.81f; }        // 5% end-heavy (slow start)
            case 3 -> { r1 = 0.55f; r2 = 0.35f; r3 = 0.10f; }        // 5% front-loaded
            case 4 -> { r1 = 0.80f; r2 = 0.15f; r3 = 0.05f; }        // 5% heavily front
            case 5 -> { r1 = 0.50f; r2 = 0.05f; r3 = 0.45f; }        // 5% split (slow middle)
            case 6 -> { r1 = 0.05f; r2 = 0.30f; r3 = 0.65f; }        // 5% end-heavy (fast finish)
            case 7 -> { r1 = 0.07f; r2 = 0.03f; r3 = 0.90f; }  // 5% rush (one reel does all)
            case 8 -> { r1 = 0.25f; r2 = 0.35f; r3 = 0.40f; }        // 5% gradual build
            case 9 -> { r1 = 0.30f; r2 = 0.15f; r3 = 0.55f; }        // 5% back weighted
            case 10 -> { r1 = 0.35f; r2 = 0.05f; r3 = 0.60f; }        // 5% end weighted (Fast finish)
            case 11 -> { r1 = 0.25f; r2 = 0.15f; r3 = 0.60f; }        // 5% end heavily weighted
            case 12 -> { r1 = 0.65f; r2 = 0.30f; r3 = 0.05f; }       // 5% front weighted (Early excitement)
            case 13 -> { r1 = 0.80f; r2 = 0.15f; r3 = 0.05f; }        // 5% heavily front weighted
            case 14 -> { r1 = 0.10f; r2 = 0.75f; r3 = 0.15f; }       // 5% heavily middle weighted
            case 15 -> { r1 = 0.20f; r2 = 0.60f; r3 = 0.20f; }        // 5% middle weighted
            case 16 -> {
                // 5% complete random
                r1 = rnd.nextFloat(); 
                // Case 16 draws r1 uniformly, takes a random part of the rest for r2, and gives
                // whatever remains to r3.
                r2 = rnd.nextFloat() * (1f - r1); 
                r3 = 1f - r1 - r2; 
            }
            case 17 -> { 
                // 5% first reel takes half
                r1 = 0.50f; 
                // Cases 17 through 19 fix one reel at one half and split the other half randomly
                // between the remaining two.
                r2 = rnd.nextFloat() * 0.5f; 
                r3 = 0.5f - r2; 
            }
            case 18 -> {
                // 5% middle reel takes half
                r2 = 0.50f;
                r1 = rnd.nextFloat() * 0.5f;
                r3 = 0.5f - r1;
            }
            default -> {
                // 5% last reel takes half
                r3 = 0.50f;
                r1 = rnd.nextFloat() * 0.5f;
                r2 = 0.5f - r1;
            }
        }
        
        // Randomize the fixed patterns slightly
        if (pattern >= 2 && pattern <= 15) {
            // Fixed patterns 2 through 15 shift r1 and r2 by up to plus or minus 0.03 each, and r3
            // absorbs the difference so the sum stays 1.
            float variance = 0.06f;
            r1 += (rnd.nextFloat() - 0.5f) * variance;
            r2 += (rnd.nextFloat() - 0.5f) * variance;
            r3 = 1f - r1 - r2;
        }
        
        // Normalize
        float reelSum = r1 + r2 + r3;
        // Normalising makes the three weights sum to 1 before scaling, whatever the branch
        // produced.
        r1 /= reelSum;
        r2 /= reelSum;
        r3 /= reelSum;
        
        // Rounds the first two reels and gives the third the remainder, so the total is exact. For
        // example, 50 with weights 0.333, 0.333 and 0.334 gives 17, 17 and 16.
        state.reelValues[0] = Math.round(totalRoll * r1);
        state.reelValues[1] = Math.round(totalRoll * r2);
        state.reelValues[2] = totalRoll - state.reelValues[0] - state.reelValues[1];
        
        // Rounding up the first two can leave the third negative. The shortfall moves to reel 2,
        // and then, if needed, to reel 1.
        if (state.reelValues[2] < 0) {
            state.reelValues[1] += state.reelValues[2]; // Shift error to reel 2
            state.reelValues[2] = 0;
        }
        if (state.reelValues[1] < 0) {
            state.reelValues[0] += state.reelValues[1]; // Shift error to reel 1
            state.reelValues[1] = 0;
        }
    }

    /**
     * Begin selection phase
     */
    public static void startSelecting(State state) {
        // Ignored while a roll is in progress or a result is pending; from INACTIVE or COMPLETED
        // it enters SELECTING.
        if (state.isStillPlaying() || state.isWaitingForResult()) return;
        
        // Re-entering while already SELECTING keeps the sparkles and trails that exist.
        if (state.phase != Phase.SELECTING) {
            state.phase = Phase.SELECTING;
            state.phaseTicks = 0;
            state.diceParticles.clear();
            state.trails.clear();
            state.pendingAffixIndex = -1;
            state.waitingTicks = 0;
        }
    }

    /**
     * Stop selecting phase and reset if no selection was made
     */
    public static void stopSelecting(State state) {
        // Only leaves SELECTING; in any other phase the call does nothing.
        if (state.phase == Phase.SELECTING) {
            state.reset();
        }
    }

    /**
     * Start roll - transitions to WAITING_FOR_RESULT until the result arrives
     */
    public static void startWaitingForResult(State state, int pendingAffixIndex) {
        // No phase guard: this interrupts any phase. tick returns to SELECTING if no result
        // arrives within 40 ticks.
        state.phase = Phase.WAITING_FOR_RESULT;
        state.phaseTicks = 0;
        state.pendingAffixIndex = pendingAffixIndex;
        state.waitingTicks = 0;
        state.diceParticles.clear();
    }

    /**
     * Resume a roll animation at a fraction (0..1) of the total animation
     * length. The reels are rebuilt from a seed derived from the result and
     * affix, so the same inputs always produce the same strips.
     */
    public static void resumeAtProgress(State state, float progress, int finalResult,
                                        String affixName, String affixValueFormat, String attributeId,
                                        double finalRawValue, boolean affixIsNegative, int selectedAffixIndex) {
        // Maps progress onto the 378-tick timeline. With progress 0.5, elapsed is 189: setup ends
        // at 30, and if each spin takes 88 ticks, reel 1 spins until 118 and lands until 136. Reel
        // 2 then spins, with phaseTicks 53 and only reel 1 counted.
        int elapsed = (int) (progress * TOTAL_ANIMATION_TICKS);
        
        // Stores the result and labels first, because the bottom row and the outcome tint read
        // them from the first frame.
        state.finalRollPercent = finalResult;
        state.selectedAffixIndex = selectedAffixIndex;
        state.pendingAffixIndex = -1;
        state.affixName = affixName;
        state.affixValueFormat = affixValueFormat;
        state.attributeId = attributeId;
        state.finalRawValue = finalRawValue;
        state.affixIsNegative = affixIsNegative;
        
        // Clear particles
        state.trails.clear();
        state.diceParticles.clear();
        
        // Deterministic reels: identical seed -> identical digits and strips
        long seed = LuckyGemConstants.calculateSeed(finalResult, selectedAffixIndex);
        // Reseeding before splitIntoReels and initializeReelStrips makes those two calls repeat
        // exactly for the same result and affix index.
        state.random.setSeed(seed);
        
        // Split first, because the strips use the reel values for both their targets and their
        // fake ceilings; the outcome tier depends only on the final result.
        splitIntoReels(state, finalResult);
        initializeReelStrips(state);
        determineOutcome(state, finalResult);

        // Walk the timeline to find the current phase
        int cursor = 0;
        // Early in setup, no reel has counted yet.
        if (elapsed < SETUP_TICKS) {
            state.phase = Phase.SETUP;
            state.phaseTicks = elapsed;
            state.accumulatedPercent = 0;
            return;
        }
        cursor += SETUP_TICKS;

        // For each reel, the spin window uses that reel's own spin duration, and the landing
        // window always lasts REEL_LAND_TICKS.
        for (int i = 0; i < 3; i++) {
            Phase spin = switch (i) {
                case 0 -> Phase.REEL_1_SPIN;
                case 1 -> Phase.REEL_2_SPIN;
                default -> Phase.REEL_3_SPIN;
            };
            Phase land = switch (i) {
                case 0 -> Phase.REEL_1_LAND;
                case 1 -> Phase.REEL_2_LAND;
                default -> Phase.REEL_3_LAND;
            };

            // Strips were built just above, so the NORMAL fallback only guards a null strip.
            int spinDur = getSpinDuration(state.strips[i] != null ? state.strips[i].landingBehavior : LandingBehavior.NORMAL);
            if (elapsed < cursor + spinDur) {
                state.phase = spin;
                state.phaseTicks = elapsed - cursor;
                state.accumulatedPercent = 0;
                // During a spin only the earlier reels count; during its landing, the loop just
                // below includes the current reel as well.
                for (int j = 0; j < i; j++) state.accumulatedPercent += state.reelValues[j];
                return;
            }
            cursor += spinDur;

            if (elapsed < cursor + REEL_LAND_TICKS) {
                state.phase = land;
                state.phaseTicks = elapsed - cursor;
                state.accumulatedPercent = 0;
                for (int j = 0; j <= i; j++) state.accumulatedPercent += state.reelValues[j];
                return;
            }
            cursor += REEL_LAND_TICKS;
        }

        // All reels done — celebration or completed
        state.accumulatedPercent = finalResult;
        // Past every reel, the rest is the celebration; beyond it the state is COMPLETED at tick
        // 0, and no advance follows because COMPLETED has no duration.
        if (elapsed < cursor + CELEBRATION_TICKS) {
            state.phase = Phase.CELEBRATION;
            state.phaseTicks = elapsed - cursor;
        } else {
            state.phase = Phase.COMPLETED;
            state.phaseTicks = 0;
        }
    }

    /**
     * Pick the outcome tier from the final roll
     */
    private static void determineOutcome(State state, int finalRollPercent) {
        // Converts to a fraction and applies the thresholds; for example, 75 becomes 0.75 and
        // reaches JACKPOT.
        float percent = finalRollPercent / 100.0f;
        if (percent < THRESHOLD_SAD) {
            state.outcome = OutcomeTier.SAD;
        } else if (percent >= THRESHOLD_JACKPOT) {
            state.outcome = OutcomeTier.JACKPOT;
        } else {
            state.outcome = OutcomeTier.OKAY;
        }
    }

    // ==================== TICK LOGIC ====================

    public static void setPanelBounds(State state, int x, int y, int width, int height) {
        // Screen-space panel rectangle used by spawnTrailParticle, by celebration particle
        // spawning and bouncing, and by the particle clip.
        state.panelX = x;
        state.panelY = y;
        state.panelWidth = width;
        state.panelHeight = height;
    }

    /**
     * Also records the selected index; tick spawns sparkles only once this index is 0 or more and
     * the width is positive.
     */
    public static void setSelectedRowBounds(State state, int index, int x, int y, int width, int height) {
        state.selectedAffixIndex = index;
        state.selectedRowX = x;
        state.selectedRowY = y;
        state.selectedRowWidth = width;
        state.selectedRowHeight = height;
    }

    public static void tick(State state) {
        // The clock always advances, so animated highlights keep moving while INACTIVE.
        state.animTime += 0.05f;
        if (state.phase == Phase.INACTIVE) return;

        // Counts for every active phase, including SELECTING and COMPLETED, which have no duration
        // and so never advance.
        state.phaseTicks++;

        // Handle waiting for result phase
        if (state.phase == Phase.WAITING_FOR_RESULT) {
            // The waiting phase returns early, so no particles update or spawn while it lasts.
            state.waitingTicks++;
            if (state.waitingTicks > 40) { // 2 seconds
                state.phase = Phase.SELECTING;
                state.pendingAffixIndex = -1;
                state.waitingTicks = 0;
            }
            return;
        }

        // Spawn dice particles periodically during selection
        if (state.selectedAffixIndex >= 0 && !state.isStillPlaying() && !state.isCompleted() && state.phase != Phase.INACTIVE) {
            // WAITING_FOR_RESULT and INACTIVE returned earlier, so in effect this spawns only
            // during SELECTING, with a one-in-four chance per tick.
            if (state.random.nextInt(4) == 0 && state.selectedRowWidth > 0) {
                state.diceParticles.add(new DiceParticle(state.random, 
                        state.selectedRowX, state.selectedRowY, 
                        state.selectedRowWidth, state.selectedRowHeight));
            }
        }
        
        // Spawn celebration particles based on outcome
        if (state.phase == Phase.CELEBRATION && state.panelWidth > 0) {
            // JACKPOT spawns one particle every tick, OKAY about one tick in three, and SAD about
            // one tick in five; NONE spawns nothing.
            int spawnRate = switch (state.outcome) {
                case JACKPOT -> 1;      // Every tick
                case OKAY -> state.random.nextInt(3) == 0 ? 1 : 0;   // 1 in 3 ticks
                case SAD -> state.random.nextInt(5) == 0 ? 1 : 0;         // 1 in 5 ticks
                default -> 0;
            };
            
            for (int i = 0; i < spawnRate; i++) {
                state.celebrationParticles.add(new CelebrationParticle(state.random,
                        state.panelX, state.panelY, state.panelWidth, state.panelHeight, state.outcome));
            }
        }

        // Track scroll slot changes for tick sounds
        int spinningReel = getSpinningReel(state.phase);
        // Only the reel in its SPIN phase is tracked; truncating its scroll position gives whole
        // slots, and each change of slot raises one tick cue.
        if (spinningReel >= 0 && state.strips[spinningReel] != null) {
            ReelStrip strip = state.strips[spinningReel];
            // Discrete slot index for sync tick
            int currentSlot = (int) calculateScrollPosition(state.phaseTicks, strip.targetSlot, strip.landingBehavior);
            if (currentSlot != state.lastScrollSlot[spinningReel]) {
                state.lastScrollSlot[spinningReel] = currentSlot;
                state.pendingScrollTickSound = true;
            }
        }

        // Update all particles
        updateDiceParticles(state);
        // Particles move before the phase check, so particles spawned this tick move once before
        // they are drawn.
        updateTrailParticles(state);
        updateCelebrationParticles(state);

        // Spin lengths come from each strip's behavior, so a tick-driven timeline can differ from
        // the 88 ticks per spin that resumeAtProgress uses.
        int duration = getPhaseDuration(state.phase, state);
        // Phases with duration 0 (INACTIVE, SELECTING, WAITING_FOR_RESULT, COMPLETED) never
        // advance here.
        if (duration > 0 && state.phaseTicks >= duration) {
            advancePhase(state);
        }
    }

    /**
     * Check if there's a pending scroll tick sound
     */
    public static boolean shouldPlayScrollTickSound(State state) {
        // Returns true once per raised flag and clears it; one call per tick is enough to hear
        // every slot change, because tick raises it at most once.
        if (state.pendingScrollTickSound) {
            state.pendingScrollTickSound = false;
            return true;
        }
        return false;
    }

    /**
     * Live durations: spin phases ask LuckyGemConstants for their strip's behavior and use NORMAL
     * if no strip has been built.
     */
    private static int getPhaseDuration(Phase phase, State state) {
        return switch (phase) {
            case SETUP -> SETUP_TICKS;
            case REEL_1_SPIN -> getSpinDuration(state.strips[0] != null ? state.strips[0].landingBehavior : LandingBehavior.NORMAL);
            case REEL_1_LAND -> REEL_LAND_TICKS;
            case REEL_2_SPIN -> getSpinDuration(state.strips[1] != null ? state.strips[1].landingBehavior : LandingBehavior.NORMAL);
            case REEL_2_LAND -> REEL_LAND_TICKS;
            case REEL_3_SPIN -> getSpinDuration(state.strips[2] != null ? state.strips[2].landingBehavior : LandingBehavior.NORMAL);
            case REEL_3_LAND -> REEL_LAND_TICKS;
            case CELEBRATION -> CELEBRATION_TICKS;
            default -> 0;
        };
    }

    /**
     * Fixed table for getPhaseProgress, which counts every spin as 88 ticks, independent of the
     * strip.
     */
    private static int getPhaseDuration(Phase phase) {
        return switch (phase) {
            case SETUP -> SETUP_TICKS;
            case REEL_1_SPIN, REEL_2_SPIN, REEL_3_SPIN -> 88;
            case REEL_1_LAND, REEL_2_LAND, REEL_3_LAND -> REEL_LAND_TICKS;
            case CELEBRATION -> CELEBRATION_TICKS;
            default -> 0;
        };
    }

    /**
     * Moves to the next phase and does that boundary's side effects: a reel cue when a spin
     * starts, a land cue, a running total and a trail when a spin ends, and an outcome cue before
     * the celebration.
     */
    private static void advancePhase(State state) {
        state.phaseTicks = 0;
        // Zeroing phaseTicks first gives each new phase a clean start.
        state.phase = switch (state.phase) {
            case SETUP -> { state.pendingReelSound = true; yield Phase.REEL_1_SPIN; }
            case REEL_1_SPIN -> {
                state.pendingLandSound = true;
                // After the first spin the total is reel 1's value; the second spin adds reel 2.
                state.accumulatedPercent = state.reelValues[0];
                spawnTrailParticle(state, 0);
                yield Phase.REEL_1_LAND;
            }
            case REEL_1_LAND -> { state.pendingReelSound = true; yield Phase.REEL_2_SPIN; }
            case REEL_2_SPIN -> {
                state.pendingLandSound = true;
                state.accumulatedPercent = state.reelValues[0] + state.reelValues[1];
                spawnTrailParticle(state, 1);
                yield Phase.REEL_2_LAND;
            }
            case REEL_2_LAND -> { state.pendingReelSound = true; yield Phase.REEL_3_SPIN; }
            case REEL_3_SPIN -> {
                state.pendingLandSound = true;
                // The last step uses finalRollPercent directly, which equals the sum of the three
                // reels because splitIntoReels gives the remainder to the third.
                state.accumulatedPercent = state.finalRollPercent;
                spawnTrailParticle(state, 2);
                yield Phase.REEL_3_LAND;
            }
            case REEL_3_LAND -> {
                state.pendingOutcomeSound = true;
                yield Phase.CELEBRATION;
            }
            // COMPLETED is terminal; any other phase maps to itself.
            case CELEBRATION -> Phase.COMPLETED;
            default -> state.phase;
        };
    }

    /**
     * Must repeat renderReelAnimation's layout (header height 10, gap 4, three reels) so the
     * number starts over the middle of its reel and flies to the percent cell of the bottom row.
     */
    private static void spawnTrailParticle(State state, int reelIndex) {
        int headerHeight = 10;
        int reelGap = 4;
        int reelAreaHeight = state.panelHeight - headerHeight;
        int reelWidth = (state.panelWidth - reelGap * 2) / 3;
        
        // With panelWidth 100, each reel is (100 - 8) / 3 = 30 pixels wide, and reel 2's centre is
        // x + 34 + 15.
        int reelCenterX = state.panelX + reelIndex * (reelWidth + reelGap) + reelWidth / 2;
        int reelCenterY = state.panelY + reelAreaHeight / 2;
        
        // The target is 10 pixels into the bottom row, inside the 20-pixel percent cell, at half
        // the row's height.
        int headerY = state.panelY + state.panelHeight - headerHeight;
        int headerStartX = state.panelX + 10;
        int headerCenterY = headerY + headerHeight / 2;
        
        state.trails.add(new TrailParticle(reelCenterX, reelCenterY, headerStartX, headerCenterY, 
                state.reelValues[reelIndex]));
    }

    /**
     * Moves, applies gravity, spins and ages each sparkle, then removes it when its life runs out,
     * all in one removeIf pass.
     */
    private static void updateDiceParticles(State state) {
        state.diceParticles.removeIf(p -> {
            p.x += p.vx;
            p.y += p.vy;
            p.vy += 0.015f; // Gravity
            p.rotation += p.rotationSpeed;
            p.life--;
            // Alpha falls linearly from 0.85 to 0 with the remaining life.
            p.alpha = Math.min(0.85f, (p.life / p.maxLife) * 0.85f);
            
            // Bounce off bounds
            if (p.x < p.minX) { p.x = p.minX; p.vx = Math.abs(p.vx) * 0.5f; }
            if (p.x > p.maxX) { p.x = p.maxX; p.vx = -Math.abs(p.vx) * 0.5f; }
            if (p.y < p.minY) { p.y = p.minY; p.vy = Math.abs(p.vy) * 0.5f; }
            if (p.y > p.maxY) { p.y = p.maxY; p.vy = -Math.abs(p.vy) * 0.5f; }
            
            // Returning true removes the sparkle in the same pass that moved it.
            return p.life <= 0;
        });
    }

    /**
     * Each trail advances 0.035 per tick, so it lasts 29 ticks before its progress passes 1 and it
     * is removed.
     */
    private static void updateTrailParticles(State state) {
        state.trails.removeIf(p -> {
            p.progress += 0.035f;
            
            // Scale curve
            float t = p.progress;
            // Scale rises from 2.0 to 2.8 and back during the first 0.15 of the flight, shrinks to
            // 1.0 by 0.4, and then eases down, reaching about 0.64 at the end (the 0.6 floor is
            // never hit).
            if (t < 0.15f) {
                // Pop in
                p.scale = 2.0f + (float)Math.sin(t * Math.PI / 0.15f) * 0.8f;
            } else if (t < 0.4f) {
                // Fly with trail
                p.scale = 2.0f - (t - 0.15f) * 4.0f;
            } else {
                // Settle at destination
                p.scale = Math.max(0.6f, 1.0f - (t - 0.4f) * 0.6f);
            }
            
            // Fade out at the end
            if (p.progress > 0.8f) {
                // Fades linearly from full at progress 0.8 to zero at 1.0.
                p.alpha = Math.max(0, 1.0f - (p.progress - 0.8f) / 0.2f);
            }
            
            return p.progress >= 1.0f;
        });
    }

    /**
     * Moves each burst particle with gravity and 2 percent drag per tick, bounces it inside the
     * panel with 60 percent speed kept, and removes it when its life ends.
     */
    private static void updateCelebrationParticles(State state) {
        state.celebrationParticles.removeIf(p -> {
            p.x += p.vx;
            p.y += p.vy;
            
            // Apply gravity and drag
            p.vy += 0.02f;  // Gravity
            p.vx *= 0.98f;  // Horizontal drag
            p.vy *= 0.98f;  // Vertical drag
            
            p.rotation += p.rotationSpeed;
            p.life--;
            
            // Bounce off bounds
            if (p.x < p.minX) { p.x = p.minX; p.vx = Math.abs(p.vx) * 0.6f; }
            if (p.x > p.maxX) { p.x = p.maxX; p.vx = -Math.abs(p.vx) * 0.6f; }
            if (p.y < p.minY) { p.y = p.minY; p.vy = Math.abs(p.vy) * 0.6f; }
            if (p.y > p.maxY) { p.y = p.maxY; p.vy = -Math.abs(p.vy) * 0.6f; }
            
            // Fade out in last 30% of life
            if (p.life < p.maxLife * 0.3f) {
                // For maxLife 50, alpha stays 1 until life drops below 15, then equals life/15.
                p.alpha = p.life / (p.maxLife * 0.3f);
            }
            
            // Shrink over time
            p.scale *= 0.997f;
            
            return p.life <= 0;
        });
    }

    /**
     * Fraction of a tick since the last tick; render code adds it to tick counts for smooth motion
     * between ticks.
     */
    public static void setFrameDelta(State state, float deltaTicks) {
        state.frameDelta = deltaTicks;
    }

    /** Animation clock in ticks (1 tick = 0.05s), frame-interpolated */
    private static float clock(State state) {
        // animTime * 20 counts ticks, and frameDelta adds the partial tick.
        return state.animTime * 20f + state.frameDelta;
    }

    // ==================== RENDERING ====================

    public static void renderSelectionHighlight(State state, GuiGraphicsExtractor g, int x, int y, int width, int height) {
        // Pulse goes from 0 to 1 and back about every 31 ticks, and drives both the fill alpha (95
        // to 130) and the top edge colour.
        float pulse = 0.5f + 0.5f * (float)Math.sin(state.animTime * 4f);

        AnvilInk.rect(g, x + 1, y + 1, x + width - 1, y + height - 1,
                AnvilInk.argb(95 + 35 * pulse, D2));

        // The top edge blends between two golds with the pulse; the other three edges are fixed.
        int tl = 0xFF000000 | AnvilInk.lerpRgb(G4, G5, pulse);
        g.fill(x, y, x + width, y + 1, tl);
        g.fill(x, y + 1, x + 1, y + height - 1, 0xFFFFD54E);
        g.fill(x + width - 1, y + 1, x + width, y + height - 1, 0xFFC47E00);
        g.fill(x, y + height - 1, x + width, y + height, 0xFF8A5200);

        // Shine sweeping along the top edge
        float sweep = x + (clock(state) * 1.6f) % (width + 30) - 15;
        // The sweep moves 1.6 pixels per tick over a cycle 30 pixels wider than the row, starting
        // 15 pixels before it, so the shine enters and leaves off the edges. Pixels outside the
        // row are skipped.
        for (int off = -3; off <= 3; off++) {
            float sx = sweep + off;
            if (sx < x || sx >= x + width) continue;
            // Brightest at the centre pixel (220) and dimmer outward: 165, 110 and 55 at offsets
            // 1, 2 and 3.
            AnvilInk.rect(g, sx, y, sx + 1, y + 1, AnvilInk.argb(220 * (1.0f - Math.abs(off) / 4.0f), CREAM));
        }
    }

    /**
     * Render the sparkle particles around the selected row.
     */
    public static void renderDiceParticles(State state, GuiGraphicsExtractor g, Font font) {
        // Hide floating particles during animation to keep things clean
        if (state.isStillPlaying() || state.isCompleted()) return;
        // During the reel animation the sparkle list is not drawn, even though tick may still hold
        // particles.
        if (state.diceParticles.isEmpty()) return;

        for (DiceParticle p : state.diceParticles) {
            // Nearly invisible sparkles are skipped.
            if (p.alpha < 0.04f) continue;

            // Twinkle between cream and white, shrinking in the second half of life
            float lifeRatio = p.life / p.maxLife;
            // The twinkle phase mixes remaining life with the particle's rotation, so neighbouring
            // sparkles do not blink together.
            float phase = 0.5f + 0.5f * (float)Math.sin(p.life * 0.9f + p.rotation);
            // Arms of size 1 while more than half the life remains; after that only the core pixel
            // is drawn.
            sparkle(g,p.x, p.y, (lifeRatio > 0.5f ? 1 : 0),
                            phase > 0.5f ?  CREAM  : WHITE,
                            255 * p.alpha * (0.5f + 0.5f * phase));
        }
    }

    /**
     * Draw the 7x7 pixel die centered on (centerX, centerY); a turned die
     * swaps its light and dark faces.
     */
    public static void renderDie(GuiGraphicsExtractor g, float centerX, float centerY, boolean turned) {
        // Each non-dot character of the 7-by-7 pattern becomes one pixel. The -3.5 offset puts
        // column 3 and row 3 at the given centre.
        for (int row = 0; row < D20.length; row++) {
            for (int col = 0; col < D20[row].length(); col++) {
                char c = D20[row].charAt(col);
                if (c == '.') continue;
                int color =
                    switch (c) {
                        case '#' -> OUT;                          // outline
                        case 'C' -> CREAM;                        // centre
                        case 'D' -> turned ? G5 : G1;             // dark face
                        case 'L' -> turned ? G1 : G5;             // light face
                        default -> G3;                            // face
                    };
                // OR-ing in full alpha makes every pixel opaque, including the outline colour 0,
                // which becomes opaque black.
                AnvilInk.rect(g,
                        centerX - 3.5f + col, centerY - 3.5f + row,
                        centerX - 2.5f + col, centerY - 2.5f + row,
                        0xFF000000 | color);
            }
        }
    }

    /** Die icon facing — toggles every 3 ticks so it reads as a tumbling die */
    public static boolean dieTurned(State state) {
        // Clock divided by 3 and truncated: ticks 0 to 2 are unturned, 3 to 5 turned, and so on.
        return ((int) (clock(state) / 3f)) % 2 == 1;
    }

    /**
     * Render the slot machine reel animation panel
     */
    public static void renderReelAnimation(State state, GuiGraphicsExtractor g, Font font,
                                          String affixUiName, int panelX, int panelY, int panelWidth, int panelHeight) {
        // Draws nothing outside SETUP through COMPLETED.
        if (!state.isAnimating()) return;

        final int STEPS = 3;
        final int headerHeight = 10;
        final int reelGap = 4;
        
        int headerY = panelY + panelHeight - headerHeight;
        int reelAreaHeight = panelHeight - headerHeight;
        // Same reel width formula as spawnTrailParticle; leftover pixels from the integer division
        // stay blank at the right edge.
        int reelWidth = (panelWidth - reelGap * (STEPS - 1)) / STEPS;

        // Empowered panels get their altered backdrop, then the reels, then
        // the over layer on top.
        boolean ceb = state.empowered;
        // Empowered panels add layers before and after the normal panel and one per reel; drawing
        // order sets what overlaps what.
        if (ceb) LuckyGemEmpowered.behind(state, g, panelX, panelY, panelWidth, panelHeight);

        // Panel background with gradient
        renderPanelBackground(g, panelX, panelY, panelWidth, panelHeight, state);

        // Only the setup phase scales the reels, from 0 to 1 with phase progress; other phases
        // draw them at full strength.
        float openScale = 1.0f;
        if (state.phase == Phase.SETUP) {
            float p = state.getPhaseProgress();
            openScale = p;
        }

        // Render each reel
        for (int i = 0; i < STEPS; i++) {
            // Reels sit side by side with a 4-pixel gap and all use the area above the 10-pixel
            // bottom row.
            int reelX = panelX + i * (reelWidth + reelGap);
            renderReel(state, g, font, reelX, panelY, reelWidth, reelAreaHeight, i, openScale);
            if (ceb) LuckyGemEmpowered.onReel(state, g, font,
                    reelX, panelY, reelWidth, reelAreaHeight, i);
        }

        // Render bottom row
        renderBottomRow(state, g, font, panelX, headerY, panelWidth);

        // Celebration effects on panel
        if (state.phase == Phase.CELEBRATION) {
            renderCelebration(state, g, panelX, panelY, panelWidth, panelHeight);
        }

        // Marquee bulbs
        renderBulbs(state, g, panelX, panelY, panelWidth, panelHeight);

        // The top layer is drawn last so it covers the reels, bottom row and bulbs.
        if (ceb) LuckyGemEmpowered.over(state, g, panelX, panelY, panelWidth, panelHeight);
    }
    
    /**
     * One fill per row blends from BG1 at the top to BG0 at the bottom.
     */
    private static void renderPanelBackground(GuiGraphicsExtractor g, int x, int y, int width, int height, State state) {
        // Vertical gradient: bg1 → bg0
        for (int row = 0; row < height; row++) {
            float t = (float) row / (height - 1);
            g.fill(x, y + row, x + width, y + row + 1, 0xFF000000 | AnvilInk.lerpRgb(BG1, BG0, t));
        }

        // Pulsing outcome tint
        if (state.phase.ordinal() >= Phase.REEL_1_SPIN.ordinal()) {
            // hue swings from 0.1 to 0.5, so the tint alpha stays small (about 2 to 11). The
            // outcome is chosen before the spins begin, so its colour shows from the first spin.
            float hue = 0.3f + 0.2f * (float)Math.sin(state.animTime * 2f);
            int glowColor = switch (state.outcome) {
                case SAD -> 0x6B6B6B;
                case OKAY -> G2;
                case JACKPOT -> G5;
                default -> D3;
            };

            g.fill(x, y, x + width, y + height, AnvilInk.argb(22 * hue, glowColor));
        }
    }
    
    // Running lights along the top edge and just above the bottom row
    private static void renderBulbs(State state, GuiGraphicsExtractor g, int x, int y, int width, int height) {
        // Bulbs run every 3 pixels along two rows: the panel's top edge and the pixel line just
        // above the bottom row. Normally one bulb in three is lit and the pattern moves one step
        // every 2 ticks.
        float clock = clock(state);
        int phase = (int) (clock / 2f);
        // Null means a moving pattern; TRUE or FALSE forces every bulb on or off.
        Boolean celebration = null;
        // JACKPOT flashes every bulb on and off every 3 ticks while celebrating and leaves them
        // lit once completed, SAD turns them all off, and OKAY keeps the moving pattern at twice
        // the speed.
        if (state.phase == Phase.CELEBRATION || state.phase == Phase.COMPLETED) {
            if (state.outcome == OutcomeTier.JACKPOT) {
                celebration = state.phase == Phase.CELEBRATION
                        ? ((int) (clock / 3f)) % 2 == 0 : Boolean.TRUE;
            } else if (state.outcome == OutcomeTier.SAD) {
                celebration = Boolean.FALSE;
            } else {
                phase = (int) clock;
            }
        }
        // The second row is offset by one step, so the two rows do not light the same columns.
        for (int[] edge : new int[][]{{y, phase}, {y + height - 11, phase + 1}}) {
            int idx = 0;
            for (int bx = x + 1; bx < x + width - 1; bx += 3, idx++) {
                // For the moving pattern, a bulb is lit when its index plus the step count is a
                // multiple of 3.
                boolean lit = celebration != null
                        ? celebration : (idx + edge[1]) % 3 == 0;
                g.fill(bx, edge[0], bx + 1, edge[0] + 1,
                        0xFF000000 | (lit ? G5 : D4));
            }
        }
    }

    /**
     * Draws one reel at the given rectangle: glow, bevel and gradient, then clipped numbers or
     * question marks, then the landing flash. openScale fades it all in during setup.
     */
    private static void renderReel(State state, GuiGraphicsExtractor g, Font font,
                                  int x, int y, int width, int height,
                                  int reelIndex, float openScale) {
        // Skips the reel at the very start of setup, before it is visible.
        if (openScale < 0.01f) return;
        // Alpha from 0 to 255 that scales every fill in this reel.
        int a = (int)(openScale * 255);
        
        ReelStrip strip = state.strips[reelIndex];
        boolean isSpinning = getSpinningReel(state.phase) == reelIndex;
        boolean isLanding = getLandingReel(state.phase) == reelIndex;
        // hasReelLanded is already true during the reel's own landing phase, so a landing reel is
        // both landing and landed.
        boolean landed = hasReelLanded(state.phase, reelIndex);
        
        // Glow around the active reel
        if (isSpinning || isLanding) {
            // Two rings, 2 and 1 pixels out; the outer ring gets half the alpha of the inner ring.
            float phase = 0.5f + 0.5f * (float)Math.sin(state.animTime * 8f);
            for (int off = 2; off >= 1; off--) {
                g.fill(x - off, y - off, x + width + off, y + height + off,
                        AnvilInk.argb(40 * phase * openScale / off, isLanding ? G5 : G4));
            }
        }
        
        // Bevel (shine focus)
        float shine = landed ? 0.6f + 0.4f * (float)Math.sin(state.animTime * 6f)
                : (isSpinning || isLanding) ? 0.5f + 0.5f * (float)Math.sin(state.animTime * 10f) : 0;
        // Shine pulses between 0.2 and 1.0 on a landed reel and between 0 and 1 on a spinning one,
        // and is 0 on reels not yet reached. The bevel colours blend between their pairs by it.
        g.fill(x, y, x + width, y + height, AnvilInk.argb(a, 0));
        
        // Border with highlight gradient
        int innerWidth = width - 4;
        int innerHeight = height - 4;
        g.fill(x + 1, y + 1, x + width - 1, y + 2,
                AnvilInk.argb(a, AnvilInk.lerpRgb(G5, CREAM, shine)));
        g.fill(x + 1, y + 2, x + 2, y + height - 1,
                AnvilInk.argb(a, AnvilInk.lerpRgb(G4, G5, shine)));
        g.fill(x + width - 2, y + 2, x + width - 1, y + height - 1,
                AnvilInk.argb(a, AnvilInk.lerpRgb(G2, G3, shine)));
        g.fill(x + 1, y + height - 2, x + width - 1, y + height - 1,
                AnvilInk.argb(a, AnvilInk.lerpRgb(D4, G1, shine)));

        // Background rows: vertical gradient
        for (int row = 0; row < innerHeight; row++) {
            // Top half blends from near black into WIN, reaching it by one third of the height;
            // the bottom half moves from WIN toward D0, up to a 0.4 mix at the bottom.
            float t = (float) row / (innerHeight - 1);
            int fill = AnvilInk.argb(a, t < 0.5f
                            ? AnvilInk.lerpRgb(0x0A0500, WIN, Math.min(1, t * 3))
                            : AnvilInk.lerpRgb(WIN, D0, (t - 0.5f) * 0.8f));
            g.fill(x + 2, y + 2 + row, x + 2 + innerWidth, y + 2 + row + 1, fill);
        }

        // Three rows of text fit in the inner height; drawReelNumbers spaces its numbers by this
        // value.
        int rowHeight = innerHeight / VISIBLE_SLOTS;

        // The clip keeps scrolling numbers inside the bevel.
        g.enableScissor(x + 2, y + 2, x + 2 + innerWidth, y + 2 + innerHeight);

        // Numbers appear once a reel starts spinning and stay afterwards; reels not yet reached
        // show question marks.
        if (strip != null && (isSpinning || isLanding || landed)) {
            // A spinning reel uses the smooth sub-tick position; landing and landed reels sit
            // exactly on targetSlot, so the real value is centred.
            float scrollPos = isSpinning
                    ? calculateScrollPosition(state.phaseTicks + state.frameDelta, strip.targetSlot, strip.landingBehavior)
                    : strip.targetSlot;
            drawReelNumbers(g, font, strip, x, width, y + 2, innerHeight, rowHeight,
                    a, scrollPos, landed, state.animTime, state.outcome);
        } else {
            drawQuestionMarks(g, font, x, width, y + 2, innerHeight, rowHeight, a, state.animTime);
        }
        g.disableScissor();

        // Landing flash + corner sparkles
        if (isLanding) {
            // t runs from 0 to 1 over the 18-tick landing. The cream flash fades out over the
            // first 30 percent.
            float t = (state.phaseTicks + state.frameDelta) / REEL_LAND_TICKS;
            if (t < 0.3f) {
                float strength = 1 - t / 0.3f;
                AnvilInk.rect(g, x + 2, y + 2, x + width - 2, y + height - 2,
                        AnvilInk.argb(200 * strength * openScale * 0.8f, CREAM));
            }
            if (t < 0.35f) {
                float life = t / 0.35f;
                for (float[] c : new float[][]{{x + 1, y + 1}, {x + width - 1, y + 1},
                        {x + 1, y + height - 1}, {x + width - 1, y + height - 1}}) {
                    // Corner sparkles start with size-2 arms, drop to size 1 halfway through their
                    // life, and fade out by 35 percent of the landing.
                    sparkle(g, c[0], c[1], life < 0.5f ? 2 : 1, WHITE, 255 * (1 - life));
                }
            }
        }
    }
    
    /**
     * Maps a SPIN phase to its reel index, or -1 when no reel is spinning.
     */
    private static int getSpinningReel(Phase phase) {
        return switch (phase) {
            case REEL_1_SPIN -> 0;
            case REEL_2_SPIN -> 1;
            case REEL_3_SPIN -> 2;
            default -> -1;
        };
    }
    
    private static int getLandingReel(Phase phase) {
        return switch (phase) {
            case REEL_1_LAND -> 0;
            case REEL_2_LAND -> 1;
            case REEL_3_LAND -> 2;
            default -> -1;
        };
    }
    
    /**
     * Compares ordinals, so every later phase (including CELEBRATION and COMPLETED) counts a reel
     * as landed once its LAND phase is reached.
     */
    private static boolean hasReelLanded(Phase phase, int reelIndex) {
        int currentOrdinal = phase.ordinal();
        int landingOrdinal = switch (reelIndex) {
            case 0 -> Phase.REEL_1_LAND.ordinal();
            case 1 -> Phase.REEL_2_LAND.ordinal();
            case 2 -> Phase.REEL_3_LAND.ordinal();
            // Any other index gives an ordinal no phase reaches, so it never counts as landed.
            default -> 999;
        };
        return currentOrdinal >= landingOrdinal;
    }

    /**
     * Draws five slots around the scroll position, with lines above and below the centre row. Slot
     * numbers increase downward, so a rising scroll position moves the numbers up.
     */
    private static void drawReelNumbers(GuiGraphicsExtractor g, Font font, ReelStrip strip,
                                       int x, int width, int y, int height, int rowHeight,
                                       int a, float scrollPos, boolean landed, float animTime, OutcomeTier outcome) {
        float centerY = y + height / 2f;
        // For scrollPos 12.25 and rowHeight 10, centerSlot is 12 and subOffset is 2.5, so slot 12
        // is drawn 2.5 pixels above the centre and slot 13 7.5 pixels below it.
        int centerSlot = (int) Math.floor(scrollPos);
        float subOffset = (scrollPos - centerSlot) * rowHeight;
        // The framing lines sit one pixel outside the centre row, clamped to the reel's inner
        // height.
        float topLineY = Math.max(y, centerY - rowHeight / 2f - 1);
        int lineColor = AnvilInk.argb(a * 0.9f, landed ? G5 : G3);
        AnvilInk.rect(g, x + 3, topLineY, x + width - 3, topLineY + 1, lineColor);

        // Bottom line
        float bottomLineY = Math.min(y + height - 1, centerY + rowHeight / 2f + 1);
        AnvilInk.rect(g, x + 3, bottomLineY - 1, x + width - 3, bottomLineY, lineColor);
        
        // Two slots on each side cover the three visible rows plus a row moving in or out.
        for (int offset = -2; offset <= 2; offset++) {
            int slot = centerSlot + offset;
            // Fillers beyond the strip come from a stable pseudo-random field so
            // they don't change between frames as scrollPos crosses integers.
            int upper = Math.max(1, strip.maxFakeValue) + 1;
            int val;
            if (slot < 0) {
                val = fillerNumber(slot, 17, upper);
            } else if (slot >= strip.length()) {
                val = fillerNumber(slot, 23, upper);
            } else {
                val = strip.getNumber(slot);
            }
            
            // Slot positions move with the fractional scroll, which gives the continuous motion.
            float drawY = centerY + offset * rowHeight - subOffset;
            
            // Skip if outside visible area
            if (drawY < y - rowHeight || drawY > y + height + rowHeight) continue;
            
            // Vertical compression at edges
            float edgeFactor = (drawY - y) / height;
            // Lower thirds of the reel push text down by 1 or 2 pixels.
            int compression = edgeFactor < 0.33f ? 0 : (edgeFactor < 0.66f ? 1 : 2);
            
            // The real value and the fillers all read as a percentage, such as +17%.
            String text = "+" + val + "%";
            float textScale = 0.72f;
            float textWidth = font.width(text) * textScale;
            float textX = x + (width - textWidth) / 2f;
            float textY = drawY - 4 + compression;
            
            // Alpha falloff at edges
            float dist = Math.abs(drawY - centerY) / rowHeight;
            
            // Text is scaled by 0.72 around its top-left corner, after centring with the scaled
            // width.
            g.pose().pushMatrix();
            g.pose().translate(textX, textY);
            g.pose().scale(textScale, textScale);
            
            // Center number gets a drop shadow
            if (dist < 0.35f) {
                // A number within 0.35 of a row of the centre counts as centred and gets a shadow.
                // Once landed, SAD numbers dull and JACKPOT numbers turn bright gold; everything
                // else stays cream.
                int textColor = switch (outcome) {
                    case SAD -> landed ? 0xB0A080 : CREAM;
                    case JACKPOT -> landed ? G5 : CREAM;
                    default -> CREAM;
                };

                g.text(font, text, 1, 1, TextInk.opaque(AnvilInk.argb(a, D0)), false);
                g.text(font, text, 0, 0, TextInk.opaque(AnvilInk.argb(a, textColor)), false);
            } else {
                // Fade out non-center numbers
                float fade = Math.max(0.5f, 1.0f - dist * 0.4f);
                // Off-centre numbers fade with distance but not below half: at one row the fade is
                // 0.6, at two rows 0.5, both further scaled by 0.8.
                g.text(font, text, 0, 0, TextInk.opaque(AnvilInk.argb(a * fade * 0.8f, G1)), false);
            }
            g.pose().popMatrix();
        }
    }
    
    /**
     * Placeholder for reels that have not started. Each of the three rows wobbles up to 2 pixels
     * on its own phase offset.
     */
    private static void drawQuestionMarks(GuiGraphicsExtractor g, Font font, int x, int width, int y, int height, int rowHeight, int a, float animTime) {
        for (int i = 0; i < 3; i++) {
            // Question marks sit at the middle of each row.
            float yPos = y + (i + 0.5f) * rowHeight;
            float wobble = (float)Math.sin(animTime * 3f + i * 1.5f) * 2f;
            float glow = 0.7f + 0.3f * (float)Math.sin(animTime * 4f + i * 0.8f);

            float scale = 0.81f;
            float qWidth = font.width("?") * scale;
            float qX = x + (width - qWidth) / 2f;
            // The middle mark pulses between two golds; the outer ones stay dim bronze at 60
            // percent alpha.
            int color = (i == 1) ? AnvilInk.argb(a, AnvilInk.lerpRgb(G3, G5, glow))
                                 : AnvilInk.argb(a * 0.6f, D4);

            g.pose().pushMatrix();
            g.pose().translate(qX, yPos - 4 + wobble);
            g.pose().scale(scale, scale);
            g.text(font, "?", 0, 0, TextInk.opaque(color), true);
            g.pose().popMatrix();
        }
    }

    /**
     * The 10-pixel row is split into a 20-pixel percent cell on the left and an affix cell over
     * the rest; the fill bar is drawn over both backgrounds before the text.
     */
    private static void renderBottomRow(State state, GuiGraphicsExtractor g, Font font, int x, int y, int width) {
        int percentWidth = 20;
        // The affix cell's width limits how much text fits, less a 2-pixel margin on each side.
        int affixWidth = width - percentWidth;
        int height = 10;
        
        // Background for entire bottom row
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.fill(x + 1, y + 1, x + percentWidth - 1, y + height - 1, 0xFF4C2E00);
        g.fill(x + 1, y + 1, x + percentWidth - 1, y + 2, 0xFFB37300); // Top highlight
        
        g.fill(x + percentWidth, y + 1, x + width - 1, y + height - 1, 0xFF3D2000);
        g.fill(x + percentWidth, y + 1, x + width - 1, y + 2, 0xFF7B4900); // Top highlight

        // Fill bar for the running total
        renderTotalBar(state, g, x, y, width);

        // Accumulated percentage
        String percentText = state.accumulatedPercent + "%";
        float textScale = 0.59f;
        float percentWidthScaled = font.width(percentText) * textScale;
        float percentX = x + (percentWidth - percentWidthScaled) / 2f;
        
        g.pose().pushMatrix();
        g.pose().translate(percentX, y + 3);  // Y+3 for vertical spacing
        g.pose().scale(textScale, textScale);
        
        // Color by roll quality
        int textColor = getPercentColor(state.accumulatedPercent / 100f);
        
        g.text(font, percentText, 0, 0, TextInk.opaque(textColor), true); // with shadow
        g.pose().popMatrix();

        // Affix name and value with scaling
        String displayText;
        // The celebration shows the final formatted value as given; before and after it, the label
        // previews a value that grows with the running total.
        if (state.phase == Phase.CELEBRATION && !state.affixValueFormat.isEmpty()) {
            displayText = state.affixValueFormat;
        } else if (!state.affixName.isEmpty() && !state.attributeId.isEmpty()) {
            // Compute current visual value based on accumulated percent
            double previewRaw = 0.0;
            // Scales the final raw value by the share landed so far; for example, raw 12.0 with 30
            // of a final 80 landed previews 4.5. Both guards avoid dividing by zero and show 0
            // before any reel lands.
            if (state.finalRollPercent > 0 && state.accumulatedPercent > 0) {
                double progress = (double) state.accumulatedPercent / state.finalRollPercent;
                previewRaw = state.finalRawValue * progress;
            }

            // Use dynamic decimals from config
            AttributeFormat.setContextDecimals(SettingsManager.getAnvilDecimals());
            // The preview uses the attribute id and sign, so it is formatted the same way as the
            // final value.
            String formattedVal = AttributeFormat.formatValue(state.attributeId, previewRaw, state.affixIsNegative);
            displayText = formattedVal + " " + state.affixName;
        } else {
            displayText = "???";
        }
        
        float affixScale = 0.61f;
        float maxAffixWidth = affixWidth - 4;
        float scaledWidth = font.width(displayText) * affixScale;
        
        // Ellipsis logic
        if (scaledWidth > maxAffixWidth) {
             // Removes one character at a time until the text plus "..." fits, stopping at one
             // character even if it still does not fit.
             String ellipsis = "...";
             
             // Iteratively truncate until it fits
             String shortened = displayText;
             float currentWidth = font.width(shortened) * affixScale;
             float limitForText = maxAffixWidth - (font.width(ellipsis) * affixScale);
             
             // Each pass measures the string again, because glyph widths vary.
             while (currentWidth > limitForText && shortened.length() > 1) {
                 shortened = shortened.substring(0, shortened.length() - 1);
                 currentWidth = font.width(shortened) * affixScale;
             }
             displayText = shortened + ellipsis;
             scaledWidth = font.width(displayText) * affixScale;
        }

        // The text, truncated or not, is centred in the affix cell.
        float affixX = x + percentWidth + (affixWidth - scaledWidth) / 2f;
        g.pose().pushMatrix();
        g.pose().translate(affixX, y + 3);  // Y+3 for vertical spacing
        g.pose().scale(affixScale, affixScale);
        g.text(font, displayText, 0, 0, 0xFFFFFDCB, true);
        g.pose().popMatrix();
    }

    // Fill bar for the running total; eases toward each reel's value as it lands
    private static void renderTotalBar(State state, GuiGraphicsExtractor g, int x, int y, int width) {
        // The bar spans the row's inner width and fills in proportion to the eased total, clamped
        // to 0 to 100 percent.
        float value = shownTotal(state);
        float innerWidth = width - 2;
        // For width 100 and a total of 50, filled is 49 pixels.
        float filled = innerWidth * Mth.clamp(value / 100f, 0f, 1f);
        // Fills of half a pixel or less are skipped, so nothing is drawn before the first reel
        // lands.
        if (filled <= .5f) return;
        AnvilInk.rect(g, x + 1, y + 1, x + 1 + filled, y + 9,
                AnvilInk.argb(140.25f, G2));
        // A one-pixel cream line marks the leading edge of the fill.
        AnvilInk.rect(g, x + filled, y + 1, x + 1 + filled, y + 9,
                AnvilInk.argb(229.5f, CREAM));
    }

    /**
     * Holds each earlier total during a spin and eases to the new total during landing, so the bar
     * moves only while a reel lands.
     */
    private static float shownTotal(State state) {
        int from = state.reelValues[0];
        int mid = from + state.reelValues[1];
        int to = state.finalRollPercent;
        // The ease covers only the first 10 ticks of a landing; for example, 5 ticks into reel 1
        // landing at 20 gives 20 * 0.875 = 17.5.
        float land = easeOutCubic((state.phaseTicks + state.frameDelta) / 10f);
        return switch (state.phase) {
            case REEL_1_SPIN -> 0;
            case REEL_1_LAND -> from * land;
            case REEL_2_SPIN -> from;
            case REEL_2_LAND -> from + (mid - from) * land;
            case REEL_3_SPIN -> mid;
            case REEL_3_LAND -> mid + (to - mid) * land;
            case CELEBRATION, COMPLETED -> to;
            default -> 0;
        };
    }

    /**
     * Input is clamped to 0 to 1, so later ticks stay at 1; a t of 0.5 gives 0.875.
     */
    private static float easeOutCubic(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }
    
    /**
     * Render flying number trails (priority render)
     */
    public static void renderTrailParticles(State state, GuiGraphicsExtractor g, Font font) {
        // Trails are drawn in their own pass, which lets the caller draw them above other screen
        // content.
        if (state.trails.isEmpty()) return;
        
        g.pose().pushMatrix();
        
        for (TrailParticle p : state.trails) {
            if (p.alpha < 0.05f) continue;
            
            String text = "+" + p.value + "!";
            int textWidth = font.width(text);
            
            // Outline copies use black with the trail's current alpha.
            int color = AnvilInk.argb(p.alpha * 255, 0);
            
            g.pose().pushMatrix();
            g.pose().translate(p.getX(), p.getY());
            g.pose().scale(p.scale, p.scale);

            // Outline: four copies nudged 0.6px in each cardinal direction,
            // centered using -textWidth/2
            for (float[] off : new float[][]{{-0.6f, 0}, {0.6f, 0}, {0, -0.6f}, {0, 0.6f}}) {
                // Four offset copies under the gold text form an outline; each copy is centred
                // with half the unscaled width, which the scale applied above then shrinks with
                // the text.
                g.pose().pushMatrix();
                g.pose().translate(off[0], off[1]);
                g.text(font, text, -textWidth / 2, -4, TextInk.opaque(color), false);
                g.pose().popMatrix();
            }

            // Draw main text in gold
            g.text(font, text, -textWidth / 2, -4, TextInk.opaque(AnvilInk.argb(p.alpha * 255, G5)), false);
            
            g.pose().popMatrix();
        }
        
        g.pose().popMatrix();
    }

    /**
     * Render celebration effects on the panel
     */
    private static void renderCelebration(State state, GuiGraphicsExtractor g, int x, int y, int width, int height) {
        // Uses the one-argument duration table, which holds the same value as the live one for
        // CELEBRATION.
        float progress = state.getPhaseProgress();
        
        // Flash effect for excellent outcome
        if (progress < 0.1f && state.outcome == OutcomeTier.JACKPOT) {
            // A JACKPOT flashes cream over the first 10 percent of the celebration (3 ticks),
            // fading linearly.
            float flash = 1.0f - (progress / 0.1f);
            g.fill(x, y, x + width, y + height, AnvilInk.argb(80 * flash, CREAM));
        }
    }

    /** Render celebration particles (separate pass, clipped to panel) */
    public static void renderCelebrationParticles(State state, GuiGraphicsExtractor g, Font font) {
        // The empowered layer is drawn whenever animating, even when there are no celebration
        // particles.
        if (state.empowered && state.isAnimating()) {
            LuckyGemEmpowered.flying(state, g);
        }
        if (state.celebrationParticles.isEmpty()) return;
        // Without panel bounds there is nothing to clip to, so the particles are not drawn.
        if (state.panelWidth <= 0 || state.panelHeight <= 0) return;
        
        // Particles are clipped to the panel, matching the bounds they bounce inside.
        g.enableScissor(state.panelX, state.panelY, 
                (state.panelX + state.panelWidth), 
                (state.panelY + state.panelHeight));
        
        g.pose().pushMatrix();
        
        // Sparkle colors, picked per particle from its rotation
        int[] sparkleColors = {WHITE, CREAM, G5};
        
        for (CelebrationParticle p : state.celebrationParticles) {
            if (p.alpha < 0.05f) continue;
            
            // Sad outcome gets dull grey specks, others twinkling sparkles
            if (state.outcome == OutcomeTier.SAD) {
                AnvilInk.rect(g, p.x - 1, p.y - 1, p.x + 1, p.y + 1,
                        AnvilInk.argb(160 * p.alpha, 0x9A9A9A));
            } else {
                float twinkle = 0.5f + 0.5f * (float)Math.sin(p.life * 0.8f + p.rotation);
                // floorMod keeps the index in range when rotation is negative.
                int color = sparkleColors[java.lang.Math.floorMod((int) p.rotation, sparkleColors.length)];
                // Larger particles, above scale 0.85, get two rings of arms; alpha twinkles
                // between 60 and 100 percent of the particle's alpha.
                sparkle(g, p.x, p.y, p.scale > 0.85f ? 2 : 1, color, 255 * p.alpha * (0.6f + 0.4f * twinkle));
            }
        }
        
        g.pose().popMatrix();
        g.disableScissor();
    }

    // ==================== PACKAGE-PRIVATE ACCESSORS ====================
    // Read-only views of the effect state for other classes in this package.
    static float ticksInPhase(State s) { return s.phaseTicks + s.frameDelta; }
    /**
     * Package-level accessors for LuckyGemEmpowered and its neighbours; they read State without
     * exposing its fields.
     */
    static float clockOf(State s) { return clock(s); }
    static int landingReelOf(State s) { return getLandingReel(s.phase); }
    static boolean landedOf(State s, int reel) { return hasReelLanded(s.phase, reel); }
    static int reelValueOf(State s, int reel) { return s.reelValues[reel]; }
    /**
     * Returns a new array on each call, so changing it does not move the panel.
     */
    static int[] panelOf(State s) {
        return new int[]{s.panelX, s.panelY, s.panelWidth, s.panelHeight};
    }

    /**
     * Plus-shaped sparkle: a bright core with arms that fade outward.
     * Alpha is given in 0-255.
     */
    private static void sparkle(GuiGraphicsExtractor g, float cx, float cy, int size, int rgb, float alpha) {
        // A one-pixel core plus arms of length size in four directions. The first ring keeps 85
        // percent of the alpha and the second 55 percent; size 0 draws only the core.
        int core = AnvilInk.argb(alpha, rgb);
        AnvilInk.rect(g, cx - .5f, cy - .5f, cx + .5f, cy + .5f, core);
        for (int r = 1; r <= size; r++) {
            int arm = AnvilInk.argb(alpha * (r == 1 ? .85f : .55f), rgb);
            AnvilInk.rect(g, cx - .5f + r, cy - .5f, cx + .5f + r, cy + .5f, arm);
            AnvilInk.rect(g, cx - .5f - r, cy - .5f, cx + .5f - r, cy + .5f, arm);
            AnvilInk.rect(g, cx - .5f, cy - .5f + r, cx + .5f, cy + .5f + r, arm);
            AnvilInk.rect(g, cx - .5f, cy - .5f - r, cx + .5f, cy + .5f - r, arm);
        }
    }

    private static int getPercentColor(float percent) {
        // Takes the roll as a 0 to 1 fraction; the bottom row passes accumulatedPercent / 100.
        return ModifierColorUtil.getRollQualityColor(percent, false);
    }

    // ==================== SOUND API ====================

    public static boolean shouldPlayReelSound(State state) {
        // Returns true once after advancePhase starts a spin, then clears the flag until the next
        // start.
        if (state.pendingReelSound) {
            state.pendingReelSound = false;
            return true;
        }
        return false;
    }

    /**
     * Raised at the end of each spin, three times per roll.
     */
    public static boolean shouldPlayLandSound(State state) {
        if (state.pendingLandSound) {
            state.pendingLandSound = false;
            return true;
        }
        return false;
    }

    /**
     * Raised once per roll, when the last landing ends and the celebration begins.
     */
    public static boolean shouldPlayOutcomeSound(State state) {
        if (state.pendingOutcomeSound) {
            state.pendingOutcomeSound = false;
            return true;
        }
        return false;
    }
}
