/*
 * Constants for the fracture ritual and its shade, plus a night-time check. Fracture reads the
 * ring counts and radii, the recall threshold and the tag prefixes. The tag prefixes build entity
 * tags that are parsed back by prefix, so changing them breaks reading existing tags.
 */
package com.melvinia.fracture;

public final class FractureConstants {

    private FractureConstants() {}

    public static final long NIGHT_START = 13000L;
    public static final long NIGHT_END = 23000L;
    /**
     * Wraps the day time into a 24000-tick day and tests the window [13000, 23000). For example,
     * 37500 wraps to 13500 and counts as night, while 23000 does not. A negative input leaves a
     * negative remainder and returns false.
     */
    public static boolean isNight(long dayTime) {
        long t = dayTime % 24000L;
        return t >= NIGHT_START && t < NIGHT_END;
    }


    /**
     * Five initiates on a radius-5 ring are 72° apart.
     */
    public static final int WARLOCK_COUNT = 5;
    public static final double PENTAGRAM_RADIUS = 5.0;

    /**
     * Four zealots plus three acolytes share seven slots on the radius-8 ring, about 51.4° apart.
     */
    public static final int ZEALOT_COUNT = 4;
    public static final int ACOLYTE_COUNT = 3;
    public static final double OUTER_RADIUS = 8.0;
    /**
     * Passed to MobRecall.shouldRecall as the threshold, checked every 5 ticks.
     */
    public static final int DISENGAGE_RECALL_TICKS = 200;
    public static final int GLYPH_DROP_MIN = 1;
    public static final int GLYPH_DROP_MAX = 2;

    public static final int ZEALOT_INK_MIN = 1;
    public static final int ZEALOT_INK_MAX = 2;
    public static final float ZEALOT_CRUDE_CHANCE = 0.25f;
    public static final float ACOLYTE_TOME_CHANCE = 0.12f;

    public static final int SHADE_FRAGMENT_DROP = 1;

    public static final int SHADE_TOME_STEP = 35;
    public static final int SHADE_TOME_MAX = 5;

    public static final double ANNOUNCE_RADIUS = 48.0;
    public static final double FRACTURE_SENSE_RADIUS = 28.0;

    public static final double SHADE_BASE_HEALTH = 34.0;
    public static final double SHADE_HEALTH_GROWTH = 1.033;
    public static final double SHADE_BASE_DAMAGE = 3.0;
    public static final double SHADE_DAMAGE_GROWTH = 1.015;
    public static final double SHADE_SCALE = 1.6;

    public static final double SHADE_KNOCKBACK_RESIST = 0.60;
    public static final int SHADE_XP = 40;


    public static final double SHADE_DRAIN_PER_MOB = 0.3;
    public static final double SHADE_DRAIN_RADIUS = 24.0;
    public static final int SHADE_DRAIN_RECALC_TICKS = 10;
    public static final int SHADE_DRAIN_FX_POINTS = 4;
    public static final int SHADE_DRAIN_FX_INTERVAL = 8;


    public static final int SHADE_TP_COOLDOWN = 200;
    public static final int SHADE_TP_REPOSITION_DELAY = 40;
    public static final int SHADE_DARKNESS_TICKS = 70;
    public static final double SHADE_TP_AWAY_MIN = 6.0;
    public static final double SHADE_TP_AWAY_MAX = 12.0;
    public static final double SHADE_TP_BEHIND_DIST = 2.0;
    public static final int SHADE_TP_INITIAL_DELAY = 60;


    public static final int SHADE_SWAP_COOLDOWN = 100;

    public static final double SHADE_SWAP_MIN_DIST = 5.0;


    public static final int SHADE_SLOW_TICKS = 100;
    public static final int SHADE_SLOW_AMP = 4;

    public static final int SHADE_RETURN_DELAY = 40;
    public static final double SHADE_RETURN_DIST = 4.0;


    /**
     * Added to every cult mob that Fracture spawns.
     */
    public static final String CULT_TAG = "fracture_cult";
    public static final String CULT_NAME = "Cult Initiate";
    public static final String PROPHET_NAME = "The Cursed Prophet";
    public static final String ZEALOT_NAME = "Cult Zealot";
    public static final String ACOLYTE_NAME = "Cult Acolyte";
    public static final String SHADE_NAME = "Shade of the Deceiver";
    /**
     * The role and anchor prefixes both start with "fr_", but neither is a prefix of the other, so
     * the startsWith checks never mix them up.
     */
    public static final String FORCE_TAG_PREFIX = "ff_";
    public static final String ROLE_TAG_PREFIX = "fr_role_";
    public static final String ANCHOR_TAG_PREFIX = "fr_anchor_";
}
