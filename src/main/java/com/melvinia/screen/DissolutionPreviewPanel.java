/*
 * A static, client-side dissolution preview panel. handleClick reads the stack on the cursor and
 * checks the daily allowance. It sends a use payload, rolls a randomized score and a bar maximum,
 * lists every drop-table entry the score can afford, and starts a timed animation. render runs
 * every frame and draws the book page, the use counter, the time to the next reset, and the slot
 * with a faded cauldron. It then shows either an idle hint or the fall, splash, particle and
 * fade-in phases followed by the bar and a scrollable drop list. render sets hoveredZone for
 * renderTooltip, so the tooltip must be drawn after render in the same frame.
 */
package com.melvinia.screen;

import com.melvinia.block.ModBlocks;
import com.melvinia.cauldron.CauldronSystem;
import com.melvinia.client.NumenGauge;
import com.melvinia.client.render.GhostItems;
import com.melvinia.client.render.TextInk;
import com.melvinia.item.ModItems;
import com.melvinia.network.DissolutionUsePayload;
import com.melvinia.numen.Numen;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.util.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Panel z podglądem dissolution: animacja, pasek wyniku, lista dropów, scroll i tooltip.
 */
public final class DissolutionPreviewPanel {

    /**
     * Drops both cached drop-table views, so the next thresholds() call and the next render read
     * CauldronSystem.getDropTableInfo() again.
     */
    public static void invalidateThresholds() {
        thresholdCache = null;
        allDrops   = null;
    }

    private DissolutionPreviewPanel() {}

    private static final Identifier BOOK_TEXTURE = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/attribute_book.png");

    // Panel (wymiary tła attribute_book.png)
    private static final int PANEL_WIDTH  = 148;
    private static final int PANEL_HEIGHT = 182;

    // Margines tekstu
    private static final int TEXT_X = 14, TEXT_Y = 8, TEXT_W = 126, TEXT_H = 166;
    /**
     * Shared by txt and sw, so measured widths match the drawn size of body text.
     */
    private static final float SCALE = 0.8f;

    // Slot + cauldron
    private static final int SLOT_SIZE  = 18, SLOT_X = 65, SLOT_Y = 27;
    /**
     * The falling item travels from the slot down to this point, where the ghost cauldron sits.
     */
    private static final int CAULDRON_DY = 19; // offset cauldronu od slotu
    private static final float CAULDRON_ALPHA = 0.3f;

    // Bar
    private static final int BAR_H = 8, BAR_MARGIN = 4;

    // Lista dropów
    private static final int ROW_H = 11, ICON_INDENT = 10; // wysokość wiersza, wcięcie tekstu za ikoną
    /**
     * Keeps room below the list for the lower scroll hint.
     */
    private static final int NAV_MARGIN = 16;                 // margines dolny listy

    // Kolory
    private static final int COL_TITLE       = 0xFF3B2710;
    private static final int COL_HINT        = 0xFF888888;
    private static final int COL_DROP        = 0xFF1A6B1A;
    private static final int COL_SECTION     = 0xFF6B5A42;
    private static final int COL_DIVIDER     = 0xFF9B8A6E;
    private static final int COL_SLOT_BG     = 0x40000000;
    private static final int COL_SLOT_BRD    = 0xFF9B8A6E;
    private static final int COL_OVERFLOW    = 0xFFFFD700;
    private static final int COL_SCROLL_BG   = 0xAA000000;
    private static final int COL_SCROLL_TXT  = 0xFFDDCCAA;

    // Cząstki!
    private static final int[] SPLASH_COLS = {0xFF9B4FD0, 0xFF55EE77, 0xFFBB66EE, 0xFF66FF88, 0xFFAA55DD};

