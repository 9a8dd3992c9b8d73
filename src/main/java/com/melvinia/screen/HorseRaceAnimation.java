/*
 * Plays a client-side race between the affix rows of the infusion table, in which the lane named
 * by the server crosses the line at a fixed moment and the other lanes follow it home. startRace
 * snapshots the pre-race values and resumeRace rebuilds them after a reconnect. Then
 * setupAfterServerSync seeds a Random from the affix list and the winner, builds one velocity
 * curve per lane and simulates them into a per-tick progress table. update advances a tick clock
 * and reports the sounds to play and when the race has finished. Every drawing method derives its
 * frame from that clock plus the partial tick, mapped through raceTime and the crossing times
 * computed from the table, so animation does not build up from frame to frame.
 */
package com.melvinia.screen;

import com.melvinia.client.render.TextInk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Handles the horse race animation for the infusion table.
 *
 * The race uses pre-calculated integer-tick velocity curves to ensure
 * deterministic replay when recovering from server sync packets.
 */
public final class HorseRaceAnimation {

    // ==================== Race State Types ====================

    public enum State { IDLE, RACING }

    // ==================== Race Constants (balance) ====================
    public static final int RACE_TICKS = 120;

    // Base velocities
    private static final float WINNER_BASE_VELOCITY = 1.00f;
    /**
     * Non-winner base velocities are drawn uniformly between this and the maximum, so every other
     * lane's whole curve is scaled to 90–99% of the winner's.
     */
    private static final float NON_WINNER_MIN_VELOCITY = 0.90f; // Slightly slower
    private static final float NON_WINNER_MAX_VELOCITY = 0.99f;

    // Velocity multipliers by mode
    private static final float MIN_MULTIPLIER = 0.5f;
    /**
     * Bounds the accepted last-segment multiplier in CHAOTIC and the clamp applied to SHADOW and
     * DRAMA curves; a CHAOTIC attempt whose solved multiplier falls outside [0.5, 1.5] is thrown
     * away.
     */
    private static final float MAX_MULTIPLIER = 1.5f;
    private static final float WILD_MIN_MULTIPLIER = 0.2f;    // Very low for Wild mode
    private static final float WILD_MAX_MULTIPLIER = 3.0f;    // Very high for Wild mode

    // 6 behavior modes
    private static final int MODE_SPRINTER = 1;     // Starts fast, slows down
    private static final int MODE_CLOSER    = 2;     // Starts slow, speeds up
    private static final int MODE_CHAOTIC   = 3;     // Erratic velocity
    private static final int MODE_SHADOW    = 4;     // Follows the winner's curve
    private static final int MODE_DRAMA     = 5;     // Leader early, slowdown, closer
    /**
     * The mode numbers must stay contiguous from MODE_SPRINTER to MODE_WILD, because
     * preCalculateRace draws MODE_SPRINTER + nextInt(6).
     */
    private static final int MODE_WILD      = 6;     // Extreme erratic - beyond normal limits

    private static final int LOCK = 190;
    private static final int OPEN = 20;
    /**
     * Race start in clock ticks, used by reset and by resumeRace; fast and winU are derived from
     * it through startAt.
     */
    private static final int RESUMED_START = 3;
    private static final float WIN_AT = 150.0f;
    /**
     * raceTime's fast phase covers FAST_COVER track ticks in `fast` wall ticks, its slow phase
     * spends SLOW wall ticks on the rest of the track up to winTick, and FAST_MIN is the floor
     * startAt puts on `fast`.
     */
    private static final float FAST_COVER = 98.0f;
    private static final float SLOW = 32.0f;
    private static final float FAST_MIN = 60.0f;
    /**
     * After the winner crosses, the other lanes hold for BOOST_WAIT ticks and then gain BOOST of
     * the lane length per tick; progress and crossU both use this, so the drawn head and the
     * crossing time agree.
     */
    private static final float BOOST_WAIT = 8.0f;
    private static final float BOOST = 0.05f;
    /**
     * settleU waits at least this long after the winner's crossing, and endU adds 18 more ticks on
     * top of settleU, with a floor of 190.
     */
    private static final float SETTLE_AFTER_WIN = 22.0f;
    /**
     * update resets the state when the track is still null after this many clock ticks.
     */
    private static final int NO_ANSWER = 100;
    /**
     * buildTrack simulates this many ticks, longer than RACE_TICKS so slow lanes can still reach
     * the line; past RACE_TICKS a lane keeps using its last curve value.
     */
    private static final int TRACK_TICKS = 200;

    private static final int DEEP = 0x1E0A3C;
    private static final int GOLD = 0xFFAA00;
    private static final int GREEN = 0x7FE845;
    private static final int GOAL = 0xDCE8FF;
    private static final int CYAN = 0x00FFCC;
    private static final int WHITE = 0xFFFFFF;
    /**
     * The BONUS_ values carry an opaque alpha byte and colour the bonus text; the others are plain
     * RGB.
     */
    private static final int BONUS_GOLD = 0xFFFFDD44;
    private static final int BONUS_GREEN = 0xFF7FE845;
    private static final int RED = 0xF0001B;
    private static final int BONUS_RED = 0xFFFF9D92;

    /**
     * markX places star slots from right to left: slot 0 is MARK_IN pixels in from the track's
     * right edge, and each further slot is MARK_STEP pixels further left.
     */
    private static final int MARK_IN = 6;
    private static final int MARK_STEP = 5;
    private static final float MARK_RISE = 1.0f;
    /**
     * drawLiveRows dims row text by up to this fraction while the race runs, so text alpha bottoms
     * out at 0.6.
     */
    private static final float RACE_WORDS_CLEAR = 0.4f;

    private HorseRaceAnimation() {}

    /**
     * Complete race state container.
     */
    public static class RaceState {
        public State state = State.IDLE;
        /**
         * Winner in the caller's affix numbering; -1 until setupAfterServerSync receives it.
         */
        public int winnerOriginalIndex = -1;
        /**
         * Position of the winner within affixes, looked up from winnerOriginalIndex; it stays -1
         * when no row matches, and then no lane is treated as the winner.
         */
        public int winnerDisplayIndex = -1;
        /**
         * 0 or 1: whether the PROGRESS_25 sound has already been emitted.
         */
        public int progressSoundsPlayed = 0;

        /**
         * Snapshot of the rows at race start; lanes, curves and old values are all indexed by
         * position in this list.
         */
        public final List<InfusionTableScreenHandler.AffixDisplayData> affixes = new ArrayList<>();
        /**
         * Holds one zero per row, added by startRace and resumeRace.
         */
        public final List<Integer> bonusPercent = new ArrayList<>();

        /**
         * Per-lane base velocity, 120-entry velocity curve and mode number, filled in display
         * order by preCalculateRace.
         */
        public final List<Float> baseVelocity = new ArrayList<>();
        public final List<float[]> velocityCurves = new ArrayList<>();
        public final List<Integer> mode = new ArrayList<>();

        /**
         * Tick counter advanced by update; every drawing method adds the partial tick to it.
         */
        public int clock = 0;
        public int raceStart = RESUMED_START;
        /**
         * Length of raceTime's fast phase; the default 115 is what startAt gives for
         * RESUMED_START.
         */
        public float fast = 115.0f;
        /**
         * Simulated lane progress per track tick: row t holds every lane's position in [0, 1]
         * after t ticks. It is null until the winner is known, and several methods read null as
         * "no race shape yet".
         */
        public float[][] track;
        /**
         * First track tick at which the winner reached 1.0, or TRACK_TICKS if it never did.
         */
        public int winTick = -1;

        /**
         * Pre-race raw values and star counts per display row, shown until that row's lane
         * crosses.
         */
        public double[] oldRaw = new double[0];
        public int[] oldStars = new int[0];
        /**
         * Level that shownLevel reports while the race runs.
         */
        public int oldLevel = -1;
        /**
         * originalIndex of the row whose last star is drawn as focused before the race; -1 for
         * none.
         */
        public int oldRed = -1;
        /**
         * Set when the winner's bonus is 50%. It selects the red visuals and the +50% label, and
         * it stops the focused star from moving.
         */
        public boolean redWin;

        /**
         * Guards the WINNER sound so that update emits it once.
         */
        public boolean winnerSounded;
        /**
         * Set when update ends the race; drawAffixDisplay checks it before showing static bonuses
         * for a just-finished race.
         */
        public boolean justFinished;

        /**
         * Any non-IDLE state counts as active, including a race still waiting for its winner.
         */
        public boolean isActive() {
            return this.state != State.IDLE;
        }

