/*
 * Draws the Ochema container screen and its tooltips from two sources. The synced menu supplies
 * the stored Numen and the mask of promised grid slots. A CompoundTag reading, which acceptReading
 * replaces whole, describes the route links. Each background pass redraws the frame, grid, player
 * slots, gauge and four route sockets, looks up each socket's link through cap, and keeps
 * per-socket flow start times across frames. The close button bounds are assigned only in that
 * pass, so mouseClicked depends on a frame having been drawn first.
 */
package com.melvinia.screen;

import com.melvinia.client.NumenGauge;
import com.melvinia.client.panel.PlaqueInk;
import com.melvinia.client.panel.VesselPage;
import com.melvinia.item.ModItems;
import com.melvinia.panel.PanelSnapshot;
import com.melvinia.reveal.RevealColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Screen of the Ochema: a 3x3 grid of slots, a Numen gauge and four route
 * sockets (items and Numen, each out and in) read from the last server reading.
 */
public class OchemaScreen extends AbstractContainerScreen<OchemaScreenHandler> {
    /**
     * Out and in marks for the route sockets; socket picks one of them by cap.out().
     */
    private static final Identifier MARK_OUT = Identifier.fromNamespaceAndPath("melvinia",
            "textures/gui/kit/mark_out.png");
    private static final Identifier MARK_IN = Identifier.fromNamespaceAndPath("melvinia",
            "textures/gui/kit/mark_in.png");

    /**
     * Mark colour for a socket with no matching link; stateInk is not consulted in that case.
     */
    private static final int FREE_INK = 0x6E5A78;

    /**
     * One socket's view of the reading. A null far means no link matched, which makes free() true.
     * The numen and out flags say which of the four sockets this is.
     */
    private record Cap(String title, String far, int dist, byte state, boolean numen, boolean out) {
        boolean free() {
            return far == null;
        }
    }

    /**
     * Starts empty, so until the first acceptReading all four sockets show as free and the gauge
     * tooltip has no route line.
     */
    private CompoundTag reading = new CompoundTag();

    /** Close button bounds: x, y, width, height. */
    private int[] closeBtn;

    public OchemaScreen(OchemaScreenHandler handler, Inventory pInventory, Component pTitle) {
        super(handler, pInventory, pTitle, 206, 194);
    }

    /**
     * The new tag replaces the old one whole; a reading without "links" shows every socket free on
     * the next frame.
     */
    public void acceptReading(CompoundTag reading) {
        this.reading = reading;
    }

    /**
     * Takes the first link whose kind test against "NUMEN" equals numen and whose out flag equals
     * out, so any later duplicates are ignored. A missing kind reads as "" and counts as items. An
     * empty far becomes "unloaded ground", so that socket still counts as linked rather than free.
     */
    private Cap cap(boolean numen, boolean out) {
        String title = (numen ? "Numen " : "Items ") + (out ? "out" : "in");
        ListTag links = reading.getListOrEmpty("links");
        for (int i = 0; i < links.size(); i++) {
            CompoundTag link = links.getCompoundOrEmpty(i);
            if (link.getStringOr("kind", "").equals("NUMEN") != numen) continue;
            if (link.getBooleanOr("out", false) != out) continue;
            String far = link.getStringOr("far", "");
            return new Cap(title, far.isEmpty() ? "unloaded ground" : far,
                    link.getIntOr("dist", 0), link.getByteOr("state", (byte) 0), numen, out);
        }
        return new Cap(title, null, 0, (byte) 0, numen, out);
    }

    /**
     * The paused test runs before the flowing test, so a state that reports both takes the paused
     * colour; a state that reports neither gets the third colour.
     */
    private static int stateInk(byte state) {
        return PanelSnapshot.statePaused(state) ? 0xFFE63C30
                : PanelSnapshot.stateFlowing(state) ? 0xFF3FE0E4 : 0xFFB59FAE;
    }

