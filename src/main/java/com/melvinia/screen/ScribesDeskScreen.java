package com.melvinia.screen;

import com.melvinia.network.WriteGlyphPayload;
import com.melvinia.network.WriteResultPayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Container screen for the scribe's desk: a cabinet of 12 force glyphs (plus the Unknown), a page,
 * four ink vials fed along a spout track, and the write controls.
 */
public class ScribesDeskScreen extends AbstractContainerScreen<ScribesDeskScreenHandler> {
    // Pointer position saved when hopping to the Shelf, restored when the desk reopens.
    static double[] keepMouse;

    /** Puts the pointer back where it was before the Shelf hop. */
    static void restoreMouse(net.minecraft.client.Minecraft mc) {
        // The saved array is {x, y, time in ms}. It is cleared whether or not it was used, so a
        // stale position is never applied on a later init.
        if (keepMouse != null) {
            // Warp back only if the position was saved moments ago.
            if (System.currentTimeMillis() - keepMouse[2] < 1500)
                org.lwjgl.sdl.SDLMouse.SDL_WarpMouseInWindow(mc.getWindow().handle(),
                        (float) keepMouse[0], (float) keepMouse[1]);
            keepMouse = null;
        }
    }

    private static final int WOOD_HI = 0xFF6B5138;
    private static final int WOOD_LO = 0xFF120B06;
    private static final int PANEL   = 0xFF2C2216;
    private static final int WELL    = 0xFF171009;
    private static final int TYR     = 0xFF66023C;
    private static final int PALE    = 0xFFB59FAE;
    private static final int[] INK_COLORS = com.melvinia.sigil.InkPalette.swatches();
    private static final int[] FORCE_COLORS = {-10497158, -5327678, -13643586, -38331, -2709922, -5100330, -11556622, -5259009, -273845, -7315211, -3152920, -5756872};
    private static final int PARCH_EDGE = 0xFFB8A888;
    private static final int INK     = 0xFF2A1F14;

    /**
     * Cells are 12 px at a 13 px pitch, leaving 1 px gaps. Cell i sits in column i / 6 and row i %
     * 6, so cell 7 is at (21, 35).
     */
    private static final int CAB_X = 8, CAB_Y = 8, CELL = 12, PITCH = 13;
    // The Unknown pin sits above the force cells.
    private static final int UNK_Y = CAB_Y, UNK_W = 25, UNK_H = 12;
    private static final int CELLS_Y = 22;
    private static final int PAGE_X = 38, PAGE_Y = 30, PAGE_W = 50, PAGE_H = 69;
    private static final int MAT_Y = 8, VELLUM_SX = PAGE_X + 16, INK_SX = 117;
    private static final float PS = 2.75f;
    private static final int ST_X = 91, VX0 = 96, VIAL_Y = 38, VIAL_W = 12, VIAL_H = 22, VIAL_PITCH = 16, VCELL = 14;
    private static final int TRAY_X = 94, TRAY_Y = 36;
    // Spouts reaching out over the vials.
    private static final int[] SPOUT_X = {102, 118, 134, 150};
    private static final int[] SPOUT_TIP_Y = {35, 35, 35, 35};
    private static final int NECK_Y = TRAY_Y + 2;
    private static final int SPIN_X = ST_X + 4, SPIN_Y = 66, WRITE_Y = 83;
    private static final int INV_X = 5, INV_Y = 108, HOTBAR_Y = 162;

    private static final Identifier VIAL_GLASS = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/vial_glass.png");
    private static final Identifier VIAL_FILL = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/vial_fill.png");
    private static final Identifier PARCHMENT = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/parchment.png");
    private static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/channel.png");

    /** [force][row][col] stroke grids for each glyph. */
    private static int[][][] STROKES;
    private static void loadStrokes() {
        if (STROKES == null) STROKES = com.melvinia.client.GlyphStrokes.all();
    }
    static int[][][] strokes() { loadStrokes(); return STROKES; }

    /**
     * Indexes of 0..11 pick a force; -1 picks the Unknown.
     */
    private int selected = -1; // -1 = the Unknown
    private int qty = 1;
    private Show show;
    private EditBox qtyField;
    /**
     * Per-force arrays have 12 entries and per-tier arrays have 4, one per vial.
     */
    private final int[] prevProgress = new int[12];
    private final int[] unlockFlash = new int[12];
    private final int[] prevWells = new int[4];
    private final double[] shownWell = new double[4];
    // The gauge ticks toward the true level (ease, floored step) and snaps when
    // close, so every remaining unit reads as movement.
    private static final double WELL_EASE = 0.18, WELL_MIN_STEP = 1.0, WELL_SNAP = 0.5;
    private final int[] burstTicks = new int[4]; // visual drip bursts
    private boolean wellsSeeded;
    private final int[] progPop = new int[12];
    private boolean progSeeded;
    private boolean wasQtyFocused;
    private int writeFlash, doorFlash;
    private float quillX, quillY;
    private boolean quillLive;
    private InfusionVisuals.BeveledButton writeButton;
    private final InfusionVisuals.BeveledButton[] spinButtons
            = new InfusionVisuals.BeveledButton[4]; // < ◄ ► >
    private int prevActiveInk = -1; // restarts the vial frame when the ink selection changes
    private long inkSelSince;

    private static final float RATE = 1.6f;
    private static final int HOLD = 3;

    // The spout track: a stem down from the mouth, a bar out to the spout,
    // then a short throat over the vial.
    private static final int STEM_X0 = 124, STEM_X1 = 129; // chute width
    private static final int MOUTH_Y = 26;
    private static final int BAR_Y0 = 30, BAR_Y1 = 33;
    private static final int STEM_LEN = 7, THROAT_LEN = 3;
    private static final int JUNCTION_X = 126;
    /**
     * Spouts right of the junction leave the chute from its right edge (129); the rest leave one
     * pixel left of the left edge (123).
     */
    private static int exitX(int t) { return SPOUT_X[t] > JUNCTION_X ? STEM_X1 : STEM_X0 - 1; }
    private static int barLen(int t) { return Math.abs(SPOUT_X[t] - exitX(t)); }
    /**
     * Tracks come out to 31, 15, 15 and 31 for the four spouts (bars 21, 5, 5, 21), so RETRACT_AT
     * = ceil(31 / 1.6) + 3 + 1 = 24 ticks.
     */
    private static int trackLen(int t) { return STEM_LEN + barLen(t) + THROAT_LEN; }
    // The longest flight, plus a short hold, before the crawler retracts.
    private static final int RETRACT_AT =
            (int) Math.ceil(java.util.stream.IntStream.range(0, SPOUT_X.length)
                    .map(ScribesDeskScreen::trackLen).max().orElse(0) / RATE) + HOLD + 1;

    private int snakeTier = -1;   // spout the crawler is running to right now
    private float head, tail;     // float crawl position along the track
    private int age;              // cycle clock, resets each new arrival
    private boolean snakeSeeded;
    private boolean flooding;     // pouring into a full well while no crawler is out
    private int floodAge;         // ramps the outpouring up
    private boolean lastWriteCan = true;
    private String lastWriteReason = "";
    // Write destination: bookshelf (true) or player inventory (false).
    private boolean writeToShelf = com.melvinia.config.ClientState.INSTANCE.deskToShelf();
    /**
     * Starts at -2, which hopAt never returns, so the first hop cell of a new show always sounds.
     */
    private int lastHopCell = -2;

