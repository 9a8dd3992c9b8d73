package com.melvinia.client.panel;
import com.melvinia.client.BackdropBlur;
import com.melvinia.client.UiSound;
import com.melvinia.entity.RitualEntity;
import com.melvinia.network.PanelPayloads;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/** Panel screen: kind 0 draws the vessel page, kind 2 the ritual panel ({@link #renderRitual}). */
public final class SubjectPanelScreen extends Screen {

	private final byte kind;
	private CompoundTag snapshot;
	private double mapVcX = Double.NaN;
	private double mapVcZ;
	private float mapZoom = Float.NaN;
	private float mapFitZoom = 1.0F;
	private float mapYaw = 0.0F;
	private float mapTilt = 40.0F;
	private int lastMouseX;
	private int lastMouseY;
	private Tip hoverTip = null;
	/** The target under the cursor this frame, used by double-click refocus. */
	private long hoverGoto = Long.MIN_VALUE;
	private int hoverX;
	private int hoverY;

	private long snapshotTick = Long.MIN_VALUE;
	/** At-cradle tab: 0 Reading · 1 Flow · 2 Setup. */
	private int tab = 0;

	private int setupKind = 0;
	private int setupSelKind = -1;
	private long setupSelPos = 0L;
	private long tileSelAt = -99L;
	private long tilePressPos = 0L;
	private long tilePressAt = -99L;
	private int tilePressKind = -1;
	private final List<long[]> setupRects = new ArrayList<>();

	private record StripRing(long pos, int ring, boolean awakening, boolean me, String kind, String subject,
			double declared, double bar, String arrives) {
		String shown() {
			// An empty arrives falls back to the subject.
			return arrives.isEmpty() ? subject : arrives;
		}
	}

	private final List<StripRing> stripRings = new ArrayList<>();
	private final List<int[]> stripRects = new ArrayList<>();
	/** The ring picked in the strip, or Long.MIN_VALUE / -1 when none is picked. */
	private long selRingPos = Long.MIN_VALUE;
	private int selRingIdx = -1;
	private final int[][] capBtnRects = new int[5][];
	/** The cap field's rect — a click starts typing a cap, Enter commits. */
	private int[] capFieldR = null;
	private boolean capTyping = false;
	private String capTyped = "";
	private long capPressAt = Long.MIN_VALUE;
	private int capPressBtn = -1;
	private int pressedSeat = -1;
	private int pendingCap = 0;
	private long pendingCapAt = 0L;
	private int[] tabReading;
	private int[] tabFlow;
	private int[] tabSetup;
	private float tabGlow = 0.0F;

	private long lastClickAt = 0L;
	private final List<long[]> sigilCards = new ArrayList<>();
	private double pulseX, pulseZ, pulseY, pulseR = -1.0;
	private long pulseStart = 0L;
	private final List<long[]> chipRects = new ArrayList<>();
	private long hoverMapPos = Long.MIN_VALUE;
	private ItemStack hoverStack;
	private int[] bodyRect;
	private int[] thumbR;
	private float thumbGrab = Float.NaN;
	private int[] thumbTrack;
	private float bodyScrollTarget = 0f;
	private int bodyMaxScroll = 0;
	private boolean flowReal = false;
	private int[] flowModeR = null;
	private final java.util.Set<String> flowOpenL = new java.util.HashSet<>();
	private FlowRoad flowRoad = FlowRoad.EMPTY;
	/** Click targets registered this frame: {rect, id}. */
	private final List<Object[]> flowHits = new ArrayList<>();

	/** Setup glyph size, 2 or 3 (switched by the -7 / -8 buttons). */
	private int glyphHalf = 2;