        /**
         * Returns every field to its initial value; startRace and resumeRace call it first so that
         * nothing from a previous race carries over.
         */
        public void reset() {
            this.state = State.IDLE;
            this.winnerOriginalIndex = -1;
            this.winnerDisplayIndex = -1;
            this.progressSoundsPlayed = 0;
            this.affixes.clear();
            this.bonusPercent.clear();
            this.baseVelocity.clear();
            this.velocityCurves.clear();
            this.mode.clear();
            this.clock = 0;
            this.raceStart = RESUMED_START;
            this.fast = 115.0f;
            this.track = null;
            this.winTick = -1;
            this.oldRaw = new double[0];
            this.oldStars = new int[0];
            this.oldLevel = -1;
            this.oldRed = -1;
            this.redWin = false;
            this.winnerSounded = false;
            this.justFinished = false;
        }

        public void clearVisualsKeepBonuses() {
            this.reset();
        }
    }

    /**
     * Turns a row's originalIndex and an interpolated raw value into display text; it is used
     * while the value rolls from old to new.
     */
    @FunctionalInterface
    public interface ValueFormat { String format(int index, double raw); }

    // ==================== Update Result ====================

    public enum SoundAction { RACE_START, PROGRESS_25, WINNER, MARK }

    /**
     * A fresh instance comes from each update call; the caller plays the listed sounds and, when
     * the flags are set, sends the finish packet and shows the new level.
     */
    public static class UpdateResult {
        public final List<SoundAction> sounds = new ArrayList<>();
        public boolean shouldSendFinishPacket = false;
        public boolean levelRevealed = false;
    }

    // ==================== Factory Methods ====================

    /**
     * Starts the initial race animation.
     * Displays previous visual state while the race animation runs.
     */
    public static void startRace(RaceState state, List<InfusionTableScreenHandler.AffixDisplayData> currentAffixes,
                                  List<Integer> serverStars, int oldLevel, int oldRedIndex) {
        state.reset();
        state.affixes.addAll(currentAffixes);

        // Capture previous visual state (before the race/upgrade)
        int count = currentAffixes.size();
        // oldRaw and oldStars are indexed by display position, while star counts are looked up in
        // serverStars by originalIndex.
        state.oldRaw = new double[count];
        state.oldStars = new int[count];
        for (int i = 0; i < count; i++) {
            InfusionTableScreenHandler.AffixDisplayData affix = currentAffixes.get(i);
            state.oldRaw[i] = affix.rawValue();
            state.oldStars[i] = starAt(serverStars, affix.originalIndex());
            state.bonusPercent.add(0);
        }

        state.oldLevel = oldLevel;
        state.oldRed = oldRedIndex;
        state.state = State.RACING;
        // The track stays null until setupAfterServerSync, so in the meantime update only counts
        // towards the NO_ANSWER timeout.
        state.winnerOriginalIndex = -1;  // Still unknown
    }

    /**
     * Called once the winner is known - velocities and curve are now determinable.
     */
    public static void setupAfterServerSync(RaceState state, int winnerOriginalIndex) {
        state.winnerOriginalIndex = winnerOriginalIndex;
        state.winnerDisplayIndex = -1;
        // A linear search maps the server's index to a display row. With no match,
        // winnerDisplayIndex stays -1, every lane gets a random base velocity and no lane is drawn
        // as the winner.
        for (int i = 0; i < state.affixes.size(); i++) {
            if (state.affixes.get(i).originalIndex() == winnerOriginalIndex) {
                state.winnerDisplayIndex = i;
                break;
            }
        }

        // Generate deterministic random seed based on the data
        long seed = state.affixes.hashCode() + winnerOriginalIndex * 31L;
        // List.hashCode is built from the elements' hashCodes, so the same rows and winner give
        // the same seed and the same curves. Any change to the order or number of rng draws below
        // changes every curve.
        Random rng = new Random(seed);

        // Pre-generate velocity curves
        preCalculateRace(state, rng);

        // Rebuild the per-tick track so visuals interpolate
        buildTrack(state);

        // The race starts one tick after the current clock, so time spent waiting becomes a
        // shorter fast phase: at clock 30, raceStart is 31 and fast becomes max(60, 87) = 87.
        startAt(state, state.clock + 1);
    }

    /**
     * Each tick of delay shortens the fast phase by one tick, never below FAST_MIN: raceStart 3
     * gives 115, and raceStart 58 or later gives 60.
     */
    private static void startAt(RaceState state, int raceStart) {
        state.raceStart = raceStart;
        state.fast = Math.max(FAST_MIN, 118.0f - raceStart);
    }

    /**
     * Clears the race state once it has completed.
     */
    public static void restoreCompleted(RaceState state) {
        state.reset();
    }

    /**
     * Resumes a race after logout/login by reconstructing it from server data.
     */
    public static void resumeRace(RaceState state, List<InfusionTableScreenHandler.AffixDisplayData> currentAffixes,
                                   List<Integer> serverStars, int currentLevel,
                                   int winnerOriginalIndex, int raceStartedAtTick,
                                   int currentGameTick, int currentRedIndex, boolean isRedWin) {
        // With no rows there is nothing to race, and the state is left untouched.
        if (currentAffixes.isEmpty()) {
            return;
        }

        state.reset();
        state.affixes.addAll(currentAffixes);

        // Reconstruct "old" values (before the race began)
        int count = currentAffixes.size();
        state.oldRaw = new double[count];
        state.oldStars = new int[count];
        for (int i = 0; i < count; i++) {
            InfusionTableScreenHandler.AffixDisplayData current = currentAffixes.get(i);
            boolean isWinner = current.originalIndex() == winnerOriginalIndex;

            double multiplier;
            if (isWinner) {
                // Old values are rebuilt by undoing the growth each row received: the winner's by
                // 1.5 on a red win or 1.265 otherwise, every other row's by 1.1. For example, a
                // non-winner now showing 11.0 is replayed from 10.0.
                multiplier = isRedWin ? 1.5 : 1.265;
            } else {
                multiplier = 1.1;
            }
            state.oldRaw[i] = current.rawValue() / multiplier;

            int stars = starAt(serverStars, current.originalIndex());
            // The winner is taken to have gained one star, floored at zero.
            state.oldStars[i] = Math.max(0, stars - (isWinner ? 1 : 0));

            state.bonusPercent.add(0);
        }

        // The level and the focused row are rolled back the same way; after a red win no row
        // starts focused.
        state.oldLevel = currentLevel - 1;
        state.oldRed = isRedWin ? -1 : currentRedIndex;
        state.redWin = isRedWin;
        state.state = State.RACING;

        // This call ends with startAt(clock + 1), which is 1 because reset zeroed the clock; the
        // next line overrides that start.
        setupAfterServerSync(state, winnerOriginalIndex);

        // The fixed start gives a resumed race the shape of one watched from its first tick, with
        // fast = 115 and winU = 150.
        startAt(state, RESUMED_START);

        // The clock jumps to the elapsed server ticks, floored at zero, so drawing picks up
        // mid-race.
        state.clock = Math.max(0, currentGameTick - raceStartedAtTick);
        // Sounds whose moment has already passed are marked as played, so update does not fire
        // them late.
        state.progressSoundsPlayed = raceTime(state, state.clock) >= 42.0f ? 1 : 0;
        state.winnerSounded = state.clock >= winU(state);
    }

    // ==================== Internal Helpers ====================

    private static int starAt(List<Integer> serverStars, int originalIndex) {
        // A null list, an out-of-range index or a negative count all give zero stars.
        return serverStars == null || originalIndex < 0 || originalIndex >= serverStars.size()
                ? 0
                : Math.max(0, serverStars.get(originalIndex));
    }

    // ==================== Pre-calculated track ====================
    // The race is simulated once as per-tick track[t][laneDisplayIndex].

    private static void buildTrack(RaceState state) {
        // Uses the shortest of the three per-lane lists, so a length mismatch cannot index past
        // any of them.
        int n = Math.min(state.affixes.size(),
                Math.min(state.baseVelocity.size(), state.velocityCurves.size()));
        // Row 0 stays all zeros as the start position, and row i + 1 holds the positions after
        // tick i, giving TRACK_TICKS + 1 rows.
        float[][] t = new float[TRACK_TICKS + 1][n];
        float[] p = new float[n];
        int winTick = -1;
        for (int i = 0; i < TRACK_TICKS; i++) {
            for (int j = 0; j < n; j++) {
                // A lane stops at 1.0 and is never advanced again.
                if (p[j] < 1.0f) {
                    // Each tick adds base × curve / RACE_TICKS, so a lane at base 1.0 whose curve
                    // averages 1.0 reaches the line after about RACE_TICKS ticks. For example,
                    // base 0.95 with a curve value of 1.2 adds 0.0095.
                    p[j] = Math.min(1.0f, p[j] + state.baseVelocity.get(j) * state.velocityCurves.get(j)[Math.min(i, RACE_TICKS - 1)] / RACE_TICKS);
                }
            }
            System.arraycopy(p, 0, t[i + 1], 0, n);
            // winTick records the first row in which the winner reached 1.0; the other lanes may
            // hold any value in that row.
            if (winTick < 0 && state.winnerDisplayIndex >= 0 && state.winnerDisplayIndex < n
                    && p[state.winnerDisplayIndex] >= 1.0f) {
                winTick = i + 1;
            }
        }
        if (winTick < 0) {  // safety net: the winner never reached the line in time
            // Forcing the winner to 1.0 in the last row keeps progress and crossU consistent with
            // a winner that finishes at winTick.
            winTick = TRACK_TICKS;
            if (state.winnerDisplayIndex >= 0 && state.winnerDisplayIndex < n) t[TRACK_TICKS][state.winnerDisplayIndex] = 1.0f;
        }
        state.track = t;
        state.winTick = winTick;
    }

