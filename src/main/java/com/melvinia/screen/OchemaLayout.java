/*
 * Fixed pixel layout of the Ochema background: a 6 px frame around two openings separated by an 8
 * px band. The top opening holds the cap columns, slot grid and gauge, and the bottom one holds
 * the player inventory.
 */
package com.melvinia.screen;

public final class OchemaLayout {

	public static final int BAND = 6;

	public static final int BAND_TOP = BAND;

	public static final int BAND_GAP = 8;

	public static final int TOP_H = 82;

	public static final int BOTTOM_H = 92;

	public static final int HOLE_W = 194;

	public static final int BG_W = HOLE_W + 2 * BAND;

	/**
	 * The sizes come to 206 wide and 6+82+8+92+6 = 194 tall.
	 */
	public static final int BG_H = BAND_TOP + TOP_H + BAND_GAP + BOTTOM_H + BAND;

	private OchemaLayout() {}

	/**
	 * Each opening is stored as {x, y, width, height}; the bottom one starts at y 96.
	 */
	public static final int[] HOLE_TOP = { BAND, BAND_TOP, HOLE_W, TOP_H };
	public static final int[] HOLE_BOTTOM = {
		BAND,
		BAND_TOP + TOP_H + BAND_GAP,
		HOLE_W,
		BOTTOM_H
	};

	public static final int CAP_GLYPH_X = HOLE_TOP[0] + 8;
	public static final int CAP_OUT_X = HOLE_TOP[0] + 27;
	public static final int CAP_IN_X = HOLE_TOP[0] + 48;
	public static final int CAP_ROW_ITEMS_Y = HOLE_TOP[1] + 21;
	public static final int CAP_ROW_NUMEN_Y = HOLE_TOP[1] + 43;

	public static final int CAP_SIZE = 18;

	public static final int GRID_X = HOLE_TOP[0] + 87;
	public static final int GRID_Y = HOLE_TOP[1] + 8;

	public static final int GRID_PITCH = 22;

	/**
	 * Adds 3 px inside the 22 px cell; for example, column 2 gives 93+44+3 = 140.
	 */
	public static int slotX(int cPos) { return GRID_X + cPos * GRID_PITCH + 3; }

	public static int slotY(int rPos) { return GRID_Y + rPos * GRID_PITCH + 3; }

	public static final int GAUGE_X = HOLE_TOP[0] + 174;
	public static final int GAUGE_Y = HOLE_TOP[1] + 8;
	public static final int GAUGE_W = 12;

	public static final int GAUGE_H = 66;

	public static final int INV_X = HOLE_BOTTOM[0] + 17;

	public static final int INV_Y = HOLE_BOTTOM[1] + 9;

	/**
	 * The hotbar sits 58 px below the inventory top, which is three 18 px rows plus a 4 px gap,
	 * giving y 163.
	 */
	public static final int HOTBAR_Y = INV_Y + 58;
}