    public ScribesDeskScreen(ScribesDeskScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 170, 184);
        loadStrokes();
    }

    public static void acceptResult(WriteResultPayload result) {
        // Results arriving while another screen is open are dropped.
        if (Minecraft.getInstance().gui.screen() instanceof ScribesDeskScreen screen) screen.onResult(result);
    }

    private void onResult(WriteResultPayload result) {
        // Ends the old show before it is replaced.
        if (show != null) show.finished = true;
        show = new Show(result);
        // Forces the quill to snap to its first tip rather than glide in from the last show.
        quillLive = false;
        // Reset so the new show's first hop cell sounds even if it equals the old show's last one.
        lastHopCell = -2;
    }

    @Override
    protected void init() {
        super.init();
        // Moves the built-in labels off-screen.
        titleLabelY = -1000;
        inventoryLabelY = -1000;
        int sx = leftPos + SPIN_X, sy = topPos + SPIN_Y;
        spinButtons[0] = new InfusionVisuals.BeveledButton(sx, sy, 7, 13, Component.literal("<"), b -> setQty(1), InfusionVisuals.BeveledButton.Style.DESK);
        spinButtons[1] = new InfusionVisuals.BeveledButton(sx + 7, sy, 14, 13, Component.literal("◄"), b -> setQty(qty - 1), InfusionVisuals.BeveledButton.Style.DESK);
        addRenderableWidget(spinButtons[0]);
        addRenderableWidget(spinButtons[1]);
        // Editable amount, 1..64; digits only so it can't hold nonsense.
        qtyField = new EditBox(font, sx + 21, sy, 20, 13, Component.literal("qty")) {
            @Override public void insertText(String text) { if (text.chars().allMatch(c -> c >= '0' && c <= '9')) super.insertText(text); }
        };
        // Two characters plus digits-only input keep the box at 0..99.
        qtyField.setMaxLength(2);
        qtyField.setValue(String.valueOf(qty));
        // Empty or unparseable text leaves qty unchanged. Two digits allow up to 99, which clamps
        // to 64, but the box keeps showing 99 until commitQty rewrites it.
        qtyField.setResponder(v -> { try { qty = Math.max(1, Math.min(64, Integer.parseInt(v))); } catch (NumberFormatException ignored) {} });
        addWidget(qtyField);
        spinButtons[2] = new InfusionVisuals.BeveledButton(sx + 41, sy, 14, 13, Component.literal("►"), b -> setQty(qty + 1), InfusionVisuals.BeveledButton.Style.DESK);
        spinButtons[3] = new InfusionVisuals.BeveledButton(sx + 55, sy, 7, 13, Component.literal(">"), b -> setQty(64), InfusionVisuals.BeveledButton.Style.DESK);
        addRenderableWidget(spinButtons[2]);
        addRenderableWidget(spinButtons[3]);
        writeButton = new InfusionVisuals.BeveledButton(leftPos + ST_X + 4, topPos + WRITE_Y, 62, 16, Component.literal("WRITE"), b -> requestWrite(), InfusionVisuals.BeveledButton.Style.DESK);
        addRenderableWidget(writeButton);
        // init also runs on resize. keepMouse is nulled by the first restore, so later calls do
        // nothing.
        restoreMouse(minecraft); // put the pointer back where it was before the Shelf hop
        // Shelf shortcut flush against the right edge, like a side tab.
        var shelfBtn = new InfusionVisuals.BeveledButton(leftPos + imageWidth, topPos + 7, 20, 20, net.minecraft.network.chat.Component.empty(),
                b -> { keepMouse = new double[]{minecraft.mouseHandler.xpos(), minecraft.mouseHandler.ypos(), System.currentTimeMillis()}; ClientPlayNetworking.send(new com.melvinia.network.OpenShelfPayload()); },
                InfusionVisuals.BeveledButton.Style.DESK);
        shelfBtn.setTooltip(net.minecraft.client.gui.components.Tooltip.create(net.minecraft.network.chat.Component.literal("Shelf")));
        addRenderableWidget(shelfBtn);
    }

    /**
     * True while the crawler for this tier has not reached the end of its track.
     */
    private boolean inFlightTo(int tier) { return snakeTier == tier && head < trackLen(tier); }

    /** A longer drip burst as the delivery lands, then decays. */
    private void arrive(int tier) { burstTicks[tier] = 20; }

    /** Runs the crawler along the spout track toward the well that just rose. */
    private void advanceSnake() {
        // The tier of whatever sits in the ink slot, or a negative value when it is not ink.
        int pouringTier = com.melvinia.block.entity.ScribesDeskBlockEntity
                .inkTierOf(menu.slots.get(1).getItem());
        // Pouring means the ink in slot 1 is a tier and its well still has room for 4 more units
        // out of 128; an ink tier with no room counts as parched.
        boolean pouring = pouringTier >= 0 && menu.well(pouringTier) + 4 <= 128;
        if (!snakeSeeded) {
            snakeSeeded = true;
            // Joining mid-flood: show the flood, skip the run.
            flooding = pouringTier >= 0 && !pouring;
            return;
        }
        // If several wells rose on the same tick, the highest index wins the crawler.
        int dispatched = -1;
        for (int i = 0; i < 4; i++) {
            // The last well that rose this tick gets the crawler.
            if (wellsSeeded && menu.well(i) > prevWells[i]) dispatched = i;
        }
        if (dispatched >= 0) {
            if (snakeTier != dispatched) { // a new spout restarts the crawler
                snakeTier = dispatched; head = 0; tail = 0; age = 0;
            } else {
                // Same spout: restart the clock; if already arrived, burst again.
                age = 0;
                if (head >= trackLen(snakeTier)) arrive(snakeTier);
            }
        }
        if (snakeTier >= 0) {
            float len = trackLen(snakeTier);
            age++;
            if (head < len) {
                // At 1.6 per tick, a 31-long track is reached in 20 ticks.
                head = Math.min(len, head + RATE);
                if (head >= len) arrive(snakeTier);
            }
            if (age >= RETRACT_AT) {
                // Retracts at the same rate, starting at age 24.
                tail = Math.min(head, tail + RATE);
                // Fully retracted: shut the spout off until the next refill.
                if (tail >= head) { snakeTier = -1; head = 0; tail = 0; age = 0; }
            }
        }
        // A pour into a full well floods the channel while no crawler is out.
        boolean parched = pouringTier >= 0 && !pouring;
        // While a crawler is out, a parched pour leaves flooding as it was; floodAge ramps only
        // with no crawler.
        if (!parched) { flooding = false; floodAge = 0; }
        else if (snakeTier < 0) { flooding = true; floodAge = Math.min(20, floodAge + 1); }
    }

    private void setQty(int q) { qty = Math.max(1, Math.min(64, q)); if (qtyField != null) { qtyField.setFocused(false); qtyField.setValue(String.valueOf(qty)); } }

    /** Settle the qty box: show the clamped amount and drop focus. */
    private void commitQty() { if (qtyField == null) return; qtyField.setFocused(false); qtyField.setValue(String.valueOf(qty)); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // These keys settle the qty box rather than reaching the screen.
        if (qtyField != null && qtyField.isFocused() && (key == 40 || key == 88 || key == 41)) {
            commitQty();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected void containerTick() {
        if (show != null) {
            show.tick++;
            // One soft page-turn tick per cell hop.
            int ca = show.hopAt();
            if (ca >= 0 && ca != lastHopCell) { lastHopCell = ca; minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 1.5f, 1.0f)); }
            // An amethyst step when the hopper lands.
            if (!show.landChimed && show.hopPath.length > 0 && show.tick >= show.hopTicks()) {
                show.landChimed = true;
                minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_STEP, 1.5f, 1.0f));
            }
            // Ink strokes while the quill scrawls.
            if (show.writing() && show.tick % 4 == 0) {
                minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.BRUSH_GENERIC, 1.4f + (show.tick % 3) * 0.15f, 0.5f));
            }
            if (!show.writeDonePlayed && show.tick >= show.hopTicks() + show.writeTicks()) {
                show.writeDonePlayed = true;
                minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 1.0f));
            }
            // On landing: a bundle insert for the Shelf, a pickup for the inventory.
            if (show.trailDone() && !show.pageTurnPlayed) {
                show.pageTurnPlayed = true;
                if (show.toShelf) { doorFlash = 12; minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.BUNDLE_INSERT, 1.1f, 0.8f)); }
                else minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 1.0f, 0.6f));
            }
            if (show.done()) show = null;
        }
        // Must run before the well loop below. That loop overwrites prevWells, and advanceSnake
        // compares this tick's levels against last tick's; run it later and no rise would ever be
        // seen. The loop also calls inFlightTo, so a crawler launched here holds its vial on the
        // same tick.
        advanceSnake();
        // No real force picked: the server writes the Unknown, one at a time.
        boolean unk = selected < 0;
        // The Unknown is always written one at a time, so any other amount is forced back every
        // tick.
        if (unk && qty != 1) setQty(1);
        // The qty spinners only work for a real force.
        for (var sb : spinButtons) if (sb != null) sb.active = !unk;
        if (qtyField != null) qtyField.setEditable(!unk);
        // Restart the active vial's frame animation whenever the ink selection changes.
        int active = menu.activeInk();
        if (active != prevActiveInk) {
            prevActiveInk = active;
            // The game time of the change is the start point passed to vialFrame's chase
            // animation.
            inkSelSince = minecraft.level != null ? minecraft.level.getGameTime() : 0L;
        }
        // Entering the qty box parks the text caret at the start.
        boolean qtyNow = qtyField != null && qtyField.isFocused();
        // Moving to the end and then to 0 leaves the caret at the start with no selection.
        if (qtyNow && !wasQtyFocused) { qtyField.moveCursorToEnd(false); qtyField.setCursorPosition(0); }
        wasQtyFocused = qtyNow;
        if (writeFlash > 0) writeFlash--;
        if (doorFlash > 0) doorFlash--;
        // The write button is live only when a press would actually write;
        // the tooltip says why it waits.
        if (writeButton != null) {
            boolean picked = selected >= 0 || anyLocked();
            // Slot 0 holds the vellum; the active well needs at least one unit.
            boolean inked = !menu.slots.get(0).getItem().isEmpty() && menu.well(menu.activeInk()) > 0;
            // A pick needs room for its own glyph; the Unknown needs room for any locked one.
            boolean room = true;
            if (writeToShelf) {
                if (selected >= 0) room = menu.shelfCell(selected) > 0;
                else {
                    room = anyLocked();
                    for (int i = 0; i < 12 && room; i++)
                        room = menu.progress(i) >= 6 || menu.shelfCell(i) > 0;
                }
            } else {
                if (selected >= 0) room = inventoryHasRoomFor(selected);
                else {
                    room = anyLocked();
                    for (int i = 0; i < 12 && room; i++)
                        room = menu.progress(i) >= 6 || inventoryHasRoomFor(i);
                }
            }
            boolean ok = picked && inked && room;
            writeButton.active = ok;
            // Reasons are checked in the same order as ok: pick first, then vellum and ink, then
            // room.
            String why = ok ? "" : !picked ? "Pick a glyph to write"
                    : !inked ? "Needs vellum and ink"
                    : !writeToShelf ? (selected >= 0 ? "Inventory is full" : "The Unknown needs room for any glyph")
                    : (selected >= 0 ? "Shelf cell has no room for it" : "A shelf cell without room blocks the Unknown");
            // The tooltip is rebuilt only when the state or reason changes, not every tick.
            if (ok != lastWriteCan || !why.equals(lastWriteReason)) {
                lastWriteCan = ok; lastWriteReason = why;
                writeButton.setTooltip(ok ? null : net.minecraft.client.gui.components.Tooltip.create(Component.literal(why)));
            }
        }
        for (int i = 0; i < 12; i++) {
            int p = progress(i);
            // Flashes only when the previous progress was 1 to 5. The zero seed on the first tick
            // keeps already-unlocked forces from flashing when the desk opens.
            if (p >= 6 && prevProgress[i] < 6 && prevProgress[i] > 0) {
                unlockFlash[i] = 20;
                minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f));
            }
            // Skipped on the first tick, so opening the desk doesn't pop every label.
            if (progSeeded && p > prevProgress[i]) progPop[i] = 8;
            prevProgress[i] = p;
            if (unlockFlash[i] > 0) unlockFlash[i]--;
            if (progPop[i] > 0) progPop[i]--;
        }
        progSeeded = true;
        // Each tier's vial eases toward its true level, except while its crawler
        // is still in flight — then it holds until the crawler arrives.
        for (int i = 0; i < 4; i++) {
            int val = menu.well(i);
            prevWells[i] = val;
            // Only rises are held back while the crawler flies; drops ease at once.
            boolean held = wellsSeeded && val > shownWell[i] && inFlightTo(i);
            // First tick: no catch-up animation.
            if (!wellsSeeded) shownWell[i] = val; // first tick: no catch-up animation
            else if (!held) {
                double d = val - shownWell[i];
                // Worked easing: from 0 toward 100 the first step is max(100 * 0.18, 1) = 18. Near
                // the end, a gap of 3 moves by the 1.0 floor, and a gap of 0.4 snaps.
                if (Math.abs(d) <= WELL_SNAP) shownWell[i] = val;
                else shownWell[i] += Math.copySign(Math.min(Math.max(Math.abs(d) * WELL_EASE, WELL_MIN_STEP), Math.abs(d)), d);
            }
            // While the gauge lags more than 0.5 below the true level, the drip keeps at least a
            // short burst. It is decremented on the same tick, so this shows for about 3 ticks
            // past the catch-up.
            if (!held && shownWell[i] < val - WELL_SNAP) burstTicks[i] = Math.max(burstTicks[i], 4); // top-ups keep showing too
            if (burstTicks[i] > 0) burstTicks[i]--;
        }
        wellsSeeded = true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean handled) {
        double mx = event.x(), my = event.y();
        int x = (int) mx - leftPos, y = (int) my - topPos;
        // Clicking anywhere outside the qty box settles it.
        if (qtyField != null && qtyField.isFocused() && !in(x, y, 114 + 2, SPIN_Y, 20, 13)) commitQty();
        for (int i = 0; i < 12; i++) {
            int cx = CAB_X + (i / 6) * PITCH, cy = CELLS_Y + (i % 6) * PITCH;
            if (in(x, y, cx, cy, CELL, CELL)) {
                // Locked cells still swallow the click; they just don't select.
                if (menu.progress(i) >= 6) {
                    selected = i;
                    minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 1.2f, 1.0f));
                }
                return true;
            }
        }
        // The Unknown pin: selectable while any force is still locked.
        if (anyLocked() && in(x, y, CAB_X, UNK_Y, UNK_W, UNK_H)) {
            selected = -1;
            click();
            return true;
        }
        // Destination toggle: bookshelf / inventory.
        if (in(x, y, 140, 12, 10, 10) && !writeToShelf) { writeToShelf = true; com.melvinia.config.ClientState.INSTANCE.setDeskToShelf(true); click(); return true; }
        if (in(x, y, 152, 12, 10, 10) && writeToShelf) { writeToShelf = false; com.melvinia.config.ClientState.INSTANCE.setDeskToShelf(false); click(); return true; }
        for (int t = 0; t < 4; t++) {
            if (in(x, y, TRAY_X + 1 + t * VIAL_PITCH, TRAY_Y + 1, VCELL, 24)) {
                // Selects this vial's ink; the brew sound only when it holds any.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 20 + t);
                click();
                if (menu.well(t) > 0)
                    minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.BREWING_STAND_BREW, 1.75f, 1.0f));
                return true;
            }
        }
        return super.mouseClicked(event, handled);
    }

    private void requestWrite() {
        boolean attempt = selected >= 0 || anyLocked();
        if (!attempt) return;
        // No packet while the active well is dry.
        if (menu.well(menu.activeInk()) < 1) return;
        // The Unknown goes out as force -1 with an amount of 1.
        ClientPlayNetworking.send(new WriteGlyphPayload(selected >= 0 ? selected : -1, selected >= 0 ? qty : 1, writeToShelf));
        writeFlash = 10;
        click();
    }

    private void click() { minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.2f)); }

    /** Hold the animated glyph's progress until the show says it landed. */
    private int progress(int i) {
        int p = menu.progress(i);
        // Hides the Unknown's outcome: the target force reads one below progressAfter (never below
        // 0) until the trail lands.
        if (show != null && !show.finished && show.p.unknown() && show.p.forceOrdinal() == i && !show.trailDone())
            p = Math.max(0, Math.min(p, show.p.progressAfter() - 1));
        return p;
    }

    private boolean inventoryHasRoomFor(int i) {
        int tier = menu.activeInk();
        // Slots 0 and 1 are vellum and ink, so the player's slots start at 2. Any empty slot is
        // room. A stack has room only if it is the same glyph with a potency component, of the
        // active ink's tier, and under 64.
        for (int s = 2; s < menu.slots.size(); s++) {
            var st = menu.slots.get(s).getItem();
            if (st.isEmpty()) return true;
            if (st.is(com.melvinia.item.ModItems.GLYPHS[i])
                    && st.has(com.melvinia.component.ModComponents.GLYPH_POTENCY)
                    && com.melvinia.block.entity.ScribesDeskBlockEntity.tierOfGlyph(st) == tier
                    && st.getCount() < 64) return true;
        }
        return false;
    }

    private boolean anyLocked() {
        for (int i = 0; i < 12; i++) if (menu.progress(i) < 6) return true;
        return false;
    }

    /**
     * Half-open bounds: the right and bottom edges are outside.
     */
    private static boolean in(int mx, int my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractBackground(g, mouseX, mouseY, delta);
        int x = leftPos, y = topPos;
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF2A2018);
        g.fill(x, y, x + imageWidth, y + 1, 0xFF54402C);            // frame: hard 1px outer line only
        g.fill(x, y, x + 1, y + imageHeight, 0xFF54402C);
        g.fill(x + imageWidth - 1, y, x + imageWidth, y + imageHeight, 0xFF140D07);
        g.fill(x, y + imageHeight - 1, x + imageWidth, y + imageHeight, 0xFF140D07);
        g.outline(x - 1, y - 1, imageWidth + 2, imageHeight + 2, 0xFF080502);
        inset(g, x + 4, y + 4, imageWidth - 8, 99); // cabinet

        drawCabinet(g, x, y, mouseX, mouseY);
        drawPage(g, x, y, delta);
        drawStation(g, x, y, mouseX, mouseY);

        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) slotBg(g, x + INV_X - 1 + c * 18, y + INV_Y - 1 + r * 18, 0xFF473525);
        for (int c = 0; c < 9; c++)
            slotBg(g, x + INV_X - 1 + c * 18, y + HOTBAR_Y - 1, 0xFF473525);
    }

    private void drawCabinet(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
        long time = minecraft.level != null ? minecraft.level.getGameTime() : 0;
        // The hopper's cell stays lit while the rest dims; the landing cell lingers.
        int hopAt = -1; float hopHalo = 0f;
        if (show != null && !show.finished && show.hopPath.length > 0) {
            int live = show.hopAt();
            // Every other cell is darkened at 0.42 during the hop. Afterwards the darkening fades
            // over 12 ticks: 0.21 at six ticks.
            if (live >= 0) { hopAt = live; hopHalo = 0.42f; }
            else if (show.tick < show.hopTicks() + 12) { hopAt = show.p.forceOrdinal(); hopHalo = 0.42f * (1f - (show.tick - show.hopTicks()) / 12f); }
        }
        for (int i = 0; i < 12; i++) {
            int cx = CAB_X + (i / 6) * PITCH, cy = CELLS_Y + (i % 6) * PITCH;
            int px = x + cx, py = y + cy;
            int p = progress(i);
            boolean unlocked = p >= 6;
            boolean sel = selected == i, hover = unlocked && in(mouseX - x, mouseY - y, cx, cy, CELL, CELL);
            cell(g, px, py, CELL, CELL, false); // glyph, not button
            if (sel) chosenRing(g, px, py, CELL, CELL, time);
            else if (hover) hoverRing(g, px, py, CELL, CELL);
            // Locked glyphs are faint, brightening with their progress.
            float alpha = unlocked ? 1f : 0.06f + (p / 6f) * 0.6f;
            // Locked alpha runs from 0.06 at 0/6 to 0.56 at 5/6; at 3/6 it is 0.36, or about 91
            // out of 255.
            int a = ((int) (alpha * 255)) << 24;
            // A faint drop shadow under the glyph.
            drawGlyphScaled(g, i, px + 1, py + 1, 0.6875f, ((int) (alpha * 90)) << 24);
            drawGlyphScaled(g, i, px, py, 0.6875f, a | 0xB59FAE);
            if (!unlocked) { // progress corner label, bottom-right; freshly-advanced cells pop bigger
                String txt = p + "/6";
                // A fresh pop starts at 1 + 8 × 0.07 = 1.56 times the half-size label.
                float pop = 1f + progPop[i] * 0.07f;
                g.pose().pushMatrix();
                g.pose().translate(px + CELL - 1, py + CELL - 5);
                g.pose().scale(0.5f * pop, 0.5f * pop);
                g.text(font, txt, -font.width(txt), 0, PALE, true);
                g.pose().popMatrix();
            }
            // The hopper's current cell.
            if (show != null && show.hopAt() == i) {
                g.outline(px - 2, py - 2, CELL + 4, CELL + 4, 0x66000000);
                g.outline(px - 1, py - 1, CELL + 2, CELL + 2, 0xB4000000);
                g.fill(px, py, px + CELL, py + CELL, 0x2EFFFFFF);
                g.outline(px, py, CELL, CELL, 0x60FFFFFF);
            }
            // The landing cell pulses for a moment after the hop.
            if (show != null && !show.finished && show.hopPath.length > 0 && show.p.forceOrdinal() == i && show.tick >= show.hopTicks() && show.tick < show.hopTicks() + 12) {
                float t = (show.tick - show.hopTicks()) / 12f;
                // abs(sin) peaks twice across the 12 ticks; the alpha swings between 40 and 160.
                int pulse = 40 + (int)(Math.abs(Math.sin(t * Math.PI * 2)) * 120);
                g.outline(px - 2, py - 2, CELL + 4, CELL + 4, 0x80000000);
                g.outline(px - 1, py - 1, CELL + 2, CELL + 2, 0xC8000000);
                g.fill(px, py, px + CELL, py + CELL, (pulse << 24) | 0xFFFFFF);
                g.outline(px, py, CELL, CELL, (Math.min(255, pulse + 80) << 24) | 0xFFFFFF);
            }
            if (hopHalo > 0 && i != hopAt) g.fill(px - 1, py - 1, px + CELL + 1, py + CELL + 1, ((int) (hopHalo * 255)) << 24);
        }
        if (anyLocked()) {
            cell(g, x + CAB_X, y + UNK_Y, UNK_W, UNK_H, false);
            // The Unknown pin is never the hop cell, so it is always dimmed during a halo.
            if (hopHalo > 0) g.fill(x + CAB_X - 1, y + UNK_Y - 1, x + CAB_X + UNK_W + 1, y + UNK_Y + UNK_H + 1, ((int) (hopHalo * 255)) << 24);
            if (selected < 0) chosenRing(g, x + CAB_X, y + UNK_Y, UNK_W, UNK_H, time); // selectable, like a cell
            else if (in(mouseX - x, mouseY - y, CAB_X, UNK_Y, UNK_W, UNK_H)) hoverRing(g, x + CAB_X, y + UNK_Y, UNK_W, UNK_H);
            g.pose().pushMatrix();
            g.pose().translate(x + CAB_X + UNK_W / 2f, y + UNK_Y + UNK_H / 2f - 2.5f);
            g.pose().scale(0.55f, 0.55f);
            g.text(font, "Unknown", -font.width("Unknown") / 2, 0, PALE, true);
            g.pose().popMatrix();
        }
    }

    private void drawPage(GuiGraphicsExtractor g, int x, int y, float delta) {
        long time = minecraft.level != null ? minecraft.level.getGameTime() : 0;
        int px = x + PAGE_X, py = y + PAGE_Y;
        slotBg(g, x + VELLUM_SX, y + MAT_Y); // vellum, then the ink you feed
        slotBg(g, x + INK_SX, y + MAT_Y);
        g.fill(px + 2, py + 2, px + PAGE_W + 2, py + PAGE_H + 2, 0x66000000);
        g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, PARCHMENT, px, py, 0, 0, PAGE_W, PAGE_H, PAGE_W, PAGE_H);
        g.outline(px, py, PAGE_W, PAGE_H, PARCH_EDGE);
        // 2.75 × 16 = 44, so the glyph grid fills gs exactly, offset (3, 12) inside the 50 × 69
        // page.
        int gs = 44, gx = px + (PAGE_W - gs) / 2, gy = py + (PAGE_H - gs) / 2;
        if (show != null && show.writing()) {
            // Reveal the glyph's cells one stroke at a time.
            int shown = show.strokesShown();
            int[] seen = {0};
            g.pose().pushMatrix();
            g.pose().translate(gx, gy);
            g.pose().scale(PS, PS);
            var verts = com.melvinia.client.render.GuiQuads.colored(g);
            // Row-major order, matching strokeCount and strokeTip.
            strokeLoop:
            for (int r = 0; r < 16; r++) for (int c = 0; c < 16; c++)
                if (STROKES[show.p.forceOrdinal()][r][c] != 0) { if (seen[0]++ >= shown) break strokeLoop; verts.rect(c, r, c + 1, r + 1, INK); }
            verts.submit();
            g.pose().popMatrix();
            // The quill rides just above the latest stroke cell.
            int[] tip = show.strokeTip();
            // Keeps the nib just right of and above the tip cell.
            float tx = gx + tip[0] * PS + 2, ty = gy + tip[1] * PS - 8;
            if (!quillLive) { quillX = tx; quillY = ty; quillLive = true; }
            // Eases 40% of the gap per frame.
            quillX += (tx - quillX) * 0.4f;
            quillY += (ty - quillY) * 0.4f;
            g.pose().pushMatrix();
            float bob = (float) Math.sin(show.tick * 0.6) * 1.5f;
            g.pose().translate(quillX, quillY + bob);
            g.pose().rotate((float) Math.toRadians(-35));
            g.item(new ItemStack(net.minecraft.world.item.Items.FEATHER), -8, -8);
            g.pose().popMatrix();
            // The fresh blot where the nib just finished.
            int bx = gx + (int)(tip[0] * PS), by = gy + (int)(tip[1] * PS);
            g.fill(bx, by, bx + 2, by + 2, 0xFF1A1020);
            // While writing, nothing else is drawn on the page.
            return;
        }
        if (show != null && !show.trailDone()) {
            float t = show.trailT(), e = t * t * (3 - 2 * t); // smoothstep travel
            float sx0 = gx + gs / 2f, sy0 = gy + gs / 2f;
            // The shelf target is the centre of the 20 × 20 side button; the inventory target is
            // above the first inventory row.
            float ex = show.toShelf ? x + imageWidth + 10 : x + PAGE_X + PAGE_W / 2f, ey = show.toShelf ? y + 17 : y + INV_Y - 1;
            // The sideways bow is sin(πt) × 14 px, largest at t = 0.5.
            float tx = sx0 + (ex - sx0) * e - (float) Math.sin(t * Math.PI) * 14, ty = sy0 + (ey - sy0) * e; // bows sideways on the way
            // Scale swells to 1.4 by t = 0.075, shrinks from 1 to 0.35 over 0.15..0.4, then eases
            // to 0.29 at t = 1.
            float scale = t < 0.15f ? 1f + (float) Math.sin(t / 0.15f * Math.PI) * 0.4f : t < 0.4f ? 1f - (t - 0.15f) / 0.25f * 0.65f : 0.35f - (t - 0.4f) * 0.1f;
            int gsz = Math.max(6, (int) (gs * scale));
            // Fades from t = 0.8; at t = 1 it is still 255 × 0.2 = 51.
            int alpha = t > 0.8f ? Math.max(0, (int)(255 * (1 - (t - 0.8f) / 0.25f))) : 255;
            // Tier 3 ink takes the force's own colour; the lower tiers use their ink colour.
            int col = show.p.inkTier() == 3 ? FORCE_COLORS[show.p.forceOrdinal()] : INK_COLORS[show.p.inkTier()];
            g.pose().pushMatrix();
            drawGlyphScaled(g, show.p.forceOrdinal(), (int) tx - gsz / 2, (int) ty - gsz / 2, gsz / 16f, (alpha << 24) | (col & 0xFFFFFF));
            g.pose().popMatrix();
        } else if (selected >= 0) drawGlyphScaled(g, selected, gx, gy, PS, INK);
        else {
            g.pose().pushMatrix();
            g.pose().translate(px + PAGE_W / 2f - 12, py + PAGE_H / 2f - 20); // big "?" for the Unknown
            g.pose().scale(4, 4);
            // Alpha 0xA5 ± 55, so 110 to 220.
            int a = 0xA5 + (int) (Math.sin(time * 0.09) * 55);
            g.text(font, "?", 0, 0, com.melvinia.client.render.TextInk.opaque((a << 24) | 0xA4906A), false);
            g.pose().popMatrix();
        }
    }

    /** The crawler mid-run: ink fills the track between tail and head, with a
     *  bright tip and motes drifting along it. */
    private void drawSnake(GuiGraphicsExtractor g, int x, int y, long time) {
        int t = snakeTier;
        // dir is +1 for spouts right of the junction and -1 for those left of it.
        int dx = SPOUT_X[t], bar = barLen(t), dir = dx > JUNCTION_X ? 1 : -1, ex = exitX(t);
        int base = INK_COLORS[t] & 0xFFFFFF;
        int col = 0xE0000000 | base;                                             // the ink body
        int glint = moteShade(base);                                             // its glint
        // The filled segment along the track path (stem -> bar -> throat).
        int a = Math.round(tail), b = Math.round(head);
        // The crawl span [tail, head] is cut into stem, bar and throat pieces. For example, tier 0
        // with head 20 gives a full stem and bar pixels 0..13.
        int s0 = clampSeg(a, 0, STEM_LEN), s1 = clampSeg(b, 0, STEM_LEN);
        if (s1 > s0) g.fill(x + STEM_X0, y + MOUTH_Y + s0, x + STEM_X1, y + MOUTH_Y + s1, col);
        int b0 = clampSeg(a - STEM_LEN, 0, bar), b1 = clampSeg(b - STEM_LEN, 0, bar);
        if (b1 > b0) {
            int ax0 = ex + dir * b0, ax1 = ex + dir * b1;
            // +1 makes the far pixel inclusive.
            g.fill(x + Math.min(ax0, ax1), y + BAR_Y0, x + Math.max(ax0, ax1) + 1, y + BAR_Y1, col);
        }
        int t0 = clampSeg(a - STEM_LEN - bar, 0, THROAT_LEN), t1 = clampSeg(b - STEM_LEN - bar, 0, THROAT_LEN);
        if (t1 > t0) g.fill(x + dx, y + BAR_Y1 + t0, x + dx + 1, y + BAR_Y1 + t1, col);
        // The tip: a bright grain at the head.
        if (b < trackLen(t)) {
            int[] tip = trackPoint(b, t);
            g.fill(x + tip[0], y + tip[1], x + tip[0] + 1, y + tip[1] + 1, 0xC0FFFFFF);
        }
        for (int i = 0; i < 3; i++) { // glints sliding along the body
            int span = b - a;
            if (span <= 1) break;
            // Three glints spaced span / 3 + 1 apart, sliding two steps per tick and wrapping
            // within the body.
            int p = a + Math.floorMod((int) (time * 2) + i * (span / 3 + 1), span);
            int[] g2 = trackPoint(p, t);
            g.fill(x + g2[0], y + g2[1], x + g2[0] + 1, y + g2[1] + 1, glint);
        }
    }

    private static int clampSeg(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    private static int[] trackPoint(int i, int t) { // path order for a crawler heading to spout t
        int dx = SPOUT_X[t], bar = barLen(t), ex = exitX(t), dir = dx > JUNCTION_X ? 1 : -1;
        // The stem is one column at the junction; the throat clamps to its last pixel.
        if (i < STEM_LEN) return new int[]{JUNCTION_X, MOUTH_Y + i};
        if (i < STEM_LEN + bar) return new int[]{ex + dir * (i - STEM_LEN), BAR_Y0 + 1};
        return new int[]{dx, BAR_Y1 + Math.min(THROAT_LEN - 1, i - STEM_LEN - bar)};
    }

    private void drawStation(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
        long time = minecraft.level != null ? minecraft.level.getGameTime() : 0;
        // The channel behind the spouts.
        g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, CHANNEL, x + ST_X + 9, y + MOUTH_Y, 0, 0, 52, 10, 52, 10);
        int tier = com.melvinia.block.entity.ScribesDeskBlockEntity.inkTierOf(menu.slots.get(1).getItem());
        // Rounding can leave a live crawler with no pixels, and then the flood branch is tried
        // instead.
        if (snakeTier >= 0 && Math.round(head) > Math.round(tail)) {
            drawSnake(g, x, y, time);
        } else if (flooding) {
            // A pour into a full well: the ink runs down the stem and spills
            // both ways along the bar.
            int ft = tier >= 0 ? tier : -1;
            if (ft >= 0) {
                // Example at floodAge 7: p = 0.7, the stem is full (it fills at p = 0.4), and run
                // = round(22 × (1.67 × 0.7 - 0.67)) = 11 px each way.
                float p = Math.min(1f, floodAge / 10f); // ramps up over ten ticks
                int base = INK_COLORS[ft] & 0xFFFFFF;
                int col = 0xD8000000 | base, glint = moteShade(base);
                int down = (int) (STEM_LEN * Math.min(1f, p * 2.5f));            // the waterfall
                if (down > 0) {
                    g.fill(x + STEM_X0, y + MOUTH_Y, x + STEM_X1, y + MOUTH_Y + down, col);
                    int splat = MOUTH_Y + (int) (time % Math.max(1, down));
                    g.fill(x + JUNCTION_X, y + splat, x + JUNCTION_X + 1, y + splat + 1, glint);
                }
                int run = Math.round(22f * Math.max(0f, p * 1.67f - 0.67f));      // then it runs along the bar
                if (run > 0) {
                    // The run spreads outward from both sides of the chute.
                    int lx = STEM_X0 - 1, rx = STEM_X1; // run the full chute width
                    g.fill(x + lx - run + 1, y + BAR_Y0, x + lx + 1, y + BAR_Y1, col);
                    g.fill(x + rx, y + BAR_Y0, x + rx + run, y + BAR_Y1, col);
                    for (int i = 0; i < run / 7 + 1; i++) {
                        int dd = Math.floorMod((int) time + i * 11, Math.max(1, run));
                        g.fill(x + rx + dd, y + BAR_Y0 + 1, x + rx + dd + 1, y + BAR_Y1 - 1, glint);
                        g.fill(x + lx - dd, y + BAR_Y0 + 1, x + lx - dd + 1, y + BAR_Y1 - 1, glint);
                    }
                }
            }
        }
        // A bright lip at the mouth while the crawler's tail hasn't left it.
        if (snakeTier >= 0 && Math.round(tail) == 0)
            g.fill(x + STEM_X0, y + MOUTH_Y, x + STEM_X1, y + MOUTH_Y + 1, 0x70FFFFFF);
        // Splash flags are collected first so they can be painted over the vial fill later.
        boolean[] landed = new boolean[4];
        for (int i = 0; i < 4; i++) {
            // A vial with ink, or a fresh burst, keeps a drip falling from its spout.
            if (menu.well(i) > 0 || burstTicks[i] > 0) {
                // The per-vial phase offset of i × 7 keeps the drips out of step.
                int period = burstTicks[i] > 0 ? 8 : 24; // faster during a burst
                long phase = (time + i * 7L) % period;
                float f = (float) phase / period;
                int col = 0xFF000000 | (INK_COLORS[i] & 0xFFFFFF); // the drop is the tier's own ink
                int from = SPOUT_TIP_Y[i] + 1, to = NECK_Y - 1, drawn = from + (int)((to - from) * f);
                // A short drop at the ends, a longer streak through the fall.
                int len = (f > 0.25f && f < 0.85f) ? 3 : 2;
                g.fill(x + SPOUT_X[i], y + drawn, x + SPOUT_X[i] + 1, y + drawn + len, col);
                g.fill(x + SPOUT_X[i], y + drawn, x + SPOUT_X[i] + 1, y + drawn + 1, 0x90FFFFFF); // wet head
                // The last 2 ticks of each period mark a landing.
                if (phase >= period - 2) {
                    g.fill(x + SPOUT_X[i] - 2, y + NECK_Y - 1, x + SPOUT_X[i] - 1, y + NECK_Y, 0x90FFFFFF);
                    g.fill(x + SPOUT_X[i] + 1, y + NECK_Y - 1, x + SPOUT_X[i] + 2, y + NECK_Y, 0x90FFFFFF);
                    landed[i] = true; // splash mark is painted over the fill after the vials draw
                }
            }
        }
        inset(g, x + TRAY_X, y + TRAY_Y, 66, VIAL_H + 4); // a sunken rack for the vials
        for (int i = 0; i < 4; i++) g.fill(x + VX0 + i * VIAL_PITCH - 1, y + TRAY_Y + 1, x + VX0 + i * VIAL_PITCH - 1 + VCELL, y + TRAY_Y + 25, 0xFF3A2C1D);
        for (int i = 0; i < 4; i++) {
            int cx = x + VX0 + i * VIAL_PITCH - 1, cy = y + TRAY_Y + 1;
            boolean active = menu.activeInk() == i;
            boolean hover = in(mouseX - leftPos, mouseY - topPos, VIAL_X0(i), TRAY_Y + 1, 16, 24);
            // Shadow under the vial.
            g.fill(cx + 2, cy + 21, cx + VCELL - 2, cy + 22, 0x50000000);
            if (hover && !active) g.fill(cx, cy, cx + VCELL, cy + 24, 0x22FFFFFF);
            int vx = x + VX0 + i * VIAL_PITCH, vy = y + VIAL_Y;
            // Any ink shows: 1 unit gives 1 px, 64 gives ceil(7.5) = 8, and 128 gives the full 15.
            int fillH = (int) Math.ceil(shownWell[i] / 128.0 * 15);
            if (fillH > 0) {
                // One fill sprite, tinted per tier so the ink is its color.
                int liq = INK_COLORS[i];
                // One full-height sprite, revealed bottom-up by the scissor to fillH rows, ending
                // 2 px above the base.
                g.enableScissor(vx, vy + VIAL_H - 2 - fillH, vx + 12, vy + VIAL_H - 2);
                g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, VIAL_FILL, vx, vy, 0, 0, 12, 22, 12, 22, 0xFF000000 | (liq & 0xFFFFFF));
                g.disableScissor();
                int fTop = vy + VIAL_H - 2 - fillH, fBot = vy + VIAL_H - 2;
                // Sheen at the top, shade at the bottom, a highlight down the wall.
                if (fillH > 3) {
                    g.fill(vx + 3, fTop + 1, vx + 12 - 3, fTop + 3, 0x2EFFFFFF);
                    g.fill(vx + 3, fBot - 2, vx + 12 - 3, fBot, 0x3C000000);
                    g.fill(vx + 3, fTop + 1, vx + 4, fBot - 1, 0x26FFFFFF);
                }
                // The surface line shimmers, and shows a splash when a drop lands.
                int bright = 0x48 + (int)(Math.sin(time * 0.18 + i) * 28);
                int li = fillH <= 9 ? 2 : 4;
                g.fill(vx + li, fTop, vx + 12 - li, fTop + 1, (bright << 24) | 0xFFFFFF);
                if (landed[i]) g.fill(vx + li, fTop - 1, vx + 12 - li, fTop, 0x50FFFFFF);
                // 127.5 is within the snap distance of a full 128.
                if (shownWell[i] >= 127.5 && (time + i * 13L) % 44 < 5) { // a full vial: a droplet at the lip
                    g.fill(vx + 6, fTop - 2, vx + 7, fTop + 1, 0xB0FFFFFF);
                    g.fill(vx + 5, fTop - 1, vx + 8, fTop, 0xB0FFFFFF);
                }
                // Two bubbles rising through the fill.
                for (int b = 0; b < 2; b++) {
                    int period = 22 + b * 7;
                    int t = (int)((time + i * 5L + b * 11L) % period);
                    // Bubbles rise through the liquid height only, at two different periods.
                    int grow = (int)((float) t / period * Math.max(1, fillH - 2));
                    g.fill(vx + 4 + b * 3, vy + VIAL_H - 4 - grow, vx + 5 + b * 3, vy + VIAL_H - 3 - grow, 0x80FFFFFF);
                }
            }
            // Glass on top, so liquid and bubbles read as inside the vessel.
            g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, VIAL_GLASS, vx, vy, 0, 0, 12, 22, 12, 22);
            // A dithered ink band at the top of the glass.
            int base = INK_COLORS[i] & 0xFFFFFF;
            // The darker shade halves each channel.
            int swirl = 0xFF000000 | ((base >> 16 & 255) / 2) << 16 | ((base >> 8 & 255) / 2) << 8 | (base & 255) / 2;
            for (int row = 0; row < 3; row++) for (int col = 0; col < 4; col++)
                g.fill(vx + 4 + col, vy + row, vx + 4 + col + 1, vy + row + 1,
                        (col + row) % 3 == 0 ? (0xFF000000 | swirl) : (0xFF000000 | base));
            if (active) vialFrame(g, cx - 2, cy - 2, VCELL + 4, 28, time, inkSelSince, INK_COLORS[i] & 0xFFFFFF);
        }
        // Write-here: bookshelf vs inventory, chunky and obvious.
        for (int i = 0; i < 2; i++) {
            int bx = x + 140 + i * 12, by = y + 12;
            // Button 0 is the shelf, button 1 the inventory.
            boolean on = (i == 0) == writeToShelf;
            g.fill(bx, by, bx + 10, by + 10, on ? 0xFF3A2C1D : WELL);
            g.outline(bx, by, 10, 10, on ? TYR : WOOD_LO);
            g.pose().pushMatrix();
            g.pose().translate(bx + 1, by + 1);
            g.pose().scale(0.5f, 0.5f);
            g.item(new ItemStack(i == 0 ? net.minecraft.world.level.block.Blocks.BOOKSHELF.asItem() : net.minecraft.world.item.Items.CHEST), 0, 0);
            g.pose().popMatrix();
            if (!on) g.fill(bx + 1, by + 1, bx + 9, by + 9, 0x66000000); // dimmed = off
        }
        inset(g, x + SPIN_X + 21, y + SPIN_Y, 20, 13);
        if (qtyField != null && qtyField.isFocused()) g.fill(x + SPIN_X + 22, y + SPIN_Y + 1, x + SPIN_X + 22 + 18, y + SPIN_Y + 12, 0x3866023C);
        String v = qtyField != null ? qtyField.getValue() : String.valueOf(qty);
        g.centeredText(font, v, x + SPIN_X + 21 + 10, y + SPIN_Y + 3, selected < 0 ? 0xFF8D8296 : 0xFFFFFFFF); // greyed for the Unknown
        // Feedback on the write button: a fading frame.
        if (writeFlash > 0) {
            // The frame grows up to 4 px as it fades, from alpha 200 down to 20.
            int grow = (10 - writeFlash) / 2;
            g.outline(x + ST_X + 4 - grow, y + WRITE_Y - grow, 62 + grow * 2, 16 + grow * 2, (writeFlash * 20) << 24 | 0x66023C);
        }
    }

    /**
     * The hover hit box; clicks use VCELL width instead.
     */
    private static int VIAL_X0(int i) { return TRAY_X + 1 + i * VIAL_PITCH; }

    private void slotBg(GuiGraphicsExtractor g, int x, int y) { slotBg(g, x, y, WELL); }
    /**
     * An 18 px frame one pixel around a 16 px item, dark on the top and left and light on the
     * bottom and right.
     */
    static void slotBg(GuiGraphicsExtractor g, int x, int y, int fill) {
        g.fill(x, y, x + 18, y + 18, fill);
        g.fill(x, y, x + 18, y + 1, WOOD_LO);
        g.fill(x, y, x + 1, y + 18, WOOD_LO);
        g.fill(x, y + 17, x + 18, y + 18, WOOD_HI);
        g.fill(x + 17, y, x + 18, y + 18, WOOD_HI);
    }

    /**
     * s is the pixel size of one grid cell; the 16 × 16 grid spans 16 × s.
     */
    private void drawGlyph(GuiGraphicsExtractor g, int force, int x, int y, int s, int color) {
        var verts = com.melvinia.client.render.GuiQuads.colored(g);
        for (int r = 0; r < 16; r++)
            for (int c = 0; c < 16; c++)
                if (STROKES[force][r][c] != 0) verts.rect(x + c * s, y + r * s, x + c * s + s, y + r * s + s, color);
        verts.submit();
    }

    /**
     * Draws the 16 × 16 grid at a scale of cs, so the glyph is 16 × cs px wide.
     */
    private void drawGlyphScaled(GuiGraphicsExtractor g, int force, int x, int y, float cs, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(cs, cs);
        drawGlyph(g, force, 0, 0, 1, color);
        g.pose().popMatrix();
    }

    private void chosenRing(GuiGraphicsExtractor g, int x, int y, int w, int h, long time) {
        float p = (float) Math.sin(time * 0.12) * 0.5f + 0.5f; // slow pulsing glow
        g.outline(x - 2, y - 2, w + 4, h + 4, 0x58000000);
        g.outline(x - 1, y - 1, w + 2, h + 2, 0x9E000000);
        g.outline(x, y, w, h, TYR);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, (0x1E + (int)(p * 0x16)) << 24 | 0xFFF0E8);
    }

    private void vialFrame(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int w, int h, long time, long since, int color) {
        // Animated frame around the selected vial.
        com.melvinia.client.panel.PlaqueInk.chase(g, x, y, w, h, time, since, color);
    }

    private static int moteShade(int base) {
        // Brighten dark inks, darken light ones.
        int r = base >> 16 & 255, g = base >> 8 & 255, b = base & 255;
        // Light inks (channel sum above 240) drop to 3/4 and the rest gain 70 per channel: 100 per
        // channel becomes 75, and 40 becomes 110.
        if (r + g + b > 240) return 0xFF000000 | (r * 3 / 4) << 16 | (g * 3 / 4) << 8 | b * 3 / 4;
        return 0xFF000000 | Math.min(255, r + 70) << 16 | Math.min(255, g + 70) << 8 | Math.min(255, b + 70);
    }

    private void hoverRing(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // quiet ring: reads as affordance, apart from the chosen ring
        g.outline(x - 1, y - 1, w + 2, h + 2, 0x48000000);
        g.outline(x, y, w, h, 0xFF8D8296);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0x12FFFFFF);
    }

    /**
     * Cells here pass chosen = false; selection uses chosenRing instead.
     */
    private void cell(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean chosen) {
        g.fill(x, y, x + w, y + h, WELL);
        g.outline(x, y, w, h, WOOD_LO);
        if (chosen) {
            g.outline(x - 1, y - 1, w + 2, h + 2, TYR);
            g.outline(x, y, w, h, PALE);
        }
    }

    private void inset(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, PANEL);
        g.fill(x, y, x + w, y + 1, WOOD_LO);
        g.fill(x, y, x + 1, y + h, WOOD_LO);
        g.fill(x, y + h - 1, x + w, y + h, WOOD_HI);
        g.fill(x + w - 1, y, x + w, y + h, WOOD_HI);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        // The fresh-unlock bloom draws over everything.
        for (int i = 0; i < 12; i++) {
            if (unlockFlash[i] <= 0) continue;
            int x = leftPos + CAB_X + (i / 6) * PITCH, y = topPos + CELLS_Y + (i % 6) * PITCH;
            // The ring grows 0..3 px. The white fill shows only while the count is above 14, with
            // alpha 180 at 20 down to 30 at 15.
            int grow = (20 - unlockFlash[i]) / 6, fx = x - grow, fs = CELL + grow * 2;
            g.pose().pushMatrix();
            g.outline(fx, y - grow, fs, fs, (Math.min(255, unlockFlash[i] * 13 + 50) << 24) | 0xFFFFFF);
            if (unlockFlash[i] > 14) g.fill(x, y, x + CELL, y + CELL, ((unlockFlash[i] - 14) * 30) << 24 | 0xFFFFFF);
            g.pose().popMatrix();
        }
        // Bookshelf icon on the Shelf shortcut.
        g.pose().pushMatrix();
        // At 0.75 scale the 16 px icon is 12 px, inset 4 px in the 20 px button.
        g.pose().translate(leftPos + imageWidth + 4, topPos + 11);
        g.pose().scale(0.75f, 0.75f);
        g.item(new ItemStack(net.minecraft.world.level.block.Blocks.BOOKSHELF.asItem()), 0, 0);
        g.pose().popMatrix();
        // Glow where the glyph files away, so the destination reads even at a glance.
        if (doorFlash > 0) { int grow = (12 - doorFlash) / 2; g.outline(leftPos + imageWidth - grow, topPos + 7 - grow, 20 + grow * 2, 20 + grow * 2, (doorFlash * 18) << 24 | 0xFFD37F); }
        int mx = mouseX - leftPos, my = mouseY - topPos;
        for (int i = 0; i < 12; i++) {
            if (!in(mx, my, CAB_X + (i / 6) * PITCH, CELLS_Y + (i % 6) * PITCH, CELL, CELL)) continue;
            int prog = progress(i);
            String key = com.melvinia.sigil.SigilForce.values()[i].id(); String name = Character.toUpperCase(key.charAt(0)) + key.substring(1);
            if (prog >= 6) g.setTooltipForNextFrame(font, Component.literal(name), mouseX, mouseY);
            else { // the name reveals letter by letter as progress grows
                // Letters revealed are ceil(length × progress / 6): 3 of 5 at 3/6, none at 0.
                int show = (int) Math.ceil(name.length() * prog / 6.0);
                g.setTooltipForNextFrame(font, Component.literal(name.substring(0, show)).withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(name.substring(show)).withStyle(ChatFormatting.OBFUSCATED, ChatFormatting.DARK_PURPLE))
                        .append(Component.literal(" (" + prog + "/6)").withStyle(ChatFormatting.DARK_GRAY)), mouseX, mouseY);
            }
        }
        // Wells hold 128.
        for (int i = 0; i < 4; i++) if (in(mx, my, TRAY_X + 1 + i * VIAL_PITCH, TRAY_Y + 1, VCELL, 24)) {
            String[] names = {"Crude Ink", "Glow Ink", "Numen", "Arcane"};
            g.setTooltipForNextFrame(font, Component.literal(names[i] + ": " + menu.well(i) + "/128"), mouseX, mouseY);
        }
        if (in(mx, my, 140, 12, 10, 10))
            g.setTooltipForNextFrame(font, Component.literal("Glyphs go to the Shelf"), mouseX, mouseY);
        if (in(mx, my, 152, 12, 10, 10))
            g.setTooltipForNextFrame(font, Component.literal("Glyphs go to your inventory"), mouseX, mouseY);
        // Empty input slots name what goes in them.
        if (in(mx, my, VELLUM_SX, MAT_Y, 18, 18) && menu.slots.get(0).getItem().isEmpty())
            g.setComponentTooltipForNextFrame(font, java.util.List.of(
                    Component.literal("Place Vellum here"),
                    Component.literal("Each glyph consumes 1").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        if (in(mx, my, INK_SX, MAT_Y, 18, 18) && menu.slots.get(1).getItem().isEmpty())
            g.setComponentTooltipForNextFrame(font, java.util.List.of(
                    Component.literal("Feed Ink here"),
                    Component.literal("Crude Ink, Glow Ink, Numen Vial, Arcane Vial").withStyle(ChatFormatting.GRAY),
                    Component.literal("It pours into the vial").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
    }

    /**
     * One write animation, timed in ticks: a hop across the cabinet (Unknown only; otherwise
     * hopTicks is 0), then 22 ticks of quill, then about 22 ticks of the glyph flying to its
     * destination.
     */
    private final class Show {
        final WriteResultPayload p;
        /**
         * Captured at construction, so toggling the destination mid-animation does not reroute
         * this trail.
         */
        final boolean toShelf = writeToShelf; // destination as set when the result arrives
        final int[] hopPath;
        final int[] hopEnds;
        final int strokeCount;
        int tick;
        boolean finished, pageTurnPlayed, writeDonePlayed, landChimed;

        Show(WriteResultPayload payload) {
            p = payload;
            var rng = new Random(payload.seed());
            if (payload.unknown()) {
                // A seeded random walk over the cabinet, built backwards from the written force.
                int len = 6 + rng.nextInt(4), cell2 = payload.forceOrdinal();
                hopPath = new int[len + 1];
                hopPath[len] = cell2;
                for (int v = len - 1; v >= 0; v--) {
                    int rr = cell2 / 6, cc = cell2 % 6, next = cell2;
                    // Index % 6 steps within a group of six and index / 6 picks the group. A roll
                    // takes a step toward the middle (40%), a step outward (20%) or a jump to the
                    // other group (40%). An outward step that would leave 0..5 is rolled again, up
                    // to 8 times; if every roll fails, the cell repeats.
                    for (int t = 0; t < 8 && next == cell2; t++) {
                        int dir = cc < 3 ? 1 : -1, roll = rng.nextInt(10);
                        if (roll < 4) { if (cc + dir >= 0 && cc + dir < 6) next = cell2 + dir; }
                        else if (roll < 6) { if (cc - dir >= 0 && cc - dir < 6) next = cell2 - dir; }
                        else next = (1 - rr) * 6 + cc;
                    }
                    cell2 = next;
                    hopPath[v] = cell2;
                }
                // Hops slow down along the path, with a longer dwell on the last.
                hopEnds = new int[hopPath.length];
                int acc = 0;
                for (int k = 0; k < hopPath.length; k++) {
                    // Dwell grows with k. For 7 cells the dwells are 3, 4, 5, 6, 7, 8 and 9 + 4,
                    // so hopEnds runs 3, 7, 12, 18, 25, 33, 46 and hopTicks is 46.
                    acc += 3 + k * 7 / hopPath.length + (k == hopPath.length - 1 ? 4 : 0);
                    hopEnds[k] = acc;
                }
            } else {
                hopPath = new int[0];
                hopEnds = new int[0];
            }
            int n = 0;
            for (int[] row : STROKES[payload.forceOrdinal()]) for (int v : row) if (v != 0) n++;
            strokeCount = n;
        }
        int hopTicks() { return hopEnds.length == 0 ? 0 : hopEnds[hopEnds.length - 1]; }
        int writeTicks() { return 22; } // quill at work
        int hopAt() {
            // Returns -1 before any show, after the hop, or for a non-Unknown write.
            if (finished || hopPath.length == 0 || tick >= hopTicks()) return -1;
            for (int k = 0; k < hopEnds.length; k++) if (tick < hopEnds[k]) return hopPath[k];
            return -1;
        }
        boolean writing() { return !finished && tick >= hopTicks() && tick < hopTicks() + writeTicks(); }
        /**
         * Strokes are revealed linearly over the 22 writing ticks. For example, 44 stroke cells
         * and 11 ticks in give 22 strokes shown.
         */
        int strokesShown() { return Math.min(strokeCount, (int)((float)(tick - hopTicks()) / writeTicks() * strokeCount)); }
        int[] strokeTip() { // [x,y] of the most recent committed stroke cell
            // Counts stroke cells in the same row-major order drawPage uses, so the tip matches
            // the last drawn cell.
            int want = Math.max(0, strokesShown() - 1), n = 0;
            for (int r = 0; r < 16; r++) for (int c = 0; c < 16; c++)
                if (STROKES[p.forceOrdinal()][r][c] != 0 && n++ == want) return new int[]{c, r};
            // Falls back to the grid centre when the glyph has no stroke cells.
            return new int[]{8, 8};
        }
        /**
         * Clamped to 1 at the top. It is only drawn after writing ends, when the value is 0 or
         * more.
         */
        float trailT() { return Math.min(1f, (tick - hopTicks() - writeTicks()) / 22f); }
        /**
         * 23 is one past the 22-tick trail, so the t = 1 frame is drawn once before this reports
         * done.
         */
        boolean trailDone() { return finished || tick >= hopTicks() + writeTicks() + 23; }
        /**
         * Stays alive one tick past trailDone, and containerTick plays its sounds before checking
         * this, so the landing sound fires before the show is dropped.
         */
        boolean done() { return finished || tick > hopTicks() + writeTicks() + 24; }
    }
}