    /**
     * Simplified velocity curve generation that favours the winner.
     */
    private static void preCalculateRace(RaceState state, Random rng) {
        int count = state.affixes.size();

        state.baseVelocity.clear();
        state.velocityCurves.clear();
        state.mode.clear();

        // Step 1: Assign base velocities
        for (int i = 0; i < count; i++) {
            if (i == state.winnerDisplayIndex) {
                // Winner runs at the full base velocity
                state.baseVelocity.add(WINNER_BASE_VELOCITY);
            } else {
                // Non-winners are slightly slower (0.90-0.99)
                float base = NON_WINNER_MIN_VELOCITY + rng.nextFloat() * (NON_WINNER_MAX_VELOCITY - NON_WINNER_MIN_VELOCITY);
                state.baseVelocity.add(base);
            }
        }

        // Step 2: Assign modes to all horses (including winner)
        for (int i = 0; i < count; i++) {
            // Every lane, the winner included, gets one of the six modes uniformly. These draws
            // come after all the base velocities, and that order is part of the seeded sequence.
            state.mode.add(MODE_SPRINTER + rng.nextInt(6));
        }

        // Step 3: Generate velocity curves
        for (int i = 0; i < count; i++) {
            // Curves are generated in display order, so a SHADOW lane copies the winner's curve
            // only when the winner's row comes earlier; otherwise it falls back to DRAMA.
            float[] curve = generateVelocityCurve(state.mode.get(i), i, state, rng);
            state.velocityCurves.add(curve);
        }
    }

    /**
     * Generates a velocity curve based on the assigned mode.
     */
    private static float[] generateVelocityCurve(int mode, int horseIndex, RaceState state, Random rng) {
        float[] curve = new float[RACE_TICKS];
        // The default branch is reached only for modes outside 1 to 6, which preCalculateRace
        // never assigns.
        switch (mode) {
            case MODE_SPRINTER:
                generateSprinterCurve(curve, rng);
                break;
            case MODE_CLOSER:
                generateCloserCurve(curve, rng);
                break;
            case MODE_CHAOTIC:
                generateChaoticCurve(curve, rng);
                break;
            case MODE_SHADOW:
                generateShadowCurve(curve, horseIndex, state, rng);
                break;
            case MODE_DRAMA:
                generateDramaCurve(curve, rng);
                break;
            case MODE_WILD:
                generateWildCurve(curve, rng);
                break;
            default:
                generateSprinterCurve(curve, rng);
        }
        return curve;
    }

    /**
     * SPRINTER: Starts fast (1.2-1.5x), ends slow (0.5-0.8x)
     */
    private static void generateSprinterCurve(float[] curve, Random rng) {
        // endMult mirrors startMult around 1.0, so the straight line averages 1.0: a start of 1.3
        // gives an end of 0.7, and tick 60 sits at 1.0.
        float startMult = 1.2f + rng.nextFloat() * 0.3f;
        float endMult = 2.0f - startMult;

        for (int i = 0; i < RACE_TICKS; i++) {
            float k = (float) i / RACE_TICKS;
            curve[i] = startMult + k * (endMult - startMult);
        }
    }

    /**
     * CLOSER: Starts slow (0.5-0.7x), accelerates (1.3-1.5x), then eases off
     */
    private static void generateCloserCurve(float[] curve, Random rng) {
        float startMult = 0.5f + rng.nextFloat() * 0.2f;
        float accelMult = 1.3f + rng.nextFloat() * 0.2f;
        // Solve from integral: 0.3*startMult + 0.5*accelMult + 0.2*endMult = 1.0
        float endMult = (1.0f - 0.3f * startMult - 0.5f * accelMult) / 0.2f;
        // The solved end is clamped to [0.3, 1.2]. For example, start 0.6 and peak 1.4 give (1 −
        // 0.18 − 0.7) / 0.2 = 0.6, which is inside the range.
        endMult = Math.max(0.3f, Math.min(1.2f, endMult));

        for (int i = 0; i < RACE_TICKS; i++) {
            float k = (float) i / RACE_TICKS;
            // The curve rises linearly to accelMult at 60% of the race, then moves linearly to
            // endMult.
            if (k < 0.6f) {
                curve[i] = startMult + (k / 0.6f) * (accelMult - startMult);
            } else {
                curve[i] = accelMult + ((k - 0.6f) / 0.4f) * (endMult - accelMult);
            }
        }
    }