    /**
     * Uses the same test order as stateInk, so a socket's word and its colour always agree.
     */
    private static String stateWord(byte state) {
        return PanelSnapshot.statePaused(state) ? "Paused"
                : PanelSnapshot.stateFlowing(state) ? "Flowing" : "Idle";
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                  float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = leftPos;
        int y = topPos;

        // Turns the layout-relative hole rectangles into screen coordinates. They are used for the
        // card grounds and again as holes in the frame.
        int[] top = shift(OchemaLayout.HOLE_TOP, x, y);
        int[] bottom = shift(OchemaLayout.HOLE_BOTTOM, x, y);

        PlaqueInk.leaf(graphics, x, y, 206, 194);
        PlaqueInk.cardGround(graphics, top[0], top[1], top[2], top[3]);
        PlaqueInk.cardGround(graphics, bottom[0], bottom[1], bottom[2], bottom[3]);

        // The 3x3 grid; a slot whose bit is set in the promised mask gets a
        // small Numen-coloured mark in its top right corner.
        int promised = menu.promisedMask();
        // Slot i sits at column i % 3 and row i / 3 with a 22-pixel pitch, so i = 5 lands at
        // offset (44, 22). With a mask of 0b101, slots 0 and 2 get marks.
        for (int i = 0; i < 9; i++) {
            int sx = x + OchemaLayout.GRID_X + (i % 3) * 22;
            int sy = y + OchemaLayout.GRID_Y + (i / 3) * 22;
            PlaqueInk.well(graphics, sx, sy, 22, 22);
            PlaqueInk.outline(graphics, sx, sy, 22, 22, 0xFF3A2C48);
            if ((promised >> i & 1) != 0) {
                // A 3x3 square inset 2 pixels from the slot's top-right corner; OR-ing 0xff000000
                // forces the colour opaque.
                graphics.fill(sx + 22 - 5, sy + 2, sx + 22 - 2, sy + 5, 0xff000000 | RevealColors.NUMEN);
            }
        }
        // Shown whenever any bit is set, one pixel below the 66-pixel grid.
        if (promised != 0) {
            graphics.text(font, "Sending...", x + OchemaLayout.GRID_X,
                    y + OchemaLayout.GRID_Y + 3 * 22 + 1, 0xFFB59FAE, false);
        }

        // Player grid and hotbar.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                PlaqueInk.slot(graphics, x + OchemaLayout.INV_X + col * 18 - 1,
                        y + OchemaLayout.INV_Y + row * 18 - 1);
        // Slot frames are drawn one pixel up and left of the handler's slot positions, which use
        // the same INV_X + col * 18 and HOTBAR_Y.
        for (int col = 0; col < 9; col++)
            PlaqueInk.slot(graphics, x + OchemaLayout.INV_X + col * 18 - 1,
                    y + OchemaLayout.HOTBAR_Y - 1);

        // Row glyphs and the four route sockets: items and Numen, each out and in.
        int itemsRow = topPos + OchemaLayout.CAP_ROW_ITEMS_Y;
        int numenRow = topPos + OchemaLayout.CAP_ROW_NUMEN_Y;
        graphics.item(new ItemStack(Items.BUNDLE), leftPos + OchemaLayout.CAP_GLYPH_X, itemsRow + 1);
        graphics.item(new ItemStack(ModItems.NUMEN_VIAL), leftPos + OchemaLayout.CAP_GLYPH_X, numenRow + 1);
        // Sockets are drawn items-out, items-in, numen-out, numen-in; socket maps these to indices
        // 0, 1, 2 and 3 for its flow arrays.
        socket(graphics, cap(false, true), leftPos + OchemaLayout.CAP_OUT_X, itemsRow);
        socket(graphics, cap(false, false), leftPos + OchemaLayout.CAP_IN_X, itemsRow);
        socket(graphics, cap(true, true), leftPos + OchemaLayout.CAP_OUT_X, numenRow);
        socket(graphics, cap(true, false), leftPos + OchemaLayout.CAP_IN_X, numenRow);

        int gaugeX = leftPos + OchemaLayout.GAUGE_X;
        int gaugeY = topPos + OchemaLayout.GAUGE_Y;
        // A 12 by 66 gauge against a capacity of 10000.0. When there is no level the time falls
        // back to 0, so the gauge still draws.
        NumenGauge.draw(graphics, gaugeX, gaugeY, 12, 66,
                menu.storedNumen(), 10000.0,
                minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L);