    // Progi z drop table
    private static int[] thresholdCache;
    /**
     * Returns the positive drop costs in ascending order, duplicates kept; for costs 0, 12, 4, 30
     * it gives {4, 12, 30}. If no cost is positive, it returns {1} without caching it, so the
     * table is scanned again on every call.
     */
    private static int[] thresholds() {
        if (thresholdCache == null) {
            int[] t = CauldronSystem.getDropTableInfo().stream()
                    .mapToInt(CauldronSystem.DropInfo::cost).filter(c -> c > 0).sorted().toArray();
            if (t.length == 0) return new int[]{1};
            thresholdCache = t;
        }
        return thresholdCache;
    }
    /**
     * The largest threshold, e.g. 30 for {4, 12, 30}, or 1 when no cost is positive; it caps
     * barMax.
     */
    private static int barMaxCap() { int[] t = thresholds(); return t[t.length - 1]; }

    // -- Czasy animacji --

    private static final long FALL_MS   = 300L;
    private static final long FADE_MS   = 200L;
    private static final long SPLASH_MS = 150L;
    private static final int  SPLASH_N  = 5;
    /**
     * Offset in vp that keeps a zero score from mapping to zero pixels.
     */
    private static final double VP_RATIO = 0.10;

    // Stan
    private static ItemStack    previewItem = ItemStack.EMPTY;
    private static List<Drop>   drops       = List.of();
    private static List<ItemStack> dropStacks = List.of();
    private static double       value   = 0;
    private static double       barMax  = 0;
    private static boolean      hasResult = false;
    /**
     * visibleRows starts at 7 and is recomputed by render, so scrollDropList uses the row count of
     * the last drawn frame.
     */
    private static int          scrollOffset = 0, visibleRows = 7;
    /**
     * -1 means nothing is hovered; detectHover sets it and renderTooltip reads it.
     */
    private static int          hoveredZone = -1;
    private static long         animStart  = 0;
    /**
     * animActive covers only the fall; splashPlayed and essencePlayed make each sound play once
     * per click.
     */
    private static boolean      animActive = false, splashPlayed = false, essencePlayed = false;
    private static final List<Particle> particles = new ArrayList<>();

    private static ItemStack cauldronStack = null;
    /**
     * Loaded lazily in render and cleared by invalidateThresholds; renderTooltip indexes it by
     * hoveredZone.
     */
    private static List<CauldronSystem.DropInfo> allDrops = null;

    /**
     * name holds the translated display string at the moment the list was built.
     */
    public record Drop(Item item, String name, int cost) {}

    // -- Pętla główna --