	private int[] setupPageBand = null;
	private float shownStripH = -1f;
	private double mapCenX;
	private double mapCenZ;
	private int[] fitBtn;
	private int[] torchBtn;
	private int[] blurBtn;
	private static final float[] BLUR_STEPS = {0.0F, 1.0F, 2.0F, 3.0F, 4.0F, 6.0F, 8.0F, 12.0F};
	private static int blurIdx = 3;
	private int[] closeBtn;
	private final VesselPage.State stoneState = new VesselPage.State();
	private static final int[] STAGE_LIGHT = {15, 12, 9, 6, 3, 0};
	private static int stageLightIdx = 0;
	private static final float[][] MOTES = new float[14][4];
	private static final int FRAME_E = 6;
	private static final int FRAME_T = 6;
	private static final int FRAME_G = 8;
	private static final int TAB_T = 9;
	private static final float FOOT_INK = 0.7F;
	private static final float BAR_INK = 0.55F;
	private static final int ACT_H = 11;
	private static final int PIP = 9;
	private static final String[] G_GRIP;
	private static final String[] G_RETICLE;
	private static final float MAP_SHARE = 0.5F;
	private static final int COL_MIN = 187;
	private static final int MAP_MIN = 110;
	private static final int F_MIN = 174;
	private static final boolean FLOW_SHOULDER_PIPS = true;
	private static final boolean FLOW_DRAWN_MARK = true;
	private static final int F_WIDE = 260;
	private static final int F_ROW = 12;
	private static final int F_SHOULDER = 12;
	private static final int F_GUTTER = 14;
	private static final int F_ARRIVED = 28;
	private static final int F_FOLD = 32;
	private static final int F_VALUE = 30;
	private static final int F_PAD = 3;
	private static final float F_TEXT = 0.75F;
	private static final int F_BORN_IN = 10;