    /**
     * CHAOTIC: Erratic velocity with random changes
     */
    private static void generateChaoticCurve(float[] curve, Random rng) {
        int maxAttempts = 100;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            // nextInt(5) gives 6 to 10 segments, that is 5 to 9 boundaries between 0 and 1.
            int numSegments = 5 + rng.nextInt(5) + 1; // 5 to 9 interior points
            float[] positions = new float[numSegments + 1];

            positions[0] = 0.0f;
            positions[numSegments] = 1.0f;
            // Random boundaries stay below 0.83, so after sorting 0.85 remains the second-to-last
            // position and the final segment is always 0.15 long.
            positions[numSegments - 1] = 0.85f; // The last segment starts at 0.85

            // Generate interior positions, leaving room for the guaranteed segment
            for (int i = 1; i < numSegments - 1; i++) {
                positions[i] = 0.08f + rng.nextFloat() * 0.75f; // [0.08, 0.83]
            }
            Arrays.sort(positions);

            float[] durFrac = new float[numSegments];
            for (int i = 0; i < numSegments; i++) {
                durFrac[i] = positions[i + 1] - positions[i];
            }

            float[] mults = new float[numSegments];
            float integralStart = 0.0f;
            for (int i = 0; i < numSegments - 1; i++) {
                mults[i] = 0.6f + rng.nextFloat() * 0.8f; // 0.6-1.4x
                integralStart += durFrac[i] * mults[i];
            }

            // Solve the guaranteed segment
            float lastMult = (1.0f - integralStart) / durFrac[numSegments - 1];
            // The last multiplier is solved so that the step curve's area, the sum of duration ×
            // multiplier, equals 1.0. If the earlier segments sum to 0.85 it is 0.15 / 0.15 = 1.0,
            // but a sum of 0.7 would need 2.0, so that attempt is redrawn.
            if (lastMult >= MIN_MULTIPLIER && lastMult <= MAX_MULTIPLIER) {
                mults[numSegments - 1] = lastMult;

                for (int i = 0; i < RACE_TICKS; i++) {
                    float k = (float) i / RACE_TICKS;
                    // Each sample takes the multiplier of the segment containing its fraction of
                    // the race, which gives a step curve.
                    int seg = findChunk(k, positions);
                    curve[i] = mults[seg];
                }
                return;
            }
        }
        // Fallback: safe curve
        generateSprinterCurve(curve, rng);
    }

    /**
     * Returns the segment i with positions[i] ≤ pos < positions[i + 1], or the last segment when
     * none matches; the loop never returns a zero-length segment left by equal positions.
     */
    private static int findChunk(float pos, float[] positions) {
        for (int i = 0; i < positions.length - 1; i++) {
            if (pos >= positions[i] && pos < positions[i + 1]) return i;
        }
        return positions.length - 2;
    }

    /**
     * SHADOW: Follows the winner's curve, a little ahead early and a little behind late
     */
    private static void generateShadowCurve(float[] curve, int horseIndex, RaceState state, Random rng) {
        // If this is the winner, generate a normal curve to avoid circular dependency
        if (state.winnerDisplayIndex == horseIndex ||
            state.winnerDisplayIndex < 0 || state.winnerDisplayIndex >= state.velocityCurves.size()) {
            // Winner or winner curve not available - use DRAMA as fallback
            generateDramaCurve(curve, rng);
            // The winner itself, an unknown winner, or a winner whose curve is not yet built all
            // get a DRAMA curve instead.
            return;
        }

        // Safety: if winner curve isn't generated yet, fall back to DRAMA
        if (state.velocityCurves.size() <= state.winnerDisplayIndex) {
            generateDramaCurve(curve, rng);
            return;
        }

        // Reaching here means the winner's curve already exists, which happens when the winner's
        // row precedes this one.
        float[] winnerCurve = state.velocityCurves.get(state.winnerDisplayIndex);

        // Scale the winner's curve from (1 + strength) down to (1 - strength)
        float inversionStrength = 0.08f + rng.nextFloat() * 0.07f; // 8-15%

        for (int i = 0; i < RACE_TICKS; i++) {
            float k = (float) i / RACE_TICKS;
            // The factor slides linearly from 1 + s at the start to about 1 − s at the end. With s
            // = 0.1 it is 1.1 at tick 0, 1.0 at tick 60 and about 0.90 at tick 119, and the result
            // is then clamped to [0.5, 1.5].
            float factor = 1.0f + inversionStrength - (2 * inversionStrength * k);
            curve[i] = winnerCurve[i] * factor;
            curve[i] = Math.max(MIN_MULTIPLIER, Math.min(MAX_MULTIPLIER, curve[i])); // Clamp to limits
        }
    }

    /**
     * DRAMA: Leader -> slowdown -> sprint to the finish
     */
    private static void generateDramaCurve(float[] curve, Random rng) {
        float leaderMult = 1.25f + rng.nextFloat() * 0.15f;      // 1.25-1.40x
        float sprintMult = 0.7f + rng.nextFloat() * 0.15f;       // 0.70-0.85x

        float leaderPhaseEnd = 0.15f + rng.nextFloat() * 0.15f;  // 15-30%
        float slowdownEnd = 0.65f + rng.nextFloat() * 0.15f;     // 65-80%

        // Solve from integral: leaderPhaseEnd*(1+leaderMult)/2 + (slowdownEnd-leaderPhaseEnd)*(leaderMult+sprintMult)/2 + (1-slowdownEnd)*(sprintMult+endMult)/2 = 1.0
        float endMult = 1.0f - leaderPhaseEnd * (1.0f + leaderMult) / 2.0f - (slowdownEnd - leaderPhaseEnd) * (leaderMult + sprintMult) / 2.0f;
        // The first two phases are trapezoids whose area is subtracted from 1.0, and the third
        // trapezoid's end height is solved from what remains. For example, leader 1.3 and sprint
        // 0.8 with phases ending at 0.2 and 0.7 leave 0.245, which gives 2 × 0.245 / 0.3 − 0.8 ≈
        // 0.83 before clamping.
        endMult = 2.0f * endMult / (1.0f - slowdownEnd) - sprintMult;
        endMult = Math.max(MIN_MULTIPLIER, Math.min(MAX_MULTIPLIER, endMult));

        for (int i = 0; i < RACE_TICKS; i++) {
            float k = (float) i / RACE_TICKS;
            if (k < leaderPhaseEnd) {
                // Phase 1: take the lead
                curve[i] = 1.0f + (k / leaderPhaseEnd) * (leaderMult - 1.0f);
            } else if (k < slowdownEnd) {
                // Phase 2: slowdown
                float progress = (k - leaderPhaseEnd) / (slowdownEnd - leaderPhaseEnd);
                // The curve falls linearly from the leader speed to the sprint speed across the
                // middle phase.
                curve[i] = leaderMult + progress * (sprintMult - leaderMult);
            } else {
                // Phase 3: final sprint
                float progress = (k - slowdownEnd) / (1.0f - slowdownEnd);
                curve[i] = sprintMult + progress * (endMult - sprintMult);
            }
        }
    }

    /**
     * WILD: Extreme erratic behavior with aggressive wild changes
     */
    private static void generateWildCurve(float[] curve, Random rng) {
        int maxAttempts = 200;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            int numSegments = 3 + rng.nextInt(4) + 1; // 3 to 6 interior points (fewer, more intense)
            float[] positions = new float[numSegments + 1];

            positions[0] = 0.0f;
            positions[numSegments] = 1.0f;
            positions[numSegments - 1] = 0.70f; // Cap the last segment

            // Generate interior positions aggressively
            for (int i = 1; i < numSegments - 1; i++) {
                positions[i] = 0.1f + rng.nextFloat() * 0.58f; // [0.1, 0.68]
            }
            Arrays.sort(positions);

            float[] durFrac = new float[numSegments];
            for (int i = 0; i < numSegments; i++) {
                durFrac[i] = positions[i + 1] - positions[i];
            }

            float[] mults = new float[numSegments];
            float integralStart = 0.0f;
            for (int i = 0; i < numSegments - 1; i++) {
                // Much wider range
                mults[i] = 0.2f + rng.nextFloat() * 2.8f; // 0.2x to 3.0x
                integralStart += durFrac[i] * mults[i];
            }

            // Solve the guaranteed segment
            float lastMult = (1.0f - integralStart) / durFrac[numSegments - 1];

            // Accept only if the last multiplier is within range (0.1-3.5x)
            if (lastMult >= 0.1f && lastMult <= 3.5f) {
                mults[numSegments - 1] = lastMult;

                for (int i = 0; i < RACE_TICKS; i++) {
                    float k = (float) i / RACE_TICKS;
                    int seg = findChunk(k, positions);
                    curve[i] = mults[seg];
                }
                return;
            }
        }

        // Fallback: use the CHAOTIC curve (still wild, but more controlled)
        generateChaoticCurve(curve, rng);
    }

    // ==================== Race shape at time u ====================
    // One clock drives the race: the pre-simulated track, the strike, the finale.

    private static float raceTime(RaceState state, float u) {
        // Maps the wall clock u to a fractional track tick in three phases, so the winner crosses
        // at winU whatever its simulated winTick.
        float t = u - state.raceStart;
        if (t <= 0.0f || state.winTick < 0) return 0.0f;
        if (t <= state.fast) return FAST_COVER * t / state.fast;                         // straight shot
        // With winTick 120, the slow phase covers the last 22 track ticks in 32 wall ticks:
        // raceStart 3 and fast 115 give 98 at u = 118, 109 at u = 134 and 120 at winU = 150.
        float slowMax = Math.max(0.0f, state.winTick - FAST_COVER);                     // remaining track ticks up to the winner's finish
        // After the slow phase, track time runs one tick per wall tick.
        return FAST_COVER + Math.min(1.0f, (t - state.fast) / SLOW) * slowMax
                + Math.max(0.0f, t - state.fast - SLOW);
    }

    /**
     * The wall-clock moment the winner crosses, at the end of the slow phase: 150 for a race
     * started at tick 3.
     */
    private static float winU(RaceState state) { return state.raceStart + state.fast + SLOW; }
    /**
     * Returns 0 before the slow phase, ramps to 1 over its first 6 ticks and falls back to 0 over
     * the 4 ticks after it ends; the lane-head chip and the spark drift use it.
     */
    private static float slow(RaceState state, float u) {
        float t = u - state.raceStart - state.fast;
        return RaceInk.clamp01(t / 6.0f) * (1.0f - RaceInk.clamp01((t - SLOW) / 4.0f)); // ramps in during the slow phase, out at its end
    }

    /**
     * Lane count of the track, or 0 while the track is null, which makes progress return 0 and
     * crossU never arrive.
     */
    private static int rows(RaceState state) { return state.track == null ? 0 : state.track[0].length; }
    private static float progress(RaceState state, int j, float u) {
        if (j >= rows(state)) return 0.0f;
        float winU = winU(state);
        if (u <= winU) {
            float rt = raceTime(state, u);
            int i = (int) rt;
            float f = rt - i;
            // Interpolates between the two track rows around the fractional track tick, clamped to
            // the last row.
            float p0 = state.track[Math.min(i, TRACK_TICKS)][j];
            float p1 = state.track[Math.min(i + 1, TRACK_TICKS)][j];
            return p0 + (p1 - p0) * f;
        }
        // After winU the winner stays at 1.0, and every other lane holds its position at winTick
        // and then catches up. A lane at 0.9 starts moving at winU + 8 and reaches 1.0 at winU +
        // 10.
        if (j == state.winnerDisplayIndex) return 1.0f;
        return Math.min(1.0f, state.track[state.winTick][j]
                + BOOST * Math.max(0.0f, u - winU - BOOST_WAIT));  // finish in a single catch-up
    }

    // When each lane crossed the line: the winner just did, the pack follows after the wait.
    private static float crossU(RaceState state, int j) {
        // Solves the same catch-up for its end time, winU + BOOST_WAIT + (1 − p) / BOOST, so p =
        // 0.9 crosses at winU + 10 and p = 0.5 at winU + 18.
        if (j >= rows(state)) return Float.MAX_VALUE;
        float winU = winU(state);
        if (j == state.winnerDisplayIndex) return winU;
        return winU + BOOST_WAIT + (1.0f - state.track[state.winTick][j]) / BOOST;
    }

    /**
     * The latest crossing of any lane, and never earlier than the winner's.
     */
    private static float lastCrossU(RaceState state) {
        float end = winU(state);
        for (int j = 0; j < rows(state); j++) end = Math.max(end, crossU(state, j));
        return end;
    }

    /**
     * At least 22 ticks after the win and 8 after the last lane. With winU at 150 and the slowest
     * lane at 0.5, which crosses at 168, this is max(172, 176) = 176.
     */
    private static float settleU(RaceState state) {
        return Math.max(winU(state) + SETTLE_AFTER_WIN, lastCrossU(state) + 8.0f);
    }

    /**
     * The race ends at clock 190 or 18 ticks after settling, whichever is later; a settle at 176
     * gives 194.
     */
    private static float endU(RaceState state) {
        return Math.max(190.0f, settleU(state) + 18.0f);
    }
    /**
     * Reads the curve entry at the current whole track tick, clamped to the curve's last entry; a
     * lane without a curve reads as 1.0.
     */
    private static float speed(RaceState state, int j, float u) {
        return j >= state.velocityCurves.size() ? 1.0f : state.velocityCurves.get(j)[Math.min((int) raceTime(state, u), RACE_TICKS - 1)];
    }

    /**
     * Speed is clamped to [0.5, 1.5] and shifted to a 0–1 blend, so a speed of 1.0 lands halfway;
     * the mask keeps only the RGB bytes.
     */
    private static int color(RaceState state, int j, float u) { // speed heat: slow lanes cyan, fast ones violet
        return InfusionVisuals.lerpColor(0xFF00FFDD, 0xFFBB55FF, Math.min(1.5f, Math.max(0.5f, speed(state, j, u))) - 0.5f) & 0xFFFFFF;
    }

    /** Deterministic hash noise (no shared RNG, so particles reproduce frame-perfect). */
    private static float hrand(int salt, int a, int k) {
        // Mixes the three inputs into 64 bits and returns the top 24 bits scaled into [0, 1), so
        // the same salt, lane and tick give the same value on every frame.
        long h = salt * 0x9E3779B97F4A7C15L + a * 0xC2B2AE3D27D4EB4FL + k * 1609587929392839161L;
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return ((h ^ (h >>> 33)) >>> 40) / (float) (1 << 24);
    }

    // ==================== Per-tick Update ====================

    public static UpdateResult update(RaceState state) {
        UpdateResult result = new UpdateResult();

        // In the idle state nothing happens and the clock stops.
        if (state.state == State.IDLE) return result;
        // The clock counts even before the winner is known, and the NO_ANSWER timeout relies on
        // that.
        state.clock++;

        if (state.track == null) {
            if (state.clock > NO_ANSWER) state.reset(); // no winner arrived in time
            return result;
        }

        // PROGRESS_25 fires once the track time reaches 42 ticks; it is checked against the
        // whole-tick clock.
        if (state.progressSoundsPlayed < 1 && raceTime(state, state.clock) >= 42.0f) {
            result.sounds.add(SoundAction.PROGRESS_25);
            state.progressSoundsPlayed = 1;
        }
        // WINNER fires on the first tick at or after winU, the same moment the winner's lane
        // crosses.
        if (!state.winnerSounded && state.clock >= winU(state)) {
            result.sounds.add(SoundAction.WINNER);
            state.winnerSounded = true;
        }
        // At endU the state goes idle, which stops the live drawing; the snapshot fields are kept
        // until the next reset.
        if (state.clock >= endU(state)) {
            result.shouldSendFinishPacket = true;
            result.levelRevealed = true;
            state.state = State.IDLE;
            state.justFinished = true;
        }
        return result;
    }

    // ==================== Single Source of Truth: Layout ====================
    // Identical proportions and vertical rhythm for the live and settled variants.

    private record Rows(float sf, int step, int h, int body, int pad, float ts, float bs, int off) {
        /**
         * Derives all row metrics from the row count. With 3 rows, step is 10 and off is (40 − 30)
         * / 2 = 5; with 6 rows, sf is 0.667, step is 6 and off is 2, which centres the rows in a
         * 40-pixel column.
         */
        static Rows of(int n) {
            float sf = getScaleFactor(n);
            int step = (int) (10.0f * sf);
            int h = (int) (10.0f * sf);
            // body leaves 2 pixels between lanes, and ts and bs are the text and bonus scales.
            return new Rows(sf, step, h, h - 2, (int) (1.0f * sf), 0.68f * sf, 0.6f * sf,
                    Math.max(0, (40 - n * step) / 2));
        }
        int rowY(int contentY, int i) { return contentY + 2 + off + i * step; }
        float y(int rowY, float k8) { return rowY + body * k8 / 8.0f; } // height in eighths of the lane
    }

    /**
     * The first parameter is the left edge of the 84-pixel track box, and callers pass treeX; slot
     * 0 sits 78 pixels in and each further slot is 5 pixels further left.
     */
    private static float markX(int panelX, int star) {
        return panelX + 84 - MARK_IN - MARK_STEP * star;
    }
    /**
     * Width kept free on the right for the star column so that centred text does not overlap it: 3
     * stars reserve (9 + 10) × sf = 19 pixels at scale 1.
     */
    private static float reserveFor(int stars, float sf) {
        return stars <= 0 ? 0 : (9 + MARK_STEP * (stars - 1)) * sf;
    }
    /**
     * Finds the fresh value for a row by originalIndex, and falls back to ifMissing when the row
     * is gone.
     */
    private static double newRaw(List<InfusionTableScreenHandler.AffixDisplayData> fresh, int originalIndex, double ifMissing) {
        for (InfusionTableScreenHandler.AffixDisplayData a : fresh) if (a.originalIndex() == originalIndex) return a.rawValue();
        return ifMissing;
    }

    // ==================== Rendering: Item Light ====================

    public static void drawItemLight(GuiGraphicsExtractor g, RaceState state, float cx, float cy, float n, float pt) {
        if (!state.isActive()) return;
        float u = state.clock + pt;
        float salt = n * 10.0f + pt;
        // win is negative both before the winner crosses and while there is no track, and both
        // cases get the cyan breathing glow; from 30 ticks after the crossing, no light is drawn.
        float win = state.track == null ? -1 : u - winU(state);
        // Over 30 ticks the gold radius grows from 9 to 17 while its alpha falls from 0.45 to 0.
        if (win >= 0 && win < 30.0f) { // gold blaze at the win, fading out
            RaceInk.light(g, cx, cy, 9.0f + 8.0f * (win / 30.0f), GOLD, 0.45f * (1.0f - win / 30.0f));
        } else if (win < 0) {
            RaceInk.light(g, cx, cy, 8.0f, CYAN, 0.2f + 0.08f * (float) Math.sin(salt * 0.5f)); // breathing while racing
        }
    }

    // ==================== Rendering: Shake & Readouts ====================

    public static int shakeX(RaceState state, float pt) {
        float win = shakeK(state, pt);
        return win < 0 ? 0 : Math.round((float) Math.sin(win * 7.1f) * (1.0f - win / 8.0f));
    }
    public static int shakeY(RaceState state, float pt) {
        float win = shakeK(state, pt);
        return win < 0 ? 0 : Math.round((float) Math.cos(win * 5.3f) * (1.0f - win / 8.0f));
    }
    /**
     * Returns the time since the winner crossed while that time is inside [0, 8), and −1
     * otherwise, including before any track exists.
     */
    private static float shakeK(RaceState state, float pt) {
        if (!state.isActive() || state.track == null) return -1;
        float win = state.clock + pt - winU(state);
        return win >= 0 && win < 8.0f ? win : -1;
    }

    /**
     * Keeps showing the pre-race level for the whole race, so the new level appears only after
     * update ends it.
     */
    public static int shownLevel(RaceState state, int fallback) {
        return state.isActive() && state.oldLevel >= 0 ? state.oldLevel : fallback;
    }

    // ==================== Rendering: Affix Track ====================

    public static void drawAffixDisplay(GuiGraphicsExtractor g, RaceState state, List<InfusionTableScreenHandler.AffixDisplayData> current,
                                         List<Integer> serverStars, int selectedStarIndex, ValueFormat fmt,
                                         int panelX, int panelY, int winnerIndex, int redWinnerIndex,
                                         boolean justFinished, float tick, float pt, float thin, Font font) {
        // Race state displays the snapshot stored in state, not the current values
        boolean race = state.isActive() && !state.affixes.isEmpty();
        // While racing, rows come from the snapshot, so their order and count match the lanes even
        // if the current list changes.
        List<InfusionTableScreenHandler.AffixDisplayData> data = race ? state.affixes : current;
        if (data.isEmpty()) return;

        Rows l = Rows.of(data.size());
        int treeX = panelX + InfusionVisuals.AFFIX_DISPLAY_X;
        int boxW = InfusionVisuals.AFFIX_DISPLAY_WIDTH;
        int contentY = panelY + InfusionVisuals.AFFIX_DISPLAY_Y;
        // tick2 is tick scaled by 10 plus the partial tick, and it is the time base for every
        // pulsing effect.
        float tick2 = tick * 10.0f + pt;

        for (int i = 0; i < data.size(); i++) { // track mats, matching the panel's other slot plates
            int rowY = l.rowY(contentY, i);
            ArcaneAnvilVisuals.drawEnchantingSlotBackground(g, panelX + InfusionVisuals.BONUS_DISPLAY_X, rowY - 1, InfusionVisuals.BONUS_DISPLAY_WIDTH, l.h());
            ArcaneAnvilVisuals.drawEnchantingSlotBackground(g, treeX, rowY - 1, boxW, l.h());
        }

        if (race) {
            // A bonus of 50 for this race's winner marks a red win; the flag is refreshed every
            // frame from the caller's values.
            if (state.winnerOriginalIndex >= 0 && winnerIndex == state.winnerOriginalIndex) {
                state.redWin = redWinnerIndex == 50;
            }
            float u = state.clock + pt;
            // Clamping u to endU holds the final frame until the state goes idle.
            if (state.track != null) u = Math.min(u, endU(state)); // freeze on the finish frame
            drawLiveLanes(g, state, l, treeX, contentY, u, tick2, thin);
            drawLiveRows(g, state, l, current, fmt, treeX, panelX + InfusionVisuals.BONUS_DISPLAY_X, contentY, u, tick2, font);
            return;
        }

        // Static representation: shown after a finish and in the idle state
        boolean showBonus = winnerIndex >= 0 && redWinnerIndex > 0 && (!justFinished || state.justFinished);
        // Bonuses appear only with a known winner and a positive bonus; when the caller flags a
        // just-finished race, they also wait until this state has itself finished.
        for (int i = 0; i < data.size(); i++) {
            InfusionTableScreenHandler.AffixDisplayData affix = data.get(i);
            int rowY = l.rowY(contentY, i);
            float firmY = rowY + l.body() / 2.0f;
            boolean won = showBonus && affix.originalIndex() == winnerIndex;

            if (showBonus) {
                finishedLane(g, treeX + 1, treeX + boxW - 1, rowY, l.body(), won ? GOLD : GREEN, thin);
                shine(g, treeX + 1, treeX + boxW - 1, rowY, l.body(), i, won, tick2);
                if (won) goldEdges(g, treeX, rowY, l.body(), 0.5f + 0.2f * (float) Math.sin(tick2 * 0.25f));
            }

            int stars = starAt(serverStars, affix.originalIndex());
            int focus = stars > 0 && affix.originalIndex() == selectedStarIndex ? 1 : 0;
            // A red win is the winner's row with a 50% bonus. The winning row shows redWinnerIndex
            // as its percentage, and every other row shows +10%.
            boolean red = won && redWinnerIndex == 50;

            // Text is centred in the box minus the width of the star column.
            AffixMarkRender.drawCentered(g, font, affix.origin(), affix.formattedValue(), affix.name(), -1, treeX, boxW, reserveFor(stars, l.sf()), rowY + l.pad(), l.ts(), true);

            float li = firmY - 1.0f;
            // On a winning row a glow sits behind the newest star.
            if (won && stars > 0) {
                int liStar = focus != 0 && !red && stars > 1 ? stars - 2 : stars - 1; // skip a focused last star unless the win was red
                RaceInk.light(g, markX(treeX, liStar), li, 5.0f, red ? RED : GOLD, 0.25f + 0.1f * (float) Math.sin(tick2 * 0.3f));
            }
            for (int s = 0; s < stars; s++) {
                RaceInk.star(g, markX(treeX, s), li, l.sf(), 1.0f, 0.0f, focus != 0 && s == stars - 1);
            }

            if (showBonus) {
                drawBonus(g, font, "+" + (won ? redWinnerIndex : 10) + "%", red ? BONUS_RED : won ? BONUS_GOLD : BONUS_GREEN, panelX + 140, rowY, l, 1.0f);
            }
        }
    }

    /**
     * Draws each lane's progress bar on the single u clock: a lit trail up to the
     * lane head while racing, which turns gold (winner) or green and slides to the
     * end once the lane has crossed, plus the finish lamps at the right edge.
     */
    private static void drawLiveLanes(GuiGraphicsExtractor g, RaceState state, Rows l, int treeX, int contentY,
                                       float u, float tick2, float thin) {
        int gx = treeX + 1, gr = treeX + 84 - 1; // lane endpoints
        float gl = gx + 1.0f, gin = gr - 1.0f;  // range the lane head travels
        // k fades the lanes in over the first 20 clock ticks, end fades the lamps out over the 10
        // ticks after settleU, and lamps combines both.
        float k = RaceInk.clamp01(u / 20.0f);
        float end = state.track == null ? 0 : RaceInk.clamp01((u - settleU(state)) / 10.0f);
        float lamps = k * (1.0f - end);

        for (int j = 0; j < state.affixes.size(); j++) {
            int rowY = l.rowY(contentY, j);
            int h = l.body();
            float laneY = rowY + h / 2.0f;
            float cross = crossU(state, j);
            // end0 is the lane head's x position, mapping progress 0–1 onto the travel range.
            float end0 = gl + (gin - gl) * progress(state, j, u);
            int col;
            float a;
            float c;
            if (u < cross) {
                col = color(state, j, u);
                a = k;
                c = 0.0f;
            } else { // crossed: blend to the finish colour and slide to the end
                // After crossing, over 5 ticks the colour blends from the lane's last racing
                // colour to gold or green, and the head slides to the right edge so the trail
                // fills the lane; at c = 1 this matches finishedLane.
                c = RaceInk.clamp01((u - cross) / 5.0f);
                col = RaceInk.mix(color(state, j, cross - 0.01f), j == state.winnerDisplayIndex ? GOLD : GREEN, c);
                a = 1.0f;
                end0 += (gr - end0) * c;
            }
            // Nothing is drawn while the head is within 0.3 pixels of the start.
            if (a > 0.0f && Math.abs(end0 - gx) > 0.3f) {
                RaceInk.rect(g, gx, rowY, end0, rowY + h, RaceInk.argb(0.74509805f * a, RaceInk.mix(col, DEEP, 0.5f - 0.3f * c)));
                RaceInk.run(g, gx, end0, rowY, rowY + h, col, (0.3f + 0.45f * c) * a, 0.9f * a, 1.3f);
                RaceInk.run(g, Math.max(gx, end0 - 18.0f), end0, rowY, rowY + h, RaceInk.mix(col, WHITE, 0.3f), 0.0f, 0.6f * a, 2.0f);
                RaceInk.run(g, gx, end0, laneY - thin, laneY + thin, RaceInk.mix(col, WHITE, 0.7f), 0.2f, 0.9f * a, 1.2f);
                RaceInk.rect(g, gx, rowY, end0, rowY + thin, RaceInk.argb(0.3529412f * a, RaceInk.mix(col, WHITE, 0.6f)));
                // light pulses travelling along the trail
                if (u < cross) {
                    float len = end0 - gx;
                    // Faster lanes move their pulses faster: dash grows from 1.0 at speed 0.5 to
                    // 2.2 at speed 1.5 and above.
                    float dash = 1.0f + 1.2f * RaceInk.clamp01(speed(state, j, u) - 0.5f);
                    for (int i = 0; i < 3; i++) {
                        // Three pulses a third of a cycle apart wrap along the trail,
                        // phase-shifted per lane by hrand, and each grows brighter as it nears the
                        // head.
                        float t = (u * dash * 0.035f + i / 3.0f + hrand(5, j, 0)) % 1.0f;
                        RaceInk.light(g, gx + len * t, laneY, 3.5f * l.sf(), RaceInk.mix(col, WHITE, 0.5f), 0.35f * t * a);
                    }
                }
            }
            // The sweep starts only after settleU, once end begins rising.
            if (u >= cross && end > 0.0f) {
                shine(g, gx, gr, rowY, h, j, j == state.winnerDisplayIndex, tick2);
            }
            // Finish lamps: brighten as the lane nears the line, flare on crossing
            if (lamps > 0.0f) {
                float fill;
                int cl = GOAL;
                if (u < cross) {
                    // Before crossing, a lamp shimmers and brightens by up to 0.3 as its lane goes
                    // from 80% to 100%.
                    float soon = RaceInk.clamp01((progress(state, j, u) - 0.8f) / 0.2f);
                    fill = (0.34f + 0.08f * (float) Math.sin(tick2 * 0.35f + j * 1.3f) + 0.3f * soon) * lamps;
                } else {
                    float since = u - cross;
                    float wake = RaceInk.clamp01(since / 3.0f);
                    cl = RaceInk.mix(GOAL, j == state.winnerDisplayIndex ? 0xFFCC44 : GREEN, wake);
                    // On crossing, the lamp flares to 0.84 and eases back to 0.34 over 12 ticks,
                    // while its colour turns gold or green over 3 ticks.
                    fill = (0.34f + 0.5f * RaceInk.clamp01(1.0f - since / 12.0f)) * lamps;
                }
                RaceInk.run(g, gr - 6.0f, gr, rowY, rowY + h, cl, 0.0f, fill, 1.8f);
            }
            if (u < cross && a > 0.0f) { // lamp chip at the lane head
                // The chip at the lane head grows and brightens during the slow phase.
                float slowPulse = slow(state, u);
                RaceInk.light(g, end0, laneY, (6.5f + 2.5f * slowPulse) * l.sf(), col, (0.85f + 0.1f * slowPulse) * a);
                RaceInk.rect(g, end0 - 1.0f, l.y(rowY, 1), end0 + 1.0f, l.y(rowY, 7), RaceInk.argb(0.92156863f * a, RaceInk.mix(col, WHITE, 0.7f)));
                RaceInk.rect(g, end0 - thin, l.y(rowY, 2), end0 + thin, l.y(rowY, 6), RaceInk.argb(a, WHITE));
            }
        }
    }

    /**
     * Draws each row's text, stars and bonus during the race, all keyed to that lane's crossing
     * time.
     */
    private static void drawLiveRows(GuiGraphicsExtractor g, RaceState state, Rows l, List<InfusionTableScreenHandler.AffixDisplayData> fresh,
                                      ValueFormat fmt, int treeX, int clipRight, int contentY, float u, float tick2, Font font) {
        // The row text dims while the race runs and comes back once it has settled;
        // stars fade out during the race as well.
        float k = RaceInk.clamp01(u / 20.0f), end = state.track == null ? 0 : RaceInk.clamp01((u - settleU(state)) / 10.0f);
        // ease hides the stars over the first 20 ticks and brings them back after settling, and
        // keep dims the text to 0.6 in between.
        float ease = Math.max(1.0f - k, end);
        float keep = 1.0f - RACE_WORDS_CLEAR * k * (1.0f - end);
        for (int i = 0; i < state.affixes.size(); i++) {
            InfusionTableScreenHandler.AffixDisplayData affix = state.affixes.get(i);
            int rowY = l.rowY(contentY, i);
            int h = l.body();
            float firmY = rowY + h / 2.0f;
            float cross = crossU(state, i);
            boolean crossed = u >= cross;
            boolean won = i == state.winnerDisplayIndex;
            float roll = u - cross;

            double oldRaw = i < state.oldRaw.length ? state.oldRaw[i] : affix.rawValue();
            double shown = oldRaw;
            // Once a lane crosses, its value rolls from the old raw value to the fresh one over 8
            // ticks.
            if (crossed) shown = oldRaw + (newRaw(fresh, affix.originalIndex(), oldRaw) - oldRaw) * RaceInk.easeOut(roll / 8.0f);
            if (won && crossed) { // gold flash over the winner's row, then gold edges
                // The gold flash's alpha falls off quadratically over 14 ticks.
                float warm = RaceInk.clamp01(1.0f - roll / 14.0f);
                if (warm > 0) {
                    RaceInk.rect(g, treeX + 1, rowY, treeX + 84 - 1, rowY + h, RaceInk.argb(0.47058824f * warm * warm, 0xFFFFAA00));
                }
                // The edges stay at 0.7 until settleU, then pulse like the static winner row.
                goldEdges(g, treeX, rowY, h, u >= settleU(state)
                        ? 0.5f + 0.2f * (float) Math.sin(tick2 * 0.25f) : 0.7f);
            }

            int stars = i < state.oldStars.length ? state.oldStars[i] : 0;
            // The focused star is the last star of the row named by oldRed.
            int focus = stars > 0 && affix.originalIndex() == state.oldRed ? 1 : 0;
            // On a non-red win the focused star slides one slot further left, to slot `stars`,
            // between 4 and 16 ticks after crossing; this frees its old slot for the new star that
            // drawRaceOverlay flies in.
            boolean jump = won && crossed && focus != 0 && !state.redWin;

            // The winner reserves room for one extra star from its crossing on, while the other
            // rows shrink their reserve with ease, so their text recentres as the stars fade.
            float reserve = won && crossed ? reserveFor(stars + 1, l.sf()) : reserveFor(stars, l.sf()) * ease;
            String shownText = fmt.format(affix.originalIndex(), shown);
            for (AffixMarkRender.Piece p : AffixMarkRender.layoutCentered(font, affix.origin(), shownText, affix.name(), -1, treeX, 84, reserve, l.ts())) {
                g.pose().pushMatrix();
                g.pose().translate(p.x(), rowY + l.pad());
                g.pose().scale(l.ts(), l.ts());
                g.text(font, p.text(), 0, 0, TextInk.opaque(RaceInk.argb(keep, p.color())), true);
                g.pose().popMatrix();
            }

            for (int s = 0; s < stars; s++) {
                boolean travel = focus != 0 && s == stars - 1;          // the focused star moves one slot on a non-red win
                float px = jump && travel
                        ? markX(treeX, s) + (markX(treeX, stars) - markX(treeX, s)) * RaceInk.easeInOut(RaceInk.clamp01((roll - 4.0f) / 12.0f))
                        : markX(treeX, s);
                RaceInk.star(g, px, firmY - 1.0f, l.sf(), ease, 0.0f, travel);
            }

            if (crossed) {
                // Labels are fixed here: +50% for a red win, +25% for any other win and +10% for
                // the rest, popping in over 5 ticks.
                String bonus = won ? state.redWin ? "+50%" : "+25%" : "+10%";
                drawBonus(g, font, bonus, won ? state.redWin ? BONUS_RED : BONUS_GOLD : BONUS_GREEN, clipRight, rowY, l, RaceInk.clamp01(roll / 5.0f));
            }
        }
    }

    /**
     * Race particles: a launch burst that flies into the lanes, short spark trails
     * behind each lane head, the strike on the winner's lane and a small flash on
     * every other lane as it crosses.
     */
    public static void drawRaceOverlay(GuiGraphicsExtractor g, RaceState state, int panelX, int panelY, float tick, float pt) {
        if (!state.isActive() || state.affixes.isEmpty()) return;
        Rows l = Rows.of(state.affixes.size());
        int treeX = panelX + 56;
        int contentY = panelY + 5;
        int gx = treeX + 1, gr = treeX + 84 - 1;
        float gl = gx + 1.0f, gin = gr - 1.0f;
        float u = state.clock + pt;
        if (state.track != null) u = Math.min(u, endU(state));
        float tick2 = tick * 10.0f + pt;
        // near fades the spark trails in over the first 20 ticks.
        float near = RaceInk.clamp01(u / 20.0f);

        // launch burst: sparks rise from below the lanes and curve into the lane heads
        int n = state.affixes.size();
        if (u < 24.0f) {
            // A fixed seed gives the launch sparks the same start points on every frame.
            Random prng = new Random(3L);
            for (int i = 0; i < 40; i++) {
                // Spark i launches at 0.3 × i ticks and flies for 10 ticks, so the 40 sparks leave
                // over 12 ticks. All three random values are drawn before the skip, which keeps
                // each spark's values fixed whether or not earlier sparks are drawn.
                float letter = i * 12.0f / 40;
                float ax = panelX + 37 + 10 + prng.nextFloat() * 79.76f;
                float ay = panelY + 52 + 1 + prng.nextFloat() * 4.0f;
                float dir = prng.nextFloat() * 2.0f - 1.0f;
                float s = u - letter;
                if (s < 0 || s >= 10.0f) continue;
                float t = s / 10.0f;
                float e = RaceInk.easeInOut(t), arc = (float) Math.sin(t * Math.PI);
                // Sparks cycle over the lanes and home on each lane's current head, lifting up to
                // 9 pixels along a sine arc.
                int j = i % n;
                float tx = gl + (gin - gl) * progress(state, j, u);
                float ty = l.rowY(contentY, j) + l.body() / 2.0f;
                float px = ax + (tx - ax) * e + dir * 5.0f * arc;
                float py = ay + (ty - ay) * e - 9.0f * arc;
                RaceInk.light(g, px, py, 2.2f, CYAN, 0.35f * arc);
                RaceInk.spark(g, px, py, 1.0f, t > 0.8f ? WHITE : CYAN, 0.85f * arc + 0.15f);
            }
        }

        for (int j = 0; j < n; j++) {
            float laneY = l.rowY(contentY, j) + l.body() / 2.0f;
            if (state.track != null) {
                float cross = crossU(state, j);
                if (u < cross) {
                    int col = color(state, j, u);
                    float slowPulse = slow(state, u);
                    // For each of the last 10 whole ticks, a spark sits where the head was at that
                    // tick and drifts left with age; ticks before the race start are skipped.
                    for (int i = (int) u - 10; i <= (int) u; i++) { // sparks left behind over the last ticks
                        float age = u - i;
                        if (age < 0 || age >= 10.0f || i < state.raceStart) continue;
                        if (hrand(1, j, i) < 0.45f) continue;           // ~half survive: sparse tail
                        float sdx = gl + (gin - gl) * progress(state, j, i);
                        // The drift is halved at the peak of the slow phase.
                        float dis = (0.5f + hrand(2, j, i) * 0.9f) * (1.0f - 0.5f * slowPulse);
                        RaceInk.spark(g, sdx - dis * age, laneY + (hrand(3, j, i) - 0.5f) * 0.7f * age,
                                0.7f, hrand(4, j, i) < 0.3f ? WHITE : col, 0.8f * (1.0f - age / 10.0f) * near);
                    }
                } else {
                    float since = u - cross;
                    float landZone = gr - 2.0f;
                    if (j == state.winnerDisplayIndex) { // strike on the winner's lane
                        strike(g, landZone, laneY, since);
                        // a new star flies from the lane end into its slot in the star column
                        int oldStar = j < state.oldStars.length ? state.oldStars[j] : 0;
                        // The new star's slot is oldStar, or oldStar − 1 when the focused star
                        // moves away on a non-red win, which matches drawLiveRows.
                        float starX = markX(treeX, oldStar > 0 && state.affixes.get(j).originalIndex()
                                == state.oldRed && !state.redWin ? oldStar - 1 : oldStar);
                        // The star flies between 4 and 16 ticks after the crossing, trailed by
                        // three fainter copies 0.9, 1.8 and 2.7 ticks behind.
                        float fk = RaceInk.clamp01((since - 4.0f) / 12.0f);
                        float sx = landZone + (starX - landZone) * RaceInk.easeInOut(fk);
                        float sy = laneY - 1.0f;
                        if (fk > 0.0f && fk < 1.0f) {
                            for (int r = 3; r >= 1; r--) {
                                RaceInk.star(g, landZone + (starX - landZone) * RaceInk.easeInOut(
                                                RaceInk.clamp01((since - r * 0.9f - 4.0f) / 12.0f)),
                                        sy, l.sf(), 0.22f / r, 0.0f, state.redWin);
                            }
                        }
                        RaceInk.light(g, sx, sy, 5.0f + 2.0f * (float) Math.sin(fk * Math.PI),
                                state.redWin ? RED : GOLD, 0.25f + 0.1f * (float) Math.sin(tick2 * 0.3f));
                        RaceInk.star(g, sx, sy, l.sf() * (1.0f + 1.29f               // the star shrinks from 2.29x to its normal size
                                        * (1.0f - RaceInk.easeOut(since / 5.0f))),
                                1.0f, RaceInk.clamp01(1.0f - since / 6.0f), state.redWin);
                    } else if (since < 10.0f) { // short green flash as another lane crosses
                        RaceInk.light(g, landZone, laneY, 6.0f, GREEN, 0.55f * (1.0f - since / 10.0f));
                        RaceInk.ring(g, landZone, laneY, 2.0f + 7.0f * RaceInk.easeOut(since / 10.0f), 1.0f, GREEN, 0.8f * (1.0f - since / 10.0f));
                    }
                }
            }
        }
    }

    private static void strike(GuiGraphicsExtractor g, float x, float y, float since) {
        // The layers are timed from the crossing: glow for 14 ticks, gold ring for 12, white ring
        // for 7 and sparks for 16; nothing is drawn before it.
        if (since < 0) return;
        if (since < 14.0f) RaceInk.light(g, x, y, 22.0f, 0xFFCC44, 0.6f * (1.0f - since / 14.0f));
        if (since < 12.0f) RaceInk.ring(g, x, y, 2.0f + 16.0f * RaceInk.easeOut(since / 12.0f), 1.0f, 0xFFDD44, 0.9f * (1.0f - since / 12.0f));
        if (since < 7.0f) RaceInk.ring(g, x, y, 1.0f + 9.0f * RaceInk.easeOut(since / 7.0f), 1.0f, WHITE, 0.8f * (1.0f - since / 7.0f));
        if (since < 16.0f) {
            for (int i = 0; i < 10; i++) {
                // Ten sparks spread evenly around the point with sizes cycling 1.6, 2.1 and 2.6;
                // the two smaller sizes are gold, the largest is white, and vertical travel is
                // squashed to 80%.
                double direction = i / 10.0 * Math.PI * 2 + 0.2;
                float size = 1.6f + i % 3 * 0.5f;
                float rise = size * 9.0f * RaceInk.easeOut(since / 16.0f);
                RaceInk.spark(g, x + (float) Math.cos(direction) * rise, y + (float) Math.sin(direction) * rise * 0.8f, 1.0f,
                        size < 2.3f ? 0xFFDD44 : WHITE, 1.0f - since / 16.0f);
            }
        }
    }

    /** Fully lit lane for a finished row. */
    private static void finishedLane(GuiGraphicsExtractor g, float gx, float gr, int rowY, int h, int col, float thin) {
        float laneY = rowY + h / 2.0f;
        RaceInk.rect(g, gx, rowY, gr, rowY + h, RaceInk.argb(0.74509805f, RaceInk.mix(col, DEEP, 0.2f)));
        RaceInk.run(g, gx, gr, rowY, rowY + h, col, 0.75f, 0.9f, 1.3f);
        RaceInk.run(g, gr - 18.0f, gr, rowY, rowY + h, RaceInk.mix(col, WHITE, 0.3f), 0.0f, 0.6f, 2.0f);
        RaceInk.run(g, gx, gr, laneY - thin, laneY + thin, RaceInk.mix(col, WHITE, 0.7f), 0.2f, 0.9f, 1.2f);
        RaceInk.rect(g, gx, rowY, gr, rowY + thin, RaceInk.argb(0.3529412f, RaceInk.mix(col, WHITE, 0.6f)));
    }

    /** Periodic light sweep across a finished lane; brighter and more frequent on the winner's row. */
    private static void shine(GuiGraphicsExtractor g, float gx, float gr, int rowY, int h, int j, boolean won, float tick) {
        // The winner's sweep repeats every 60 ticks and is visible for 45% of that (27 ticks);
        // other lanes repeat every 90 ticks and are visible for 40% (36 ticks).
        float period = won ? 60.0f : 90.0f;
        float pass = won ? 0.45f : 0.4f;                     // fraction of the period the sweep is visible
        float intensity = won ? 0.55f : 0.38f;
        int col = won ? 0xFFF8E0 : 0xF4FFEC;
        // Offsetting each lane's phase by 23 ticks keeps the rows from sweeping together.
        float k = (tick + j * 23.0f) % period / period;               // offset per lane
        if (k >= pass) return;
        float e = k / pass;
        // The sweep travels from 8 pixels before the zone to 8 pixels past it, with a sine
        // brightness that peaks mid-lane.
        float midX = gx - 8.0f + (gr - gx + 16.0f) * e;               // travels just past the zone's edges
        float lit = intensity * (float) Math.sin(e * Math.PI);
        // The scissor clips the sweep to the lane and must be disabled again straight after the
        // draw.
        g.enableScissor((int) Math.floor(gx), rowY, (int) Math.ceil(gr), rowY + h);
        RaceInk.run(g, midX - 8.0f, midX, rowY, rowY + h, col, 0.0f, lit, 1.6f);           // two runs meet at midX: peak light
        RaceInk.run(g, midX + 8.0f, midX, rowY, rowY + h, col, 0.0f, lit, 1.6f);
        g.disableScissor();
    }

    /** Gold rules above and below the winner's lane. */
    private static void goldEdges(GuiGraphicsExtractor g, int treeX, int rowY, int h, float line) {
        // One-pixel lines just above and below the lane, across the 84-pixel box.
        int gold = RaceInk.argb(line, 0xFFFFAA00);
        RaceInk.rect(g, treeX, rowY - 1, treeX + 84, rowY, gold);
        RaceInk.rect(g, treeX, rowY + h, treeX + 84, rowY + h + 1, gold);
    }

    /**
     * rise runs from 0 to 1 after crossing. At 1 the text sits at the bonus scale, centred in a
     * 20-pixel column that starts at clipRight.
     */
    private static void drawBonus(GuiGraphicsExtractor g, Font font, String bonus, int col, int clipRight, int rowY, Rows l, float rise) {
        if (rise <= 0) return; // hidden until the row has crossed
        float sc = l.bs(); int a = col; float x, y;
        if (rise >= 1.0f) {
            sc = l.bs();
            x = clipRight + (20 - (int) (font.width(bonus) * sc)) / 2;
            y = rowY + l.pad();
        } else {
            // While rising, the text starts at 1.5 times the scale and shrinks as backOut(rise)
            // approaches 1.
            sc = l.bs() * (1.0f + 0.5f * (1.0f - RaceInk.backOut(rise)));
            x = clipRight + (20.0f - font.width(bonus) * sc) / 2.0f;
            // y shifts so that the point 4 scaled units below the text's top stays fixed as the
            // scale changes.
            y = rowY + l.pad() + 4.0f * l.bs() - 4.0f * sc;
            // Alpha reaches full at a third of the rise.
            a = RaceInk.argb(RaceInk.clamp01(rise * 3.0f), col);
        }
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);
        g.text(font, bonus, 0, 0, TextInk.opaque(a), true);
        g.pose().popMatrix();
    }

    // ==================== Scaling ====================

    public static float getScaleFactor(int affixCount) {
        // Up to 4 rows keep full scale; more rows shrink by 4 / n, floored at 0.5 from 8 rows on,
        // so 6 rows give 0.667.
        if (affixCount > 4) {
            return Math.max(0.5f, 4.0f / affixCount);
        }
        return 1.0f;
    }
}