    public static void render(GuiGraphicsExtractor gg, int ox, int oy, int mx, int my, Font font) {
        // hoveredZone is reset every frame, so a tooltip appears only when detectHover finds a
        // zone in this frame.
        if (allDrops == null) allDrops = CauldronSystem.getDropTableInfo();
        hoveredZone = -1;
        long now = System.currentTimeMillis();

        // Dissolution tekstura
        gg.blit(RenderPipelines.GUI_TEXTURED, BOOK_TEXTURE, ox, oy, 0.0f, 0.0f, PANEL_WIDTH, PANEL_HEIGHT, PANEL_WIDTH, PANEL_HEIGHT);

        int cx = ox + TEXT_X, ex = cx + TEXT_W;

        // Tytuł
        MutableComponent clusterTitle = Icons.line(Icons.Icon.FLASK, "Dissolution Preview");
        // The title width is multiplied by SCALE before it is centered on the panel.
        int titleW = (int)(font.width(clusterTitle) * SCALE);
        PanelText.draw(gg, font, clusterTitle, ox + (PANEL_WIDTH - titleW) / 2, oy + TEXT_Y + 2, COL_TITLE);

        // Linia oddzielająca
        gg.fill(cx + 8, oy + TEXT_Y + 14, ex - 8, oy + TEXT_Y + 15, COL_DIVIDER);

        // Liczniki użyć + reset
        int rem = HandbookClientState.getRemainingUses();
        int max = HandbookClientState.getMaxDailyUses();
        float ds = 0.65f;
        int dcx  = ox + PANEL_WIDTH / 2;

        String c1 = "Resets at dawn (" + rem + "/" + max + ")";
        // The counter turns orange once no uses remain.
        int c1Color  = rem > 0 ? COL_HINT : 0xFFDD6633;
        float c1W    = sw(font, c1) * ds;
        gg.pose().pushMatrix();
        gg.pose().translate(dcx - c1W / 2.0f, oy + TEXT_Y + 17);
        gg.pose().scale(ds, ds);
        gg.text(font, c1, 0, 0, TextInk.opaque(c1Color), false);
        gg.pose().popMatrix();

        // Czas do resetu
        if (Minecraft.getInstance().level != null) {
            // Counts ticks until the next multiple of 24000 on the overworld clock. For t = 18000,
            // d = 6000 ticks, and dividing by 20 gives 300 s, shown as "5m 0s". A negative
            // remainder is turned into its absolute value.
            long t = Minecraft.getInstance().level.getOverworldClockTime() % 24000L;
            long d = t >= 0 ? 24000L - t : -t;
            String c2 = "Next reset: " + (int)(d / 20 / 60) + "m " + (int)((d / 20) % 60) + "s";
            float c2W = sw(font, c2) * ds;
            gg.pose().pushMatrix();
            gg.pose().translate(dcx - c2W / 2.0f, oy + TEXT_Y + 24);
            gg.pose().scale(ds, ds);
            gg.text(font, c2, 0, 0, 0xFF666666, false);
            gg.pose().popMatrix();
        }

        // Slot + cauldron
        int sx = ox + SLOT_X, sy = oy + SLOT_Y + 13;
        // The slot is drawn 13 px below SLOT_Y, and handleClick uses the same offset for its hit
        // test.
        gg.fill(sx, sy, sx + SLOT_SIZE, sy + SLOT_SIZE, COL_SLOT_BG);
        slotBorder(gg, sx, sy);

        // The cauldron sits 1 px right of the slot and CAULDRON_DY below it, so it lines up with
        // the 16 px item inside the 18 px slot.
        int spx = sx + 1, spy = sy + CAULDRON_DY;
        drawCauldron(gg, spx, spy);

        // Bezczynny stan
        if (!hasResult && !animActive) {
            // The idle state returns before particles, hover and list, leaving only the hint under
            // the cauldron.
            String t1 = "Put a class item in the", t2 = "slot above, then click it";
            txt(gg, font, t1, ox + (PANEL_WIDTH - sw(font, t1)) / 2, spy + 16, COL_HINT);
            txt(gg, font, t2, ox + (PANEL_WIDTH - sw(font, t2)) / 2, spy + 24, COL_HINT);
            return;
        }

        // Faza animacji
        long elapsed = now - animStart;
        // falling covers the first 300 ms, splashEdge is true on the first frame at or after 300
        // ms, and done is reached at 500 ms.
        boolean falling    = animActive && elapsed < FALL_MS;
        boolean splashEdge = animActive && !splashPlayed && elapsed >= FALL_MS;
        boolean done       = elapsed >= FALL_MS + FADE_MS;

        if (splashEdge) {
            splashPlayed = true;
            mc().getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.GENERIC_SPLASH, 1.0f + (float)Math.random() * 0.2f, 0.5f));
            spawnParticles(spx + 8, spy + 4, now);
            // Clearing animActive here ends the falling phase and makes splashEdge false from the
            // next frame on.
            animActive = false;
        }
        // Fires once when the fade-in ends, and only while a result exists.
        if (!essencePlayed && elapsed >= FALL_MS + FADE_MS && hasResult) {
            essencePlayed = true;
            Minecraft m = mc();
            m.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ITEM_PICKUP, 0.8f + (float)Math.random() * 0.4f, 1.0f));
            m.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ENCHANTMENT_TABLE_USE, 1.2f + (float)Math.random() * 0.3f, 0.5f));
        }

        if (falling && !previewItem.isEmpty()) {
            // Quadratic ease-in: at 150 ms p = 0.5 and ep = 0.25, so the item is a quarter of the
            // way down, at scale 0.9 and alpha 0.75.
            float p  = Math.min(1, elapsed / (float)FALL_MS);
            float ep = p * p; // ease-in
            int fy   = sy + 1 + (int)(ep * (spy - sy - 1));
            float s  = 1.0f - ep * 0.4f;
            gg.pose().pushMatrix();
            // Translating to the slot center, scaling, then shifting by -8 shrinks the 16 px item
            // around its middle.
            gg.pose().translate(sx + SLOT_SIZE / 2f, fy + 8);
            gg.pose().scale(s, s);
            gg.pose().translate(-8, -8);
            GhostItems.draw(gg, previewItem, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f - ep);
            gg.pose().popMatrix();
        }

        // Particles are drawn before the early return below, so the splash keeps moving while the
        // list is still hidden.
        renderParticles(gg, now);

        if (falling || !hasResult) return;
        // The fade goes from 0 to 1 over FADE_MS after the fall; at 400 ms it is 0.5.
        float flicker = done ? 1.0f : Math.min(1, (elapsed - FALL_MS) / (float)FADE_MS);

        // Bar + lista dropów
        int charY = spy + SLOT_SIZE + 2;
        txt(gg, font, "Possible Drops:", cx + 4, charY, alpha(COL_SECTION, flicker));

        int barY = charY + 10;
        int barX = cx + 4, barW = TEXT_W - 8;
        // Seconds that wrap every 100 s; they only drive the overflow pulse.
        float time = (now % 100000) / 1000.0f;
        drawBar(gg, barX, barY, barW, value, barMax, time, flicker);

        // Hover and scroll hints wait until the fade-in has fully finished.
        if (flicker >= 1) detectHover(mx, my, barX, barY, barW);

        int ly = barY + BAR_H + BAR_MARGIN;
        gg.fill(cx + 8, ly, ex - 8, ly + 1, alpha(COL_DIVIDER, flicker));

        int listY = ly + 3, listBot = oy + TEXT_Y + TEXT_H - NAV_MARGIN;
        // Rows that fit between the divider and the bottom margin; stored for scrollDropList.
        visibleRows = (listBot - listY) / ROW_H;
        int maxOff  = Math.max(0, drops.size() - visibleRows);
        // Only this local copy is clamped; scrollOffset itself changes only in scrollDropList,
        // handleClick and clear.
        int clamped = Math.max(0, Math.min(scrollOffset, maxOff));

        // The scissor clips any part of a row that reaches past the list area.
        gg.enableScissor(cx, listY, ex, listBot);
        drawDropList(gg, font, cx, listY, clamped, visibleRows, flicker);
        gg.disableScissor();

        if (flicker >= 1) drawScrollHints(gg, font, cx, ex, listY, listBot, clamped, maxOff);
    }

    // -- Bar --

    private static void drawBar(GuiGraphicsExtractor gg, int bx, int by, int barW,
                                double value, double barMax, float time, float flicker) {
        // Draws inside the 1 px border of the bar rectangle.
        int x = bx + 1, y = by + 1, w = barW - 2, h = BAR_H - 2;
        NumenGauge.draw(gg, x, y, w, h, Math.min(w, vp(value, w, barMax)), w,
                Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0L, flicker);

        // While value exceeds barMax, a gold overlay pulses with alpha between 0x30 and 0x80.
        if (value > barMax && flicker >= 1f) {
            float pulse = (float)(0.5 + 0.5 * Math.sin(time * 3.0f));
            gg.fill(x, y, x + w, y + h, (int)(0x30 + pulse * 0x50) << 24 | 0xFFD700);
        }

        int[] t = thresholds();
        // Index 0 gets no tick, and ticks stop at the first threshold at or beyond barMax. A tick
        // is brighter once value reaches it and is skipped within 1 px of either end.
        for (int i = 1; i < t.length; i++) {
            if (t[i] >= barMax) break;
            int px = x + vp(t[i], w, barMax);
            if (px <= x + 1 || px >= x + w - 1) continue;
            gg.fill(px, y, px + 1, y + h, alpha(value >= t[i] ? 0x50FFFFFF : 0x30FFFFFF, flicker));
        }
    }

    // -- Hover --

    private static void detectHover(int mx, int my, int bx, int by, int barW) {
        // Only the filled part of the bar reacts to the mouse.
        int x = bx + 1, fillW = Math.min(barW - 2, vp(value, barW - 2, barMax));
        int y = by + 1;
        if (my < y || my >= y + BAR_H - 2 || mx < x || mx >= x + fillW) return;
        
        int[] t = thresholds();
        // Zone i runs from the pixel of threshold i (zone 0 from the bar start) to the next
        // threshold below barMax, or to the bar end. The scan stops at the first threshold that is
        // unreached or not below barMax.
        for (int i = 0; i < t.length; i++) {
            if (t[i] >= barMax || value < t[i]) break;
            int zoneStart = i == 0 ? 0 : vp(t[i], barW - 2, barMax);
            int zoneEnd   = i + 1 < t.length && t[i + 1] < barMax ? vp(t[i + 1], barW - 2, barMax) : barW - 2;
            if (mx >= x + zoneStart && mx < x + zoneEnd) { hoveredZone = i; break; }
        }
        // Hovering the last visible zone moves the index up to the highest reached threshold not
        // above barMax. For {4, 12, 30} with barMax 30 and value 35, zone 1 becomes 2.
        if (hoveredZone >= 0 && (hoveredZone + 1 >= t.length || t[hoveredZone + 1] >= barMax)) {
            for (int j = hoveredZone + 1; j < t.length; j++) {
                if (t[j] > barMax || value < t[j]) break;
                hoveredZone = j;
            }
        }
    }

    /**
     * Shows the translated item name of the allDrops entry at hoveredZone; the bounds and
     * hasResult check suppress it otherwise.
     */
    public static void renderTooltip(GuiGraphicsExtractor gg, int mx, int my, int ox, int oy, Font font) {
        if (hoveredZone < 0 || hoveredZone >= allDrops.size() || !hasResult) return;
        gg.setTooltipForNextFrame(font,
                Component.literal(Component.translatable(allDrops.get(hoveredZone).item().getDescriptionId()).getString()),
                mx, my);
    }

    /**
     * Returns false only for clicks outside the slot; every click inside is consumed, even when no
     * use is left.
     */
    public static boolean handleClick(int mx, int my, int ox, int oy) {
        int sx = ox + SLOT_X, sy = oy + SLOT_Y + 13;
        if (mx < sx || mx >= sx + SLOT_SIZE || my < sy || my >= sy + SLOT_SIZE) return false;
        if (!HandbookClientState.canUseDissolution()) return true;

        ItemStack carried = getCursor();
        // An empty cursor or an item CauldronSystem rejects resets the panel to its idle state.
        if (carried.isEmpty() || !CauldronSystem.canProcess(carried)) {
            clear();
            return true;
        }

        // The local use counter is raised and the server is told before the result is rolled.
        HandbookClientState.incrementDissolutionUse();
        ClientPlayNetworking.send(new DissolutionUsePayload());

        previewItem = carried.copy();
        double finalScore = CauldronSystem.calculateFinalScore(carried);
        // The factor lies in 0.85 to 1.15; finalScore 20 with factor 1.1 gives 22, then budgetCap
        // limits it.
        double randomMult = 0.85 + Math.random() * 0.30; // Losowość ±15%
        value = Math.min(finalScore * randomMult, CauldronSystem.budgetCap());

        double baseScore = CauldronSystem.getItemBaseScore(carried);
        double staticMult = Numen.rollMultiplier(CauldronSystem.getPositiveAffixCount(carried) * 100.0);
        // For base 10 and a roll of 1.5 the peak is 17.25; barMaxCap lowers it further when the
        // largest threshold is smaller.
        double peak = baseScore * staticMult * 1.15; // Peak 15% może być wyższe
        barMax = Math.min(barMaxCap(), peak);

        // Drops follow the randomized value, not the bar maximum, so value can pass barMax and
        // trigger the overflow pulse.
        drops = buildDrops(value);
        dropStacks = drops.stream().map(d -> new ItemStack(d.item())).toList();
        hasResult = true;
        scrollOffset = 0;
        // Restarts the timeline and re-arms both one-shot sounds.
        animStart = System.currentTimeMillis();
        animActive = true;
        splashPlayed = false;
        essencePlayed = false;
        particles.clear();
        return true;
    }

    public static void clear() {
        previewItem = ItemStack.EMPTY;
        drops = List.of(); dropStacks = List.of();
        // barMax falls back to the largest threshold instead of zero.
        value = 0; barMax = barMaxCap();
        hasResult = false; scrollOffset = 0; hoveredZone = -1;
        animActive = false; splashPlayed = false; essencePlayed = false;
        particles.clear();
    }

    public static void scrollDropList(int delta) {
        int maxOff = Math.max(0, drops.size() - visibleRows);
        // A positive delta moves down the list; the offset is kept within 0 and the last full
        // page.
        scrollOffset = Math.max(0, Math.min(scrollOffset + delta, maxOff));
    }

    // -- Skala paska (pozycja wyniku w pikselach) --

    private static int vp(double score, int width, double barMax) {
        // Maps a score to pixels as width·(s/2 + 0.1B)/(0.6B), capped at width. With width 116 and
        // B = 30, score 0 gives 19, score 12 gives 58, and score 30 gives 116.
        return Math.min(width, (int)(width * (score / 2 + barMax * VP_RATIO) / (barMax / 2 + barMax * VP_RATIO)));
    }

    // -- Particle System --

    private static class Particle {
        /**
         * Position and vertical speed change every frame in renderParticles.
         */
        float x, y, dx, dy;
        final int color; final long born;
        Particle(float x, float y, float dx, float dy, int color, long born) {
            this.x=x; this.y=y; this.dx=dx; this.dy=dy; this.color=color; this.born=born;
        }
    }

    private static void spawnParticles(int cx, int cy, long now) {
        // Each splash replaces the previous particles with five upward-moving ones and cycles
        // through SPLASH_COLS.
        particles.clear();
        var rnd = ThreadLocalRandom.current();
        for (int i = 0; i < SPLASH_N; i++)
            particles.add(new Particle(cx, cy,
                    rnd.nextFloat(-3, 3), rnd.nextFloat(-4, -1),
                    SPLASH_COLS[i % SPLASH_COLS.length], now));
    }

    private static void renderParticles(GuiGraphicsExtractor gg, long now) {
        // Particles live 150 ms. Movement and the 0.15 gravity step are applied per frame, so
        // travel distance depends on frame rate.
        particles.removeIf(p -> now - p.born > SPLASH_MS);
        for (Particle p : particles) {
            float age = (now - p.born) / (float)SPLASH_MS;
            p.x += p.dx * 0.3f; p.y += p.dy * 0.3f; p.dy += 0.15f;
            // Alpha falls linearly from 255 to 0 over the particle's life.
            int a = (int)((1 - age) * 255);
            if (a > 0) gg.fill((int)p.x, (int)p.y, (int)p.x + 2, (int)p.y + 2, a << 24 | (p.color & 0xFFFFFF));
        }
    }

    // -- Draw helper --

    private static void drawCauldron(GuiGraphicsExtractor gg, int x, int y) {
        // The cauldron stack is built once and reused on every frame.
        if (cauldronStack == null) cauldronStack = new ItemStack(ModBlocks.ARCANE_CAULDRON);
        GhostItems.draw(gg, cauldronStack, x, y, 1f, 1f, 1f, CAULDRON_ALPHA);
    }

    /**
     * Four 1 px edges frame the slot without covering its translucent fill.
     */
    private static void slotBorder(GuiGraphicsExtractor gg, int x, int y) {
        gg.fill(x, y, x + SLOT_SIZE, y + 1, COL_SLOT_BRD);
        gg.fill(x, y + SLOT_SIZE - 1, x + SLOT_SIZE, y + SLOT_SIZE, COL_SLOT_BRD);
        gg.fill(x, y, x + 1, y + SLOT_SIZE, COL_SLOT_BRD);
        gg.fill(x + SLOT_SIZE - 1, y, x + SLOT_SIZE, y + SLOT_SIZE, COL_SLOT_BRD);
    }

    private static void drawDropList(GuiGraphicsExtractor gg, Font font,
                                     int cx, int startY, int scroll, int maxRows, float flicker) {
        int dropCol = alpha(COL_DROP, flicker);

        // Draws at most maxRows entries, starting at the clamped scroll offset.
        for (int i = 0; i < maxRows && i + scroll < drops.size(); i++) {
            int idx = i + scroll, y = startY + i * ROW_H;

            // Guards against dropStacks being shorter than drops.
            if (idx < dropStacks.size()) {
                gg.pose().pushMatrix();
                gg.pose().translate(cx + 2, y);
                // Icons are drawn at half scale (8 px) to fit 11 px rows; they stay ghosted until
                // the fade-in ends.
                gg.pose().scale(0.5f, 0.5f);
                if (flicker < 1f) GhostItems.draw(gg, dropStacks.get(idx), 0, 0, 1, 1, 1, flicker);
                else gg.item(dropStacks.get(idx), 0, 0);
                gg.pose().popMatrix();
            }
            
            txt(gg, font, drops.get(idx).name(), cx + 2 + ICON_INDENT, y + 2, dropCol);
        }
    }

    private static void drawScrollHints(GuiGraphicsExtractor gg, Font font, int cx, int ex,
                                        int areaY, int areaBot, int scroll, int maxOff) {
        float ds = 0.7f;
        // Each hint appears only when more rows lie in that direction.
        if (scroll > 0) drawHint(gg, font, "▲ Scroll", cx, areaY - 7, ds);
        if (scroll < maxOff) drawHint(gg, font, "Scroll ▼", cx, areaBot - (int)(font.lineHeight * ds) + 3, ds);
    }

    private static void drawHint(GuiGraphicsExtractor gg, Font font, String text, int cx, int y, float ds) {
        int w = (int)(font.width(text) * ds);
        // Matches TEXT_W, so hints are centered on the text column.
        int colW = 126;
        int x = cx + (colW - w) / 2;
        // A padded dark box behind the scaled hint text.
        gg.fill(x - 3, y - 2, x + w + 3, y + (int)(font.lineHeight * ds) + 2, COL_SCROLL_BG);
        gg.pose().pushMatrix();
        gg.pose().translate(x, y);
        gg.pose().scale(ds, ds);
        gg.text(font, text, 0, 0, COL_SCROLL_TXT, false);
        gg.pose().popMatrix();
    }

    // Dropy osiągalne dla danego wyniku

    private static List<Drop> buildDrops(double score) {
        List<Drop> list = new ArrayList<>();
        for (CauldronSystem.DropInfo d : CauldronSystem.getDropTableInfo()) {
            // Keeps every entry whose cost the score covers, in drop-table order.
            if (d.cost() <= score)
                list.add(new Drop(d.item(), Component.translatable(d.item().getDescriptionId()).getString(), d.cost()));
        }
        // When nothing is affordable, a single fixed entry keeps the list from being empty.
        if (list.isEmpty()) list.add(new Drop(ModItems.LESSER_PURE_ESSENCE, "Lesser Pure Essence", 4));
        return list;
    }

    // Helpery

    private static ItemStack getCursor() {
        Minecraft m = mc();
        // Without a player the result is empty, which makes handleClick clear the panel.
        return m.player != null ? m.player.containerMenu.getCarried() : ItemStack.EMPTY;
    }

    private static Minecraft mc() { return Minecraft.getInstance(); } // pomocnicze

    /**
     * Scales only the alpha byte; 0xFF at 0.5 becomes 0x7F, and the RGB bits are unchanged.
     */
    private static int alpha(int argb, float f) { return (int)(((argb >> 24) & 0xFF) * f) << 24 | (argb & 0xFFFFFF); }

    /**
     * Draws text at SCALE around its top-left corner, made opaque through TextInk.
     */
    private static void txt(GuiGraphicsExtractor gg, Font font, String s, int x, int y, int color) {
        gg.pose().pushMatrix();
        gg.pose().translate(x, y);
        gg.pose().scale(SCALE, SCALE);
        gg.text(font, s, 0, 0, TextInk.opaque(color), false);
        gg.pose().popMatrix();
    }

    /**
     * Returns the width of text drawn by txt, truncated to whole pixels.
     */
    private static int sw(Font font, String s) { return (int)(font.width(s) * SCALE); }
}