	// ─── Input: tabs, cap buttons, strip, map, setup page ───

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x(), my = event.y();
		int b = event.button();
		// Flow tab: the mode pane switches Now/Real, the registered rows toggle.
		if (b == 1 && flowTab() && bodyRect != null && mx >= bodyRect[0]
				&& mx < bodyRect[0] + bodyRect[2] && my >= bodyRect[1]
				&& my < bodyRect[1] + bodyRect[3]) {
			if (flowModeR != null && mx >= flowModeR[0] && mx < flowModeR[0] + flowModeR[2]
					&& my >= flowModeR[1] && my < flowModeR[1] + flowModeR[3]) {
				// The right half of the pane selects Real and the left half Now; a click on the
				// current half is consumed silently.
				boolean reb = mx >= flowModeR[0] + flowModeR[2] / 2;
				if (reb != flowReal) {
					flowReal = reb;
					UiSound.play(minecraft, SoundEvents.BOOK_PAGE_TURN, 1.1F, 0.4F);
				}
				return true;
			}
			// "mass:<stop>" opens or closes all lines of a stop; any other id toggles itself.
			for (Object[] h : flowHits) {
				int[] tr = (int[]) h[0];
				if (mx < tr[0] || mx >= tr[0] + tr[2] || my < tr[1] || my >= tr[1] + tr[3]) continue;
				String id = (String) h[1];
				if (id.startsWith("mass:")) {
					// The stop index follows the five-character "mass:" prefix, so "mass:3" means
					// stop 3.
					int s = Integer.parseInt(id.substring(5));
					java.util.List<String> lk = lineKeys(flowRoad.stops.get(s), s);
					// Closes only when every line of the stop is already open; a partly open stop
					// opens fully.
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
			if (my >= thumbR[1] && my < thumbR[1] + thumbR[3]) {
				// Keeps the grab offset inside the thumb so a drag does not make it jump to the
				// cursor.
				thumbGrab = (float) (my - thumbR[1]);
			} else {
				// Pages by 90% of the track height, clamped to 0..bodyMaxScroll; a 100-pixel track
				// moves 90 per click.
				bodyScrollTarget = net.minecraft.util.Mth.clamp(bodyScrollTarget
						+ (my < thumbR[1] ? -1 : 1) * (thumbTrack[3] * 0.9F), 0, bodyMaxScroll);
			}
			return true;
		}
		// Reading's cap: the field starts typing, the buttons set a new cap.
		// Anything outside the body viewport misses.
		if (tab == 0 && b == 1) {
			// The field only takes the click while the cursor is inside the body viewport, so a
			// field scrolled out of view cannot start typing.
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
				if (cr == null) continue;
				// Buttons even partly scrolled out of the body are skipped.
				if (bodyRect != null && (cr[1] < bodyRect[1]
						|| cr[1] + cr[3] > bodyRect[1] + bodyRect[3])) continue;
				if (mx >= cr[0] && mx < cr[0] + cr[2] && my >= cr[1]
						&& my < cr[1] + cr[3]) {
					// The base is the last cap sent, then the snapshot's positive bankCap, then
					// 100, so repeated presses compound before the snapshot catches up.
					int cur = pendingCap > 0 ? pendingCap
							: snapshot.getIntOr("bankCap", 0) > 0
							? snapshot.getIntOr("bankCap", 0) : 100;
					// Button 0 sets 10 and 2 or 4 set 1,000,000; button 1 divides by ten but not
					// below 10, and 3 multiplies by ten but not above 1,000,000. With cur 2500,
					// button 1 gives 250 and button 3 gives 25000.
					int nc = switch (ci) {
						case 0 -> 10;
						case 1 -> Math.max(10, cur / 10);
						case 3 -> Math.min(1_000_000, cur * 10);
						default -> 1_000_000;
					};
					pendingCap = nc;
					// Game time 0 stands in when there is no level.
					pendingCapAt = minecraft != null && minecraft.level != null
							? minecraft.level.getGameTime() : 0L;
					capPressBtn = ci;
					capPressAt = pendingCapAt;
					UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(),
							ci < 2 ? 0.9F : 1.1F, 0.35F);
					ClientPlayNetworking.send(new PanelPayloads.BankCapPayload(
							snapshot.getIntOr("entityId", 0), nc));
					return true;
				}
			}
		}
		// A strip slot selects its ring, pans the map there and pulses it.
		for (int[] sr : (b == 1 ? stripRects : List.<int[]>of())) {
			if (mx >= sr[0] && mx < sr[0] + sr[2] && my >= sr[1] && my < sr[1] + sr[3]) {
				StripRing sg = stripRings.get(sr[4]);
				selRingPos = sg.pos();
				selRingIdx = sg.ring();
				tellPick();
				// The half-block offset centres the view on the block.
				mapVcX = net.minecraft.core.BlockPos.of(sg.pos()).getX() + 0.5;
				mapVcZ = net.minecraft.core.BlockPos.of(sg.pos()).getZ() + 0.5;
				pulseX = mapVcX; pulseZ = mapVcZ;
				pulseY = net.minecraft.core.BlockPos.of(sg.pos()).getY();
				// Rings below 1 pulse at ring 1's radius, half a block wider; sigil cards below
				// use the ring as given with no margin.
				pulseR = RitualEntity.ringRadius(Math.max(1, sg.ring())) + 0.5;
				pulseStart = System.currentTimeMillis();
				UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(),
						sr[5] == 1 ? 1.15F : 1.4F, 0.3F);
				return true;
			}
		}
		if (b == 1 && closeBtn != null && mx >= closeBtn[0] && mx < closeBtn[0] + closeBtn[2]
				&& my >= closeBtn[1] && my < closeBtn[1] + closeBtn[3]) { onClose(); return true; }
		// A chip pans the map to its ring and pulses it.
		if (b == 1 && bodyRect != null && my >= bodyRect[1] && my < bodyRect[1] + bodyRect[3])
			for (long[] ch : chipRects) if (mx >= ch[0] && mx < ch[0] + ch[2]
					&& my >= ch[1] && my < ch[1] + ch[3]) {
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
				net.minecraft.core.BlockPos sp = net.minecraft.core.BlockPos.of(cr[4]);
				mapVcX = sp.getX() + 0.5; mapVcZ = sp.getZ() + 0.5;
				pulseX = mapVcX; pulseZ = mapVcZ;
				pulseY = sp.getY();
				double rAt = (int) cr[5];
				pulseR = RitualEntity.ringRadius((int) rAt);
				pulseStart = System.currentTimeMillis();
				UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.15F, 0.3F);
				return true;
			}
		if (b == 1 && tabReading != null && mx >= tabReading[0] && mx < tabReading[0] + tabReading[2]
				&& my >= tabReading[1] && my < tabReading[1] + tabReading[3]) {
			// Switching tab resets the scroll and glow; clicking the open tab only consumes the
			// click.
			if (tab != 0) { UiSound.play(minecraft, SoundEvents.BOOK_PAGE_TURN, 1.05F, 0.5F); tab = 0; bodyScrollTarget = 0; tabGlow = 1f; }
			return true;
		}
		// Setup page: kind <= -10 is a strip action, -7/-8 set the glyph size,
		// other negatives pick the setup kind, and a tile is selected with
		// button 1 or wired with button 3.
		if (setupTab() && setupPageBand != null
				&& mx >= setupPageBand[0] && mx < setupPageBand[0] + setupPageBand[2]
				&& my >= setupPageBand[1] && my < setupPageBand[1] + setupPageBand[3]) {
			CompoundTag su = snapshot.getCompoundOrEmpty("setup");
			// Without a ringPos the build target is Long.MIN_VALUE.
			long buildPos = su.contains("ringPos") ? su.getLongOr("ringPos", 0L) : Long.MIN_VALUE;
			int buildRing = su.getIntOr("ring", 0);
			// Walks backwards so the last registered rect wins where rects overlap.
			for (int i = setupRects.size() - 1; i >= 0; i--) {
				long[] r = setupRects.get(i);
				if (mx < r[0] || mx >= r[0] + r[2] || my < r[1] || my >= r[1] + r[3]) continue;
				int allow = (int) r[4];
				// Strip actions fire only on button 1, yet any button over them is still consumed
				// below.
				if (allow <= -10) {
					if (b == 1) stripAction(allow, r[5], buildPos, buildRing);
				} else if (allow == -7 || allow == -8) {
					if (b != 1) return true;
					int v = allow == -7 ? 2 : 3;
					// A changed glyph size clears the tile selection, since tile kinds are tied to
					// the size.
					if (glyphHalf != v) { glyphHalf = v; setupSelKind = -1; }
					UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.15F, 0.3F);
				} else if (allow < 0) {
					if (b != 1) return true;
					// Picker ids encode kind as -1 - id, so -1 picks kind 0 and -3 picks kind 2.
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
			// Static, so the light level and the blur step below carry over to the next panel
			// opened in the session.
			stageLightIdx = (stageLightIdx + 1) % STAGE_LIGHT.length;
			// pressedSeat marks which tool button was pressed: 0 fit, 1 torch, 2 blur.
			pressedSeat = 1;
			UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.25F, 0.35F);
			return true;
		}
		if (b == 1 && blurBtn != null && mx >= blurBtn[0] && mx < blurBtn[0] + blurBtn[2]
				&& my >= blurBtn[1] && my < blurBtn[1] + blurBtn[3]) {
			blurIdx = (blurIdx + 1) % BLUR_STEPS.length;
			// Writes the shared backdrop radius; the index wraps from the last step back to 0.
			BackdropBlur.radius = BLUR_STEPS[blurIdx];
			pressedSeat = 2;
			UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.15F, 0.35F);
			return true;
		}
		if (b == 1 && fitBtn != null && mx >= fitBtn[0] && mx < fitBtn[0] + fitBtn[2]
				&& my >= fitBtn[1] && my < fitBtn[1] + fitBtn[3]) {
			// Resets both the zoom (fit, at least 18) and the camera angle.
			mapZoom = Math.max(mapFitZoom, 18f);
			// Recentres on the map centre, undoing any pan from chips, strip or double-click.
			mapVcX = mapCenX; mapVcZ = mapCenZ;
			mapYaw = 0f; mapTilt = 40f;
			pressedSeat = 0;
			UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.35F);
			return true;
		}
		if (b == 1 && overMap(mx, my)) {   // map double-click → centre on the hovered target
			long prevClick = lastClickAt;
			long now = System.currentTimeMillis();
			lastClickAt = now;
			// Double-click is timed here at 260 ms rather than using the doubleClick flag; the
			// first click ever compares against 0, so it never refocuses.
			if (now - prevClick < 260 && hoverGoto != Long.MIN_VALUE) {
				net.minecraft.core.BlockPos gp = net.minecraft.core.BlockPos.of(hoverGoto);
				mapVcX = gp.getX() + 0.5; mapVcZ = gp.getZ() + 0.5;
			}
		}
		// Map clicks still fall through to the base handler.
		return super.mouseClicked(event, doubleClick);
	}

	/** Closes the panel once the snapshot is more than 60 ticks old. */
	@Override
	public void tick() {
		super.tick();
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		long now = mc.level.getGameTime();
		// The first tick with a level starts the clock instead of comparing; with no level the
		// panel never times out.
		if (snapshotTick == Long.MIN_VALUE) {
			snapshotTick = now;
			return;
		}
		if (now - snapshotTick > 60L) onClose();
	}

	@Override
	public void removed() {
		// Sent on every removal path, whether the close button, the key or the tick timeout.
		ClientPlayNetworking.send(new PanelPayloads.ClosedPayload((byte) 0));
		super.removed();
	}

	@Override
	public boolean isPauseScreen() {
		// Not pausing keeps game time advancing, which the timeout in tick depends on.
		return false;
	}

	// Type the cap: up to 7 digits collect while capTyping.
	@Override
	public boolean charTyped(CharacterEvent event) {
		char c = (char) event.codepoint();
		// Seven digits cap the text at 9,999,999, so parsing cannot overflow an int.
		if (capTyping && c >= '0' && c <= '9' && capTyped.length() < 7) {
			capTyped += c;
			return true;
		}
		return super.charTyped(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int i = event.key();
		if (capTyping) {
			// Key 42 deletes the last digit; with no digits it falls through to the base handler.
			if (i == 42 && !capTyped.isEmpty()) {
				capTyped = capTyped.substring(0, capTyped.length() - 1);
				return true;
			}
			if (i == 40 || i == 88) {
				if (!capTyped.isEmpty()) {
					// Clamped to 10..1,000,000: "5" sends 10 and "9999999" sends 1,000,000. Empty
					// text sends nothing but still ends typing.
					int nc = Math.max(10, Math.min(1_000_000, Integer.parseInt(capTyped)));
					pendingCap = nc;
					pendingCapAt = minecraft != null && minecraft.level != null
							? minecraft.level.getGameTime() : 0L;
					ClientPlayNetworking.send(new PanelPayloads.BankCapPayload(
							snapshot.getIntOr("entityId", 0), nc));
					UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.35F);
				}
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
		// Any kind other than 0 or 2 draws only the base screen.
		if (kind == 2) {
			lastMouseX = mouseX;
			lastMouseY = mouseY;
			// Per-frame hover state is rebuilt by renderRitual.
			capFieldR = null;
			hoverTip = null;
			hoverGoto = Long.MIN_VALUE;
			hoverMapPos = Long.MIN_VALUE;
			renderRitual(extractor, partialTick);
			// Drawn after the panel so the tip sits above it.
			if (hoverTip != null) drawKitTip(extractor, hoverTip, hoverX, hoverY);
			if (hoverStack != null) {
				extractor.setComponentTooltipForNextFrame(font, getTooltipFromItem(minecraft, hoverStack),
						mouseX, mouseY);
				// Cleared after use, so a tooltip shows only while something sets the stack again
				// each frame.
				hoverStack = null;
			}
			return;
		}
		if (kind == 0) renderStone(extractor, mouseX, mouseY, partialTick);
	}

	private void drawClose(GuiGraphicsExtractor extractor) {
		VesselPage.close(extractor, closeBtn, over(closeBtn, false));
	}

	private void renderStone(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
		lastMouseX = mouseX;
		lastMouseY = mouseY;
		long now = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
		VesselPage.render(extractor, font, snapshot, width, height, mouseX, mouseY, now, stoneState);
		// The close rect comes from the vessel page each frame, so clicks use this frame's layout.
		closeBtn = stoneState.closeBtn;
	}
}