        // Short marker line near the foot of the gauge.
        int line = gaugeY + 66 - 1 - Math.round(0.64F);
        // Math.round(0.64F) is 1, so the marker lands at gaugeY + 64, the second-to-last row of
        // the gauge, and is two pixels wide.
        graphics.fill(gaugeX + 1, line, gaugeX + 3, line + 1, 0xC0B59FAE);

        // The frame is drawn after the contents and is given the two holes.
        PlaqueInk.frame(graphics, x, y, 206, 194, new int[][]{top, bottom});
        PlaqueInk.engravedBanner(graphics, font, "Ochema", x + 103, y);

        // Recomputed every frame from leftPos and topPos, so the bounds follow the screen when it
        // moves. The button sits 15 pixels in from the right edge and 5 above the top.
        closeBtn = new int[]{x + 206 - 15, y - 5, 10, 10};
        VesselPage.close(graphics, closeBtn, VesselPage.inside(closeBtn, mouseX, mouseY));
    }

    /**
     * One route socket: a face with the out or in mark in the state's colour,
     * a chase while it flows and an outline while it is paused.
     */
    private void socket(GuiGraphicsExtractor graphics, Cap cap, int x, int y) {
        // flowSince and wasFlowing persist between frames, which is how a flow's start is
        // detected.
        PlaqueInk.face(graphics, x, y, 18, 18, PlaqueInk.Cut.PLAIN);
        // Alpha is stripped on the next line, so only the RGB part of this colour reaches the
        // mark.
        int edge = cap.free() ? FREE_INK : stateInk(cap.state());
        PlaqueInk.mark(graphics, cap.out() ? MARK_OUT : MARK_IN, x + 5, y + 5, 9, 9, edge & 0xffffff);
        long time = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
        // Index: items-out 0, items-in 1, numen-out 2, numen-in 3.
        int socket = (cap.numen() ? 2 : 0) + (cap.out() ? 0 : 1);
        boolean lights = !cap.free() && PanelSnapshot.stateFlowing(cap.state());
        // The time is recorded only on the frame when lighting begins, so the chase animates from
        // the moment flowing started. A socket that goes free or idle clears wasFlowing, and its
        // next flow restarts the clock.
        if (lights && !wasFlowing[socket]) flowSince[socket] = time;
        wasFlowing[socket] = lights;
        // When paused, the outline is drawn one pixel outside the 18x18 face, hence its 20x20
        // size.
        if (lights) PlaqueInk.chase(graphics, x, y, 18, 18, time, flowSince[socket], 0xFF3FE0E4);
        else if (!cap.free() && PanelSnapshot.statePaused(cap.state()))
            graphics.outline(x - 1, y - 1, 20, 20, 0xFFE63C30);
    }

    /** Per socket: the game time it started flowing, and whether it flowed last frame. */
    private final long[] flowSince = new long[4];
    /**
     * Both arrays are indexed by the socket number computed in socket.
     */
    private final boolean[] wasFlowing = new boolean[4];

    /**
     * Example: r = {4, 6, 30, 10} with dx = 100 and dy = 50 gives {104, 56, 30, 10}; width and
     * height are kept.
     */
    private static int[] shift(int[] r, int dx, int dy) {
        return new int[]{dx + r[0], dy + r[1], r[2], r[3]};
    }

    /**
     * Left empty so the container screen's default title and inventory labels are not drawn; the
     * engraved banner names the screen instead.
     */
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }

    /**
     * A promised item in one of the grid slots gets an extra line saying it
     * is already paid for.
     */
    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Applies only to grid slots (index below 9) that hold an item, have their promised bit
        // set, and only while the cursor carries nothing. Otherwise the default tooltip is used.
        if (hoveredSlot != null && hoveredSlot.index < OchemaScreenHandler.VESSEL_SLOTS
                && hoveredSlot.hasItem() && (menu.promisedMask() >> hoveredSlot.index & 1) != 0
                && menu.getCarried().isEmpty()) {
            ItemStack drop = hoveredSlot.getItem();
            // Copies the item's own tooltip lines into a new list before the extra line is
            // appended.
            List<Component> tip = new ArrayList<>(getTooltipFromItem(Minecraft.getInstance(), drop));
            tip.add(Component.literal("A bubble has already paid 100 Numen for this, and holds it until it leaves")
                    .withStyle(ChatFormatting.GRAY));
            graphics.setTooltipForNextFrame(font, tip, drop.getTooltipImage(), mouseX, mouseY);
        } else {
            super.extractTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Tooltips for the gauge, the row glyphs and the sockets.
        List<Component> tip = null;

        int gaugeX = leftPos + OchemaLayout.GAUGE_X;
        int gaugeY = topPos + OchemaLayout.GAUGE_Y;
        // An inclusive hit box with a one-pixel margin: x runs from gaugeX - 1 to gaugeX + 13 and
        // y from gaugeY - 1 to gaugeY + 67.
        if (mouseX >= gaugeX - 1 && mouseX <= gaugeX + 12 + 1
                && mouseY >= gaugeY - 1 && mouseY <= gaugeY + 66 + 1) {
            tip = new ArrayList<>();
            tip.add(Component.literal(
                    PlaqueInk.whole(menu.storedNumen()) + " / "
                            + PlaqueInk.whole(10000.0) + " NM"));
            tip.add(Component.literal("A bubble costs "
                    + PlaqueInk.whole(100.0) + " NM")
                    .withColor(0xB59FAE));
            // Shown when the reading carries a route cap.
            if (reading.contains("routeCap"))
                tip.add(Component.literal("Routes reach 64 blocks")
                        .withColor(0xB59FAE));
        }

        // The row glyphs name themselves.
        int glyphX = leftPos + OchemaLayout.CAP_GLYPH_X;
        // Glyph areas are 16 wide and 18 tall. Each hit replaces tip, so the checks run gauge,
        // then glyphs, then sockets, and the last matching region wins.
        for (boolean numen : new boolean[]{false, true}) {
            int cy = topPos + (numen ? OchemaLayout.CAP_ROW_NUMEN_Y : OchemaLayout.CAP_ROW_ITEMS_Y);
            if (mouseX >= glyphX && mouseX < glyphX + 16 && mouseY >= cy && mouseY < cy + 18) {
                tip = new ArrayList<>();
                tip.add(Component.literal(numen ? "Numen" : "Items"));
            }
        }

        for (boolean numen : new boolean[]{false, true})
            for (boolean out : new boolean[]{true, false}) {
                int cx = leftPos + (out ? OchemaLayout.CAP_OUT_X : OchemaLayout.CAP_IN_X);
                int cy = topPos + (numen ? OchemaLayout.CAP_ROW_NUMEN_Y : OchemaLayout.CAP_ROW_ITEMS_Y);
                if (mouseX >= cx && mouseX < cx + 18 && mouseY >= cy && mouseY < cy + 18) {
                    // The link is looked up only for the hovered socket, not for all four each
                    // frame.
                    Cap cap = cap(numen, out);
                    tip = new ArrayList<>();
                    tip.add(Component.literal(cap.title()));
                    if (cap.free())
                        tip.add(Component.literal(
                                "Free. Draw " + (numen ? "a thread" : "a route") + " with the stylus")
                                .withColor(0xB59FAE));
                    else {
                        // An out socket reads "To" its far end and an in socket reads "From" it.
                        tip.add(Component.literal(
                                (out ? "To " : "From ") + cap.far() + ", " + cap.dist() + " blocks")
                                .withColor(0xB59FAE));
                        // The state's colour with alpha stripped, because withColor takes RGB.
                        tip.add(Component.literal(stateWord(cap.state()))
                                .withColor(stateInk(cap.state()) & 0xffffff));
                    }
                }
            }

        // tip stays null when no region is hovered, so no tooltip is queued.
        if (tip != null)
            graphics.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        // A press of button 1 inside the close bounds closes the screen and consumes the event;
        // every other press goes to the container screen's handling.
        if (event.button() == 1 && VesselPage.inside(closeBtn, mouseX, mouseY)) {
            onClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }
}
