/*
 * Client screen for a panel that the server keeps in sync: kind 0 hands its whole page to
 * VesselPage, and kind 2 draws the ritual panel, a 3D cluster map beside a Reading, Flow or Setup
 * column with a ring strip at its foot. The server's CompoundTag snapshot feeds everything. The
 * constructor and refresh run it through readSnapshot, which rebuilds the flow road, the ring
 * strip and the mark lists, and tick closes the screen once no snapshot has come for 60 ticks.
 * Each frame, renderRitual clears the hit lists and registers rectangles again as it draws, and
 * the mouse, key and scroll handlers test the next input against them. Edits go to the server as
 * PanelPayloads packets, and pending fields show the sent value until a snapshot agrees or 40
 * ticks pass.
 */
package com.melvinia.client.panel;

import com.melvinia.client.BackdropBlur;
import com.melvinia.client.EndBackdrop;
import com.melvinia.client.NumenGauge;
import com.melvinia.client.NumenText;
import com.melvinia.client.UiSound;
import com.melvinia.client.render.GlowLayers;
import com.melvinia.client.render.GuiEntities;
import com.melvinia.client.render.GuiStage;
import com.melvinia.client.render.MarkBlockEntityRenderer;
import com.melvinia.client.render.OrderedGeometry;
import com.melvinia.client.render.RitualEntityRenderer;
import com.melvinia.client.render.StageMaelstrom;
import com.melvinia.client.render.TextInk;
import com.melvinia.config.SettingsManager;
import com.melvinia.core.Kinds;
import com.melvinia.entity.RitualEntity;
import com.melvinia.network.PanelPayloads;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.util.NbtBridge;
import com.melvinia.value.Dial;
import com.melvinia.value.GlyphWrites;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Panel screen: kind 0 draws the vessel page, kind 2 the ritual panel ({@link #renderRitual}). */
public final class SubjectPanelScreen extends Screen {

	/**
	 * Set once in the constructor: 2 runs readSnapshot and renderRitual, 0 draws through
	 * renderStone, and any other value draws only the base screen.
	 */
	private final byte kind;
    /** Latest synced snapshot. */
    /** The panel's current snapshot. */
    /** The latest snapshot the map is drawn from. */
	private CompoundTag snapshot;
    // Map view: orbit centre in world coordinates, zoom, yaw and tilt.
	private double mapVcX = Double.NaN;
	/**
	 * Set together with mapVcX by strip, chip and card clicks, the slide drag, the double-click
	 * and the fit control; mapVcX stays NaN only until drawClusterMap first centres the view.
	 */
	private double mapVcZ;
	/**
	 * NaN means the map has not been laid out yet. drawClusterMap then sets it to the fit zoom, at
	 * least 18, and centres the view; the slide drag and the wheel zoom both ignore the map while
	 * it is NaN.
	 */
	private float mapZoom = Float.NaN;
	/**
	 * Camera distance at which every cluster fits. drawClusterMap recomputes it each frame; the
	 * fit control reads it, and so does the wheel's upper limit of three times this value, at
	 * least 40.
	 */
	private float mapFitZoom = 1.0F;
	/**
	 * Degrees of turn about the vertical axis, changed by 0.6 per pixel of a button-1 drag and
	 * reset to 0 by the fit control.
	 */
	private float mapYaw = 0.0F;
	/**
	 * Pitch in degrees; the button-1 drag keeps it within 8 to 88, and 40 counts as the rest angle
	 * for the fit control's lit state.
	 */
	private float mapTilt = 40.0F;
	/**
	 * Mouse position captured at the start of each frame; over() and the map's hover tests use it
	 * instead of event coordinates, so hover tests see one position for the whole frame.
	 */
	private int lastMouseX;
	private int lastMouseY;
    /** Hover tip for this frame and where it is anchored. */
    // The tip for what the mouse is over.
	private Tip hoverTip = null;
	/** The target under the cursor this frame, used by double-click refocus. */
    /** The position behind the hovered tip. */
	private long hoverGoto = Long.MIN_VALUE;
	/**
	 * Screen anchor for hoverTip. Whichever element sets the tip last in a frame also sets these,
	 * so later writers win.
	 */
	private int hoverX;
	private int hoverY;

	/**
	 * Game time of the latest snapshot, or Long.MIN_VALUE until the first tick that has a level,
	 * which records the time instead of testing it.
	 */
	private long snapshotTick = Long.MIN_VALUE;
	/** At-cradle tab: 0 Reading · 1 Flow · 2 Setup. */
	private int tab = 0;

    // Setup page
	private int setupKind = 0;
    /** Selector kind being edited on the setup tab, or -1. */
	private int setupSelKind = -1;
	/**
	 * Packed BlockPos of the picked setup tile; it only means something while setupSelKind is not
	 * -1.
	 */
	private long setupSelPos = 0L;
	/**
	 * Game time of the latest new pick, which tileChosen uses to fade in the gold ring; the start
	 * value of -99 makes a ring drawn before any pick appear at full strength.
	 */
	private long tileSelAt = -99L;
	/**
	 * tilePressPos, tilePressKind and tilePressAt record the last press of a tile with either
	 * button, and tileHover flashes that tile for three ticks.
	 */
	private long tilePressPos = 0L;
	private long tilePressAt = -99L;
	private int tilePressKind = -1;
	/**
	 * Setup hit list, each entry {x, y, w, h, code, pos}: codes 0 to 3 are tiles, -1 to -3 the
	 * kind tabs, -7 and -8 the glyph halves, and -10 or lower the strip buttons. Cleared every
	 * frame and scanned from last to first on click.
	 */
	private final List<long[]> setupRects = new ArrayList<>();

	/**
	 * One ring of one cluster as the strip shows it. ring is 1-based, awakening is true while the
	 * ring is not yet activated, and me copies the cluster's own flag from the snapshot.
	 */
	private record StripRing(long pos, int ring, boolean awakening, boolean me, String kind, String subject,
			double declared, double bar, String arrives) {
		/**
		 * The id that the seal and the bar label use: the arrives value when it is non-empty,
		 * otherwise the subject.
		 */
		String shown() {
			return arrives.isEmpty() ? subject : arrives;
		}
	}

	/**
	 * Filled by readSnapshot in cluster order, then ring order, so the rings of one cluster stay
	 * next to each other; the bead spacing adds its extra gap only where the position changes.
	 */
	private final List<StripRing> stripRings = new ArrayList<>();
	/**
	 * Strip hit list, each entry {x, y, w, h, index into stripRings, 1 for the big bar or 0 for a
	 * bead}; it is cleared and rebuilt while the foot is drawn.
	 */
	private final List<int[]> stripRects = new ArrayList<>();
	/** The ring picked in the strip, or Long.MIN_VALUE / -1 when none is picked. */
	private long selRingPos = Long.MIN_VALUE;
	/**
	 * Paired with selRingPos; the strip picks the ring that matches both, and falls back to the
	 * first ring when none does.
	 */
	private int selRingIdx = -1;
	/**
	 * Rects of the cap keys from the last Reading draw. Index 2 is the typed field and is never
	 * filled, and all five are nulled at frame start, so keys on a hidden Reading tab are not
	 * live.
	 */
	private final int[][] capBtnRects = new int[5][];
	/** The cap field's rect — a click starts typing a cap, Enter commits. */
	private int[] capFieldR = null;
	/**
	 * True while digits typed on the keyboard go into capTyped; a click in the field turns it on,
	 * and Enter, the cancel key or a click elsewhere on the Reading tab turns it off.
	 */
	private boolean capTyping = false;
	private String capTyped = "";
	/**
	 * capPressAt and capPressBtn draw the last pressed cap key sunk for four ticks after the
	 * click.
	 */
	private long capPressAt = Long.MIN_VALUE;
	private int capPressBtn = -1;
    // The map control currently pressed, or -1.
	private int pressedSeat = -1;
	/**
	 * The cap last sent to the server, shown in place of bankCap until the snapshot matches it or
	 * 40 ticks pass; 0 means nothing is pending.
	 */
	private int pendingCap = 0;
	private long pendingCapAt = 0L;
	/**
	 * Tab rects from PlaqueInk.threeAcross, replaced every ritual frame; the click handler tests
	 * each of them for its own tab.
	 */
	private int[] tabReading;
	private int[] tabFlow;
	private int[] tabSetup;
	/**
	 * Flash on the selected tab: set to 1 when the tab changes and lowered by 0.04 each frame, so
	 * it fades out over 25 frames.
	 */
	private float tabGlow = 0.0F;

	/**
	 * Milliseconds of the last button-1 click on the map, kept for the 260 ms double-click test.
	 */
	private long lastClickAt = 0L;
	/**
	 * Body hit list of {x, y, w, h, packed position, ring or tier} for sigil cards and ties; a
	 * click pans the map there and pulses a ring of that radius.
	 */
	private final List<long[]> sigilCards = new ArrayList<>();
    // A ring that fades out over a while after pulseStart.
	private double pulseX, pulseZ, pulseY, pulseR = -1.0;
	/**
	 * Wall-clock milliseconds when the pulse began. drawClusterMap fades the ring over 1100 ms and
	 * then sets pulseR back to -1.
	 */
	private long pulseStart = 0L;
    /** x, y, w, h, mark pos, kind. */
	private final List<long[]> chipRects = new ArrayList<>();
    // The map position the hover tip points at.
	private long hoverMapPos = Long.MIN_VALUE;
	/**
	 * An item whose vanilla tooltip extractRenderState queues for the next frame and then clears,
	 * so it only shows while something keeps setting it.
	 */
	private ItemStack hoverStack;
	/**
	 * Viewport of the scrolling column, as x, y, w, h. Hit tests on scrolled content need the
	 * mouse inside it, because anything outside is cut off.
	 */
	private int[] bodyRect;
	/**
	 * Thumb hit rect, or null when the content fits and no rail is drawn.
	 */
	private int[] thumbR;
	/**
	 * Offset from the thumb's top where a drag grabbed it; NaN while no drag is in progress, and
	 * mouseReleased resets it.
	 */
	private float thumbGrab = Float.NaN;
    /** The whole rail the scroll thumb rides on. */
	private int[] thumbTrack;
	/**
	 * Where the body scroll is heading; renderRitual clamps it to 0..bodyMaxScroll and moves
	 * bodyScroll 35% of the way toward it each frame.
	 */
	private float bodyScrollTarget = 0f;
	/**
	 * Content height minus viewport height, set after each body draw; 0 when everything fits,
	 * which hides the rail.
	 */
	private int bodyMaxScroll = 0;
	/**
	 * Flow mode: false is Now, true is Real. A change rebuilds the road at once through
	 * buildFlowRoad.
	 */
	private boolean flowReal = false;
	/**
	 * The 60 px Now/Real pane, set by drawFlow and nulled at frame start so a click only hits it
	 * while the Flow tab is drawn.
	 */
	private int[] flowModeR = null;
    /** Open line keys, "stop:slot" or "act:...". */
	private final java.util.Set<String> flowOpenL = new java.util.HashSet<>();
    /** The flow road currently shown. */
	private FlowRoad flowRoad = FlowRoad.EMPTY;
	/** Click targets registered this frame: {rect, id}. */
    /** Hit regions on the flow surface, each an int[] box and its key. */
	private final List<Object[]> flowHits = new ArrayList<>();

	/** Setup glyph size, 2 or 3 (switched by the -7 / -8 buttons). */
	private int glyphHalf = 2;

	/**
	 * The part of the setup column from the kind tabs down to the strip; any click inside it is
	 * consumed, even one that hits nothing.
	 */
	private int[] setupPageBand = null;
	/**
	 * Strip height actually drawn, moved a quarter of the way toward footH each frame; it is
	 * negative until the first frame takes footH outright.
	 */
	private float shownStripH = -1f;
    // The horizontal centre of the device's footprint.
	private double mapCenX;
	/**
	 * mapCenX and mapCenZ are the centre of the device's ground footprint, or the device's block
	 * centre when the snapshot has no footprint; the fit control returns the view here.
	 */
	private double mapCenZ;
    // The bounds of each map control, x y w h.
	private int[] fitBtn;
	/**
	 * Control rects written when the map's control column is drawn; pressedSeat marks which one is
	 * held so it draws pushed.
	 */
	private int[] torchBtn;
	private int[] blurBtn;
    /** Backdrop blur radii the blur control steps through. */
	private static final float[] BLUR_STEPS = {0.0F, 1.0F, 2.0F, 3.0F, 4.0F, 6.0F, 8.0F, 12.0F};
	/**
	 * Static, so the chosen step carries over to later panels; it starts at index 3, a radius of
	 * 3.0.
	 */
	private static int blurIdx = 3;
	/**
	 * Close rect, written by the renderer of either kind every frame and tested by the click
	 * handler.
	 */
	private int[] closeBtn;
	/**
	 * Holds state between VesselPage.render calls for kind 0, including the close rect that
	 * renderStone copies back after each draw.
	 */
	private final VesselPage.State stoneState = new VesselPage.State();
    /** Light levels the stage light control steps through. */
	private static final int[] STAGE_LIGHT = {15, 12, 9, 6, 3, 0};
	/**
	 * Static like blurIdx; index 0 is light level 15, and every click steps down to 0 and then
	 * wraps back to 15.
	 */
	private static int stageLightIdx = 0;
	/**
	 * Fourteen motes, each {x share, start height, rise speed, phase}, filled once by the static
	 * block below.
	 */
	private static final float[][] MOTES = new float[14][4];
	/**
	 * FRAME_E is the side inset and FRAME_T the top and bottom inset of the inner window from the
	 * leaf; FRAME_G is the gap between the map and the column.
	 */
	private static final int FRAME_E = 6;
	private static final int FRAME_T = 6;
	private static final int FRAME_G = 8;
	private static final int TAB_T = 9;
	private static final float FOOT_INK = 0.7F;
	private static final float BAR_INK = 0.55F;
	private static final int ACT_H = 11;
	/**
	 * Size of the pip grid in a stop card's head; drawStop reserves PIP + 2 pixels for it there.
	 */
	private static final int PIP = 9;
    /** Glyphs for the move and reset controls. */
	private static final String[] G_GRIP = {
            ".....#.....", "....###....", "...#.#.#...", ".....#.....", ".#..###..#.", "###.#.#.###",
            ".#..###..#.", ".....#.....", "...#.#.#...", "....###....", ".....#....."};
	/**
	 * Both glyphs are 11 by 11, so glyph() centres them on a 15 px control seat.
	 */
	private static final String[] G_RETICLE = {
            "....###....", "..##.#.##..", ".#...#...#.", ".#.......#.", "#.........#",
            "###..#..###", "#.........#", ".#.......#.", ".#...#...#.", "..##.#.##..", "....###...."};
	private static final float MAP_SHARE = 0.5F;
	private static final int COL_MIN = 187;
	private static final int MAP_MIN = 110;
	private static final int F_MIN = 174;
	/**
	 * When true, each stop card's head reserves room for the pip grid and draws it.
	 */
	private static final boolean FLOW_SHOULDER_PIPS = true;
	/**
	 * When true, a small triangle follows each row name that has a proof, pointing up while the
	 * proof is open.
	 */
	private static final boolean FLOW_DRAWN_MARK = true;
	private static final int F_WIDE = 260;
	/**
	 * Row height in a stop card; stopPlan reserves F_ROW for each born line and each row, and
	 * row() draws inside that band.
	 */
	private static final int F_ROW = 12;
	/**
	 * F_SHOULDER is the x offset of the road's ring centres and F_ARRIVED the indent of the stop
	 * and act cards, both from the flow's left edge.
	 */
	private static final int F_SHOULDER = 12;
	private static final int F_GUTTER = 14;
	private static final int F_ARRIVED = 28;
	private static final int F_FOLD = 32;
	private static final int F_VALUE = 30;
	/**
	 * Inner padding of a card row: the name starts this far in and the value ends this far from
	 * the right.
	 */
	private static final int F_PAD = 3;
	private static final float F_TEXT = 0.75F;
	/**
	 * Extra indent for a stop's born lines, so they sit in from the regular rows.
	 */
	private static final int F_BORN_IN = 10;

	// ─── Input: tabs, cap buttons, strip, map, setup page ───

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Tests run in a fixed order and the first hit returns true, so the order decides
		// overlaps: flow rows, the scroll rail, the cap field and keys, strip slots, close, chips,
		// sigil cards, the Reading tab, the setup page, the Setup and Flow tabs, the three map
		// tools, and finally the map double-click. Most tests want button 1; a setup tile also
		// takes button 3.
		double mx = event.x(), my = event.y();
		int b = event.button();
		// Flow tab: the mode pane switches Now/Real, the registered rows toggle.
		if (b == 1 && flowTab() && bodyRect != null && mx >= bodyRect[0]
				&& mx < bodyRect[0] + bodyRect[2] && my >= bodyRect[1]
				&& my < bodyRect[1] + bodyRect[3]) {
			// The pane is 60 px wide and the right half, from its middle on, chooses Real.
			// Clicking the mode already chosen is consumed without a sound or a rebuild.
			if (flowModeR != null && mx >= flowModeR[0] && mx < flowModeR[0] + flowModeR[2]
					&& my >= flowModeR[1] && my < flowModeR[1] + flowModeR[3]) {
				boolean reb = mx >= flowModeR[0] + flowModeR[2] / 2;
				if (reb != flowReal) {
					flowReal = reb;
					// The road is rebuilt from the current snapshot right away, so the new mode
					// shows this frame rather than after the next refresh.
					buildFlowRoad(snapshot.getListOrEmpty("map"));
					UiSound.play(minecraft, SoundEvents.BOOK_PAGE_TURN, 1.1F, 0.4F);
				}
				return true;
			}
			// "mass:<stop>" opens or closes all lines of a stop; any other id toggles itself.
			for (Object[] h : flowHits) {
				// flowHits are scanned in the order drawStop and drawAct added them, and the first
				// rect holding the mouse wins.
				int[] tr = (int[]) h[0];
				if (mx < tr[0] || mx >= tr[0] + tr[2] || my < tr[1] || my >= tr[1] + tr[3]) continue;
				String id = (String) h[1];
				if (id.startsWith("mass:")) {
					// The stop index follows the five-character prefix, and lineKeys gives the
					// keys of that stop's rows with proofs. If all of them are open they all
					// close; otherwise all open, so a partly open stop opens fully first.
					int s = Integer.parseInt(id.substring(5));
					java.util.List<String> lk = lineKeys(flowRoad.stops.get(s), s);
					if (flowOpenL.containsAll(lk)) lk.forEach(flowOpenL::remove);
					else flowOpenL.addAll(lk);
				} else if (!flowOpenL.remove(id)) flowOpenL.add(id);
				UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.25F);
				return true;
			}
		}
		// The scroll track: on the thumb starts a drag, elsewhere pages toward the click.
		if (b == 1 && thumbR != null && thumbTrack != null
				&& mx >= thumbTrack[0] && mx < thumbTrack[0] + thumbTrack[2]
				&& my >= thumbTrack[1] && my < thumbTrack[1] + thumbTrack[3]) {
			// A press on the thumb only records where it was grabbed; mouseDragged turns later
			// movement into scroll.
			if (my >= thumbR[1] && my < thumbR[1] + thumbR[3]) {
				thumbGrab = (float) (my - thumbR[1]);
			} else {
				// A press elsewhere on the rail pages 90% of the rail height toward it: on a 200
				// px rail one click moves the target 180 px, clamped to 0..bodyMaxScroll.
				bodyScrollTarget = net.minecraft.util.Mth.clamp(bodyScrollTarget
						+ (my < thumbR[1] ? -1 : 1) * (thumbTrack[3] * 0.9F), 0, bodyMaxScroll);
			}
			return true;
		}
		// Reading's cap: the field starts typing, the buttons set a new cap.
		// Anything outside the body viewport misses.
		if (tab == 0 && b == 1) {
			// The field only counts when the mouse is also inside the body vertically, since the
			// field may be scrolled under the viewport's edge.
			if (capFieldR != null && bodyRect != null && my >= bodyRect[1]
					&& my < bodyRect[1] + bodyRect[3]
					&& mx >= capFieldR[0] && mx < capFieldR[0] + capFieldR[2]
					&& my >= capFieldR[1] && my < capFieldR[1] + capFieldR[3]) {
				capTyping = true;
				capTyped = "";
				UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.2F, 0.3F);
				return true;
			}
			capTyping = false;   // a click elsewhere abandons the typing
			for (int ci = 0; ci < capBtnRects.length; ci++) {
				int[] cr = capBtnRects[ci];
				// Slot 2 belongs to the typed field and stays null.
				if (cr == null) continue;
				// A key even partly scrolled out of the viewport is skipped, even where part of it
				// still shows.
				if (bodyRect != null && (cr[1] < bodyRect[1]
						|| cr[1] + cr[3] > bodyRect[1] + bodyRect[3])) continue;
				if (mx >= cr[0] && mx < cr[0] + cr[2] && my >= cr[1]
						&& my < cr[1] + cr[3]) {
					// The base is the pending cap, else the server's cap when positive, else 100.
					// With a cap of 500, ÷10 gives 50 and ×10 gives 5000; results stay within 10
					// and 1,000,000.
					int cur = pendingCap > 0 ? pendingCap
							: snapshot.getIntOr("bankCap", 0) > 0
							? snapshot.getIntOr("bankCap", 0) : 100;
					// Slot 0 sets 10, slot 1 a tenth, slot 3 ten times, and slot 4 (the default)
					// 1,000,000.
					int nc = switch (ci) {
						case 0 -> 10;
						case 1 -> Math.max(10, cur / 10);
						case 3 -> Math.min(1_000_000, cur * 10);
						default -> 1_000_000;
					};
					// The new cap shows at once as pending, and the same game time drives the
					// four-tick sunk look of this key.
					pendingCap = nc;
					pendingCapAt = minecraft != null && minecraft.level != null
							? minecraft.level.getGameTime() : 0L;
					capPressBtn = ci;
					capPressAt = pendingCapAt;
					UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(),
							ci < 2 ? 0.9F : 1.1F, 0.35F);
					// Sends the entity id from the snapshot, 0 when it has none, with the new cap.
					ClientPlayNetworking.send(new PanelPayloads.BankCapPayload(
							snapshot.getIntOr("entityId", 0), nc));
					return true;
				}
			}
		}
		// A strip slot selects its ring, pans the map there and pulses it.
		for (int[] sr : (b == 1 ? stripRects : List.<int[]>of())) {
			if (mx >= sr[0] && mx < sr[0] + sr[2] && my >= sr[1] && my < sr[1] + sr[3]) {
				// sr[4] indexes stripRings as it was when the strip was last drawn; readSnapshot
				// is the only thing that rebuilds that list.
				StripRing sg = stripRings.get(sr[4]);
				selRingPos = sg.pos();
				selRingIdx = sg.ring();
				tellPick();
				// The view centres on the block centre of the ring's cluster, and the pulse uses
				// the ring's radius plus half a block, with ring 0 raised to 1.
				mapVcX = net.minecraft.core.BlockPos.of(sg.pos()).getX() + 0.5;
				mapVcZ = net.minecraft.core.BlockPos.of(sg.pos()).getZ() + 0.5;
				pulseX = mapVcX; pulseZ = mapVcZ;
				pulseY = net.minecraft.core.BlockPos.of(sg.pos()).getY();
				pulseR = RitualEntity.ringRadius(Math.max(1, sg.ring())) + 0.5;
				pulseStart = System.currentTimeMillis();
				// The big bar clicks at 1.15 and a bead at 1.4, by the flag in sr[5].
				UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(),
						sr[5] == 1 ? 1.15F : 1.4F, 0.3F);
				return true;
			}
		}
		// Close is tested before the body lists so it wins over anything drawn under it.
		if (b == 1 && closeBtn != null && mx >= closeBtn[0] && mx < closeBtn[0] + closeBtn[2]
				&& my >= closeBtn[1] && my < closeBtn[1] + closeBtn[3]) { onClose(); return true; }
		// A chip pans the map to its ring and pulses it.
		if (b == 1 && bodyRect != null && my >= bodyRect[1] && my < bodyRect[1] + bodyRect[3])
			for (long[] ch : chipRects) if (mx >= ch[0] && mx < ch[0] + ch[2]
					&& my >= ch[1] && my < ch[1] + ch[3]) {
				// Chips hold {x, y, w, h, mark position, 1}, so a chip's pulse is always ring 1's
				// radius plus half a block around the mark.
				net.minecraft.core.BlockPos cp = net.minecraft.core.BlockPos.of(ch[4]);
				mapVcX = cp.getX() + 0.5; mapVcZ = cp.getZ() + 0.5;
				pulseX = mapVcX; pulseZ = mapVcZ; pulseY = cp.getY();
				pulseR = RitualEntity.ringRadius(Math.max(1, (int) ch[5])) + 0.5;
				pulseStart = System.currentTimeMillis();
				UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.15F, 0.3F);
				return true;
			}
		// A sigil card does the same for its ring.
		if (b == 1 && bodyRect != null && my >= bodyRect[1] && my < bodyRect[1] + bodyRect[3])
			for (long[] cr : sigilCards) if (mx >= cr[0] && mx < cr[0] + cr[2]
					&& my >= cr[1] && my < cr[1] + cr[3]) {
				// Unlike chips, the radius comes straight from the stored ring or tier, with no
				// half-block margin and no raise to 1.
				net.minecraft.core.BlockPos sp = net.minecraft.core.BlockPos.of(cr[4]);
				mapVcX = sp.getX() + 0.5; mapVcZ = sp.getZ() + 0.5;
				pulseX = mapVcX; pulseZ = mapVcZ;
				pulseY = sp.getY();
				pulseR = RitualEntity.ringRadius((int) cr[5]);
				pulseStart = System.currentTimeMillis();
				UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.15F, 0.3F);
				return true;
			}
		if (b == 1 && tabReading != null && mx >= tabReading[0] && mx < tabReading[0] + tabReading[2]
				&& my >= tabReading[1] && my < tabReading[1] + tabReading[3]) {
			// Changing tab returns the body to the top and lights the tab; clicking the current
			// tab is consumed silently.
			if (tab != 0) { UiSound.play(minecraft, SoundEvents.BOOK_PAGE_TURN, 1.05F, 0.5F); tab = 0; bodyScrollTarget = 0; tabGlow = 1f; }
			return true;
		}
		// Setup page: kind <= -10 is a strip action, -7/-8 set the glyph size,
		// other negatives pick the setup kind, and a tile is selected with
		// button 1 or wired with button 3.
		if (setupTab() && setupPageBand != null
				&& mx >= setupPageBand[0] && mx < setupPageBand[0] + setupPageBand[2]
				&& my >= setupPageBand[1] && my < setupPageBand[1] + setupPageBand[3]) {
			// The setup ring's position and number come from the snapshot's setup tag; buildPos is
			// Long.MIN_VALUE when that tag has no ringPos.
			CompoundTag su = snapshot.getCompoundOrEmpty("setup");
			long buildPos = su.contains("ringPos") ? su.getLongOr("ringPos", 0L) : Long.MIN_VALUE;
			int buildRing = su.getIntOr("ring", 0);
			// Scanned from last to first, so rects added later win where they overlap, such as the
			// selected kind tab, which is added after the others.
			for (int i = setupRects.size() - 1; i >= 0; i--) {
				long[] r = setupRects.get(i);
				if (mx < r[0] || mx >= r[0] + r[2] || my < r[1] || my >= r[1] + r[3]) continue;
				int allow = (int) r[4];
				// Strip buttons carry the picked mark's position in r[5], and stripAction gets the
				// setup ring's position and number; they act only on button 1.
				if (allow <= -10) {
					if (b == 1) stripAction(allow, r[5], buildPos, buildRing);
				} else if (allow == -7 || allow == -8) {
					// Other buttons on these controls are consumed without effect.
					if (b != 1) return true;
					// -7 is Passive (half 2) and -8 is Active (half 3). Switching drops the pick,
					// because a pick is matched by the kind it was made under.
					int v = allow == -7 ? 2 : 3;
					if (glyphHalf != v) { glyphHalf = v; setupSelKind = -1; }
					UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.15F, 0.3F);
				} else if (allow < 0) {
					if (b != 1) return true;
					// Kind tab codes -1, -2 and -3 map to kinds 0, 1 and 2: -1 - (-2) = 1.
					setupKind = -1 - allow;
					setupSelKind = -1;
					UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.15F, 0.3F);
				} else if (b == 1) {
					// A new selection restarts its timer; re-clicking the same tile keeps it.
					if (setupSelKind != allow || setupSelPos != r[5]) {
						tileSelAt = minecraft != null && minecraft.level != null
								? minecraft.level.getGameTime() : 0L;
					}
					setupSelKind = allow;
					setupSelPos = r[5];
					tilePressPos = r[5];
					tilePressKind = allow;
					tilePressAt = minecraft != null && minecraft.level != null
							? minecraft.level.getGameTime() : 0L;
					UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.1F, 0.3F);
				} else if (b == 3) {
					// Button 3 asks the server to wire this tile to the setup ring, with the
					// tile's kind (0 to 3) as the op byte; it leaves the pick as it was.
					tilePressPos = r[5];
					tilePressKind = allow;
					tilePressAt = minecraft != null && minecraft.level != null
							? minecraft.level.getGameTime() : 0L;
					ClientPlayNetworking.send(new PanelPayloads.WirePayload(r[5], buildPos, buildRing, (byte) allow));
					UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.3F, 0.28F);
				}
				return true;
			}
			return true;   // a miss in the page still owns the click
		}
		if (b == 1 && tabSetup != null && mx >= tabSetup[0] && mx < tabSetup[0] + tabSetup[2]
				&& my >= tabSetup[1] && my < tabSetup[1] + tabSetup[3]) {
			if (tab != 2) { UiSound.play(minecraft, SoundEvents.BOOK_PAGE_TURN, 1.05F, 0.5F); tab = 2; bodyScrollTarget = 0; tabGlow = 1f; }
			return true;
		}
		if (b == 1 && tabFlow != null && mx >= tabFlow[0] && mx < tabFlow[0] + tabFlow[2]
				&& my >= tabFlow[1] && my < tabFlow[1] + tabFlow[3]) {
			if (tab != 1) { UiSound.play(minecraft, SoundEvents.BOOK_PAGE_TURN, 1.05F, 0.5F); tab = 1; bodyScrollTarget = 0; tabGlow = 1f; }
			return true;
		}
		// Tool buttons: torch cycles the stage light, blur cycles the backdrop blur, fit resets the map.
		if (b == 1 && torchBtn != null && mx >= torchBtn[0] && mx < torchBtn[0] + torchBtn[2]
				&& my >= torchBtn[1] && my < torchBtn[1] + torchBtn[3]) {
			// Steps to the next light level and wraps after 0; pressedSeat 1 draws the torch seat
			// pushed until release.
			stageLightIdx = (stageLightIdx + 1) % STAGE_LIGHT.length;
			pressedSeat = 1;
			UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.25F, 0.35F);
			return true;
		}
		if (b == 1 && blurBtn != null && mx >= blurBtn[0] && mx < blurBtn[0] + blurBtn[2]
				&& my >= blurBtn[1] && my < blurBtn[1] + blurBtn[3]) {
			// drawClusterMap also sets BackdropBlur.radius from blurIdx every frame it draws;
			// setting it here makes the step take effect at once.
			blurIdx = (blurIdx + 1) % BLUR_STEPS.length;
			BackdropBlur.radius = BLUR_STEPS[blurIdx];
			pressedSeat = 2;
			UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.15F, 0.35F);
			return true;
		}
		if (b == 1 && fitBtn != null && mx >= fitBtn[0] && mx < fitBtn[0] + fitBtn[2]
				&& my >= fitBtn[1] && my < fitBtn[1] + fitBtn[3]) {
			// Resets both the zoom (fit, at least 18) and the camera angle.
			mapZoom = Math.max(mapFitZoom, 18f);
			// The view returns to the footprint centre, not to the device block.
			mapVcX = mapCenX; mapVcZ = mapCenZ;
			mapYaw = 0f; mapTilt = 40f;
			pressedSeat = 0;
			UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.35F);
			return true;
		}
		if (b == 1 && overMap(mx, my)) {   // map double-click → centre on the hovered target
			// The double-click is timed here in milliseconds rather than taken from the event's
			// flag: two map clicks under 260 ms apart centre the view on hoverGoto from the hover
			// pass. The click still goes on to the base screen afterwards.
			long prevClick = lastClickAt;
			long now = System.currentTimeMillis();
			lastClickAt = now;
			if (now - prevClick < 260 && hoverGoto != Long.MIN_VALUE) {
				net.minecraft.core.BlockPos gp = net.minecraft.core.BlockPos.of(hoverGoto);
				mapVcX = gp.getX() + 0.5; mapVcZ = gp.getZ() + 0.5;
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	/** Closes the panel once the snapshot is more than 60 ticks old. */
	@Override
	public void tick() {
		// Runs every client tick whichever kind is shown.
		super.tick();
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		long now = mc.level.getGameTime();
		// The first tick with a level only starts the clock, so a panel opened before any
		// timestamp still gets its full 60 ticks.
		if (snapshotTick == Long.MIN_VALUE) {
			snapshotTick = now;
			return;
		}
		// refresh resets snapshotTick each time a snapshot comes, so the panel stays open while
		// the server keeps sending and closes 60 ticks after it stops.
		if (now - snapshotTick > 60L) onClose();
	}

	@Override
	public void removed() {
		// Sent from removed, which Minecraft calls when this screen is taken down, so closing by
		// any route reaches the server.
		ClientPlayNetworking.send(new PanelPayloads.ClosedPayload((byte) 0));
		super.removed();
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running behind the panel, so ticks and snapshots keep coming while it is
		// open.
		return false;
	}

	// Type the cap: up to 7 digits collect while capTyping.
	@Override
	public boolean charTyped(CharacterEvent event) {
		// A digit is added only while typing and while fewer than seven are held; every other
		// character, and any digit past the seventh, goes to the base screen.
		char c = (char) event.codepoint();
		if (capTyping && c >= '0' && c <= '9' && capTyped.length() < 7) {
			capTyped += c;
			return true;
		}
		return super.charTyped(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// While the cap is being typed, key 42 deletes the last digit, keys 40 and 88 commit, and
		// key 41 ends typing; other keys fall through.
		int i = event.key();
		if (capTyping) {
			if (i == 42 && !capTyped.isEmpty()) {
				capTyped = capTyped.substring(0, capTyped.length() - 1);
				return true;
			}
			if (i == 40 || i == 88) {
				if (!capTyped.isEmpty()) {
					// The typed number is clamped: 5 becomes 10 and 9999999 becomes 1,000,000.
					// Seven digits always fit in an int, so the parse cannot overflow.
					int nc = Math.max(10, Math.min(1_000_000, Integer.parseInt(capTyped)));
					pendingCap = nc;
					pendingCapAt = minecraft != null && minecraft.level != null
							? minecraft.level.getGameTime() : 0L;
					ClientPlayNetworking.send(new PanelPayloads.BankCapPayload(
							snapshot.getIntOr("entityId", 0), nc));
					UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.35F);
				}
				// A commit with an empty field only stops typing and sends nothing.
				capTyping = false;
				return true;
			}
			if (i == 41) { capTyping = false; return true; }   // stops typing and consumes the key instead of closing the screen
		}
		return super.keyPressed(event);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(extractor, mouseX, mouseY, partialTick);
		if (kind == 2) {
			lastMouseX = mouseX;
			lastMouseY = mouseY;
			// Per-frame hover state is rebuilt by renderRitual.
			capFieldR = null;
			hoverTip = null;
			hoverGoto = Long.MIN_VALUE;
			hoverMapPos = Long.MIN_VALUE;
			renderRitual(extractor, partialTick);
			// The kit tip is drawn after the whole panel so it sits on top; if several elements
			// set it this frame, the last one wins.
			if (hoverTip != null) drawKitTip(extractor, hoverTip, hoverX, hoverY);
			if (hoverStack != null) {
				// Queues the vanilla item tooltip at the mouse for the next frame, then clears the
				// stack so it only shows while something keeps setting it.
				extractor.setComponentTooltipForNextFrame(font, getTooltipFromItem(minecraft, hoverStack),
						mouseX, mouseY);
				hoverStack = null;
			}
			return;
		}
		// Kind 0 gets no hover reset here; VesselPage handles its own hover.
		if (kind == 0) renderStone(extractor, mouseX, mouseY, partialTick);
	}

	private void drawClose(GuiGraphicsExtractor extractor) {
		// Hover uses over(..., false), so the close button lights even outside the body viewport.
		VesselPage.close(extractor, closeBtn, over(closeBtn, false));
	}

	private void renderStone(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
		lastMouseX = mouseX;
		lastMouseY = mouseY;
		// VesselPage draws the whole kind 0 page and leaves its close rect in stoneState; copying
		// it back lets the shared close handler work.
		long now = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
		VesselPage.render(extractor, font, snapshot, width, height, mouseX, mouseY, now, stoneState);
		closeBtn = stoneState.closeBtn;
	}

    /** Mark chips: one row model across outputs, inputs, and glyphs. */
    private record MarkRow(long pos, long groupPos, ItemStack held, boolean glyph, int charges) {}

    /**
     * Section titles by list index: 0 outputs, 1 inputs, 2 glyphs, the same order as markLists.
     */
    private static final String[] LIST_TITLE = {"OUTPUTS", "INPUTS", "GLYPHS"};
    /**
     * Three lists of mark rows in that order, cleared and filled by readSnapshot.
     */
    private final List<List<MarkRow>> markLists = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

    /** Scroll of the body page. */
    private float bodyScroll = 0;
    /**
     * Game time plus the partial tick, set each frame; it drives every pulse, blink and spin on
     * the ritual panel.
     */
    private float deskAnim = 0;

    /** One mark list section: outputs, inputs or glyphs. Returns the y below it. */
    private int drawMarkList(GuiGraphicsExtractor g, int slot, int px, int r, int pw, BlockPos pos) {
        // r is the section top; the section's height comes from listH, and the returned y adds 33
        // and an 8 px gap to it, whether or not the list is empty.
        List<MarkRow> marks = markLists.get(slot);

        int r2 = PlaqueInk.section(g, font,  LIST_TITLE[slot], px, r, pw, listH(slot));
        // Folio lays out markPlan's heading-and-row plan inside the section, inset 6 px on each
        // side.
        Folio.Laid lay = Folio.layout(markPlan(slot), px + 6, r2, pw - 12);
        // An empty list shows a three-line hint sized to listH's 30 px reservation.
        if (marks.isEmpty()) {
            String[] hint = switch (slot) {
                case 0  -> new String[]{"Nothing is bound to take what it makes",
                                        "Right click chalk dust with an empty hand", "until it becomes a square"};
                case 1  -> new String[]{"Nothing feeds it", "Put an item into a line",
                                        "and the mark becomes a circle"};
                default -> new String[]{"No glyphs are seated", "Put a glyph into chalk dust",
                                        "and the mark becomes a glyph"};
            };
            text(g, hint[0], px + 8,  r2 + 1,  0xFFB59FAE);
            textAt(g, hint[1], px + 8, r2 + 13, 0xFF3A2C48, 0.5f);
            textAt(g, hint[2], px + 8, r2 + 21, 0xFF3A2C48, 0.5f);
            return r + listH(slot) + 33 + 8;
        }
        for (Folio.Laid l : lay.kids()) {
            // Entries with no MarkRow payload are circle headings; their key is "circ:" plus the
            // packed position, read back from character 5.
            if (!(l.payload() instanceof MarkRow c)) {
                text(g, fit(cap(circleName(BlockPos.of(Long.parseLong(l.key().substring(5))), pos)), pw - 16),
                        px + 8, l.y() + 2, 0xFF3FE0E4);
                continue;
            }
            int cy = l.y() + 1;
            int[] rr = {l.x(), l.y(), l.w(), l.h()};
            // over(rr) also needs the mouse inside the body, so rows scrolled out of view show no
            // tip.
            if (over(rr)) {
                PlaqueInk.touch(g, rr);
                Tip tip = switch (slot) {
                    case 0  -> Tip.of("An output", "The act leaves what it makes here.");
                    case 1  -> Tip.of("An input", "The ritual takes from it to feed its own acts.");
                    default -> Tip.of("A glyph", "A passive glyph influences acts without being consumed.");
                };
                hoverTip = tip; hoverX = px + pw / 2; hoverY = cy;
            }
            // An empty mark shows its glyph; a held item is drawn at 3/4 scale.
            int tx = px + 7;
            // Outputs draw the square texture, inputs the circle and glyphs the glyph mark;
            // markGlyph picks these by the kind given.
            if (c.held().isEmpty()) markGlyph(g, slot == 2 ? 2 : (slot == 0 ? 0 : 1), tx, cy, 0xFF3A2C48);
            else { var ps = g.pose(); ps.pushMatrix(); ps.translate(tx, l.y()); ps.scale(0.75f, 0.75f); g.item(c.held(), 0, 0); ps.popMatrix(); }
            // An empty mark reads "empty"; a glyph reads "passive", with "+n" while charges
            // remain; any other mark reads "x" and its charges, so an input holding 4 reads "x4".
            String state = c.held().isEmpty() ? "empty"
                    : c.glyph() ? (c.charges() > 0 ? "passive +" + c.charges() : "passive")
                    : "x" + c.charges();
            int stateColor = c.held().isEmpty() ? 0xFF3A2C48 : (c.glyph() || c.charges() > 0) ? 0xFFE8E6DE : 0xFFB59FAE;
            sStatRow(g, px + 21, cy + 1, pw - 29,
                    fit(c.held().isEmpty() ? (slot == 0 ? "A square" : slot == 1 ? "A circle" : "A seat")
                          : c.held().getHoverName().getString(), pw - 70),
                    state, stateColor);
            // Every row becomes a chip with ring 1, so a click finds the mark on the map.
            chipRects.add(new long[]{rr[0], rr[1], rr[2], rr[3], c.pos(), 1L});
        }
        return r + listH(slot) + 33 + 8;
    }

    /** Draws the body's scroll thumb and the ring strip at the foot of the page. */
    private void drawBandThumbAndFoot(GuiGraphicsExtractor g, int px, int pw, int r, int row, int bodyH, int sy,
            int sh) {
        // The rail only shows when content overflows; otherwise both rects are cleared so the
        // scroll handlers ignore the rail.
        if (bodyMaxScroll > 0) {
            int rx = px + pw + 7;
            g.fill(rx, r, rx + 4, r + row, 0xFF070410);
            g.fill(rx, r, rx + 1, r + row, 0xFF3A2C48);
            // The thumb's share of the rail matches the visible share of the content, at least 14
            // px: a 200 px view of 500 px content gives 200*200/500 = 80.
            int th = Math.max(14, row * row / Math.max(1, bodyH));
            int ty = r + Math.round((row - th) * (bodyScroll / bodyMaxScroll));
            // The hit rect starts a pixel left of the drawn thumb and is 6 px wide against 4
            // drawn, for an easier grab.
            thumbR = new int[]{rx - 1, ty, 6, th};
            g.fill(rx, ty, rx + 4, ty + th, 0xFF3A2C48);
            g.fill(rx, ty, rx + 4, ty + 1, 0xFF3A2C48);
            g.fill(rx, ty + th - 1, rx + 4, ty + th, 0x66000000);
            if (!Float.isNaN(thumbGrab) || over(thumbR, false)) PlaqueInk.touch(g, thumbR);
            thumbTrack = new int[]{rx - 1, r, 6, row};
        } else { thumbR = null; thumbTrack = null; }

        // Ring strip at the foot of the page.
        int fy = sy + sh - 6 - footH();
        stripRects.clear();
        {
            int n = stripRings.size();
            PlaqueInk.beadRule(g, px - 11, fy, pw + 22);

            // The strip shows the ring picked by both position and number; if that ring is gone
            // the first ring stands in, and fi indexes whichever ring is shown.
            StripRing fit = null; int fi = 0;
            for (int i = 0; i < n; i++) { StripRing x = stripRings.get(i); if (x.pos() == selRingPos && x.ring() == selRingIdx) { fit = x; fi = i; break; } }
            if (fit == null) fit = stripRings.isEmpty() ? null : stripRings.get(0);

            boolean draining = fit != null && "drain".equals(fit.kind());
            boolean own = fit != null && fit.pos() == snapshot.getLongOr("pos", 0);
            boolean atWork = stripHasSubject(fit);
            String roleCap = "RINGS";
            String count = n == 0 ? "None running" : n + (n == 1 ? " ring" : " rings");
            // Status: a drain with a subject shows how much of the subject's worth has been drawn;
            // this ritual's own drain without a subject shows its ceiling per second; another
            // cluster's drain shows nothing; any other ring shows its bar over its declared cost.
            String status = fit == null ? ""
                    : draining ? (atWork ? PlaqueInk.whole(snapshot.getDoubleOr("drainSubjectNow", 0)) + " / " + nm(drainSubjectTotal())
                        : (own ? nm(drainCeiling()) + " a second" : ""))
                    : PlaqueInk.whole(fit.bar()) + " / " + PlaqueInk.whole(fit.declared());
            // The heading's rule runs to the status, or to the count when there is no ring.
            int row1 = fy + 4;
            int countW = inkW(count), statusW = inkW(status);
            int stX = px + (pw - statusW) / 2;
            // With no ring the heading's rule runs to the count; otherwise it stops at the centred
            // status.
            int ruleEnd = fit == null ? px + pw - countW : stX;
            inkHeading(g, roleCap, px, row1, ruleEnd - px - 8);
            if (fit != null) {
                int hx2 = stX + statusW + 8, ex = px + pw - countW - 8;
                var ps = g.pose(); ps.pushMatrix(); ps.translate(hx2, row1); ps.scale(0.7f, 0.7f);
                // The rule between status and count is drawn in the 0.7 pose, so its length in
                // screen pixels is divided by 0.7.
                int mw = (int)((ex - hx2) / 0.7f);
                if (mw > 0) g.fill(0, 4, mw, 5, 0xFF3A2C48);
                ps.popMatrix();
            }
            if (fit != null) inkText(g, status, stX, row1, 0xFFE8E6DE, false);
            inkText(g, count, px + pw - countW, row1, 0xFFB59FAE, false);
            // With no rings only the heading and "None running" are drawn, and no strip rects are
            // registered.
            if (fit == null) return;

            // The selected ring's seal and bar, with what it is doing written on the bar.
            int barY = fy + 11, mY = barY + 2, mX = px + 2, bx = px + 19, bw = pw - 21, bh = 11;
            BlockPos self = BlockPos.of(snapshot.getLongOr("pos", 0));
            int[] barR = {px, barY, pw, 15};
            boolean barHot = over(barR, false);
            float mFrac = stripFill(fit, 1);
            PlaqueInk.well(g, mX, mY, 11, 11);
            PlaqueInk.barBead(g, mX, mY, 11, 11);
            // Only this ritual's own drain with a chosen subject swaps in the snapshot's subject
            // for the seal.
            boolean cfgN = draining && own && snapshot.contains("drainSubjectId");
            // A bound drain shows its target; any other ring shows its own subject.
            drawSubjectSeal(g, cfgN ? (snapshot.contains("drainSubjectKind") ? snapshot.getStringOr("drainSubjectKind", "") : "mob") : fit.kind(),
                    cfgN ? snapshot.getStringOr("drainSubjectId", "") : fit.shown(), mX, mY, 11, "", deskAnim - (long)deskAnim);
            craftBar(g, bx, mY, bw, bh, mFrac, stripDark(fit));
            if (barHot) PlaqueInk.touch(g, barR);

            // Takes the part after the first colon and turns underscores into spaces:
            // "ns:some_thing" reads "Some thing".
            String noun = fit.shown().substring(fit.shown().indexOf(':') + 1).replace('_', ' ');
            String what = noun = cap(noun);
            // A drain reads "Drain" on another cluster; on this one it reads Idle, Stopped with a
            // short reason, Draining at its ceiling, or Waiting. Other rings read Awaken, Conjure
            // or Summon and the name.
            String doing = fit.kind().equals("drain") ? !own ? "Drain"
                    : "idle".equals(snapshot.getStringOr("drainHold", "")) ? "Idle"
                    : !drainStop().isEmpty() ? "Stopped, " + drainStopShort()
                    : snapshot.contains("drainSubject") ? "Draining " + nm(drainCeiling()) + " a second" : "Waiting"
                    : (fit.awakening() ? "Awaken" : fit.kind().equals("item") ? "Conjure" : "Summon") + " " + what;
            // A full non-drain bar lights a round lamp left of the strip: a 7 by 7 field of cells
            // whose squared distance from the centre is at most 10.5, brighter at 4.6 or less,
            // both breathing on a sine of the frame time.
            if (!draining && mFrac >= 0.999f) {
                float w = 0.5f + 0.5f * Mth.sin(deskAnim * 0.12f);
                int lx = px - 9, ly = mY + 2;
                for (int yy = 0; yy < 7; yy++) for (int xx = 0; xx < 7; xx++) {
                    float dd = (xx - 3f) * (xx - 3f) + (yy - 3f) * (yy - 3f);
                    if (dd > 10.5f) continue;
                    g.fill(lx + xx, ly + yy, lx + xx + 1, ly + yy + 1,
                            (dd > 4.6f ? (int)(110 + 90 * w) : (int)(150 + 105 * w)) << 24 | 0xE63C30);
                }
            }
            // A full bar pulses.
            if (!draining && mFrac >= 0.999f)
                g.fill(bx, mY, bx + bw, mY + bh, (int)(34 + 30 * Mth.sin(deskAnim * 0.12f)) << 24 | 0xE63C30);
            // The label is fitted in unscaled pixels: the bar's inner width divided by the 0.55
            // scale it is drawn at.
            String fDoing = fit(doing, (int)((bw - 8) / 0.55f));
            inkText(g, fDoing, bx + (bw - Math.round(font.width(fDoing) * 0.55f)) / 2, mY + 2 + 1, 0xFFE8E6DE, true, 0.55f);
            // The big bar registers with flag 1, which also gives it the lower click pitch.
            stripRects.add(new int[]{barR[0], barR[1], barR[2], barR[3], fi, 1});

            // With several rings, one bead per ring; rings of another position get a wider gap.
            if (n >= 2) {
                int cy = fy + 33, cx = px + 4, cw = pw - 8;
                int[] pitch = new int[n];
                int debt = 0;
                // debt counts the places where the cluster changes, and each one adds 4 px.
                for (int k = 1; k < n; k++) { if (stripRings.get(k).pos() != stripRings.get(k - 1).pos()) debt++; }
                // Up to two rings keep a 6 px gap; with more, the spare width is shared between
                // them within 2 to 6 px: width 200, five rings and one change give (200-45-4)/4 =
                // 37, so 6.
                int gap = n <= 2 ? 6 : Mth.clamp((cw - n * 9 - debt * 4) / Math.max(1, n - 1), 2, 6);
                int acc2 = 0;
                for (int k = 0; k < n; k++) {
                    if (k > 0) acc2 += 9 + gap + (stripRings.get(k).pos() != stripRings.get(k - 1).pos() ? 4 : 0);
                    pitch[k] = acc2;
                }
                int span = acc2 + 9;
                // If the row is wider than the strip it slides so the shown ring sits near the
                // middle, clamped to the row's ends, and beads beyond either edge are skipped.
                int ox2 = span <= cw ? cx + (cw - span) / 2 : cx - Mth.clamp(pitch[fi] - (cw - 9) / 2, 0, span - cw);
                for (int i = 0; i < n; i++) {
                    int chx = ox2 + pitch[i];
                    if (chx < cx - 1 || chx + 9 + 1 > cx + cw + 1) continue;
                    StripRing x = stripRings.get(i);
                    boolean selRing = i == fi;
                    int[] bR = {chx, cy, 9, 9};
                    boolean hotR = over(bR, false);
                    // The shown ring's bead is drawn one pixel larger all round; a bead's fill is
                    // the drain's fuel share or the ring's bar share.
                    NumenGauge.draw(g, selRing ? chx - 1 : chx, selRing ? cy - 1 : cy, selRing ? 11 : 9, selRing ? 11 : 9, stripFill(x, 0), 1.0, minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L, false, 1f, stripDark(x));
                    if (selRing) {
                        // The selected bead is outlined and tied to a rule above the beads.
                        PlaqueInk.barBead(g, chx - 1, cy - 1, 11, 11, 1.0f, 1.0f);
                        int steel = 0xFFE8B24A;
                        g.outline(chx - 1, cy - 1, 11, 11, steel);
                        int nx = chx + 4; g.fill(nx, cy - 3, nx + 1, cy - 1, steel);
                        g.fill(px - 11, cy - 4, px + pw + 11, cy - 3, steel);
                    }
                    // On the setup tab a teal bar pulses over each bead whose ring uses the picked
                    // mark.
                    if (setupTab() && setupSelKind >= 0 && usesSel(x)) g.fill(chx - 2, cy - 3, chx + 9 + 2, cy - 2, (int)(150 + 90 * Mth.sin(deskAnim * 0.18f)) << 24 | 0x3FE0E4);
                    if (x.awakening()) g.fill(chx + 3, cy + 3, chx + 5, cy + 5, 0x88E8E6DE);
                    if (hotR) PlaqueInk.touch(g, new int[]{chx - 2, cy - 2, 13, 13});
                    stripRects.add(new int[]{bR[0], bR[1], bR[2], bR[3], i, 0});
                }

            }
        }
    }

    /** A short line of ink at 0.7 scale. */
    private void inkText(GuiGraphicsExtractor g, String s, int x, int y, int color, boolean shadow) {
        // Same as the scaled form at 0.7, the strip's text size.
        inkText(g, s, x, y, color, shadow, 0.7f);
    }

    private void inkText(GuiGraphicsExtractor g, String s, int x, int y, int color, boolean shadow, float scale) {
        // Null or empty strings draw nothing, so callers can pass an empty status without a check.
        if (s == null || s.isEmpty()) return;
        var ps = g.pose(); ps.pushMatrix();
        ps.translate(x, y); ps.scale(scale, scale);
        g.text(font, Component.literal(s), 0, 0, TextInk.opaque(color), shadow);
        ps.popMatrix();
    }

    /** The ink line's width at 0.7 scale. */
    private int inkW(String s) {
        // Matches the 0.7 scale that inkText uses by default, for right-aligning and centring.
        return s == null || s.isEmpty() ? 0 : Math.round(font.width(s) * 0.7f);
    }

    /** A heading at 0.7 scale, w wide. */
    private void inkHeading(GuiGraphicsExtractor g, String name, int x, int y, int w) {
        var ps = g.pose(); ps.pushMatrix();
        ps.translate(x, y); ps.scale(0.7f, 0.7f);
        // The width is divided by the scale so the rule ends w screen pixels from x.
        PlaqueInk.heading(g, font, name, 0, 0, (int)(w / 0.7f));
        ps.popMatrix();
    }

    /** Height reserved for the ring strip. */
    private int footH() {
        // renderRitual moves shownStripH toward this value, and the column's bottom edge rises by
        // it.
        if (stripRings.isEmpty()) return 14;
        return stripRings.size() == 1 ? 28 : 44;
    }

    /**
     * A small glyph centered on (cx, cy). Each string is a row of the shape; '#' is a lit pixel.
     */
    private void glyph(GuiGraphicsExtractor g, String[] rows, int cx, int cy, int col) {
        // Rows are centred on integer halves: an 11 by 11 glyph at (20, 20) covers 15 to 25 both
        // ways.
        int hh = rows.length, ww = rows[0].length();
        for (int yy = 0; yy < hh; yy++) for (int xx = 0; xx < ww; xx++)
            if (rows[yy].charAt(xx) == '#') {
                int dx = cx - ww / 2 + xx, dy = cy - hh / 2 + yy;
                g.fill(dx, dy, dx + 1, dy + 1, col);
            }
    }

    /** A folio tab: lit on hover, filled and glowing when selected. */
    private void drawFolioTab(GuiGraphicsExtractor g, int[] r, String label, boolean sel) {
        boolean hot = over(r, false);
        int tx = r[0], ty = r[1], tw = r[2], th = r[3];
        PlaqueInk.face(g, tx, ty, tw, th, sel ? 1f : 0.35f);
        PlaqueInk.leafBead(g, tx, ty, tw, th, sel ? 1f : (hot ? 0.45f : 0f));
        if (hot) PlaqueInk.touch(g, new int[]{tx + 1, ty + 1, tw - 2, th - 2});
        // The glow uses tabGlow as its alpha, up to 110, over the selected tab's face.
        if (sel && tabGlow > 0.01f) g.fill(tx + 2, ty + 2, tx + tw - 2, ty + th, (int)(110 * tabGlow) << 24 | 0x00E8B24A);
        int tlw = PlaqueInk.spacedWidth(font, label, 2);
        // The label is centred with two pixels between letters; a hot or selected tab uses the
        // lighter ink.
        PlaqueInk.drawSpaced(g, font, label, tx + (tw - tlw) / 2, ty + 2 + (th - 10) / 2, sel || hot ? 0xFFE8E6DE : 0xFFB59FAE, 2);
    }

    /** The map's share of the page width. */
    private static int leftShare(int pw) { return Math.min((int)(pw * 0.5f), pw - 39 - 187); }

    /** Whether the flow still fits beside the map on this page. */
    private boolean flowFitsBesideMap(int pw) { return pw - 39 - leftShare(pw) >= 174; }

    /**
     * A statistic row drawn at 3/4 scale: label and right-aligned value on one line. Returns the
     * next row's top.
     */
    private int sStatRow(GuiGraphicsExtractor g, int x, int y, int w, String l, String v, int col) {
        // Coordinates are divided by 0.75 so the row lands at x, y on screen while drawn in the
        // scaled pose; the next row starts 12 px below.
        var ps = g.pose();
        ps.pushMatrix();
        ps.scale(0.75f, 0.75f);
        float inv = 1f / 0.75f;
        PlaqueInk.statRow(g, font, Math.round(x * inv), Math.round((y + 1f) * inv),
                Math.round(w * inv), l, v, col);
        ps.popMatrix();
        return y + 12;
    }

    /** Width of a string at 0.75 scale. */
    private int tw(String s) { return Math.round(font.width(s) * 0.75f); }

    /** A fixed width for header value columns. */
    private int valueW() { return 30; }

    /** Text at the body's 0.75 scale. */
    private void text(GuiGraphicsExtractor g, String s, int x, int y, int argb) {
        // The 0.75 body scale, centred in an 8 px row like every textAt call.
        textAt(g, s, x, y, argb, 0.75f);
    }

    /** Text at the given scale, centered in an 8px row whose top is y. */
    private void textAt(GuiGraphicsExtractor g, String s, int x, int y, int argb, float bodySc) {
        // Empty strings are skipped. The shift centres scaled text in an 8 px row: at 0.75 it is 1
        // px, at 0.5 it is 2 px.
        if (s.isEmpty()) return;
        var ps = g.pose();
        ps.pushMatrix();
        ps.translate(x, y + (8f - 8f * bodySc) / 2f);
        ps.scale(bodySc, bodySc);
        g.text(font, Component.literal(s), 0, 0, TextInk.opaque(argb), false);
        ps.popMatrix();
    }

    /** Width of a styled Component at 0.75 scale. */
    private int tw(Component c) { return Math.round(font.width(c) * 0.75f); }

    /** A styled Component at 0.75 scale, drawn in one opaque color. */
    private void text(GuiGraphicsExtractor g, Component c, int x, int y, int argb) {
        // Unlike textAt, this form always drops the text 1 px, the same shift textAt gives at
        // 0.75.
        if (c.getString().isEmpty()) return;
        var ps = g.pose();
        ps.pushMatrix();
        ps.translate(x, y + 1.0f);
        ps.scale(0.75f, 0.75f);
        g.text(font, c, 0, 0, TextInk.opaque(argb), false);
        ps.popMatrix();
    }

    /**
     * Hover regions over row names that have a law tip, each {rect, Tip}; renderRitual reads them
     * after the body is drawn.
     */
    private final List<Object[]> flowLaws = new ArrayList<>();
    private static final int SIG_GAP = 4;
    private static final float MAELSTROM_SPEED = 0.4F;
    private static final float MAELSTROM_WISPS = 0.15F;
    private static final float MAELSTROM_DARK = 0.94F;
    private static final float MAELSTROM_SHADES = 0.54F;
    private static final float MAELSTROM_REACH = 6.0F;
    private static final int MAELSTROM_SHELLS = 5;
    private static final float SHELL_TOP = 0.2F;
    private static final float SHELL_GAP = 0.7F;
    private static final float SHELL_TWIST = 0.3F;
    private static final float CURTAIN_OUT = 0.6F;
    private static final float CURTAIN_HEIGHT = 4.0F;
    private static final float CURTAIN_ALPHA = 0.73F;
    private static final int CURTAIN_PANELS = 48;
    private static final int TILE = 17;
    private static final int TGAP = 3;
    /**
     * Labels of the three setup kind tabs, in kind order.
     */
    private static final String[] KIND_LABEL = {"OUTPUT", "INPUT", "GLYPH"};
    private static final int POT_H = 7;

    /** Rebuilds the flow road from the tiers in the tag and drops open lines whose stop is gone. */
    private void buildFlowRoad(ListTag tag) {
        // Each cluster's position in the map list becomes a key, and its tier the value;
        // FlowRoad.of reads them with the snapshot and the mode.
        Map<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < tag.size(); i++) {
            map.put(i, tag.getCompoundOrEmpty(i).getIntOr("tier", 0));
        }
        flowRoad = FlowRoad.of(snapshot, map, flowReal);
        int size = flowRoad.stops.size();
        // Open keys that no longer name a stop are dropped, so lines do not open by themselves
        // when stops come back.
        flowOpenL.removeIf(s -> {
            int indexOf = s.indexOf(':');
            // A key with no colon, or with one at the start, is dropped.
            if (indexOf <= 0) {
                return true;
            }
            String s1 = s.substring(0, indexOf);
            // "act:" keys survive any change, since the act card is always drawn.
            if (s1.equals("act")) {
                return false;
            }
            try {
                // "3:x" is dropped once fewer than four stops remain; a non-numeric head such as
                // "mass" is dropped as well.
                return Integer.parseInt(s1) >= size;
            } catch (NumberFormatException e) {
                return true;
            }
        });
    }

    /** Keys of the stop's lines that carry a proof. */
    private List<String> lineKeys(FlowRoad.Stop stop, int i) {
        // Keys take the "stop:slot" form that drawStop tests with lit, so the two must build keys
        // the same way.
        List<String> list = new ArrayList<>();
        for (FlowRoad.Row row : stopRows(stop)) {
            if (!row.proof().isEmpty()) {
                list.add(i + ":" + row.slot());
            }
        }
        return list;
    }

    private boolean lit(String s) {
        // Open lines are tracked only by key, so a line stays open across refreshes while its stop
        // index lasts.
        return flowOpenL.contains(s);
    }


    /** Up to two name/value lines for dials whose value differs from their rest value. */
    private List<String[]> miniFlowLines(CompoundTag dial) {
        List<String[]> lines = new ArrayList<>();
        ListTag dials = dial.getListOrEmpty("dials");
        if (dials.isEmpty()) return lines;
        Kinds.Id kind;
        // A kind name that Kinds.Id does not know gives no lines.
        try { kind = Kinds.Id.valueOf(dial.getStringOr("kind", "")); }
        catch (IllegalArgumentException e) { return lines; }
        // Stops at two lines even when more dials differ from their rest value.
        for (int i = 0; i < dials.size() && lines.size() < 2; i++) {
            CompoundTag row = dials.getCompoundOrEmpty(i);
            Dial setting = null;
            // Dials are matched by a linear scan over Dial.values(); keys with no match are
            // skipped.
            for (Dial d : Dial.values())
                if (d.key.equals(row.getStringOr("key", ""))) { setting = d; break; }
            if (setting == null) continue;
            String name = GlyphWrites.word(kind, setting);
            if (name.isEmpty()) continue;
            String read = FlowRoad.speakFor(kind, setting, row.getDoubleOr("at", 0));
            // A setting that reads the same as at rest is not listed.
            if (read.equals(FlowRoad.speakFor(kind, setting, row.getDoubleOr("rest", 0)))) continue;
            lines.add(new String[]{name, read});
        }
        return lines;
    }

    /** A three by three grid of pips, cycling through the given glyphs' colours. */
    private void drawPips(GuiGraphicsExtractor g, List<String> shown, int x, int y) {
        if (shown.isEmpty()) return;
        g.fill(x - 1, y - 1, x + 10, y + 10, 0xFF0B0710);
        for (int i = 0; i < 9; i++) {
            String glyph = shown.isEmpty() ? "" : shown.get(i % shown.size());
            // Cells are 2 px on a 3 px pitch, filled left to right, top to bottom; with two glyphs
            // they alternate, so cells 0, 2, 4, 6 and 8 take the first.
            int px = x + (i % 3) * 3, py = y + (i / 3) * 3;
            g.fill(px, py, px + 2, py + 2, ForceInk.of(glyph));
        }
    }

    /** A small triangle marker, pointing up when set. */
    private void mark(GuiGraphicsExtractor g, int x, int y, boolean up) {
        int ink = up ? 0xFF3FE0E4 : 0xFFB59FAE;
        for (int i = 0; i < 3; i++) {
            // Rows are 5, 3 and 1 px wide and each moves in by one; pointing up puts the 1 px row
            // on top.
            int len = (3 - i) * 2 - 1;
            int py = up ? y + 2 - i : y + i;
            g.fill(x + i, py, x + i + len, py + 1, ink);
        }
    }

    /** The act card: the soul row, then one row per act, with cost proofs that expand when lit. */
    private void drawAct(GuiGraphicsExtractor g, int x, int w, int y) {
        // The plate height comes from actH, which must count the same rows, dividers and open
        // proofs as drawn below, or the rows spill past the card.
        PlaqueInk.plate(g, x, y, w, actH(), PlaqueInk.Cut.PLAIN);
        boolean hasCost = false;
        for (FlowRoad.ActRow r : flowRoad.act) hasCost |= !r.proof().isEmpty();
        // The head reserves 8 px plus a 2 px gap for the marker only when some act row has a cost
        // proof.
        int indW = hasCost ? 8 : 0;
        int headW = tw(flowRoad.actCreature) + (indW == 0 ? 0 : indW + 2);
        final int contentY = PlaqueInk.cardHead(g, font, "THE ACT", x, y, w, PlaqueInk.Cut.PLAIN, headW);
        int ix = x + 4, iw = w - 8;
        final int innerH = y + actH() - 4 - contentY;
        PlaqueInk.face(g, ix, contentY, iw, innerH, PlaqueInk.Cut.PLAIN);
        int right = PlaqueInk.headRight(x, w, PlaqueInk.Cut.PLAIN);
        int headY = PlaqueInk.headMid(y);
        text(g, flowRoad.actCreature, right - headW, headY - 3, 0xFF8E2B62);
        if (hasCost) {
            mark(g, right - indW + 1, headY - 2, lit("act:cost"));
            int[] ind = {ix, y + 4, iw, 13};
            if (over(ind)) g.fill(ind[0], ind[1], ind[0] + ind[2], ind[1] + ind[3], 0x1E3FE0E4);
            // The head strip toggles "act:cost", the same key every costed row uses, so all act
            // proofs open and close together.
            flowHits.add(new Object[]{ind, "act:cost"});
        }
        int my = contentY;
        g.fill(ix, contentY, ix + 1, contentY + innerH, 0xFF8E2B62);

        int sx = ix, sw = iw;
        int ry = my + 4;
        int firstRow = ry;
        row(g, sx, sw, ry, flowRoad.soulName(), "", "", flowRoad.actSoul, 0xFF8E2B62);
        ry += 12;
        for (int i = 0; i < flowRoad.act.size(); i++) {
            FlowRoad.ActRow row = flowRoad.act.get(i);
            // A divider comes before the first act row and before the fourth, adding 3 px each;
            // actH adds the same.
            if (i == 0 || i == 3) {
                g.fill(sx + 3, ry + 1, sx + sw - 3, ry + 2, 0xFF3A2C48);
                ry += 3;
            }
            row(g, sx, sw, ry, row.name(), "", "", row.value(), 0xFFE8E6DE);
            boolean expands = !row.proof().isEmpty();
            if (expands) {
                underline(g, sx + 3, ry, tw(row.name()), lit("act:cost"));
                flowHits.add(new Object[]{new int[]{sx + 1, ry, sw - 2, 12}, "act:cost"});
            }
            ry += 12;
            // An open proof pushes the rows below it down; actH counts the same height.
            if (expands && lit("act:cost")) ry = proofBlock(g, sx, sw, ry, row.proof());
        }
        // A rule at the left of the value column, from the first row to the last.
        g.fill(sx + sw - valueW() - 3 - 1, firstRow, sx + sw - valueW() - 3, ry, 0xFF3A2C48);
    }

    /** Concentric half-ellipse rings per stop, with the return stroke between the upper and lower halves. */
    private void drawRoad(GuiGraphicsExtractor g, int barX, int midY, int[] tops, int lastY) {
        int n = tops.length;
        int back = 0x99B59FAE;
        // The return stroke is drawn only when the road makes at least one pass.
        boolean stroked = flowRoad.passes > 0;
        // Upper halves first, then the return stroke, then the lower halves over it.
        for (int layer = 0; layer < 2; layer++) {
            // The stroke goes between the two layers, so upper half-rings lie under it and lower
            // halves over it.
            if (layer == 1 && stroked) stroke(g, barX, midY, tops, lastY, back);
        for (int i = 0; i < n; i++) {
            FlowRoad.Stop s = flowRoad.stops.get(i);
            int by = tops[i] + 6;
            // one ring per tier; the stop's own ring tier is highlighted
            for (int t = 1; t <= s.tier(); t++) {
                // Tier t has horizontal radius 5 + 3(t-1) and vertical radius 4 + (t-1): a tier 3
                // stop draws rings 5 by 4, 8 by 5 and 11 by 6, centred at x = midY.
                int rx = 5 + (t - 1) * 3, ry = 4 + (t - 1);
                // The stop's own ring is teal while any of its lines is open and pale otherwise;
                // other tiers use the dim ink.
                int ink = t == s.ring() ? (stopLit(i) ? 0xFF3FE0E4 : 0xFFE8E6DE) : back;
                arc(g, midY, by, rx, ry, layer == 1, ink);
            }
        }
        }
    }

    /** The return line down the bar, with a bracket to each stop's ring and an arrowhead at the bottom. */
    private void stroke(GuiGraphicsExtractor g, int barX, int midY, int[] tops, int lastY, int back) {
        int n = tops.length;
        for (int i = 0; i < n; i++) {
            FlowRoad.Stop s = flowRoad.stops.get(i);
            // r matches the vertical radius of the stop's own ring in drawRoad, so the bracket
            // meets it.
            int by = tops[i] + 6, r = 4 + (s.ring() - 1);
            // A bracket from the bar round this stop's ring.
            g.fill(midY, by - r - 1, midY + 1, by + r + 2, back);
            g.fill(barX, by - r - 1, midY + 1, by - r, back);
            g.fill(barX, by + r + 1, midY + 1, by + r + 2, back);
            // A dot on the bar beside the stop's card.
            int axis = tops[i] + 12 + cardH(flowRoad.stops.get(i), i) / 2;
            g.fill(barX - 1, axis - 1, barX + 2, axis + 2, back);
            if (i + 1 >= n || flowRoad.stops.get(i + 1).broke()) continue; // no line into a broken stop
            int rb = tops[i + 1] + 6, rr = 4 + (flowRoad.stops.get(i + 1).ring() - 1);
            // Joins this ring's bottom to the next ring's top, skipped before a broken stop.
            waver(g, barX, by + r + 1, rb - rr - 1, back);
        }
        int last = n - 1, lr = 4 + (flowRoad.stops.get(last).ring() - 1);
        // The last stretch runs from the last ring to 4 px below the road's end, where the
        // arrowhead starts.
        waver(g, barX, tops[last] + 6 + lr + 1, lastY + 4, back);
        // Arrowhead at the bottom of the return.
        g.fill(barX - 2, lastY + 4, barX + 3, lastY + 5, 0xFF8E2B62);
        g.fill(barX - 1, lastY + 5, barX + 2, lastY + 6, 0xFF8E2B62);
        g.fill(barX, lastY + 6, barX + 1, lastY + 7, 0xFF8E2B62);
    }

    private void waver(GuiGraphicsExtractor g, int barX, int y0, int y1, int color) {
        // Nothing is drawn when the span is empty or inverted, as when two rings overlap.
        if (y1 > y0) g.fill(barX, y0, barX + 1, y1, color);
    }

    private void arc(GuiGraphicsExtractor g, int cx, int cy, int rx, int ry, boolean keepLower, int color) {
        // At least 28 points, or six per pixel of radius, so wide rings stay unbroken.
        int steps = Math.max(28, rx * 6);
        for (int i = 0; i <= steps; i++) {
            double ang = Math.PI * i / steps; // sin >= 0 is the lower half of the ellipse
            int x = cx + (int) Math.round(Math.cos(ang) * rx);
            // Angles run from 0 to π, so sin is never negative; the sign flip puts the points on
            // the upper or the lower half.
            int y = cy + (int) Math.round(Math.sin(ang) * ry) * (keepLower ? 1 : -1);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    /** A kit tip, drawn at three quarters size. */
    private void drawKitTip(GuiGraphicsExtractor g, Tip kitTip, int x, int y) {
        // PlaqueInk.kitTip gets coordinates and the screen width divided by 0.75, so the tip lands
        // at x, y and wraps against the real screen edge.
        final float kitTipScale = 0.75f, kitTipInv = 1f / kitTipScale;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(kitTipScale, kitTipScale);
        PlaqueInk.kitTip(g, font, kitTip, Math.round(x * kitTipInv), Math.round(y * kitTipInv), Math.round(this.width * kitTipInv));
        pose.popMatrix();
    }

    /** A desk key with a three-band bevelled face. */
    private void deskKey(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean raised, boolean hot, boolean disabled) {
        // Three fills, each one third of the height and overlapping by a pixel; a hot key is dark
        // throughout, a disabled one dim, and a raised one lighter on top.
        int top = disabled ? 0xFF221830 : hot ? 0xFF070410 : raised ? 0xFF3A2C48 : 0xFF30223F;
        int lo = disabled ? 0xFF070410 : hot ? 0xFF070410 : 0xFF221830;
        int mid = PlaqueInk.blend(top, lo, 0.5f);
        // A raised, live, unhovered key gets a faint teal halo one pixel out.
        if (raised && !disabled && !hot) g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0x2233E0E4);
        g.fill(x, y, x + w, y + h / 3 + 1, top);
        g.fill(x, y + h / 3, x + w, y + 2 * h / 3 + 1, mid);
        g.fill(x, y + 2 * h / 3, x + w, y + h, lo);
        int light = disabled ? 0xFF3A2C48 : raised ? 0xFFE8E6DE : 0xFF3A2C48;
        g.fill(x, y, x + w, y + 1, light);
        g.fill(x, y, x + 1, y + h, PlaqueInk.blend(light, top, 0.5f));
        g.fill(x, y + h - 1, x + w, y + h, 0xFF070410);
        g.fill(x + w - 1, y, x + w, y + h, PlaqueInk.blend(0xFF070410, lo, 0.4f));
        // A top highlight, stronger when raised; none while hot or disabled.
        if (!disabled && !hot) g.fill(x + 2, y + 1, x + w - 2, y + 2, raised ? 0x33FFFFFF : 0x1EFFFFFF);
    }

    /** The snapshot's target position, or the given cell's when it has none. */
    private long pooledPos(BlockPos cell) {
        // The snapshot's targetPos, used for where the Numen pools, when it has one; otherwise the
        // given cell's position.
        return snapshot.contains("targetPos") ? snapshot.getLongOr("targetPos", 0L) : cell.asLong();
    }

    private static String cap(String s) {
        // Upper-cases only the first character; an empty string comes back unchanged.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private String fit(String s, int w) {
        // A width of 0 or less gives an empty string; a string that fits comes back whole.
        if (w <= 0) return "";
        if (font.width(s) <= w) return s;
        String ellipsis = s;
        while (!ellipsis.isEmpty() && font.width(ellipsis + "...") > w) ellipsis = ellipsis.substring(0, ellipsis.length() - 1);
        // The plain cut is used only when it keeps more than two extra characters.
        String whole = s;
        while (!whole.isEmpty() && font.width(whole) > w) whole = whole.substring(0, whole.length() - 1);
        // With "..." the trim must leave room for the dots; the plain cut wins only when it keeps
        // three or more extra characters.
        return whole.length() > ellipsis.length() + 2 ? whole : ellipsis + "...";
    }

    /** The number of the map entry marked as the viewer's own circle, or 0. */
    private int myCircleNo() {
        // Returns the number of the first map entry flagged "me"; 0 when there is no snapshot or
        // no such entry.
        if (snapshot == null) return 0;
        ListTag map = snapshot.getListOrEmpty("map");
        for (int i = 0; i < map.size(); i++)
            if (map.getCompoundOrEmpty(i).getBooleanOr("me", false)) return map.getCompoundOrEmpty(i).getIntOr("no", 0);
        return 0;
    }

    private String circleName(BlockPos circlePos, BlockPos pos) {
        // Positions less than 2 blocks apart across the ground (squared distance under 4) count as
        // here; height is ignored.
        int dx = circlePos.getX() - pos.getX(), dz = circlePos.getZ() - pos.getZ();
        if (dx * dx + dz * dz < 4) {
            int mine = myCircleNo();
            return mine > 0 ? "circle #" + mine + ", here" : "this circle";
        }
        // Otherwise the distance is rounded: 3 and 4 blocks apart give "5 blocks", and a circle
        // not found in the map reads "a circle".
        long dist = Math.round(Math.sqrt(dx * dx + dz * dz));
        int no = 0;
        ListTag map = snapshot.getListOrEmpty("map");
        for (int i = 0; i < map.size(); i++)
            if (map.getCompoundOrEmpty(i).getLongOr("pos", 0) == circlePos.asLong()) { no = map.getCompoundOrEmpty(i).getIntOr("no", 0); break; }
        return (no > 0 ? "circle #" + no : "a circle") + ", " + dist + (dist == 1 ? " block" : " blocks");
    }

    private static int tierAt(ListTag recipe, long pos) {
        // Returns the tier of the first entry at pos, raised to at least 1; 1 when none matches.
        for (int i = 0; i < recipe.size(); i++)
            if (recipe.getCompoundOrEmpty(i).getLongOr("pos", 0) == pos)
                return Math.max(1, recipe.getCompoundOrEmpty(i).getIntOr("tier", 0));
        return 1;
    }

    /** A flat ring on the ground around a point, optionally dashed, drawn as short ink segments. */
    private void stageRing(GuiStage gis, PoseStack ps, double cx, double cz, double floor, BlockPos origin, float yaw, double r, int color, boolean dash) {
        ps.pushPose();
        // The yaw argument goes to seat as its scale, and callers pass the map scale there; the
        // ring sits 0.10 above the floor, lying flat after the X turn.
        seat(ps, cx, floor + 0.10, cz, origin, yaw);
        // lay the ring flat
        ps.rotate(Axis.XP.rotationDegrees(90));
        int seg = 64;
        // In the 1/64 scale one pixel is 1/64 of a block. dotHalf covers half of each of the 64
        // arcs plus a pixel of overlap, and band is 3 wide: at radius 2, dotHalf = ceil(2π) + 1 =
        // 8.
        float mid = seg, fwd = 1f / mid;
        int dotHalf = (int) Math.ceil((Math.PI * r / seg) * mid) + 1, band = Math.max(3, (int) (0.06f * mid));
        for (int i = 0; i < seg; i++) {
            if (dash && (i / 4) % 2 == 1) continue; // four on, four off
            ps.pushPose();
            ps.rotate(Axis.ZP.rotation((float) (2 * Math.PI * i / seg)));
            ps.translate((float) r, 0, 0);
            // Scaling by 1/64 after stepping out by r lets inkFill take whole pixel counts.
            ps.scale(fwd, fwd, 1);
            inkFill(gis, ps, -band / 2, -dotHalf, band / 2, dotHalf, color);
            ps.popPose();
        }
        ps.popPose();
    }

    /** Fills a quad in the stage's ink layer, flushing pending models first. */
    private static void inkFill(GuiStage gis, PoseStack ps, int x0, int y0, int x1, int y1, int color) {
        // Any pending models are flushed before the ink buffer is taken.
        if (gis.buffers().modelsPending()) gis.flush();
        // Corners are ordered so x0 and y0 hold the larger values, so every quad has the same
        // corner order however callers pass them.
        if (x0 < x1) { int t = x0; x0 = x1; x1 = t; }
        if (y0 < y1) { int t = y0; y0 = y1; y1 = t; }
        Matrix4f pose = ps.last().pose();
        VertexConsumer vc = gis.buffers().getBuffer(GlowLayers.STAGE_INK);
        vc.addVertex(pose, x0, y0, 0).setColor(color);
        vc.addVertex(pose, x0, y1, 0).setColor(color);
        vc.addVertex(pose, x1, y1, 0).setColor(color);
        vc.addVertex(pose, x1, y0, 0).setColor(color);
    }

    /** A line on the ground between two points, drawn as short flat segments. */
    private void stageLine(GuiStage gis, PoseStack ps, double fx, double fy, double fz, double tx, double ty, double tz,
            BlockPos origin, float yaw, int color) {
        // At least four pieces, about one per 1.5 blocks: 9 blocks give six pieces of 1.5, each 48
        // + 2 = 50 px half-long and 3 thick.
        int segs = Math.max(4, (int) (Math.hypot(tx - fx, tz - fz) / 1.5));
        // Angle of the line across the ground, applied after the flat turn so each piece lies
        // along it.
        float turn = (float) Math.atan2(tz - fz, tx - fx);
        double seg = Math.hypot(tx - fx, tz - fz) / segs;
        // half a segment in pixels, plus a little overlap
        int half = (int) Math.ceil(seg / 2 * 64) + 2, thick = Math.max(2, (int) (0.05f * 64));
        for (int i = 0; i < segs; i++) {
            double t = (i + 0.5) / segs;
            ps.pushPose();
            // a little above the rings
            seat(ps, fx + (tx - fx) * t, fy + (ty - fy) * t + 0.15, fz + (tz - fz) * t, origin, yaw);
            ps.rotate(Axis.XP.rotationDegrees(90));
            ps.rotate(Axis.ZP.rotation(turn));
            ps.scale(1f / 64, 1f / 64, 1);
            inkFill(gis, ps, -half, -thick, half, thick, color);
            ps.popPose();
        }
    }

    /** The short reason the drain is holding, or empty. */
    private String drainStopShort() {
        // The same holds as drainStop, but read even when hasDrain is false; an unknown hold gives
        // an empty string.
        return switch (snapshot.getStringOr("drainHold", "")) {
            case "bank" -> "tank full";
            case "reagent" -> "no " + (snapshot.contains("drainNeed") ? snapshot.getStringOr("drainNeed", "") : "fuel");
            case "obstructed" -> "blocked";
            case "unlawful" -> "unlawful";
            case "pale" -> "chalk unfinished";
            default -> "";
        };
    }

    private String drainStop() {
        // Without a drain there is never a stop reason.
        if (!snapshot.getBooleanOr("hasDrain", false)) return "";
        return switch (snapshot.getStringOr("drainHold", "")) {
            case "bank" -> "the tank is full";
            case "reagent" -> "it is out of fuel";
            case "obstructed" -> "it is blocked";
            case "unlawful" -> "the drawing is drawn wrong";
            case "pale" -> "the chalk is unfinished";
            default -> "";
        };
    }

    /** The fuel row shows for a drain whose fuel cap is known. */
    private boolean drainFuelRow() {
        // The row needs both a drain and a known fuel cap, so the fuel fraction always has a
        // denominator to read.
        return snapshot.getBooleanOr("hasDrain", false) && snapshot.contains("fuelCap");
    }

    /**
     * Height the Reading bank adds for the fuel row, 14 px or nothing.
     */
    private int fuelRowH() {
        return drainFuelRow() ? 14 : 0;
    }

    /** The fuel level as a filled bar. */
    private void fuelBar(GuiGraphicsExtractor g, int x, int y, int w, int h, float frac) {
        PlaqueInk.well(g, x, y, w, h);
        // The fill is clamped to the inner width, so a fraction under 0 or over 1 draws empty or
        // full.
        int fw = Math.max(0, Math.min(w - 2, Math.round((w - 2) * frac)));
        if (fw > 0) {
            g.fill(x + 1, y + 1, x + 1 + fw, y + h - 1, 0xFF172A01);
            g.fill(x + 1, y + 1, x + 1 + fw, y + 2, 0xFF628E2B);
        }
        PlaqueInk.barBead(g, x, y, w, h);
    }

    /** The drain's pull ceiling, falling back to the trickle rate. */
    private double drainCeiling() {
        // The ceiling when the snapshot sends one, else the trickle rate, else 0.
        if (snapshot.contains("drainPullCeiling")) return snapshot.getDoubleOr("drainPullCeiling", 0);
        return snapshot.getDoubleOr("tricklePerSec", 0);
    }

    /** What the cell is waiting on, as a label and a tone, or null. */
    private String[] blockerLine(ListTag recipe) {
        // A drain reports, in order: a missing reagent, idle, a stop reason, what it drains, then
        // any refusal; with none of these it returns null.
        if (snapshot.getBooleanOr("hasDrain", false)) {
            if (snapshot.contains("needReagent"))
                return new String[]{"Stopped, no " + snapshot.getStringOr("needReagent", ""), "ember"};
            if ("idle".equals(snapshot.getStringOr("drainHold", "")))
                return new String[]{"Idle", "muted"};
            String stop = drainStop();
            if (!stop.isEmpty()) return new String[]{"Stopped, " + stop, "ember"};
            if (snapshot.contains("drainSubject"))
                return new String[]{"Draining " + snapshot.getStringOr("drainSubject", ""), "teal"};
            // An empty refusal means nothing is in reach.
            if (snapshot.contains("drainRefusal")) {
                String refusal = snapshot.getStringOr("drainRefusal", "");
                if (refusal.isEmpty())
                    return new String[]{"Nothing to drain in reach", "muted"};
                return new String[]{"Not draining, " + refusal, "ember"};
            }
            return null;
        }
        // The first act with a declared cost decides: still filling gives null, filled reports what blocks it.
        ListTag acts = snapshot.getListOrEmpty("acts");
        for (int k = 0; k < acts.size(); k++) {
            double decl = acts.getCompoundOrEmpty(k).getDoubleOr("declared", 0);
            if (decl <= 0) continue;
            // A small epsilon lets a bar that rounds to its cost count as full.
            if (acts.getCompoundOrEmpty(k).getDoubleOr("bar", 0) + 1e-6 < decl) return null;
            if (snapshot.getBooleanOr("obstructed", false))
                return new String[]{"Fueled, the sky is blocked", "ember"};
            if (snapshot.getBooleanOr("crowded", false))
                return new String[]{"Fueled, too crowded", "ember"};
            if (snapshot.contains("needReagent"))
                return new String[]{"Fueled, no " + snapshot.getStringOr("needReagent", ""), "ember"};
            return null;
        }
        return null;
    }


    // Projection matrices and the screen rect of the map, used by projectD.
    private final Matrix4f sceneM = new Matrix4f(), sceneP = new Matrix4f();
    /** The map's rectangle for this frame, x y w h. */
    private int[] mapRect = null;

    // Parsed palette states, reparsed only when the palette list changes.
    private BlockState[] palCache = new BlockState[0];
    /**
     * The palette tag the cache was parsed from, compared by identity.
     */
    private Object palCacheFor = null;
    // A highlighted ring at cardHoverPos while cardHoverR is positive.
    private long cardHoverPos;
    /**
     * Radius of the highlight ring around cardHoverPos; -1 means none, and renderRitual resets it
     * each frame before the body draws.
     */
    private double cardHoverR = -1;

    /**
     * Draws the 3D map in the rect (bX, bY, DX, DY): the backdrop, maelstrom, footprint blocks,
     * marks, threads and art inside a GuiStage; then, over the map, the hover tests and the
     * control column.
     */
    private void drawClusterMap(GuiGraphicsExtractor g, int bX, int bY, int DX, int DY,
                                BlockPos devPos, String verdict) {
        ListTag clusters = snapshot.getListOrEmpty("map");
        // With no clusters nothing is drawn and mapRect stays null, so map hover tests and
        // projection are off for that frame.
        if (clusters.isEmpty() || minecraft == null) { return; }
        g.fillGradient(bX, bY, bX + DX, bY + DY,
                0xFF0B0710, 0xFF0B0710);
        mapRect = new int[] { bX, bY, DX, DY };

        // The device's footprint: its exact centre and the span of what it owns.
        long[] gnd = snapshot.getLongArray("gndPos").orElse(new long[0]);
        // Starting MAX above MIN marks an empty footprint, which hasBody tests below.
        long mnx = Long.MAX_VALUE, mxx = Long.MIN_VALUE, mnz = Long.MAX_VALUE, mxz = Long.MIN_VALUE;
        for (long g2 : gnd) {
            BlockPos q = BlockPos.of(g2);
            mnx = Math.min(mnx, q.getX()); mxx = Math.max(mxx, q.getX());
            mnz = Math.min(mnz, q.getZ()); mxz = Math.max(mxz, q.getZ());
        }
        boolean hasBody = mnx <= mxx;
        mapCenX = hasBody ? (mnx + mxx) / 2.0 + 0.5 : devPos.getX() + 0.5;
        mapCenZ = hasBody ? (mnz + mxz) / 2.0 + 0.5 : devPos.getZ() + 0.5;
        // The radius covers the footprint's half-diagonal plus a block, or 5 without one, then
        // grows to reach each cluster and its tier with a margin.
        double radius = hasBody ? Math.hypot((mxx - mnx) / 2.0 + 1, (mxz - mnz) / 2.0 + 1) : 5.0;
        for (int i = 0; i < clusters.size(); i++) {
            CompoundTag c = clusters.getCompoundOrEmpty(i);
            BlockPos o = BlockPos.of(c.getLongOr("pos", 0));
            radius = Math.max(radius,
                    Math.hypot(o.getX() - mapCenX, o.getZ() - mapCenZ) + c.getIntOr("tier", 0) * 1.6 + 3);
        }
        // The zoom that fits every cluster into the view.
        mapFitZoom = (float) (radius / Math.tan(Math.toRadians(17.5)) * 1.08);
        // mapFitZoom is the distance at which a sphere of that radius fills half of the 35° view,
        // with 8% to spare: radius 10 gives 10 / tan 17.5° × 1.08, about 34.
        if (Float.isNaN(mapZoom)) { mapZoom = Math.max(mapFitZoom, 18f); mapVcX = mapCenX; mapVcZ = mapCenZ; }
        // Scene units per block, kept at 1 and passed everywhere a scale is taken.
        float sMapZ = 1f;
// Final copies for use inside the stage callback, taken from the same values sceneM is built from.
final float fZoom = mapZoom, fTilt = mapTilt, fYaw = mapYaw;
// The same 35° perspective and clip planes that GuiStage.perspective gets below, so projectD
// matches what is drawn.
sceneP.identity().setPerspective((float) Math.toRadians(35), (float) DX / DY, 0.05f, 2048f);
// The view centre relative to the device's block centre, since the scene's origin is there.
final double panX = (mapVcX - hereX(devPos)) * sMapZ, panZ = (mapVcZ - hereZ(devPos)) * sMapZ;
PoseStack eye = new PoseStack();
eyeOf(eye, fZoom, fTilt, fYaw, panX, panZ);
// The eye transform is built once here into sceneM for projectD and the maelstrom vertices, and
// again on the stage pose inside the callback.
sceneM.set(eye.last().pose());
// Two fixed lights, turned into the view's space.
final Vector3f lA = new Vector3f(0.2f, 1f, -0.7f).normalize();
final Vector3f lB = new Vector3f(-0.2f, 1f, 0.7f).normalize();
// The light directions are turned by the view's rotation part so lighting stays fixed to the world
// as the view turns.
Matrix3f lMat = new Matrix3f(sceneM); lMat.transform(lA); lMat.transform(lB);
// The stage light, capped at 10 unless the verdict is LEGAL.
int stageBlock = verdict.equals("LEGAL")
        ? STAGE_LIGHT[stageLightIdx] : Math.min(10, STAGE_LIGHT[stageLightIdx]);
        // Packs the level as both block light (shifted 4) and sky light (shifted 20) in
        // Minecraft's packed light form.
        final int markLight = stageBlock << 20 | stageBlock << 4;
        final long fMnx = mnx, fMxx = mxx, fMnz = mnz, fMxz = mxz;
        final long[] fGnd = gnd;
GuiStage.perspective(g, bX, bY, DX, DY,
        (float) Math.toRadians(35), 0.05f, 2048f,
        bX + 1, bY + 1, bX + DX - 1, bY + DY - 1, stage -> {
    PoseStack sp = stage.pose();
    sp.pushPose();
    eyeOf(sp, fZoom, fTilt, fYaw, panX, panZ);
    stage.lights(lA, lB);
    // The End backdrop under the scene, blurred when a radius is set and blur is available.
    if (EndBackdrop.ready()) {
        sp.pushPose();
        sp.translate(0f, -36f * sMapZ, 0f);
        // Applied every frame, so the static blur step survives other code changing the radius.
        BackdropBlur.radius = BLUR_STEPS[blurIdx];
        boolean softSky = BLUR_STEPS[blurIdx] != 0f && BackdropBlur.available();
        // The last flag asks for sharp slices when no blur will run, either by the step or because
        // blur is unavailable.
        OrderedGeometry.Run skyRun = EndBackdrop.slices(sp, 0.8f * sMapZ, !softSky);
        if (softSky) {
            BackdropBlur.paint(stage, skyRun, 0xFF0B0710, null);
        } else if (skyRun != null) {
            stage.buffers().draw(skyRun);
        }
        sp.popPose();
    }
    // The maelstrom needs a footprint, the setting turned on, and its render layer live.
    boolean wMaelstrom = hasBody && SettingsManager.isMaelstromEnabled()
            && GlowLayers.STAGE_MAELSTROM.live();
    if (wMaelstrom) {
        drawMaelstrom(stage, devPos, sMapZ, fMnx, fMxx, fMnz, fMxz, fGnd);
    }
    // The device's own blocks, dimmer on the outermost rows of its footprint.
    ListTag pal = snapshot.getListOrEmpty("gndPal");
    long[] gp = snapshot.getLongArray("gndPos").orElse(new long[0]);
    int[] gi = snapshot.getIntArray("gndIdx").orElse(new int[0]);
    int bxMin = Integer.MAX_VALUE, bxMax = Integer.MIN_VALUE,
        bzMin = Integer.MAX_VALUE, bzMax = Integer.MIN_VALUE;
    for (long g1 : gp) {
        int rx = BlockPos.getX(g1), rz = BlockPos.getZ(g1);
        bxMin = Math.min(bxMin, rx); bxMax = Math.max(bxMax, rx);
        bzMin = Math.min(bzMin, rz); bzMax = Math.max(bzMax, rz);
    }
    // Palette strings are parsed only when a different tag object arrives; entries that do not
    // parse stay null and their blocks are skipped.
    if (palCacheFor != pal) {
        palCache = new BlockState[pal.size()];
        for (int pi = 0; pi < pal.size(); pi++) {
            try { palCache[pi] = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK,
                    pal.getStringOr(pi, ""), false).blockState(); }
            catch (CommandSyntaxException invalid) { palCache[pi] = null; }
        }
        palCacheFor = pal;
    }
    BlockState[] pst = palCache;
    for (int bi = 0; bi < gp.length && bi < gi.length; bi++) {
        if (gi[bi] < 0 || gi[bi] >= pal.size() || pst[gi[bi]] == null) { continue; }
        BlockPos bp = BlockPos.of(gp[bi]);
        // bDepth is the distance to the nearest edge of the footprint: edge blocks get 0.6 of the
        // light and the next row 0.85, so at 15 they get 9, 13 and 15.
        int bDepth = Math.min(Math.min(bp.getX() - bxMin, bxMax - bp.getX()),
                              Math.min(bp.getZ() - bzMin, bzMax - bp.getZ()));
        int depth = Math.round(stageBlock * (bDepth == 0 ? 0.6f : bDepth == 1 ? 0.85f : 1f));
        sceneBlock(stage, sp, depth << 20 | depth << 4, pst[gi[bi]], bp, devPos, sMapZ);
    }
    // Each cluster's marks.
    for (int i = 0; i < clusters.size(); i++) {
        CompoundTag c = clusters.getCompoundOrEmpty(i);
        long[] mp = c.getLongArray("markPos").orElse(new long[0]);
        int[] md = c.getIntArray("markData").orElse(new int[0]);
        // Positions and data pair up by index; the shorter array sets the count.
        for (int k = 0; k < mp.length && k < md.length; k++) {
            sceneBlock(stage, sp, markLight, markState(md[k]),
                    BlockPos.of(mp[k]), devPos, sMapZ);
        }
    }
    // The block each thread comes from, as the world has it.
    if (minecraft != null && minecraft.level != null) {
        ListTag doors = snapshot.getListOrEmpty("threads");
        for (int i = 0; i < doors.size(); i++) {
            CompoundTag d = doors.getCompoundOrEmpty(i);
            if (!d.contains("from")) { continue; }
            BlockPos dp = BlockPos.of(d.getLongOr("from", 0));
            // Thread sources are drawn from the live client world, not the snapshot; air is
            // skipped.
            BlockState dst = minecraft.level.getBlockState(dp);
            if (!dst.isAir()) { sceneBlock(stage, sp, markLight, dst, dp, devPos, sMapZ); }
        }
    }
    // Everything so far is flushed before the curtain, then flushed again, so the curtain is drawn
    // over the solid scene.
    stage.flush();
    if (wMaelstrom) {
        drawMaelstromCurtain(stage, devPos, sMapZ, fMnx, fMxx, fMnz, fMxz, fGnd);
    }
    stage.flush();
    // What follows draws over everything built so far.
    stage.clearDepth();
    // Partial tick for smooth item motion, read once for every seated item.
    float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    for (int i = 0; i < clusters.size(); i++) {
        ListTag sats = clusters.getCompoundOrEmpty(i).getListOrEmpty("sats");
        for (int k = 0; k < sats.size(); k++) {
            CompoundTag sat = sats.getCompoundOrEmpty(k);
            ItemStack item = stackOf(sat, "stack");
            if (item.isEmpty()) { continue; }
            BlockPos z = BlockPos.of(sat.getLongOr("pos", 0));
            // Each seat's phase comes from its position's hash, so neighbouring items do not bob
            // in step.
            float phase = Math.floorMod(z.hashCode(), 360);
            // Game time wraps at 720720 ticks to keep the float precise; the sum goes to
            // drawContents as its animation clock.
            float animTime = (minecraft.level.getGameTime() % 720720L) + partial + phase;
            sp.pushPose();
            seat(sp, z.getX(), z.getY(), z.getZ(), devPos, sMapZ);
            ItemStack stackA = stackOf(sat, "stackA");
            MarkBlockEntityRenderer.drawContents(sp, stage.buffers(), minecraft.level, item, stackA, animTime, markLight);
            sp.popPose();
        }
    }
    // A line from each cluster to its parent.
    for (int i = 0; i < clusters.size(); i++) {
        CompoundTag c = clusters.getCompoundOrEmpty(i);
        if (!c.contains("parentPos")) { continue; }
        BlockPos cpos = BlockPos.of(c.getLongOr("pos", 0));
        BlockPos cparent = BlockPos.of(c.getLongOr("parentPos", 0));
        VertexConsumer line = stage.buffers().getBuffer(RenderTypes.lines());
        float lw = minecraft.getWindow().getAppropriateLineWidth();
        sp.pushPose();
        seat(sp, cpos.getX() + 0.5, cpos.getY() + 0.1, cpos.getZ() + 0.5, devPos, sMapZ);
        PoseStack.Pose lp = sp.last();
        float lx = (cparent.getX() - cpos.getX()) * sMapZ;
        float ly = (cparent.getY() - cpos.getY()) * sMapZ;
        float lz = (cparent.getZ() - cpos.getZ()) * sMapZ;
        // The length is held at least 1e-4 so a cluster sitting on its parent does not divide by
        // zero.
        float ln = Math.max(1e-4f, (float) Math.sqrt(lx * lx + ly * ly + lz * lz));
        line.addVertex(lp, 0, 0, 0).setColor(0x3a, 0x2c, 0x48, 0xff)
                .setNormal(lp, lx / ln, ly / ln, lz / ln).setLineWidth(lw);
        line.addVertex(lp, lx, ly, lz).setColor(0x3a, 0x2c, 0x48, 0xff)
                .setNormal(lp, lx / ln, ly / ln, lz / ln).setLineWidth(lw);
        sp.popPose();
    }
    // Each cluster's ritual art on the ground.
    for (int i = 0; i < clusters.size(); i++) {
        CompoundTag c = clusters.getCompoundOrEmpty(i);
        if (!c.contains("art")) { continue; }
        BlockPos cpos = BlockPos.of(c.getLongOr("pos", 0));
        sp.pushPose();
        seat(sp, cpos.getX() + 0.5, cpos.getY() + 0.02, cpos.getZ() + 0.5, devPos, sMapZ);
        RitualEntityRenderer.drawArt(sp, stage.buffers(),
                cpos.hashCode(), cpos.hashCode(),
                c.getStringOr("art", ""), c.getStringOr("colors", ""),
                c.getIntOr("sticks", 0), Math.max(1, c.getIntOr("tier", 0)),
                c.getBooleanOr("sated", false), c.getFloatOr("chargeF", 0),
                minecraft.level != null ? minecraft.level.getGameTime() : 0.0, 0, false, "");
        sp.popPose();
    }
// The red used for errors and the seal's verdict.
final int MUSTER_DANGER = 0xE63C30;
// Each thread: a line from its sender to the device, and a small ring at the sender.
final int ATTENTION = 0x993FE0E4;
// Threads are drawn after the depth clear, so their lines and rings show over blocks and art.
ListTag threads = snapshot.getListOrEmpty("threads");
for (int i = 0; i < threads.size(); i++) {
    CompoundTag th = threads.getCompoundOrEmpty(i);
    BlockPos a = BlockPos.of(th.getLongOr("from", 0));
    stageLine(stage, sp, a.getX() + 0.5, a.getY(), a.getZ() + 0.5,
            devPos.getX() + 0.5, devPos.getY(), devPos.getZ() + 0.5,
            devPos, sMapZ, ATTENTION);
    stageRing(stage, sp, a.getX() + 0.5, a.getZ() + 0.5, a.getY(),
            devPos, sMapZ, 0.6, ATTENTION, false);
}
// A pulsing ring around each cluster with an error.
ListTag errors = snapshot.getListOrEmpty("errors");
// The alpha breathes between 80 and 220 on the frame time, in the error red.
int danger = (int) (0x96 + 0x46 * Mth.sin(deskAnim * 0.12f)) << 24 | MUSTER_DANGER;
for (int i = 0; i < errors.size(); i++) {
    CompoundTag e = errors.getCompoundOrEmpty(i);
    BlockPos ep = BlockPos.of(e.getLongOr("pos", 0));
    stageRing(stage, sp, ep.getX() + 0.5, ep.getZ() + 0.5, ep.getY(),
            devPos, sMapZ,
            RitualEntity.ringRadius(Math.max(1, e.getIntOr("tier", 0))) + 0.5, danger, true);
}
// Where an illegal verdict points, in the same red.
if (verdict.equals("ILLEGAL") && snapshot.contains("verdictWhere")) {
    BlockPos vp = BlockPos.of(snapshot.getLongOr("verdictWhere", 0));
    stageRing(stage, sp, vp.getX() + 0.5, vp.getZ() + 0.5, vp.getY(),
            devPos, sMapZ, 1.3, danger, false);
}
// The pulse ring, fading over 1.1 seconds.
if (pulseR > 0) {
    long age = System.currentTimeMillis() - pulseStart;
    // The pulse ends itself after 1.1 s by setting pulseR back to -1, which also ends this check.
    if (age > 1100) { pulseR = -1; } else {
        double fade = 1 - age / 1100.0;
        stageRing(stage, sp, pulseX, pulseZ, pulseY, devPos, sMapZ, pulseR,
                ((int) (255 * fade)) << 24 | 0x3FE0E4, false);
    }
}
        // cardHoverR is read here as it was when the stage draw ran, which is the value left by
        // the previous frame's body.
        if (cardHoverR > 0) {
            BlockPos zr = BlockPos.of(cardHoverPos);
            stageRing(stage, sp, zr.getX() + 0.5, zr.getZ() + 0.5, zr.getY(),
                    devPos, sMapZ, cardHoverR, 0x823FE0E4, false);
        }
sp.popPose();
});
// The scissor keeps hover tests and control drawing inside the map's inner edge.
g.enableScissor(bX + 1, bY + 1, bX + DX - 1, bY + DY - 1);

// Hover tips for the seats, the circles and the senders on the map.
Tip tip = null; int[] tipAt = null; long tipGoto = Long.MIN_VALUE;
for (int i = 0; i < clusters.size(); i++) {
    CompoundTag c = clusters.getCompoundOrEmpty(i);
    BlockPos center = BlockPos.of(c.getLongOr("pos", 0));
    // The circle's centre is lifted 0.1 above its floor; its screen point anchors the circle tip.
    int[] cp = project(center, devPos, sMapZ, 0.1f);
    boolean self = c.getBooleanOr("me", false);
    ListTag sats = c.getListOrEmpty("sats");
    for (int k = 0; k < sats.size(); k++) {
        CompoundTag sat = sats.getCompoundOrEmpty(k);
        BlockPos at = BlockPos.of(sat.getLongOr("pos", 0));
        sat.getStringOr("force", "");
        int satCharges = sat.getIntOr("charges", 0);
        int[] sp = project(at, devPos, sMapZ, 0.15f);
        boolean gleam = sat.getBooleanOr("glyph", false);
        // A glyph with charges has a second hover point one block up, checked first, which shows
        // its charge count.
        int[] lit = gleam && satCharges > 0
                ? project(at, devPos, sMapZ, 1f) : null;
        // Seat tips win within 7 px of their point, and set hoverTip directly, so a later seat or
        // sender replaces an earlier one.
        if (lit != null && Math.hypot(lastMouseX - lit[0], lastMouseY - lit[1]) < 7
                && overMap(lastMouseX, lastMouseY)) {
            hoverTip = Tip.of((satCharges + (satCharges == 1 ? " charge held" : " charges held")),
                    "Spent 1 per act to enhance it.");
            hoverX = lit[0]; hoverY = lit[1];
        } else if (Math.hypot(lastMouseX - sp[0], lastMouseY - sp[1]) < 7
                && overMap(lastMouseX, lastMouseY)) {
            ItemStack inside = stackOf(sat, "stack");
            String name = inside.isEmpty() ? "A circle" : inside.getHoverName().getString();
            hoverTip = gleam
                    ? Tip.footed(name,
                            satCharges == 0 ? "Its charges are spent. It still writes, at its own strength." : null,
                            Tip.at(at))
                    : Tip.footed(name + " x" + satCharges,
                            "The ritual takes from it to feed its own acts.",
                            Tip.at(at));
            // A double-click while this tip shows centres the view on the seat.
            hoverGoto = at.asLong();
            hoverX = sp[0]; hoverY = sp[1];
        }
    }
    // The circle's ring projected to the screen: the mouse is over it when
    // inside the outline or within 4 pixels of its edge.
    double ringR = RitualEntity.ringRadius(Math.max(1, c.getIntOr("tier", 0))) + 0.5;
    // Height of the ring's plane relative to the device, 0.1 above the circle's floor.
    double gy = center.getY() - devPos.getY() + 0.1;
    double[] ox = new double[32], oy = new double[32];
    boolean seen = true;
    // Projects 32 points around the ring; one point behind the camera marks the ring unseen and
    // stops the loop.
    for (int k = 0; k < 32 && seen; k++) {
        double a = k * Math.PI * 2 / 32;
        int[] p = projectD(center.getX() + 0.5 + ringR * Math.cos(a), gy,
                center.getZ() + 0.5 + ringR * Math.sin(a), devPos, sMapZ);
        if (p[0] < -50_000) { seen = false; }
        ox[k] = p[0]; oy[k] = p[1];
    }
    boolean over = false;
    if (seen) {
        boolean inside = false;
        double edge = Double.MAX_VALUE;
        // Even-odd crossing test on the 32-sided outline, counting edges that cross the mouse's
        // row to its right; the loop also keeps the nearest edge distance.
        for (int k = 0, j = 31; k < 32; j = k++) {
            if ((oy[k] > lastMouseY) != (oy[j] > lastMouseY)
                    && lastMouseX < (ox[j] - ox[k]) * (lastMouseY - oy[k]) / (oy[j] - oy[k]) + ox[k]) {
                inside = !inside;
            }
            edge = Math.min(edge, segDist(lastMouseX, lastMouseY, ox[k], oy[k], ox[j], oy[j]));
        }
        over = inside || edge <= 4.0;
    }
    if (over && overMap(lastMouseX, lastMouseY)) {
        // asking adds up each ring's shortfall below its declared cost, ignoring rings already
        // past it.
        double asking = 0;
        ListTag ring = c.getListOrEmpty("rings");
        for (int ri = 0; ri < ring.size(); ri++) {
            CompoundTag rg = ring.getCompoundOrEmpty(ri);
            asking += Math.max(0, rg.getDoubleOr("declared", 0) - rg.getDoubleOr("bar", 0));
        }
        // The circle tip is kept aside in tip; a later hovered cluster replaces it.
        tip = Tip.footed(cap(self ? "this circle" : circleName(center, devPos))
                        + ", tier " + c.getIntOr("tier", 0),
                c.contains("stored")
                        ? (long) c.getDoubleOr("stored", 0) + " banked"
                        + (asking > 0.5 ? ", asking " + (long) asking : "") : null,
                Tip.at(center));
        tipAt = new int[] { cp[0], cp[1] };
        tipGoto = center.asLong();
    }
}
// A hovered sender's name and rate.
ListTag senders = snapshot.getListOrEmpty("threads");
for (int i = 0; i < senders.size(); i++) {
    CompoundTag s = senders.getCompoundOrEmpty(i);
    if (s.contains("from")) {
        BlockPos door = BlockPos.of(s.getLongOr("from", 0));
        int[] dp = project(door, devPos, sMapZ, 0.5f);
        // Senders have an 8 px reach, and a hit replaces any seat tip set above.
        if (Math.hypot(lastMouseX - dp[0], lastMouseY - dp[1]) < 8 && overMap(lastMouseX, lastMouseY)) {
            hoverTip = Tip.footed(s.getStringOr("name", "").isEmpty() ? "A sender"
                    : s.getStringOr("name", ""),
                    s.contains("rate") ? "Sending " + nm(s.getDoubleOr("rate", 0)) + " a second." : null,
                    Tip.at(door));
            hoverGoto = door.asLong();
            hoverX = dp[0]; hoverY = dp[1];
        }
    }
}
// A circle's tip is used only when no seat or sender tip was set.
if (tip != null && hoverTip == null) {
    hoverTip = tip; hoverX = tipAt[0]; hoverY = tipAt[1]; hoverGoto = tipGoto;
    // Only a circle tip sets hoverMapPos.
    hoverMapPos = tipGoto;
}

// Darkening over the map, drawn after the hover tests and before the controls.
PlaqueInk.gloom(g, bX, bY, DX, DY);

    // The map controls down the left edge: reset view, stage light, backdrop blur, move help.
    {
        // Four 15 px seats 22 px apart down the left edge: seat 0 reset, 1 light, 2 blur, 3 move
        // help.
        int gx = bX + 4, gy = bY + 26;
        int seats = 4, seatS = 15, gap = 7;
        g.fill(gx, gy, gx + seatS + 4, gy + seats * (seatS + gap) + 4,
                0x26000000);
        g.fill(gx, gy, gx + seatS + 4, gy + 1,
                0xFF3A2C48);
        // The reset seat shows lit while the view is at the fit zoom and the rest angles.
        boolean atRest = mapZoom == Math.max(mapFitZoom, 18f) && mapYaw == 0f && mapTilt == 40f;
        for (int si = 0; si < seats; si++) {
            int bx = gx + 2, by = gy + 3 + si * (seatS + gap);
            int cx = bx + seatS / 2, cy = by + seatS / 2;
            // Seat hover ignores overMap, since the seats lie inside the map anyway.
            boolean hot = lastMouseX >= bx && lastMouseX < bx + seatS && lastMouseY >= by && lastMouseY < by + seatS;
            boolean pushed = pressedSeat == si;
            // The light seat lights at full light and the blur seat at any blur above 0.
            boolean active = (si == 0 && atRest) || (si == 1 && stageLightIdx == 0)
                    || (si == 2 && blurIdx > 0);
            PlaqueInk.face(g, bx, by, seatS, seatS, pushed ? 0.78f : 1f);
            PlaqueInk.barBead(g, bx, by, seatS, seatS, 1f, active ? 1f : 0f);
            int tint = pushed ? 0xFFE8B24A : hot ? 0xFFE8E6DE : 0xFFB59FAE;
            if (si == 0) {
                glyph(g, G_RETICLE, cx, cy, tint);
                if (hot) { hoverTip = Tip.of("Reset the view", "Puts the view back where it started."); hoverX = cx; hoverY = by; }
                fitBtn = new int[] { bx, by, seatS, seatS };
            } else if (si == 1) {
                // A torch whose flame grows with the stage light.
                int lit = STAGE_LIGHT[stageLightIdx];
                int flame = 2 + lit / 3; // taller flame, more light
                g.fill(cx - 4, cy + 5, cx + 5, cy + 7, tint);
                g.fill(cx - 2, cy + 5 - flame, cx + 3, cy + 5, tint);
                if (lit > 0) {
                    // The flame's core is amber at light 11 or more, red from 6, and pale below.
                    int core = lit >= 11 ? 0xFFE8B24A : lit >= 6 ? 0xFFE63C30 : 0xFFB59FAE;
                    g.fill(cx, cy + 3 - flame, cx + 1, cy + 5 - flame, tint);
                    g.fill(cx - 1, cy + 2 - flame, cx + 2, cy + 4 - flame, core);
                    g.fill(cx, cy + 1 - flame, cx + 1, cy + 2 - flame, core);
                }
                if (hot) { hoverTip = Tip.of("Stage light: " + lit + " of 15", "Click to cycle it."); hoverX = cx; hoverY = by; }
                torchBtn = new int[] { bx, by, seatS, seatS };
            } else if (si == 2) {
                // A square with fading halos, more of them the stronger the blur.
                float rad = BLUR_STEPS[blurIdx];
                // Blur steps draw nested halos: index 0 draws none, index 3 draws 2 halos around a
                // 3 px core, with alpha 0.20 and 0.27 from the outside in.
                int steps = blurIdx == 0 ? 0 : Math.min(3, (blurIdx + 1) / 2);
                int spread = 7 - 2 * steps;
                for (int ks = steps; ks >= 1; ks--) {
                    int sr = spread / 2 + ks;
                    g.fill(cx - sr, cy - sr, cx + sr + 1, cy + sr + 1,
                            ((int) (255 * (0.34f - 0.07f * ks)) << 24) | (tint & 0xFFFFFF));
                }
                int half = spread / 2;
                g.fill(cx - half, cy - half, cx + half + 1, cy + half + 1, tint);
                if (hot) {
                    hoverTip = rad == 0f ? Tip.of("The End, sharp", "Click to soften it.")
                            : Tip.of("The End, soft: " + (int) rad, "Click to widen it, and round to sharp.");
                    hoverX = cx; hoverY = by;
                }
                blurBtn = new int[] { bx, by, seatS, seatS };
            } else {
                glyph(g, G_GRIP, cx, cy, tint);
                if (hot) {
                    hoverTip = Tip.of("Moving the view", "Drag to turn it. Right-drag to slide it.", "Wheel to come closer. The crosshair key puts the view back.");
                    hoverX = cx; hoverY = by;
                }
            }
        }
    }
g.disableScissor();
    }

    /** The maelstrom's frame in scene scale: radius, outer radius, centre x, centre z and plinth height;
     *  null when there is no plinth. */
    private float[] maelstromFrame(net.minecraft.core.BlockPos sp, float scale,
                                   long bMinX, long bMaxX, long bMinZ, long bMaxZ, long[] plinthSq) {
        // The plinth's height is the lowest Y among the footprint positions.
        int pY = Integer.MAX_VALUE; for (long p : plinthSq) pY = Math.min(pY, net.minecraft.core.BlockPos.getY(p));
        if (pY == Integer.MAX_VALUE) return null;                             // no plinth inside the scan
        // Inner radius is the footprint's half-diagonal plus a block and 0.3; the outer edge is 6
        // further, both in scene units.
        float rad = ((float) Math.hypot((bMaxX - bMinX) / 2.0 + 1, (bMaxZ - bMinZ) / 2.0 + 1) + 0.3f) * scale;
        // Centre and height are given relative to the device's block centre and floor, matching
        // seat's origin.
        return new float[] { rad, rad + 6f * scale, (float) ((mapCenX - hereX(sp)) * scale), (float) ((mapCenZ - hereZ(sp)) * scale), (pY - sp.getY()) * scale };
    }

    /** Shader parameters for one maelstrom draw. */
    private static StageMaelstrom.Block maelstromBody(float[] fr, float height,
                                                          float seed, float swirlSpeed, float waveAmp, float time) {
        // Both maelstrom draws share these shader values and differ in height, seed, swirl speed
        // and wave size.
        return new StageMaelstrom.Block(0.40f, 0.15f, 0.94f, 0.54f,
                height, seed, swirlSpeed, waveAmp, fr[0], fr[1], time);
    }

    /** The shader clock in seconds, wrapping every hour. */
    private static float maelstromTime() {
        // nanoTime modulo an hour of nanoseconds keeps the float small enough to stay precise.
        return (float) (System.nanoTime() % 3_600_000_000_000L / 1e9);
    }

    /** Scene position through the scene matrix, written with its UV at offset o. */
    private void maelstromVertex(float[] v, int o, float x, float y, float z, float u, float vv) {
        // Vertices are put through sceneM here, so the draw gets view-space positions; each vertex
        // is five floats: x, y, z, u and v.
        Vector3f r = sceneM.transformPosition(x, y, z, new Vector3f());
        v[o] = r.x; v[o + 1] = r.y; v[o + 2] = r.z; v[o + 3] = u; v[o + 4] = vv;
    }

    /** The whirl as a stack of square layers under the plinth, each one lower than the last. */
    private void drawMaelstrom(com.melvinia.client.render.GuiStage stage, net.minecraft.core.BlockPos sp,
                               float scale, long bMinX, long bMaxX, long bMinZ, long bMaxZ, long[] plinthSq) {
        float[] fr = maelstromFrame(sp, scale, bMinX, bMaxX, bMinZ, bMaxZ, plinthSq);
        if (fr == null) return;
        float time = maelstromTime();
        // Five layers, drawn from i = 4 up to 0.
        final int rings = 5;
        float outer = fr[1], cx = fr[2], cz = fr[3];
        // Drawn from the lowest layer up to the highest.
        for (int i = rings - 1; i >= 0; i--) {
            float f = i / (float) (rings - 1);
            // Layer 0 sits 0.2 below the plinth and layer 4 sits 0.2 + 2.8 = 3.0 below.
            float y = fr[4] - (0.20f + 0.70f * i) * scale;   // descends with i
            // One quad of four vertices at five floats each; u and v run from -outer to +outer,
            // centred on the axis.
            float[] v = new float[4 * 5];
            maelstromVertex(v, 0,  cx - outer, y, cz - outer, -outer, -outer);
            maelstromVertex(v, 5,  cx - outer, y, cz + outer, -outer,  outer);
            maelstromVertex(v, 10, cx + outer, y, cz + outer,  outer,  outer);
            maelstromVertex(v, 15, cx + outer, y, cz - outer,  outer, -outer);
            // Deeper layers get a larger seed and a slower swirl: 0.75 at the top down to 0.35 at
            // the bottom.
            stage.buffers().draw(new StageMaelstrom.Draw(
                    maelstromBody(fr, 0.0f, i * 0.30f, 0.75f - 0.40f * f, 0.0f, time), v));
        }
    }

    /** A ring-shaped curtain around the maelstrom. */
    private void drawMaelstromCurtain(com.melvinia.client.render.GuiStage stage, net.minecraft.core.BlockPos sp,
                                      float scale, long bMinX, long bMaxX, long bMinZ, long bMaxZ, long[] plinthSq) {
        float[] fr = maelstromFrame(sp, scale, bMinX, bMaxX, bMinZ, bMaxZ, plinthSq);
        if (fr == null) return;
        // The curtain stands 0.6 outside the inner radius, centred 0.2 below the plinth.
        float cx = fr[2], cz = fr[3], r = fr[0] + 0.6f * scale, yMid = fr[4] - 0.20f * scale;
        float half = 4f * scale;
        final int seg = 48;                                   // segments around the ring
        float yHi = yMid + half, yLo = yMid - half;           // v is +half at the top
        // 48 quads of four vertices, five floats each, written at 20-float steps.
        float[] v = new float[seg * 4 * 5];
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            float x0 = cx + (float) Math.cos(a0) * r, z0 = cz + (float) Math.sin(a0) * r;
            float x1 = cx + (float) Math.cos(a1) * r, z1 = cz + (float) Math.sin(a1) * r;
            // u in arc length, so the texture keeps its scale around the ring.
            float u0 = (float) (a0 * r), u1 = (float) (a1 * r);
            // Each quad runs from the lower edge to the upper, with v from -half to +half.
            maelstromVertex(v, i * 20,      x0, yLo, z0, u0, -half);
            maelstromVertex(v, i * 20 + 5,  x1, yLo, z1, u1, -half);
            maelstromVertex(v, i * 20 + 10, x1, yHi, z1, u1,  half);
            maelstromVertex(v, i * 20 + 15, x0, yHi, z0, u0,  half);
        }
        // The height flag 1 and wave size half set the curtain apart from the layers; the seed is
        // the ring's circumference.
        stage.buffers().draw(new StageMaelstrom.Draw(
                maelstromBody(fr, 1.0f, (float) (Math.PI * 2 * r), 0.73f, half, maelstromTime()), v));
    }

    /** The camera transform: pull back by the zoom, pitch, yaw, then centre on (shareX, shareZ). */
    private static void eyeOf(com.mojang.blaze3d.vertex.PoseStack mp, float zoom, float pitch, float yaw,
                              double shareX, double shareZ) {
        // The order matters: back off by the zoom, pitch, yaw, then shift the world so the view
        // centre sits at the origin.
        mp.translate(0f, 0f, -zoom);
        mp.rotate(com.mojang.math.Axis.XP.rotationDegrees(pitch));
        mp.rotate(com.mojang.math.Axis.YP.rotationDegrees(yaw));
        mp.translate(-shareX, 0.0, -shareZ);
    }

    /** Moves the pose to a world position relative to the seat block, scaled. Always returns 1. */
    private float seat(com.mojang.blaze3d.vertex.PoseStack mp, double px, double py, double pz,
                       net.minecraft.core.BlockPos sp, float scale) {
        // Positions are measured from the seat block's centre across the ground and from its floor
        // in height.
        mp.translate((px - hereX(sp)) * scale, (py - sp.getY()) * scale, (pz - hereZ(sp)) * scale);
        return 1f;
    }
    /** Draw a block state at its position in the scene. */
    private void sceneBlock(com.melvinia.client.render.GuiStage stage, com.mojang.blaze3d.vertex.PoseStack mp,
                            int seatLight, net.minecraft.world.level.block.state.BlockState st,
                            net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos sp, float scale) {
        mp.pushPose();
        seat(mp, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, sp, scale);
        // The block model's origin is its corner, so this half-block shift centres it on the
        // position.
        mp.translate(-0.5f, 0f, -0.5f);
        com.melvinia.client.render.Draws.blockAs(st, mp, stage.buffers(), seatLight,
                OverlayTexture.NO_OVERLAY, com.melvinia.client.render.GlowLayers.STAGE_BLOCK.apply(TextureAtlas.LOCATION_BLOCKS));
        mp.popPose();
    }
    private static double hereX(net.minecraft.core.BlockPos p) { return p.getX() + 0.5; }
    private static double hereZ(net.minecraft.core.BlockPos p) { return p.getZ() + 0.5; }

    /**
     * Bits 0-1 are the pattern, clamped to the last pattern; 2-5 the dye; 6-13 the north, east,
     * south and west sides two bits each; 14 powered and 15 stilled. Packed 0x4003 is pattern 3,
     * dye 0, all sides 0, powered.
     */
    private static BlockState markState(int packed) {
        // Unpacks a mark: pattern, colour, side connections, powered and stilled bits.
        var sides = net.minecraft.world.level.block.state.properties.RedstoneSide.values();
        var pat = com.melvinia.block.ChalkDustBlock.Pattern.values();
        return com.melvinia.block.ModBlocks.CHALK_DUST.defaultBlockState()
                .setValue(com.melvinia.block.ChalkDustBlock.PATTERN,
                        pat[Math.min(packed & 3, pat.length - 1)])
                .setValue(com.melvinia.block.ChalkDustBlock.COLOR,
                        net.minecraft.world.item.DyeColor.byId((packed >> 2) & 0xF))
                .setValue(com.melvinia.block.ChalkDustBlock.POWERED, ((packed >> 14) & 1) != 0)
                .setValue(com.melvinia.block.ChalkDustBlock.STILLED, ((packed >> 15) & 1) != 0)
                .setValue(com.melvinia.block.ChalkDustBlock.NORTH, sides[(packed >> 6) & 3])
                .setValue(com.melvinia.block.ChalkDustBlock.EAST, sides[(packed >> 8) & 3])
                .setValue(com.melvinia.block.ChalkDustBlock.SOUTH, sides[(packed >> 10) & 3])
                .setValue(com.melvinia.block.ChalkDustBlock.WEST, sides[(packed >> 12) & 3]);
    }

    /** One page of marks, sorted by position so no tile moves under the cursor. */
    private java.util.List<CompoundTag> setupMarks(int kind) {
        // Kinds 2 and 3 both read the glyph list, since the two halves show the same marks.
        java.util.List<CompoundTag> out = new ArrayList<>();
        var marks = snapshot.getCompoundOrEmpty("setup").getListOrEmpty("marks");
        for (int i = 0; i < marks.size(); i++) {
            CompoundTag m = marks.getCompoundOrEmpty(i);
            if (m.getByteOr("k", (byte) 0) == (byte) (kind >= 2 ? 2 : kind)) out.add(m);
        }
        // Sorting by packed position keeps tiles in place when a snapshot reorders the list.
        out.sort((a, b) -> Long.compare(a.getLongOr("pos", 0), b.getLongOr("pos", 0)));
        return out;
    }

    /**
     * Linear search; the position arrays are scanned once per tile per frame.
     */
    private static boolean inArr(long[] a, long v) { for (long x : a) if (x == v) return true; return false; }

    /** One page's content height: the tile grid plus padding. */
    private int setupContentH(int bw) {
        // Tiles sit on a 20 px grid: width 200 gives 9 columns, and 20 marks give 3 rows of 20 px,
        // or 27 on the glyph page, plus 10 px of padding.
        int cols = Math.max(1, (bw - 4) / 20);
        int rowH = 20 + (setupKind == 2 ? 7 : 0);
        return 2 + ((Math.max(1, setupMarks(setupKind).size()) + cols - 1) / cols) * rowH + 8;
    }

    /** Register one tile's hover/click rect, clipped to the body rect. */
    private void addTileRect(int x, int y, int kind, long pos) {
        // Tiles outside the body are skipped and partly visible ones are clipped, so only the
        // visible part is clickable.
        if (bodyRect == null || y + 17 <= bodyRect[1] || y >= bodyRect[1] + bodyRect[3]) return;
        int y1 = Math.max(y, bodyRect[1]), y2 = Math.min(y + 17, bodyRect[1] + bodyRect[3]);
        if (y2 <= y1) return;
        setupRects.add(new long[] { x, y1, 17, y2 - y1, kind, pos });
    }
    /**
     * Height of the strip under the setup page; its button row is the bottom STRIP_ROW_H pixels of
     * it.
     */
    private static final int SETUP_STRIP_H = 27;
    private static final int STRIP_ROW_H = 11;

    private void renderSetupKinds(GuiGraphicsExtractor gg, int lx, int bw, int topY) {
        // The four position lists of the setup ring: squares that are on, circles that are off,
        // passive glyphs that are off, and active glyphs that are on.
        CompoundTag s = snapshot.getCompoundOrEmpty("setup");
        long[] sqOn = (long[]) s.getLongArray("sqOn").orElse(new long[0]), ciOff = (long[]) s.getLongArray("ciOff").orElse(new long[0]);
        long[] gpOff = (long[]) s.getLongArray("gpOff").orElse(new long[0]), gaOn = (long[]) s.getLongArray("gaOn").orElse(new long[0]);
        final int h = 15;     // the fixed strip bar height
        String[] counts = new String[3]; int[] tabW = new int[3]; int total = 0;
        for (int k = 0; k < 3; k++) {
            int on = 0;
            if (k == 2) {
                // A glyph counts as on unless it is passive-off without being active-on.
                for (var m : setupMarks(2)) {
                    if (m.getBooleanOr("mid", false)) continue;
                    long pos = m.getLongOr("pos", 0);
                    // On here means not passive-off, or active-on.
                    if (!(inArr(gpOff, pos)) || inArr(gaOn, pos)) on++;
                }
            } else on = countOn(k, sqOn, ciOff, gpOff, gaOn);
            // Centre marks do not count toward the total.
            int marks = 0; for (var m : setupMarks(k)) if (!m.getBooleanOr("mid", false)) marks++;
            counts[k] = on + "/" + marks;
            // Width: 3 padding, an 11 px glyph, 2, the label, 3, the count, 3, with text at 0.55.
            tabW[k] = 3 + 11 + 2 + inkW(KIND_LABEL[k], 0.55f) + 3 + inkW(counts[k], 0.55f) + 3;
            total += tabW[k];
        }
        // The three tabs are centred as a group, one after another.
        int gx = lx + (bw - total) / 2;
        int[][] tr = new int[3][]; int ax = gx;
        for (int k = 0; k < 3; k++) { tr[k] = new int[] { ax, topY, tabW[k], h }; ax += tabW[k]; }
        // One bead rule under the tabs; unselected tabs are drawn first, the selected one last.
        PlaqueInk.beadRule(gg, gx, topY + h - 1, total);
        // Pass 0 draws and registers unselected tabs; pass 1 draws the selected tab over them.
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < 3; k++) {
                boolean sel = setupKind == k;
                if ((pass == 1) != sel) continue;
                int tx = tr[k][0]; drawFolioTab(gg, tr[k], "", sel);
                int col = sel ? 0xFFE8E6DE : 0xFFB59FAE, x0 = tx + 3;
                markGlyph(gg, k, x0, topY + 2, col);
                int lx2 = x0 + 11 + 2;
                inkText(gg, KIND_LABEL[k], lx2, topY + 5, col, false, 0.55f);
                inkText(gg, counts[k], lx2 + inkW(KIND_LABEL[k], 0.55f) + 3, topY + 5, sel ? 0xFF3FE0E4 : 0xFFB59FAE, false, 0.55f);
                // The selected tab registers after this loop so the last-first click scan finds it
                // first.
                if (pass == 0) setupRects.add(new long[] { tx, topY, tabW[k], h, -1 - k, 0 });
            }
        }
        // The selected tab's rect is added again, after all the others.
        setupRects.add(new long[] { tr[setupKind][0], topY, tabW[setupKind], h, -1 - setupKind, 0 });

        if (setupKind == 2) {
            int tx = tr[2][0] + tr[2][2] + 3, tw = Math.max(inkW("Active", 0.5f), inkW("Passive", 0.5f)) + 4;
            for (int r = 0; r < 2; r++) {
                // Row 0 is Active (half 3) and row 1 Passive (half 2); a row draws lit when
                // glyphHalf matches it.
                int half = (r == 0) ? 1 : 0, on = glyphHalf == (half == 1 ? 3 : 2) ? 1 : 0;
                int sy = topY + r * 8 + 1, sx = tx;
                int[] box = { sx, sy, tw, 7 };
                PlaqueInk.face(gg, sx, sy, tw, 7, on == 1 ? 0.9f : 0.45f);
                gg.outline(sx, sy, tw, 7, on == 1 ? 0xFFC8A27A : 0xFF3A2C48);
                if (over(box, false)) { PlaqueInk.touch(gg, box); hoverTip = Tip.of(half == 1 ? "Active" : "Passive"); hoverX = sx + tw / 2; hoverY = sy - 2; }
                inkText(gg, half == 1 ? "Active" : "Passive", sx + (tw - inkW(half == 1 ? "Active" : "Passive", 0.5f)) / 2, sy + 1, on == 1 ? 0xFFE8E6DE : 0xFFB59FAE, false, 0.5f);
                // Codes -8 for Active and -7 for Passive, read by the click handler.
                setupRects.add(new long[] { sx, sy, tw, 7, half == 1 ? -8 : -7, 0 });
            }
        }
    }

    private void renderSetupPage(GuiGraphicsExtractor gg, int by, int bx, int bw) {
        // The same position lists as renderSetupKinds, decided for the kind on show.
        CompoundTag s = snapshot.getCompoundOrEmpty("setup");
        long[] sqOn = (long[]) s.getLongArray("sqOn").orElse(new long[0]), ciOff = (long[]) s.getLongArray("ciOff").orElse(new long[0]);
        long[] gpOff = (long[]) s.getLongArray("gpOff").orElse(new long[0]), gaOn = (long[]) s.getLongArray("gaOn").orElse(new long[0]);
        int gx = bx, bar = by;
        java.util.List<CompoundTag> marks = setupMarks(setupKind);
        final boolean glyph = setupKind == 2;
        // effKind is the kind tiles are picked and wired under: 0 or 1, or the glyph half (2 or 3)
        // on the glyph page.
        final int effKind = glyph ? glyphHalf : setupKind;
        final int tileH = 20 + (glyph ? 7 : 0);
        int cols = Math.max(1, (bw - 4) / 20);
        for (int i = 0; i < marks.size(); i++) {
            CompoundTag m = marks.get(i); long pos = m.getLongOr("pos", 0);
            // Tiles fill 20 px columns left to right, then rows of tileH.
            int tx = gx + (i % cols) * 20, ty = bar + (i / cols) * tileH;
            // "off" marks dormant chalk (dotted rim, maybe a cross), "sig" powered chalk, and
            // "mid" the centre.
            boolean midRise = m.getBooleanOr("off", false), sig = m.getBooleanOr("sig", false), mid = m.getBooleanOr("mid", false);
            // The dye id is read as an unsigned byte, and the colour is made opaque.
            int dye = (DyeColor.byId(m.getByteOr("dye", (byte) 0) & 0xFF).getTextureDiffuseColor() | 0xFF000000);
            boolean alt = effKind == 3;   // the active half reads its own stack key
            String key = alt ? "stackA" : "stack";

            // One resolver for both the visual and the rim.
            boolean on = switch (effKind) {
                // Squares and active glyphs are on when listed; circles and passive glyphs are on
                // when not listed.
                case 0 -> inArr(sqOn, pos);
                case 1 -> !inArr(ciOff, pos);
                case 2 -> !inArr(gpOff, pos);
                default -> inArr(gaOn, pos);
            };
            // The centre has a fixed tan rim; every other tile uses its dye.
            int rim = mid ? 0xC8A27A : dye;
            PlaqueInk.well(gg, tx, ty, 17, 17);
            // The centre shows a 3 by 3 dot grid, teal when on.
            if (mid) for (int yy = 0; yy < 3; yy++) for (int xx = 0; xx < 3; xx++) gg.fill(tx + 3 + xx * 4, ty + 3 + yy * 4, tx + 6 + xx * 4, ty + 6 + yy * 4, on ? 0xFF3FE0E4 : 0xFFB59FAE);
            else if (m.contains(key)) tileItem(gg, m, tx + 1, ty + 1, key);
            else markGlyph(gg, effKind, tx + 3, ty + 3, on ? dye : 0xFF3A2C48);   // no item: draw the mark's glyph
            // Only the Active half shows a charge count, and only when above zero.
            int chg = m.getIntOr("chg", 0);
            if (alt && chg > 0) {
                String st = String.valueOf(chg);   // charge count, bottom-right
                overText(gg, st, tx + 17 - 1 - inkW(st, 0.5f), ty + 17 - 5, on ? 0xFFE8E6DE : 0xFFB59FAE, 0.5f);
            }
            markCross(gg, tx, ty, midRise && !sig, sig);
            markRim(gg, tx, ty, rim, on, midRise);
            // The gold ring marks the picked tile only while both position and kind match.
            if (setupSelPos == pos && setupSelKind == effKind) tileChosen(gg, tx, ty, rim);
            if (glyph) {   // the held glyph's potency under its tile
                // The potency is read from the stack for this half, so it changes with the
                // Active/Passive switch.
                int pot = stampOf(m, key);
                if (pot > 0) { String ps = String.valueOf(pot);
                    inkText(gg, ps, tx + (17 - inkW(ps, 0.5f)) / 2, ty + 17 + 2, on ? 0xFF3FE0E4 : 0xFFB59FAE, false, 0.5f); }
            }
            tileHover(gg, m, tx, ty, effKind, on, midRise);
            // Rects go on after drawing so the click handler sees this frame's tiles.
            addTileRect(tx, ty, effKind, pos);
        }
        // The hint is centred in the body viewport, not in the scrolled page.
        if (marks.isEmpty() && bodyRect != null) {   // empty page: a centred hint
            String head = setupKind == 0 ? "No outputs are bound to the ritual" :
                          setupKind == 1 ? "No inputs are bound to the ritual" : "No glyphs are bound to the ritual";
            String[] how = setupKind == 0 ? new String[] { "Right click chalk dust until", "it becomes a square" } :
                           setupKind == 1 ? new String[] { "Right click chalk dust until it becomes", "a circle, then put an item in it" } :
                                            new String[] { "Put a glyph into a circle and", "it becomes a glyph mark" };
            int hy = bodyRect[1] + bodyRect[3] / 2 - 12;
            inkText(gg, head, bx + (bw - inkW(head, 0.7f)) / 2, hy, 0xFFE8E6DE, false);
            for (int i = 0; i < how.length; i++)
                inkText(gg, how[i], bx + (bw - inkW(how[i], 0.55f)) / 2, hy + 12 + i * 8, 0xFFB59FAE, false, 0.55f);
        }
    }

    /** The potency stamped on the stored glyph stack, or 0 when there is none. */
    private int stampOf(CompoundTag m, String key) {
        // The stack's GLYPH_POTENCY component, or 0 when absent or when there is no stack.
        Integer p = stackOf(m, key).get(com.melvinia.component.ModComponents.GLYPH_POTENCY);
        return p == null ? 0 : p;
    }

    private void tileItem(GuiGraphicsExtractor gg, CompoundTag m, int x, int y, String key) {
        ItemStack st = stackOf(m, key);
        if (st.isEmpty()) return;
        // Drawn at 15/16 so the item fits inside the 17 px tile's border.
        gg.pose().pushMatrix(); gg.pose().translate(x, y); gg.pose().scale(15f / 16f, 15f / 16f);
        gg.item(st, 0, 0); gg.pose().popMatrix();
    }

    /**
     * setupSelOn and setupSelStl are the picked mark's bound and stilled states as renderRitual
     * last worked them out.
     */
    private boolean setupSelOn = false;
    /**
     * A sent bind, shown until the snapshot agrees or 40 ticks pass; kind -1 means none is
     * pending.
     */
    private int pendingBindKind = -1;
    private long pendingBindPos = 0L;
    private long pendingBindAt = 0L;
    private boolean pendingBindOn = false;
    private boolean setupSelStl = false;
    /**
     * A sent still or wake, shown the same way; -1 means none is pending.
     */
    private long pendingStlPos = -1L;
    private long pendingStlAt = 0L;
    private boolean pendingStlOn = false;
    /**
     * Mark textures in order: square, circle (the nota), diamond; markGlyph and the Room rows
     * index them.
     */
    private static final Identifier[] MARK_TEX = {
            Identifier.fromNamespaceAndPath("melvinia", "textures/block/chalk_dust_square.png"),
            Identifier.fromNamespaceAndPath("melvinia", "textures/block/chalk_nota.png"),
            Identifier.fromNamespaceAndPath("melvinia", "textures/block/chalk_dust_diamond.png")};

    /**
     * col is the picked mark's position, ln the setup ring's position and dur its ring number,
     * passed through to the wire payload.
     */
    private void stripAction(int code, long col, long ln, int dur) {
        switch (code) {
            case -14 -> {
                // Stills the chalk when it is awake (op 5) and wakes it when stilled (op 6), then
                // holds the new state until the server echoes it.
                boolean arm = !setupSelStl;
                send(col, ln, dur, arm ? 5 : 6);
                pendingStlPos = setupSelPos;
                pendingStlOn = arm;
                pendingStlAt = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0;
                UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.15f, 0.28f);
            }
            case -12 -> {
                // Binds every mark of the kind when any is off and unbinds all when all are on:
                // kind 1 with one mark off sends op 49, and with all on, 57.
                send(0, ln, dur, (allBound() ? 56 : 48) + Math.min(3, setupSelKind));
                UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.25f, 0.28f);
            }
            case -11 -> {
                // Op 32 plus the kind binds and 40 plus the kind unbinds: binding a passive glyph
                // sends 34.
                boolean to = !setupSelOn;
                send(col, ln, dur, (to ? 32 : 40) + Math.min(3, setupSelKind));
                // pending bind until the server echoes it
                pendingBindKind = setupSelKind;
                pendingBindPos = setupSelPos;
                pendingBindOn = to;
                pendingBindAt = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0;
                UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.3f, 0.28f);
            }
            case -10 -> {
                // Finds the mark, or the ring itself when the mark's position is Long.MIN_VALUE;
                // the pulse is 1.1 around a mark and 2.6 around a ring.
                BlockPos pp = col == Long.MIN_VALUE ? BlockPos.of(ln) : BlockPos.of(col);
                mapVcX = pp.getX() + 0.5;
                mapVcZ = pp.getZ() + 0.5;
                // center the map on the spot and start a pulse ring there
                pulseX = pp.getX() + 0.5; pulseZ = pp.getZ() + 0.5; pulseY = pp.getY();
                pulseR = col == Long.MIN_VALUE ? 2.6 : 1.1;
                pulseStart = System.currentTimeMillis();
                UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.30f);
            }
            default -> { }
        }
    }

    private void send(long col, long ln, int dur, int op) {
        // Every strip action and the button-3 tile wire go through this one payload.
        ClientPlayNetworking.send(new PanelPayloads.WirePayload(col, ln, dur, (byte) op));
    }

    // One strip button: a dimmed well when dead, a clickable face otherwise.
    private void stripButton(GuiGraphicsExtractor g, SetupPlan.Slot sl, int y, long ln) {
        // A dead button draws as a well and registers no rect, so a click on it falls to the
        // page's catch-all.
        int x = sl.x(), w = sl.w(); boolean dim = sl.btn().dead;
        int[] sr = new int[]{x, y, w, 11};
        if (dim) PlaqueInk.well(g, x, y, w, 11); else { PlaqueInk.face(g, x, y, w, 11, 0.62f); g.outline(x, y, w, 11, 0xFF6A5B78); }
        if (over(sr, false)) {
            if (!dim) PlaqueInk.touch(g, sr);
            hoverTip = stripTip(sl.btn(), sl.word()); hoverX = x + w / 2; hoverY = y - 2;
        }
        int iw = inkW(sl.word(), 0.55f);
        inkText(g, sl.word(), x + (w - iw) / 2, y + 3, dim ? 0xFFB59FAE : 0xFFE8E6DE, false, 0.55f);
        // The mark position rides in the rect's last slot for stripAction.
        if (!dim) setupRects.add(new long[]{x, y, w, 11, sl.btn().code, ln});
    }

    /**
     * Centre marks are never counted; each kind tests its own list as markOn does.
     */
    private int countOn(int kind, long[] in, long[] rx, long[] out, long[] chal) {
        int n = 0;
        for (CompoundTag m : setupMarks(kind)) {
            if (m.getBooleanOr("mid", false))
                continue;
            long p = m.getLongOr("pos", 0L);
            if (kind == 0 && inArr(in, p))
                n++;
            else if (kind == 1 && !inArr(rx, p))
                n++;
            else if (kind == 2 && !inArr(out, p))
                n++;
            else if (kind == 3 && inArr(chal, p))
                n++;
        }
        return n;
    }

    private void markGlyph(GuiGraphicsExtractor g, int kind, int x, int y, int color) {
        // A colour with zero alpha is treated as opaque, so callers can pass plain RGB.
        int c = color >>> 24 == 0 ? color | 0xFF000000 : color;   // no alpha given = opaque
        if (kind >= 2) {
            // The glyph mark is the circle texture at 11 px with a 5 px copy in its middle.
            g.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, MARK_TEX[1], x, y, 0f, 0f, 11, 11, 16, 16, 16, 16, c);
            g.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, MARK_TEX[1], x + 3, y + 3, 0f, 0f, 5, 5, 16, 16, 16, 16, c);
        } else {
            g.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, MARK_TEX[kind == 0 ? 0 : 1], x, y, 0f, 0f, 11, 11, 16, 16,
                    16, 16, c);
        }
    }

    private int[] project(BlockPos pos, BlockPos origin, float scale, float lift) {
        // Projects the block's centre across the ground, lifted by lift above its floor relative
        // to the origin.
        return projectD(pos.getX() + 0.5, pos.getY() - origin.getY() + lift, pos.getZ() + 0.5, origin, scale);
    }

    // Distance from point (px, pz) to the segment (ax, az)-(bx, bz).
    private static double segDist(double px, double pz, double ax, double az, double bx, double bz) {
        // Standard projection onto a segment, clamped to its ends.
        double dx = bx - ax;
        double dz = bz - az;
        double len2 = dx * dx + dz * dz;
        // A segment shorter than about 3e-5 is treated as its first end.
        double t = len2 <= 1e-09 ? 0.0 : Math.max(0.0, Math.min(1.0, ((px - ax) * dx + (pz - az) * dz) / len2));
        return Math.hypot(px - (ax + t * dx), pz - (az + t * dz));
    }

    // World point to screen pixels inside mapRect; far off-screen when behind the camera or without a map.
    private int[] projectD(double wx, double wy, double wz, BlockPos origin, float scale) {
        // Same relative placement as seat, then the scene and projection matrices of the last map
        // frame.
        Vector4f v = new Vector4f((float) ((wx - hereX(origin)) * scale), (float) (wy * scale),
                (float) ((wz - hereZ(origin)) * scale), 1f);
        sceneM.transform(v);
        sceneP.transform(v);
        // Points behind or almost at the camera (w at most 0.001), or with no map this frame, get
        // the sentinel.
        if (!(v.w() <= 0.001f) && mapRect != null) {
            float nx = v.x() / v.w();
            float ny = v.y() / v.w();
            // NDC x from -1 to 1 maps across the map rect; y is flipped because screen y grows
            // downward.
            return new int[]{Math.round(mapRect[0] + (nx * 0.5f + 0.5f) * mapRect[2]),
                    Math.round(mapRect[1] + (0.5f - ny * 0.5f) * mapRect[3])};
        }
        // The sentinel lies far off-screen, so distance tests fail and the ring test reads it as
        // unseen.
        return new int[]{-100000, -100000};
    }

    /**
     * One display entity per subject id, made on first use and turned each frame by
     * drawSubjectSeal.
     */
    private final HashMap<String, LivingEntity> subjectMobs = new HashMap<>();

    static {
        // fixed-seed LCG so the motes are the same every time
        int seed = 11;
        // Java int arithmetic wraps, and >>> 16 keeps the high bits, so each value is
        // non-negative.
        for (float[] m : MOTES) {
            seed = seed * 1103515245 + 12345;
            m[0] = (seed >>> 16) % 1000 / 1000f;
            seed = seed * 1103515245 + 12345;
            m[1] = (seed >>> 16) % 1000 / 1000f;
            seed = seed * 1103515245 + 12345;
            // Rise speed is 0.04 to 0.099 heights a second; the phase is 0 to 6.27 radians.
            m[2] = 0.04f + (seed >>> 16) % 60 / 1000f;
            seed = seed * 1103515245 + 12345;
            m[3] = (seed >>> 16) % 628 / 100f;
        }
    }

    private String drawSubjectSeal(GuiGraphicsExtractor g, String kind, String id, int sx, int sy, int S, String fb,
            float pt) {
        // An id that does not parse draws nothing and returns the fallback.
        Identifier rl = Identifier.tryParse(id);
        if (rl == null)
            return fb;
        if (kind.equals("drain")) {
            // The drain sigil texture is 64 px, scaled down to S.
            float u = S / 64f;
            g.pose().pushMatrix();
            g.pose().translate(sx, sy);
            g.pose().scale(u, u);
            g.blit(RenderPipelines.GUI_TEXTURED,
                    Identifier.fromNamespaceAndPath("melvinia", "textures/item/sigil_ritual_drain.png"), 0, 0, 0, 0, 64,
                    64, 64, 64);
            g.pose().popMatrix();
            return fb;                                                     // pure art, no name needed
        }
        if (kind.equals("item")) {
            Item it = BuiltInRegistries.ITEM.getValue(rl);
            if (it == Items.AIR)
                return fb;
            ItemStack st = new ItemStack(it);
            // Items never scale above their 16 px size and are centred in S.
            float sc = Math.min(1f, S / 16f);
            float iw = 16f * sc;
            g.pose().pushMatrix();
            g.pose().translate(sx + (S - iw) / 2f, sy + (S - iw) / 2f);
            g.pose().scale(sc, sc);
            g.item(st, 0, 0);
            g.pose().popMatrix();
            return st.getHoverName().getString();
        }
        Optional<EntityType<?>> et = BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
        if (et.isEmpty())
            return fb;                                                     // unknown id — fall back
        String name = et.get().getDescription().getString();
        // computeIfAbsent stores no mapping when the function returns null, so an id with no
        // living entity is tried again each frame.
        LivingEntity ent = subjectMobs.computeIfAbsent(id,
                k -> minecraft != null && minecraft.level != null
                        && GuiEntities.make(et.get(), minecraft.level) instanceof LivingEntity le
                                ? le
                                : null);
        // Without an entity the seal shows the first letter of the type's name, or "?" for an
        // empty name.
        if (ent == null) { // no living entity to render — first letter instead
            String L = name.isEmpty() ? "?" : name.substring(0, 1);
            g.text(font, Component.literal(L), Math.round(sx + (S - font.width(L)) / 2f), Math.round(sy + S / 2f - 4),
                    0xFF3FE0E4, false);
            return name;
        }
        // Turns 2.5 degrees a tick, from the wrapped game time plus the partial tick.
        float yo = ((minecraft.level.getGameTime() % 720720L) + pt) * 2.5f; // slow idle spin
        ent.yBodyRot = yo;
        ent.yBodyRotO = yo;
        ent.setYRot(yo);
        ent.yRotO = yo;
        ent.yHeadRot = yo;
        ent.yHeadRotO = yo;
        ent.setXRot(0f);
        ent.xRotO = 0f;
        // Scales so the larger of the box's width and height fills 92% of S, with a floor of 0.4
        // blocks; a box 1.95 tall at S = 20 gives about 9.4, held within 3 and 1.9 S.
        float size = Mth.clamp(S * 0.92f / Math.max(Math.max(ent.getBbWidth(), ent.getBbHeight()), 0.4f),
                3f, S * 1.9f);
        g.enableScissor(sx, sy, sx + S, sy + S);
        // The Z turn by π turns the model upright for the GUI draw, aimed at the box's middle
        // height.
        GuiEntities.draw(g, sx + S / 2f, sy + S / 2f, size,
                new Vector3f(0, ent.getBbHeight() / 2f, 0), new Quaternionf().rotateZ((float) Math.PI), null, ent);
        g.disableScissor();
        return name;
    }

    private static String nm(double n) {
        // Values of 10 or more, and whole values, round to an integer with " NM": 12.6 reads "13
        // NM", 3.0 reads "3 NM"; fractions under 10 go to NumenText.unit.
        return (n >= 10 || n == Math.floor(n)) ? Math.round(n) + " NM" : NumenText.unit(n);
    }

    // ─── Opening, refreshing, the ritual panel and the helpers its pieces call ───

    public SubjectPanelScreen(byte kind, CompoundTag snapshot) {
        // The screen title is the snapshot's name, empty when it has none.
        super(Component.literal(snapshot.getStringOr("name", "")));
        this.kind = kind;
        this.snapshot = snapshot;
        readSnapshot();
    }

    /** A fresh snapshot. The server leaves out the journey and the ground tags when they did not change,
     *  so missing ones are kept from the last snapshot; an empty journey means it is gone. */
    public void refresh(CompoundTag fresh) {
        // A fresh snapshot without a journey keeps the old one; a journey sent empty, or absent
        // with none to keep, is removed.
        if (!fresh.contains("journey") && snapshot.contains("journey")) fresh.put("journey", snapshot.getCompoundOrEmpty("journey"));
        else if (fresh.getCompoundOrEmpty("journey").isEmpty()) fresh.remove("journey");
        // The ground keys travel together: when gndPal is missing, all three are copied from the
        // old snapshot, and the unchanged palette tag keeps palCache from reparsing.
        if (!fresh.contains("gndPal"))
            for (String k : new String[]{"gndPal", "gndPos", "gndIdx"}) if (snapshot.contains(k)) fresh.put(k, snapshot.get(k));
        snapshot = fresh;
        Minecraft mc = Minecraft.getInstance();
        // Restarts the 60-tick timeout.
        if (mc.level != null) snapshotTick = mc.level.getGameTime();
        readSnapshot();
    }

    /** Rebuilds what the ritual panel reads from the snapshot: the flow road, the ring strip and the mark lists. */
    private void readSnapshot() {
        // Only the ritual panel keeps these derived lists.
        if (kind != 2) return;
        ListTag map = snapshot.getListOrEmpty("map");
        buildFlowRoad(map);
        stripRings.clear();
        for (List<MarkRow> l : markLists) l.clear();
        for (int i = 0; i < map.size(); i++) {
            CompoundTag c = map.getCompoundOrEmpty(i);
            long cp = c.getLongOr("pos", 0);
            ListTag rs = c.getListOrEmpty("rings");
            // Ring numbers are 1-based, as the pick and the setup read them.
            for (int k = 0; k < rs.size(); k++) {
                CompoundTag q = rs.getCompoundOrEmpty(k);
                // A ring that is not activated counts as awakening.
                stripRings.add(new StripRing(cp, k + 1, !q.getBooleanOr("activated", false), c.getBooleanOr("me", false),
                        q.getStringOr("type", ""), q.getStringOr("subject", ""), q.getDoubleOr("declared", 0),
                        q.getDoubleOr("bar", 0), q.getStringOr("arrives", "")));
            }
            // Squares (pattern 3) are outputs; a satellite on a square is an output holding its item.
            Set<Long> squares = new java.util.LinkedHashSet<>();
            long[] mp = c.getLongArray("markPos").orElse(new long[0]);
            int[] md = c.getIntArray("markData").orElse(new int[0]);
            // Pattern bits 3 mark squares, the same low two bits that markState reads.
            for (int k = 0; k < mp.length && k < md.length; k++) if ((md[k] & 3) == 3) squares.add(mp[k]);
            ListTag sats = c.getListOrEmpty("sats");
            for (int k = 0; k < sats.size(); k++) {
                CompoundTag s = sats.getCompoundOrEmpty(k);
                boolean glyph = s.getBooleanOr("glyph", false);
                // A glyph seat goes to list 2; a seat on a square goes to outputs and uses up that
                // square; any other seat is an input.
                int slot = glyph ? 2 : squares.remove(s.getLongOr("pos", 0)) ? 0 : 1;
                markLists.get(slot).add(new MarkRow(s.getLongOr("pos", 0), cp, stackOf(s, "stack"), glyph, s.getIntOr("charges", 0)));
            }
            // Squares with no seat on them are listed as empty outputs.
            for (long p : squares) markLists.get(0).add(new MarkRow(p, cp, ItemStack.EMPTY, false, 0));
        }
    }

    /** The stack stored under key; empty without one or without a client level. */
    private static ItemStack stackOf(CompoundTag m, String key) {
        // No client level or no key gives the empty stack, so callers never need a null check.
        var level = Minecraft.getInstance().level;
        return m.contains(key) && level != null ? NbtBridge.parseStack(level.registryAccess(), m.getCompoundOrEmpty(key)) : ItemStack.EMPTY;
    }

    /** Tells the server which ring the page is about; the next snapshot's journey and setup follow it. */
    private void tellPick() {
        // Sends the strip's picked position and ring, including Long.MIN_VALUE and -1 when nothing
        // is picked.
        ClientPlayNetworking.send(new PanelPayloads.PickPayload(selRingPos, selRingIdx));
    }

    /**
     * Tab 1 is Flow and tab 2 Setup, matching the tab rect order.
     */
    private boolean flowTab() { return tab == 1; }

    private boolean setupTab() { return tab == 2; }

    private boolean over(int[] r) { return over(r, true); }

    /** Whether the mouse is over r; with inBody it must also be inside the body, where scrolled content is cut off. */
    private boolean over(int[] r, boolean inBody) {
        // bodyRect itself is tested with inBody off, so the test does not call back into itself.
        return VesselPage.inside(r, lastMouseX, lastMouseY) && (!inBody || bodyRect == null || over(bodyRect, false));
    }

    private boolean overMap(double x, double y) {
        // Tests the map rect of the last map draw.
        return VesselPage.inside(mapRect, x, y);
    }

    /** The ink line's width at the given scale. */
    private int inkW(String s, float scale) {
        // Rounds the scaled width, as the draw itself is scaled.
        return s == null || s.isEmpty() ? 0 : Math.round(font.width(s) * scale);
    }

    /** Ink drawn over an item, with a shadow so it reads on any icon. */
    private void overText(GuiGraphicsExtractor g, String s, int x, int y, int color, float scale) {
        // Always drawn with a shadow.
        inkText(g, s, x, y, color, true, scale);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // The thumb's top follows the mouse minus the grab offset, as a share of the rail's free
        // length: rail 200, thumb 40, grab 10 and the mouse 90 below the rail's top give 80/160 =
        // 0.5.
        if (!Float.isNaN(thumbGrab) && thumbR != null && thumbTrack != null) {
            float f = Mth.clamp((float) (event.y() - thumbTrack[1] - thumbGrab) / Math.max(1, thumbTrack[3] - thumbR[3]), 0f, 1f);
            // Setting both values skips easing, so the body keeps up with the drag.
            bodyScroll = bodyScrollTarget = f * bodyMaxScroll;
            return true;
        }
        if (overMap(event.x(), event.y())) {
            // Button 1 turns the view; button 3 slides it along the ground, turned by the yaw.
            if (event.button() == 1) {
                // 0.6 degrees of yaw and 0.4 degrees of tilt per pixel dragged.
                mapYaw += (float) dx * 0.6f;
                mapTilt = Mth.clamp(mapTilt + (float) dy * 0.4f, 8f, 88f);
            } else if (event.button() == 3 && !Float.isNaN(mapZoom)) {
                // One pixel moves about zoom ÷ map height × 1.2 blocks: zoom 30 on a 300 px map
                // gives 0.12; the step is turned by the yaw so screen directions stay on screen.
                double k = mapZoom / Math.max(1, mapRect[3]) * 1.2, c = Math.cos(Math.toRadians(mapYaw)), s = Math.sin(Math.toRadians(mapYaw));
                mapVcX -= (dx * c - dy * s) * k;
                mapVcZ -= (dx * s + dy * c) * k;
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a thumb drag and the pushed look of a control.
        thumbGrab = Float.NaN;
        pressedSeat = -1;
        return super.mouseReleased(event);
    }

    /** The wheel zooms the map under the cursor, elsewhere it scrolls the body 12 px a notch. */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each notch changes the zoom by 10%, nearer when scrolling up, within 3 and max(40, 3 ×
        // fit).
        if (overMap(mx, my) && !Float.isNaN(mapZoom)) mapZoom = Mth.clamp(mapZoom * (float) (1 - sy * 0.1), 3f, Math.max(40f, mapFitZoom * 3));
        else bodyScrollTarget = Mth.clamp(bodyScrollTarget - (float) sy * 12, 0, bodyMaxScroll);
        return true;
    }

/**
 * A tie in the Reading: its lines, stripe colour, the place and tier a click finds, and its tip.
 */
record Rel(List<String> lines, int color, long pos, int tier, Tip tip) {}

/**
 * A Room row: name and value, a reason for its tip or a ready tip, and an item or a mark texture
 * as its icon.
 */
record Room(String name, String value, String why, Tip tip, Item item, Identifier mk) {}

    /** Kind 2: the cluster map on the left when it fits, the Reading / Flow / Setup column, the ring strip at its foot. */
    private void renderRitual(GuiGraphicsExtractor g, float partialTick) {
        // Every timer on the panel reads this one game time.
        long now = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
        deskAnim = now + partialTick;
        tabGlow = Math.max(0f, tabGlow - 0.04f);
        // The target is clamped before easing because bodyMaxScroll can shrink when content
        // changes.
        bodyScrollTarget = Mth.clamp(bodyScrollTarget, 0, bodyMaxScroll);
        bodyScroll += (bodyScrollTarget - bodyScroll) * 0.35f;
        // The strip height moves a quarter of the way toward footH each frame.
        shownStripH = shownStripH < 0 ? footH() : shownStripH + (footH() - shownStripH) * 0.25f;
        // All hit lists start empty and the drawing below fills them again.
        chipRects.clear(); sigilCards.clear(); setupRects.clear(); flowHits.clear(); flowLaws.clear();
        for (int i = 0; i < capBtnRects.length; i++) capBtnRects[i] = null;
        mapRect = null; setupPageBand = null; flowModeR = null;
        // 39 = the gap to the map, the strip's margins and the scroll rail (see leftShare).
        int pw = Math.min(width - 16, 560), ph = height - 28, px = (width - pw) / 2, py = 18;
        // Width 640 gives pw 560, px 40, an inner window at 46 of width 548, a 274 px map and a
        // column from 339 that is 235 wide.
        int wx = px + FRAME_E, wy = py + FRAME_T, ww = pw - 2 * FRAME_E, wh = ph - 2 * FRAME_T;
        int mapW = leftShare(ww);
        // The map is dropped below MAP_MIN or when the Flow tab no longer fits beside it.
        if (mapW < MAP_MIN || (flowTab() && !flowFitsBesideMap(ww))) mapW = 0;
        int cx = wx + (mapW > 0 ? mapW + FRAME_G : 0) + 11, cw = wx + ww - 20 - cx;
        int[] colWin = {cx - 11, wy, wx + ww - cx + 11, wh};
        g.fillGradient(0, 0, width, height, 0x40070410, 0x66070410);
        PlaqueInk.leaf(g, px, py, pw, ph);
        PlaqueInk.page(g, colWin[0], colWin[1], colWin[2], colWin[3]);
        BlockPos self = BlockPos.of(snapshot.getLongOr("pos", 0));
        if (mapW > 0) {
            PlaqueInk.page(g, wx, wy, mapW, wh);
            drawClusterMap(g, wx, wy, mapW, wh, self, snapshot.getStringOr("verdict", ""));
            // Motes are drawn only when the map drew this frame.
            if (mapRect != null) for (float[] m : MOTES) {   // dust drifting up through the map's light
                // t is in seconds at 20 ticks a second; height falls as t grows, wrapping into 0
                // to 1.
                float t = deskAnim / 20f, fy = ((m[1] - t * m[2]) % 1 + 1) % 1;
                int dx = wx + 2 + (int) (m[0] * (mapW - 4)), dy = wy + 2 + (int) (fy * (wh - 4));
                g.fill(dx, dy, dx + 1, dy + 1, (int) (70 + 60 * Mth.sin(t * 2 + m[3])) << 24 | 0xE8E6DE);
            }
        }
        cardHoverR = -1;   // the body sets it again this frame; the map reads it next frame
        // Three tabs across the column, 14 px tall, starting 4 px under the window top.
        int[][] tabs = PlaqueInk.threeAcross(cx, cw, 4, wy + 4, 14);
        tabReading = tabs[0]; tabFlow = tabs[1]; tabSetup = tabs[2];
        PlaqueInk.beadRule(g, cx - 11, wy + 18, cw + 22);
        String[] labels = {"READING", "FLOW", "SETUP"};
        // Unselected tabs first so the selected one sits on top.
        for (int t = 0; t < 3; t++) if (t != tab) drawFolioTab(g, tabs[t], labels[t], false);
        drawFolioTab(g, tabs[tab], labels[tab], true);
        // The body ends above the eased strip height with 10 px of margin.
        int top = wy + 22, bottom = wy + wh - 6 - Math.round(shownStripH) - 4, contentH;
        if (setupTab()) {
            CompoundTag sm = selMark();
            if (sm != null) {
                // A sent bind or still shows at once and holds until the snapshot agrees, or 40 ticks pass.
                long p = sm.getLongOr("pos", 0);
                // The picked mark's states come from the snapshot, then pending values cover them
                // until the snapshot agrees or 40 ticks pass.
                setupSelOn = markOn(setupSelKind, p);
                setupSelStl = sm.getBooleanOr("stl", false);
                if (pendingBindKind == setupSelKind && pendingBindPos == p) {
                    if (pendingBindOn == setupSelOn || now - pendingBindAt > 40) pendingBindKind = -1; else setupSelOn = pendingBindOn;
                }
                if (pendingStlPos == p) {
                    if (pendingStlOn == setupSelStl || now - pendingStlAt > 40) pendingStlPos = -1L; else setupSelStl = pendingStlOn;
                }
            }
            renderSetupKinds(g, cx, cw, top);
            // The page begins 19 px under the kind tabs and ends 3 px above the setup strip.
            int pageTop = top + 19, stripTop = bottom - SETUP_STRIP_H;
            bodyRect = new int[]{cx - 2, pageTop, cw + 4, stripTop - 3 - pageTop};
            g.enableScissor(bodyRect[0], bodyRect[1], bodyRect[0] + bodyRect[2], bodyRect[1] + bodyRect[3]);
            // Tiles are drawn with the scroll offset inside the scissor, so they clip to the body.
            renderSetupPage(g, pageTop + 2 - Math.round(bodyScroll), cx, cw);
            g.disableScissor();
            contentH = setupContentH(cw);
            drawSetupStrip(g, cx, cw, stripTop, sm);
            // setupPageBand starts at top, below the column tabs, so tab clicks still reach their
            // handlers.
            setupPageBand = new int[]{cx - 11, top, cw + 22, bottom - top};
        } else {
            bodyRect = new int[]{cx - 2, top, cw + 4, bottom - top};
            g.enableScissor(bodyRect[0], bodyRect[1], bodyRect[0] + bodyRect[2], bodyRect[1] + bodyRect[3]);
            // The body is drawn scrolled, and its returned bottom minus the start gives the
            // content height.
            int y0 = top + 2 - Math.round(bodyScroll);
            contentH = (flowTab() ? drawFlow(g, cx, cw, y0) : drawReading(g, cx, cw, y0, self, now)) - y0;
            g.disableScissor();
        }
        // Never negative, so content that fits hides the rail.
        bodyMaxScroll = Math.max(0, contentH - bodyRect[3]);
        for (Object[] l : flowLaws) {
            int[] lr = (int[]) l[0];
            if (over(lr)) { hoverTip = (Tip) l[1]; hoverX = lr[0] + 8; hoverY = lr[1]; }
        }
        // The rail and strip come after the body, using this frame's scroll range.
        drawBandThumbAndFoot(g, cx, cw, bodyRect[1], bodyRect[3], contentH, wy, wh);
        PlaqueInk.frame(g, px, py, pw, ph, mapW > 0 ? new int[][]{{wx, wy, mapW, wh}, colWin} : new int[][]{colWin});
        PlaqueInk.engravedBanner(g, font, snapshot.getStringOr("name", "Ritual Array"), px + pw / 2, py);
        // The close button sits at the frame's top right corner, 5 px above it.
        closeBtn = new int[]{px + pw - 15, py - 5, 10, 10};
        drawClose(g);
    }

    private static int tone(String t) {
        // Maps blockerLine tones to colours, with anything unknown drawn muted.
        return "ember".equals(t) ? 0xFFE63C30 : "teal".equals(t) ? 0xFF3FE0E4 : 0xFFB59FAE;
    }

    /** The Reading tab: why it waits, the bank with its cap and fuel, the sigils, the rooms, the ties and the marks. */
    private int drawReading(GuiGraphicsExtractor g, int x, int w, int y, BlockPos self, long now) {
        String verdict = snapshot.getStringOr("verdict", "");
        if (!verdict.isEmpty() && !verdict.equals("LEGAL")) {
            String reason = snapshot.getStringOr("verdictReason", "");
            // A verdict other than LEGAL shows first, in red with its reason, fitted at the 0.75
            // scale.
            text(g, fit(cap(verdict.toLowerCase()) + (reason.isEmpty() ? "" : ": " + reason), (int) (w / 0.75f)), x, y, 0xFFE63C30);
            y += 11;
        }
        String[] why = blockerLine(snapshot.getListOrEmpty("rings"));
        if (why != null) { text(g, fit(why[0], (int) (w / 0.75f)), x, y, tone(why[1])); y += 11; }
        y += 3;

        // The bank: the charge, its leak, and the cap with its keys: 10, ÷10, the typed field, ×10, 1M.
        int bankCap = snapshot.getIntOr("bankCap", 0);
        // The pending cap clears once the server's cap matches it or 40 ticks pass.
        if (pendingCap > 0 && (pendingCap == bankCap || now - pendingCapAt > 40)) pendingCap = 0;
        // The bank is 18 for the gauge, 36 for three stat rows, 13 for the cap row and 14 more for
        // fuel.
        int shownCap = pendingCap > 0 ? pendingCap : bankCap, bh = 18 + 36 + 13 + fuelRowH();
        int r = PlaqueInk.section(g, font, "THE BANK", x, y, w, bh), ix = x + 8, iw = w - 16;
        double stored = snapshot.getDoubleOr("stored", 0), capa = snapshot.getDoubleOr("capacity", 0);
        NumenGauge.draw(g, ix, r, iw, 14, stored, capa, now);
        String charge = PlaqueInk.whole(stored) + " / " + PlaqueInk.whole(capa) + " NM";
        inkText(g, charge, ix + (iw - inkW(charge)) / 2, r + 4, 0xFFE8E6DE, true);
        r = sStatRow(g, ix, r + 18, iw, "Leaks", nm(snapshot.getDoubleOr("leakPerSec", 0)) + " a second", 0xFFB59FAE);
        r = sStatRow(g, ix, r, iw, "Fed, lost of late", nm(snapshot.getDoubleOr("recentFed", 0)) + ", " + nm(snapshot.getDoubleOr("recentLeak", 0)), 0xFFE8E6DE);
        r = snapshot.contains("poolAt")
                ? sStatRow(g, ix, r, iw, "Banks into " + snapshot.getStringOr("poolAt", ""), nm(snapshot.getDoubleOr("poolStored", 0)), 0xFF3FE0E4)
                : sStatRow(g, ix, r, iw, "Leak kept", "x" + FlowRoad.dec(snapshot.getDoubleOr("containment", 1)), 0xFFE8E6DE);
        text(g, "Cap", ix, r + 1, 0xFFB59FAE);
        String[] keys = {"10", "÷10", null, "×10", "1M"};
        String[] says = {"Cap it at 10", "A tenth of the cap", null, "Ten times the cap", "Cap it at 1,000,000"};
        // The keys are right-aligned: four keys of 17 plus the 46 px field make 114 px.
        int kx = ix + iw - (4 * 17 + 46);
        for (int ci = 0; ci < 5; ci++) {
            if (ci == 2) {
                capFieldR = new int[]{kx, r, 44, 11};
                PlaqueInk.well(g, kx, r, 44, 11);
                // While typing the cursor blinks, on for 10 ticks and off for 10.
                String t = capTyping ? capTyped + (now / 10 % 2 == 0 ? "_" : "") : PlaqueInk.whole(shownCap);
                inkText(g, t, kx + (44 - inkW(t)) / 2, r + 2, capTyping ? 0xFF3FE0E4 : 0xFFE8E6DE, false);
                if (over(capFieldR)) { PlaqueInk.touch(g, capFieldR); hoverTip = Tip.of("The bank's cap", "Click and type it, Enter sets it."); hoverX = kx + 22; hoverY = r - 2; }
                kx += 46;
                continue;
            }
            int[] kr = {kx, r, 15, 11};
            capBtnRects[ci] = kr;
            // The lowering keys grey out at 10 and the raising keys at 1,000,000.
            boolean dead = ci < 2 ? shownCap <= 10 : shownCap >= 1_000_000;
            // A key draws sunk for four ticks after its press.
            deskKey(g, kx, r, 15, 11, !(capPressBtn == ci && now - capPressAt < 4), over(kr), dead);
            inkText(g, keys[ci], kx + (15 - inkW(keys[ci], 0.55f)) / 2, r + 3, dead ? 0xFF6A5B78 : 0xFFE8E6DE, false, 0.55f);
            if (over(kr)) { hoverTip = Tip.of(says[ci]); hoverX = kx + 7; hoverY = r - 2; }
            kx += 17;
        }
        if (drainFuelRow()) {
            // The drain's fuel: its item, the bar, what is left.
            r += 14;
            Identifier fid = Identifier.tryParse(snapshot.getStringOr("drainFuelId", ""));
            ItemStack fuel = fid == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(fid));
            g.pose().pushMatrix(); g.pose().translate(ix, r); g.pose().scale(0.625f, 0.625f); g.item(fuel, 0, 0); g.pose().popMatrix();
            double left = snapshot.getDoubleOr("fuelLeft", 0);
            String fl = nm(left) + " left";
            // The fuel fraction divides by the cap, kept above zero.
            fuelBar(g, ix + 13, r + 1, iw - 17 - tw(fl), 8, (float) (left / Math.max(1e-9, snapshot.getDoubleOr("fuelCap", 1))));
            text(g, fl, ix + iw - tw(fl), r, 0xFFB59FAE);
            if (over(new int[]{ix, r, 10, 10})) hoverStack = fuel;
        }
        y += PlaqueInk.SECTION_CHROME + bh + 6;

        // One card per sigil of this ritual: its subject, its charge or pull, what holds it, the dials it moved.
        ListTag rings = snapshot.getListOrEmpty("rings");
        int[] inert = snapshot.getIntArray("inertRings").orElse(new int[0]);
        for (int i = 0; i < rings.size(); i++) {
            CompoundTag q = rings.getCompoundOrEmpty(i);
            List<String[]> mini = miniFlowLines(q);
            String type = q.getStringOr("type", ""), hold = q.getStringOr("hold", "");
            boolean dead = false;
            // inertRings holds 1-based ring numbers.
            for (int v : inert) dead |= v == i + 1;
            // A card is 30 px plus 8 per changed dial line, two at most.
            int ch = 30 + mini.size() * 8;
            PlaqueInk.plate(g, x, y, w, ch, dead ? PlaqueInk.Cut.FAULT : PlaqueInk.Cut.PLAIN);
            // The seal returns the name shown in the title, falling back to the raw subject id.
            String name = drawSubjectSeal(g, type, q.getStringOr("subject", ""), x + 5, y + 5, 20, q.getStringOr("subject", ""), deskAnim - (long) deskAnim);
            String st = "drain".equals(type) ? nm(drainCeiling()) + " a second"
                    : PlaqueInk.whole(q.getDoubleOr("bar", 0)) + " / " + PlaqueInk.whole(q.getDoubleOr("declared", 0));
            String title = "drain".equals(type) ? "Drain" : (type.equals("item") ? "Conjure " : "Summon ") + name;
            // The title fits the space between the seal and the status, converted to unscaled
            // pixels.
            text(g, fit(title, (int) ((w - 40 - tw(st)) / 0.75f)), x + 30, y + 5, 0xFFE8E6DE);
            text(g, st, x + w - 6 - tw(st), y + 5, 0xFFB59FAE);
            textAt(g, dead ? "This act cannot happen" : !hold.isEmpty() ? "Held: " + hold
                    : q.getBooleanOr("activated", false) ? "Awake" : "Awakening", x + 30, y + 15, dead || !hold.isEmpty() ? 0xFFE63C30 : 0xFF3FE0E4, 0.6f);
            for (int k = 0; k < mini.size(); k++) textAt(g, mini.get(k)[0] + "  " + mini.get(k)[1], x + 30, y + 23 + k * 8, 0xFFB59FAE, 0.6f);
            int[] cr = {x, y, w, ch};
            // Sigil cards carry this ritual's position and their ring number, for a click to find.
            sigilCards.add(new long[]{x, y, w, ch, self.asLong(), i + 1});
            if (over(cr)) {
                PlaqueInk.touch(g, cr);
                // Hovering a card highlights its ring on the map next frame.
                cardHoverPos = self.asLong(); cardHoverR = RitualEntity.ringRadius(i + 1);
                hoverTip = Tip.of("Ring " + (i + 1), "Click to find it on the map."); hoverX = x + w / 2; hoverY = y;
            }
            y += ch + 4;
        }
        y += 2;

        // Room: how much of each kind of space is taken.
        List<Room> rooms = new ArrayList<>(List.of(
                new Room("Chalk laid", snapshot.getIntOr("chalked", 0) + " of " + snapshot.getIntOr("chalkRequired", 0),
                        "Every stick must be chalked before it acts.", null, null, MARK_TEX[0]),
                new Room("Glyph seats", snapshot.getIntOr("glyphsSeated", 0) + " of " + snapshot.getIntOr("glyphSeats", 0),
                        "Glyphs seated around it; its rank sets the seats.", null, null, MARK_TEX[2]),
                new Room("Sub-rituals", snapshot.getIntOr("subsUsed", 0) + " of " + snapshot.getIntOr("subsSlots", 0),
                        "Rituals that may feed this one.", null, null, MARK_TEX[1]),
                new Room("The cluster", snapshot.getIntOr("members", 0) + " rituals, " + snapshot.getIntOr("webRings", 0) + " rings",
                        null, Tip.of("The cluster", "Potency " + FlowRoad.dec(snapshot.getDoubleOr("webPotency", 0)) + ".",
                                snapshot.getBooleanOr("webCrowded", false) ? "Somewhere it is too crowded." : ""), null, null)));
        // When the drain works an item, a Room row shows it by icon.
        if ("item".equals(snapshot.getStringOr("drainSubjectKind", ""))) {
            Identifier sid = Identifier.tryParse(snapshot.getStringOr("drainSubjectId", ""));
            if (sid != null) rooms.add(new Room("Working", snapshot.getStringOr("drainSubject", ""), "The item the drain is taking apart.",
                    null, BuiltInRegistries.ITEM.getValue(sid), null));
        }
        // One 12 px row per room.
        r = PlaqueInk.section(g, font, "ROOM", x, y, w, rooms.size() * 12);
        for (Room rm : rooms) {
            if (rm.item() != null) { g.pose().pushMatrix(); g.pose().translate(x + 8, r + 1); g.pose().scale(0.5f, 0.5f); g.item(new ItemStack(rm.item()), 0, 0); g.pose().popMatrix(); }
            else if (rm.mk() != null) PlaqueInk.mark(g, rm.mk(), x + 8, r + 2, 8, 8, 0xFFB59FAE);
            sStatRow(g, x + 19, r, w - 27, rm.name(), rm.value(), 0xFFE8E6DE);
            int[] rr = {x + 6, r, w - 12, 12};
            // A room with its own tip shows it; others show their name and reason.
            if (over(rr)) { PlaqueInk.touch(g, rr); hoverTip = rm.tip() != null ? rm.tip() : Tip.of(rm.name(), rm.why()); hoverX = x + w / 2; hoverY = r; }
            r += 12;
        }
        y += PlaqueInk.SECTION_CHROME + rooms.size() * 12 + 6;

        // Ties: where it banks, what it feeds, what feeds it and who sends to it. A click finds the place on the map.
        ListTag map = snapshot.getListOrEmpty("map");
        List<Rel> ties = new ArrayList<>();
        // The first tie is always where it pools, whether or not it has a target.
        BlockPos pool = BlockPos.of(pooledPos(self));
        ties.add(new Rel(List.of("Pools at " + circleName(pool, self)), 0xFF3FE0E4, pool.asLong(), tierAt(map, pool.asLong()),
                Tip.of("Where its Numen pools", "Click to find it on the map.")));
        for (int i = 0; i < map.size(); i++) {
            CompoundTag c = map.getCompoundOrEmpty(i);
            // Only entries flagged "me" that have a parent add a "Feeds" tie.
            if (!c.getBooleanOr("me", false) || !c.contains("parentPos")) continue;
            long pp = c.getLongOr("parentPos", 0);
            ties.add(new Rel(List.of("Feeds " + circleName(BlockPos.of(pp), self)), 0xFFE8B24A, pp, tierAt(map, pp),
                    Tip.of("What it feeds", "Its Numen goes on to this ritual.")));
        }
        ListTag subs = snapshot.getListOrEmpty("subs");
        for (int i = 0; i < subs.size(); i++) {
            CompoundTag s = subs.getCompoundOrEmpty(i);
            ties.add(new Rel(List.of("Fed by " + circleName(BlockPos.of(s.getLongOr("pos", 0)), self), "tier " + s.getIntOr("tier", 1)),
                    0xFFB59FAE, s.getLongOr("pos", 0), s.getIntOr("tier", 1), Tip.of("A sub-ritual", "It feeds this ritual.")));
        }
        ListTag threads = snapshot.getListOrEmpty("threads");
        for (int i = 0; i < threads.size(); i++) {
            CompoundTag s = threads.getCompoundOrEmpty(i);
            ties.add(new Rel(List.of(s.getStringOr("name", "").isEmpty() ? "A sender" : s.getStringOr("name", ""),
                    s.contains("rate") ? "sends " + nm(s.getDoubleOr("rate", 0)) + " a second" : "sends nothing now"),
                    0x993FE0E4, s.getLongOr("from", 0), 1, Tip.of("A thread", "Numen sent to this ritual.")));
        }
        // Each tie takes 9 px per line plus 4, the same as drawn below with its 2 px gap.
        int th = 0;
        for (Rel t : ties) th += t.lines().size() * 9 + 4;
        r = PlaqueInk.section(g, font, "TIES", x, y, w, th);
        for (Rel t : ties) {
            int h = t.lines().size() * 9 + 2;
            int[] tr = {x + 6, r, w - 12, h};
            g.fill(x + 7, r + 1, x + 8, r + h - 1, t.color());
            for (int k = 0; k < t.lines().size(); k++)
                text(g, fit(t.lines().get(k), (int) ((w - 24) / 0.75f)), x + 11, r + k * 9, k == 0 ? 0xFFE8E6DE : 0xFFB59FAE);
            sigilCards.add(new long[]{tr[0], tr[1], tr[2], tr[3], t.pos(), t.tier()});
            if (over(tr)) {
                PlaqueInk.touch(g, tr);
                hoverTip = t.tip(); hoverX = x + w / 2; hoverY = r;
                cardHoverPos = t.pos(); cardHoverR = RitualEntity.ringRadius(Math.max(1, t.tier())) + 0.5;
            }
            r += h + 2;
        }
        y += PlaqueInk.SECTION_CHROME + th + 6;
        // The three mark lists follow in order, each returning the y under it.
        for (int slot = 0; slot < 3; slot++) y = drawMarkList(g, slot, x, y, w, self);
        return y;
    }

    /** A mark list's rows: a heading per circle, then one row per mark. */
    private Folio.Node markPlan(int slot) {
        // Assumes rows of one circle sit together, as readSnapshot adds them a cluster at a time.
        List<Folio.Node> kids = new ArrayList<>();
        long group = Long.MIN_VALUE;
        for (MarkRow m : markLists.get(slot)) {
            // The heading key is "circ:" and the circle's packed position, which drawMarkList reads back.
            if (m.groupPos() != group) kids.add(Folio.line("circ:" + (group = m.groupPos()), 11, null));
            kids.add(Folio.line(null, 12, m));
        }
        // A plain stack of the headings and rows.
        return Folio.stack(null, 0, kids);
    }

    /** A mark list's content height; an empty list keeps room for its three-line hint. */
    private int listH(int slot) {
        // An empty list keeps 30 px so its hint fits.
        return markLists.get(slot).isEmpty() ? 30 : Folio.measure(markPlan(slot));
    }

    /** The Flow tab: the Now/Real switch, each stop of the road as a card beside its rings, then the act. */
    private int drawFlow(GuiGraphicsExtractor g, int x, int w, int y) {
        // The mode pane: the left half is Now, the right half Real.
        flowModeR = new int[]{x + w - 60, y, 60, 11};
        // Each half is a key; the unchosen mode's key is raised and the chosen one sits pressed.
        boolean hot = over(flowModeR);
        deskKey(g, x + w - 60, y, 30, 11, flowReal, hot && lastMouseX < x + w - 30, false);
        deskKey(g, x + w - 30, y, 30, 11, !flowReal, hot && lastMouseX >= x + w - 30, false);
        inkText(g, "NOW", x + w - 45 - inkW("NOW", 0.55f) / 2, y + 3, flowReal ? 0xFFB59FAE : 0xFF3FE0E4, false, 0.55f);
        inkText(g, "REAL", x + w - 15 - inkW("REAL", 0.55f) / 2, y + 3, flowReal ? 0xFF3FE0E4 : 0xFFB59FAE, false, 0.55f);
        // The heading counts the road's passes and leaves room for the mode pane.
        inkHeading(g, flowRoad.passes > 0 ? "THE ROAD, " + flowRoad.passes + (flowRoad.passes == 1 ? " PASS" : " PASSES") : "THE ROAD", x, y + 2, w - 66);
        y += 16;
        if (flowRoad.stops.isEmpty()) {
            // With no stops the road's silence text is wrapped at the 0.75 scale, up to 6 lines.
            for (String l : PlaqueInk.wrapText(font, flowRoad.silence, (int) (w / 0.75f), 6)) { text(g, l, x, y, 0xFFB59FAE); y += 10; }
            return y;
        }
        int n = flowRoad.stops.size();
        int[] tops = new int[n];
        for (int i = 0; i < n; i++) {
            tops[i] = y;
            // Each stop's top is kept for drawRoad, which draws after the cards.
            y = drawStop(g, flowRoad.stops.get(i), i, x + F_ARRIVED, w - F_ARRIVED, y) + 4;
        }
        // The road's bar runs at x + 2 and its rings at F_SHOULDER, left of the cards.
        drawRoad(g, x + 2, x + F_SHOULDER, tops, y);
        drawAct(g, x + F_ARRIVED, w - F_ARRIVED, y + 8);
        return y + 8 + actH();
    }

    /** A stop's lines in card order: the soul, the physics rows, then the other dials. */
    private static List<FlowRoad.Row> stopRows(FlowRoad.Stop s) {
        // The order here sets both the card's rows and the order of lineKeys.
        List<FlowRoad.Row> l = new ArrayList<>();
        l.add(s.soul());
        l.addAll(s.physics());
        l.addAll(s.rows());
        return l;
    }

    /** A stop card's pieces: born lines and a rule for a birth, then a row per line and a block for each open proof. */
    private CardPlan stopPlan(FlowRoad.Stop s, int i) {
        CardPlan.Build b = CardPlan.build();
        // A broken stop gets one row for its message and nothing else.
        if (s.broke()) return b.row(F_ROW).done();
        b.rows(s.born().size(), F_ROW);
        if (!s.born().isEmpty()) b.rule(3);
        for (FlowRoad.Row r : stopRows(s)) {
            b.row(F_ROW);
            // A proof block is reserved only while its line is open, which is when drawStop draws
            // it.
            if (!r.proof().isEmpty() && lit(i + ":" + r.slot())) b.block(proofH(r.proof()));
        }
        return b.done();
    }

    /**
     * Worked out from the same plan as drawStop, so the road's dots line up with the cards.
     */
    private int cardH(FlowRoad.Stop s, int i) { return stopPlan(s, i).height(); }

    /** Whether any line of stop i is open. */
    private boolean stopLit(int i) {
        // True when any of the stop's lines is open.
        for (String k : lineKeys(flowRoad.stops.get(i), i)) if (lit(k)) return true;
        return false;
    }

    /** One stop card; its head opens or closes all its lines ("mass:i"), each line with a proof opens alone. */
    private int drawStop(GuiGraphicsExtractor g, FlowRoad.Stop s, int i, int x, int w, int y) {
        // Rebuilt from lit state each frame, so opening a line resizes the card at once.
        CardPlan plan = stopPlan(s, i);
        PlaqueInk.Cut cut = s.broke() ? PlaqueInk.Cut.FAULT : PlaqueInk.Cut.PLAIN;
        PlaqueInk.plate(g, x, y, w, plan.height(), cut);
        // The first true flag picks the prefix: born, then echo of, then becomes.
        String head = (s.birth() ? "born " : s.echo() ? "echo of " : s.turn() ? "becomes " : "") + s.creature().replace('_', ' ');
        // The head leaves PIP + 2 px on the right for the pip grid when the stop has glyphs.
        int fy = PlaqueInk.cardHead(g, font, head.toUpperCase(), x, y, w, cut, FLOW_SHOULDER_PIPS && !s.grid().isEmpty() ? PIP + 2 : 0);
        PlaqueInk.face(g, x + 4, fy, w - 8, plan.faceH(), cut);
        if (FLOW_SHOULDER_PIPS) drawPips(g, s.grid(), PlaqueInk.headRight(x, w, cut) - PIP, PlaqueInk.headMid(y) - 4);
        int[] headR = {x, y, w, fy - y};
        // The head toggles all lines only when some line has a proof.
        if (!lineKeys(s, i).isEmpty()) {
            flowHits.add(new Object[]{headR, "mass:" + i});
            if (over(headR)) PlaqueInk.touch(g, headR);
        }
        // Places are taken in order; k must step exactly as stopPlan added them.
        List<CardPlan.Placed> at = plan.place(y);
        if (s.broke()) {
            text(g, "The road broke here", x + 4 + F_PAD, at.get(0).y() + 2, 0xFFE63C30);
            return y + plan.height();
        }
        int k = 0;
        for (FlowRoad.Born b : s.born())
            row(g, x + 4 + F_BORN_IN, w - 8 - F_BORN_IN, at.get(k++).y(), b.name(), "", "", b.value(), 0xFF3FE0E4);
        // The rule after born lines takes its own place.
        if (!s.born().isEmpty()) { int ry = at.get(k++).y(); g.fill(x + 7, ry + 1, x + w - 7, ry + 2, 0xFF3A2C48); }
        for (FlowRoad.Row r : stopRows(s)) {
            int ry = at.get(k++).y();
            String key = i + ":" + r.slot();
            row(g, x + 4, w - 8, ry, r.note().isEmpty() ? r.name() : r.name() + " " + r.note(), r.a(), r.op(), r.b(),
                    r.moved() ? 0xFFE8E6DE : 0xFFB59FAE);
            // A row whose name has a law gets a hover region over the name.
            Tip law = flowRoad.lawOfRow(r.name());
            if (law != null) flowLaws.add(new Object[]{new int[]{x + 4 + F_PAD, ry, tw(r.name()), 12}, law});
            if (r.proof().isEmpty()) continue;
            underline(g, x + 4 + F_PAD, ry, tw(r.name()), lit(key));
            if (FLOW_DRAWN_MARK) mark(g, x + 4 + F_PAD + tw(r.name()) + 3, ry + 4, lit(key));
            flowHits.add(new Object[]{new int[]{x + 5, ry, w - 10, 12}, key});
            // An open proof takes the next place, reserved by stopPlan.
            if (lit(key)) proofBlock(g, x + 4, w - 8, at.get(k++).y(), r.proof());
        }
        return y + plan.height();
    }

    /** One line of a card: the name, what it was and how it moved, then what it is now in the value column. */
    private void row(GuiGraphicsExtractor g, int x, int w, int y, String name, String a, String op, String b, int color) {
        // The value column is 30 px wide, ending F_PAD from the right.
        int vx = x + w - F_PAD - valueW();
        String was = (a + " " + op).trim();
        // The name gets what is left after the "was" text and its gap; with no "was" text it runs
        // to the value column.
        int room = vx - x - F_PAD - 4 - (was.isEmpty() ? 0 : tw(was) + 4);
        text(g, fit(name, (int) (room / 0.75f)), x + F_PAD, y + 2, color);
        if (!was.isEmpty()) text(g, was, vx - 4 - tw(was), y + 2, 0xFFB59FAE);
        text(g, b, x + w - F_PAD - tw(b), y + 2, color);
    }

    /** A dotted line under a name whose proof can be opened; teal while open. */
    private void underline(GuiGraphicsExtractor g, int x, int y, int w, boolean lit) {
        // Every other pixel, 10 px below the row top.
        for (int i = 0; i < w; i += 2) g.fill(x + i, y + 10, x + i + 1, y + 11, lit ? 0xFF3FE0E4 : 0xFF6A5B78);
    }

    /** A proof's height: 10 per line, 4 per gap, and 2 of air. */
    private static int proofH(List<FlowRoad.Proof> proofs) {
        // Example: an Eq, a Gap and a Sum give 2 + 10 + 4 + 10 = 26.
        int h = 2;
        for (FlowRoad.Proof p : proofs) h += p instanceof FlowRoad.Gap ? 4 : 10;
        return h;
    }

    /** The writes behind a line, one per row in the force's ink. Returns the y below. */
    private int proofBlock(GuiGraphicsExtractor g, int x, int w, int y, List<FlowRoad.Proof> proofs) {
        int py = y + 1;
        g.fill(x + 3, y, x + 4, y + proofH(proofs) - 1, 0xFF3A2C48);
        for (FlowRoad.Proof p : proofs) {
            if (p instanceof FlowRoad.Gap) { py += 4; continue; }
            // Only Eq and Next carry a force; it picks the swatch colour and brighter ink.
            String force = p instanceof FlowRoad.Eq e ? e.force() : p instanceof FlowRoad.Next nx ? nx.force() : "";
            String s = switch (p) {
                // An Eq of 3 at 2 in force F reads "3 x 2 F = 6"; with n of 1 it reads "2 F", and
                // ", bound" follows bound ones.
                case FlowRoad.Eq e -> (e.n() > 1 ? e.n() + " x " : "") + e.each() + " " + e.force() + (e.bound() ? ", bound" : "")
                        + (e.n() > 1 ? " = " + e.total() : "");
                case FlowRoad.Next nx -> "next: " + (nx.n() > 1 ? nx.n() + " x " : "") + nx.each() + " " + nx.force();
                case FlowRoad.Sum sm -> sm.total();
                case FlowRoad.Charge c -> c.name() + " " + c.frm() + " " + c.op() + " " + c.to();
                default -> "";
            };
            // A 3 px swatch in the force's colour.
            if (!force.isEmpty()) g.fill(x + 7, py + 2, x + 10, py + 5, ForceInk.of(force));
            textAt(g, fit(s, (int) ((w - 16) / 0.6f)), x + 13, py, force.isEmpty() ? 0xFFB59FAE : 0xFFE8E6DE, 0.6f);
            py += 10;
        }
        return y + proofH(proofs);
    }

    /** The act card's height: head and pads, the soul row, each act row with its dividers and open proofs. */
    private int actH() {
        // Starts with the card chrome and the soul row.
        int h = CardPlan.chrome() + 12;
        for (int i = 0; i < flowRoad.act.size(); i++) {
            FlowRoad.ActRow r = flowRoad.act.get(i);
            // Each act row adds 12, 3 for the dividers before rows 0 and 3, and its proof height
            // when "act:cost" is open.
            h += 12 + (i == 0 || i == 3 ? 3 : 0) + (!r.proof().isEmpty() && lit("act:cost") ? proofH(r.proof()) : 0);
        }
        return h;
    }

    // ─── The ring strip ───

    /** The drained subject's whole worth: its ceiling plus what was fed beyond it. */
    private double drainSubjectTotal() {
        // Both fields default to 0, so a drain with no subject totals 0.
        return snapshot.getDoubleOr("drainSubjectMax", 0) + snapshot.getDoubleOr("drainSubjectExtra", 0);
    }

    /** Whether the ring is this ritual's drain and it has a subject with a known worth. */
    private boolean stripHasSubject(StripRing r) {
        // Only this ritual's own drain can show its subject's progress.
        return r != null && "drain".equals(r.kind()) && r.pos() == snapshot.getLongOr("pos", 0)
                && snapshot.contains("drainSubjectNow") && drainSubjectTotal() > 0;
    }

    /** How full the ring reads: a summon's bar of its declared cost; a drain's subject on the big bar (big 1), its fuel on a bead. */
    private float stripFill(StripRing r, int big) {
        // A non-drain fills by bar over declared cost: 30 of 120 reads 0.25; a declared cost of 0
        // reads empty.
        if (!"drain".equals(r.kind())) return r.declared() > 0 ? (float) Mth.clamp(r.bar() / r.declared(), 0, 1) : 0f;
        // On the big bar a drain fills by how much of its subject's worth has been drawn.
        if (big == 1) return stripHasSubject(r) ? (float) Mth.clamp(snapshot.getDoubleOr("drainSubjectNow", 0) / drainSubjectTotal(), 0, 1) : 0f;
        // On a bead a drain fills by its fuel, only for this ritual with a fuel row.
        return r.pos() == snapshot.getLongOr("pos", 0) && drainFuelRow()
                ? (float) Mth.clamp(snapshot.getDoubleOr("fuelLeft", 0) / Math.max(1e-9, snapshot.getDoubleOr("fuelCap", 1)), 0, 1) : 0f;
    }

    /** The share of the bar drawn dark: all of it while the ring is still awakening or its drain is stopped. */
    private float stripDark(StripRing r) {
        // The dark share is all or nothing.
        return r.awakening() || ("drain".equals(r.kind()) && r.pos() == snapshot.getLongOr("pos", 0) && !drainStop().isEmpty()) ? 1f : 0f;
    }

    /** The strip's big bar, drawn as a Numen gauge. */
    private void craftBar(GuiGraphicsExtractor g, int x, int y, int w, int h, float frac, float dark) {
        // The fraction is passed with a full scale of 1.0.
        NumenGauge.draw(g, x, y, w, h, frac, 1.0, minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L, false, 1f, dark);
    }

    /** Whether the ring uses the mark picked on the setup page, by the mark's usage ledger (its first six users). */
    private boolean usesSel(StripRing x) {
        CompoundTag m = selMark();
        if (m == null) return false;
        // The Active half reads the ledgers with suffix A.
        String sfx = setupSelKind == 3 ? "A" : "";
        long[] ua = m.getLongArray("uA" + sfx).orElse(new long[0]);
        int[] ur = m.getIntArray("uR" + sfx).orElse(new int[0]);
        // The position and ring arrays pair up by index; the shorter one sets the count.
        for (int i = 0; i < ua.length && i < ur.length; i++) if (ua[i] == x.pos() && ur[i] == x.ring()) return true;
        return false;
    }

    // ─── The setup page ───

    /** The mark picked on the setup page, or null. */
    private CompoundTag selMark() {
        // No pick means no mark.
        if (setupSelKind < 0) return null;
        for (CompoundTag m : setupMarks(setupSelKind)) if (m.getLongOr("pos", 0) == setupSelPos) return m;
        return null;
    }

    /** Whether the setup ring has the mark on in the role of the kind (0 square, 1 circle, 2 passive glyph, 3 active glyph). */
    private boolean markOn(int kind, long pos) {
        // kind 1 at a position absent from ciOff is on: false matches the false for a circle.
        String key = kind == 0 ? "sqOn" : kind == 1 ? "ciOff" : kind == 2 ? "gpOff" : "gaOn";
        // Squares and active glyphs are listed when on, circles and passive glyphs when off.
        return inArr(snapshot.getCompoundOrEmpty("setup").getLongArray(key).orElse(new long[0]), pos) == (kind == 0 || kind == 3);
    }

    /** Whether every mark of the picked kind is on for the setup ring; the centre column does not count. */
    private boolean allBound() {
        // A negative kind is read as kind 0.
        int k = Math.max(0, setupSelKind), n = 0, on = 0;
        for (CompoundTag m : setupMarks(k)) {
            if (m.getBooleanOr("mid", false)) continue;
            n++;
            if (markOn(k, m.getLongOr("pos", 0))) on++;
        }
        return n > 0 && on == n;
    }

    /** The strip under the setup page: which ring it wires, then what the picked mark can be told. */
    private void drawSetupStrip(GuiGraphicsExtractor g, int x, int w, int y, CompoundTag sm) {
        // The heading names the setup ring, ring 1 of this ritual when the tag lacks them.
        CompoundTag su = snapshot.getCompoundOrEmpty("setup");
        BlockPos self = BlockPos.of(snapshot.getLongOr("pos", 0));
        inkHeading(g, ("Ring " + su.getIntOr("ring", 1) + ", " + circleName(BlockPos.of(su.getLongOr("ringPos", self.asLong())), self)).toUpperCase(), x, y + 2, w);
        // The picked mark's position is passed to each button; 0 with no pick.
        long ln = sm == null ? 0L : sm.getLongOr("pos", 0L);
        for (SetupPlan.Slot sl : SetupPlan.of(x, w, sm == null, setupSelOn, allBound(), setupSelStl, sm != null && sm.getBooleanOr("mid", false)))
            stripButton(g, sl, y + SETUP_STRIP_H - STRIP_ROW_H, ln);
    }

    /** A strip button's tip; a dead one says why it cannot be pressed. */
    private Tip stripTip(SetupPlan.Btn b, String word) {
        // The default covers the stillness button.
        String what = switch (b.code) {
            case -10 -> "Finds the picked mark on the map.";
            case -11 -> setupSelOn ? "Unbinds the picked mark from this ring." : "Binds the picked mark to this ring.";
            case -12 -> allBound() ? "Unbinds every mark of this kind from this ring." : "Binds every mark of this kind to this ring.";
            default -> setupSelStl ? "Wakes the picked chalk." : "Stills the picked chalk, so no ring reads it.";
        };
        // A dead button's third line names why: no pick, or the centre.
        return b.dead ? Tip.of(word, what, setupSelKind < 0 ? "Pick a mark first." : "The centre has no chalk.") : Tip.of(word, what);
    }

    /** A red cross over chalk that is dormant and unpowered; a lit corner on powered chalk. */
    private void markCross(GuiGraphicsExtractor g, int x, int y, boolean cross, boolean sig) {
        // The diagonals run from 3 to 13, inside the tile's border.
        if (cross) for (int i = 3; i < 14; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, 0xCCE63C30);
            g.fill(x + 16 - i, y + i, x + 17 - i, y + i + 1, 0xCCE63C30);
        }
        // Powered chalk gets a teal corner at the top right.
        if (sig) g.fill(x + 13, y + 1, x + 16, y + 4, 0xFF3FE0E4);
    }

    /** The tile's rim in the mark's dye: solid when on, faint when off, dotted while the chalk is dormant. */
    private void markRim(GuiGraphicsExtractor g, int x, int y, int rim, boolean on, boolean dormant) {
        // Full alpha when on, about a third when off.
        int c = (on ? 0xFF : 0x55) << 24 | (rim & 0xFFFFFF);
        if (!dormant) { g.outline(x, y, 17, 17, c); return; }
        for (int i = 0; i < 17; i += 2) {
            g.fill(x + i, y, x + i + 1, y + 1, c); g.fill(x + i, y + 16, x + i + 1, y + 17, c);
            g.fill(x, y + i, x + 1, y + i + 1, c); g.fill(x + 16, y + i, x + 17, y + i + 1, c);
        }
    }

    /** The picked tile: a gold ring fading in over four ticks from the pick, over a bar in the mark's dye. */
    private void tileChosen(GuiGraphicsExtractor g, int x, int y, int rim) {
        // The ring's alpha is 0.2 at the pick and full after four ticks.
        float f = Mth.clamp((deskAnim - tileSelAt) / 4f, 0.2f, 1f);
        g.outline(x - 1, y - 1, 19, 19, (int) (255 * f) << 24 | 0xE8B24A);
        g.fill(x + 1, y + 15, x + 16, y + 16, 0xFF000000 | rim);
    }

    /** A tile's press flash and its tip: what the mark is, whether this ring uses it, how many rings do. */
    private void tileHover(GuiGraphicsExtractor g, CompoundTag m, int x, int y, int kind, boolean on, boolean dormant) {
        long pos = m.getLongOr("pos", 0);
        // The press flash lasts three ticks from the press.
        if (tilePressPos == pos && tilePressKind == kind && deskAnim - tilePressAt < 3) g.fill(x + 1, y + 1, x + 16, y + 16, 0x40FFFFFF);
        int[] r = {x, y, 17, 17};
        if (!over(r)) return;
        PlaqueInk.touch(g, r);
        // The Active half reads its own stack and use count.
        ItemStack held = stackOf(m, kind == 3 ? "stackA" : "stack");
        int used = m.getIntOr(kind == 3 ? "usedA" : "used", 0);
        String name = m.getBooleanOr("mid", false) ? "The centre" : !held.isEmpty() ? held.getHoverName().getString()
                : kind == 0 ? "A square" : kind == 1 ? "A circle" : "A glyph";
        hoverTip = Tip.footed(name, (on ? "This ring uses it. " : "This ring leaves it. ") + (dormant ? "Its chalk is dormant. " : "")
                + "Used by " + used + (used == 1 ? " ring." : " rings."), "Click to pick it, right click to flip it.");
        hoverX = x + 8; hoverY = y - 2;
    }
}
