/*
 * Draws the discovery card overlay near the top-right of the HUD, plus a streak that flies from
 * screen centre toward the card and a brief warm flash along the screen edges after the focus lock
 * lands. The public static methods forward to one shared CardQueue, and render reads that queue's
 * active card, phase and age every frame to choose what to draw and how far each animation has
 * run. A card with a mob name gets the mob layout (spinning model, gauge, stat plate); any other
 * card gets the family layout (hero items, names, reel grid, counting total). cardHeight measures
 * a card with the same helpers the drawing uses (worthLine, tagLine, countLines, paidRows), so the
 * panel fits the drawn content.
 */
package com.melvinia.client;

import com.melvinia.block.entity.AthanorBlockEntity;
import com.melvinia.cauldron.CauldronSystem;
import com.melvinia.client.render.GlowLayers;
import com.melvinia.client.render.GuiEntities;
import com.melvinia.client.render.TextInk;
import com.melvinia.item.ModItems;
import com.melvinia.numen.Numen;
import com.melvinia.reveal.RevealColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Presentation for {@link CardQueue}: the discovery card, sized to its
 * content, plus the mob streak and the focus-lock punch. The queue's rules
 * live next door in {@code CardQueue}.
 */
public final class DiscoveryCards {

    private DiscoveryCards() {}

    /**
     * Colour constants are full ARGB words with an FF alpha byte, so they can go straight to text
     * and fill calls as opaque colours.
     */
    private static final int HEADING_RED = 0xFFB03A2A;
    private static final int INK_FAINT = 0xFF6B5A44;
    private static final int GOLD = 0xFF9A6B18;
    private static final int REEL_GOLD = 0xFFE9C36A;
    private static final int GRAY = 0xFF6B5A44;

    /** {@code glow.png} - additive color sprite behind cards and the gauge. */
    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("melvinia", "textures/gui/kit/glow.png");
    private static final int SEAL_R = 25;

    /**
     * Card width in GUI pixels; the card sits MARGIN from the right edge and TOP from the top, so
     * with a GUI width of 480 its left edge is at 362.
     */
    private static final int W = 112;
    private static final int MARGIN = 6;
    private static final int TOP = 36;
    /**
     * Reel cells are 18 px in rows of 5, so a reel of 7 entries takes 2 rows, or 36 px.
     */
    private static final int GRID_CELL = 18;
    private static final int GRID_COLS = 5;

    /**
     * The single queue behind every public call and every frame, so all card state is shared
     * across the client.
     */
    private static final CardQueue Q = new CardQueue();
    private static final int CARD_MOTES = 7;

    public static void clearAll() { Q.clearAll(); }

    public static void pushItems(Item item, List<Item> cousins, int[] spent) {
        Q.pushItems(item, cousins, spent);
    }

    public static void pushMob(Minecraft mc, String mobId, CardData inspect) {
        Q.pushMob(mc, mobId, inspect);
    }

    public static void tick(Minecraft mc) { Q.tick(mc); }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // With no player or with the HUD hidden, nothing is drawn, not even the lock flash.
        if (mc.player == null || mc.gui.hud.isHidden()) return;

        lockPunch(g);
        CardQueue.Card c = Q.active();
        if (c == null) return;

        // Queue age plus the partial tick gives a smooth time value in ticks; each phase divides
        // it by its own length: 6 when opening, 8 when closing and during the streak.
        float t = Q.age() + delta.getGameTimeDeltaPartialTick(false);
        int sw = g.guiWidth(), sh = g.guiHeight();
        // The card's resting left edge, before any closing slide is added.
        int baseX = sw - W - MARGIN;
        int y0 = TOP;

        // During STREAK only the flying glow is drawn; its end point is 10 px inside the card's
        // right edge and 6 px below its top, where the card will open.
        if (Q.phase() == CardQueue.Phase.STREAK) {
            renderStreak(g, t, sw, sh, baseX + W - 10, y0 + 6);
            return;
        }

        int fullH = cardHeight(mc.font, c);
        int cardH = fullH;
        int slideX = 0;
        // Opening unfolds the height with easeOut over 6 ticks; the floor of 12 keeps a visible
        // strip even on the first frame.
        if (Q.phase() == CardQueue.Phase.OPEN) {
            cardH = Math.max(12, (int) (fullH * CardQueue.easeOut(t / 6f)));
        } else if (Q.phase() == CardQueue.Phase.CLOSE) {
            // Closing slides the card right by up to W + 10 = 122 px, which with the 6 px margin
            // carries it fully off screen.
            slideX = (int) ((W + 10) * CardQueue.easeIn(t / 8f));
        }
        int x0 = baseX + slideX;
        // The frame is drawn at the current height even while the card is still unfolding.
        panel(g, mc, x0, y0, W, cardH, t);
        if (cardH < fullH) return; // mid-fold strip: frame only, no content

        // Motes fade linearly over the 8 closing ticks: at t = 4 the fade is 0.5; in every other
        // phase they show at full strength.
        cardMotes(g, x0, y0, W, cardH, t,
                Q.phase() == CardQueue.Phase.CLOSE
                        ? 1f - Mth.clamp(t / 8f, 0f, 1f)
                        : 1f);
        // The header starts 5 px into the card and returns the y at which the body begins.
        int yi = header(g, mc.font, c, x0, y0 + 5, t);
        // A non-null mob name alone picks the mob layout here; cardHeight tests the same field, so
        // height and drawing follow the same branch for these cards.
        if (c.mobName != null) {
            renderMobBody(g, mc, c, x0, yi, delta);
        } else {
            renderFamilyBody(g, mc, c, x0, yi, t);
        }
    }

    // ---- focus-lock punch -----------------------------------------------

    /** Warm fading bands along the top and bottom screen edges for a few ticks after the focus lock lands. */
    private static void lockPunch(GuiGraphicsExtractor g) {
        // Progress reaching 1 marks the lock; values past 1, scaled by the required focus, give
        // the ticks since it landed, and nothing is drawn once 8 ticks have passed.
        float prog = NumenBarClientState.currentFocusProgress();
        if (prog < 1f) return;
        float since = (prog - 1f) * NumenBarClientState.focusRequired(); // ticks since the lock landed
        if (since >= 8f) return;
        int band = 20;
        // Alpha falls linearly from 60 at the lock to 0 at 8 ticks: 4 ticks after, it is 30.
        int a = (int) (60 * (1f - since / 8f));
        int w = g.guiWidth(), h = g.guiHeight();
        // Alpha is shifted into the top byte of a fixed colour; the top band runs from that alpha
        // at the screen edge to fully transparent 20 px in, and the bottom band is the mirror
        // image, so both fade toward the centre.
        g.fillGradient(0, 0, w, band, (a << 24) | 0xE8B458, 0x00E8B458);
        g.fillGradient(0, h - band, w, h, 0x00E8B458, (a << 24) | 0xE8B458);
    }

    // ---- mob streak -----------------------------------------------------

    private static void renderStreak(GuiGraphicsExtractor g, float t,
                                     int sw, int sh, int endX, int endY) {
        // Quadratic ease-in toward the card: start at screen center, accelerate into the pin.
        float p = CardQueue.easeIn(t / 8f);
        // Six glow dots form a trail; each lags the head by 0.045 of progress, and the clamp to 0
        // keeps trailing dots parked at screen centre at the start.
        for (int i = 0; i < 6; i++) {
            float tt = Math.max(0, p - i * 0.045f);
            float qt = tt * tt;
            // x follows tt linearly while y follows tt squared, so the path bends: at tt = 0.5 the
            // head is halfway across but only a quarter of the way up.
            int ix = (int) Mth.lerp(tt, sw / 2f, endX);
            int iy = (int) Mth.lerp(qt, sh / 2f, endY);
            // Alpha steps down along the trail (225, 187, 150, ...); the head has radius 10 and
            // the trailing dots 5, 4, 3, 2, 1.
            int a = (int) (225 * (1f - i / 6f));
            int r = i == 0 ? 10 : 6 - i;
            glow(g, ix - r, iy - r, r * 2, r * 2, 0.55f, 0.28f, 0.06f, a / 255f);
            // Only the head gets a small bright core on top of its warm glow.
            if (i == 0) glow(g, ix - 4, iy - 4, 8, 8, 1.0f, 0.95f, 0.82f, a / 255f);
        }
    }

    // ---- shared skeleton pieces -----------------------------------------

    /** Dark stepped-gradient panel + thin border, plus a soft warm glow behind the top. */
    private static void panel(GuiGraphicsExtractor g, Minecraft mc,
                              int x0, int y0, int w, int h, float t) {
        // Ten horizontal bands, each a little darker than the one above
        for (int i = 0; i < 10; i++) {
            // Integer division spreads h across ten bands whose edges meet exactly, so there are
            // no gaps even when h is not a multiple of 10.
            int ya = y0 + h * i / 10;
            int yb = y0 + h * (i + 1) / 10;
            // a drops 3 per band; the red channel is a + 8 and green a - 8 floored at 0, so band 0
            // is (54, 38) and band 9 is (27, 11), with blue fixed.
            int a = Math.max(0, 46 - i * 3);
            g.fill(x0, ya, x0 + w, yb, 0xFF000000 | (a + 8) << 16 | (Math.max(0, a - 8)) << 8 | 0x16);
        }
        // Four 1 px edges: top and left lighter, right and bottom darker, giving a bevel.
        g.fill(x0, y0, x0 + w, y0 + 1, 0xD0C79A5A);
        g.fill(x0, y0, x0 + 1, y0 + h, 0x90A07A44);
        g.fill(x0 + w - 1, y0, x0 + w, y0 + h, 0xB0140E06);
        g.fill(x0, y0 + h - 1, x0 + w, y0 + h, 0xC0140E06);
        // One soft warm glow, centred near the top
        int bcx = x0 + w / 2 - 62;
        // The 124 px glow is centred horizontally on the card and starts 10 px below its top;
        // being wider than W, it spills past both sides.
        int bcy = y0 + 10;
        glow(g, bcx, bcy, 124, 124, 0.42f, 0.22f, 0.05f, 0.85f);
    }

    /** Word-wrapped, centred text; WRAPS instead of stretching the card. */
    private static int wrapped(GuiGraphicsExtractor g, Font f, String text,
                               int x0, int y, int w, int color, boolean shadow) {
        // Lines wrap at w but are centred against the card width W from x0, each taking 10 px; the
        // return value is the y below the last line.
        List<FormattedCharSequence> lines = f.split(FormattedText.of(text), w);
        for (FormattedCharSequence line : lines) {
            g.text(f, line, x0 + (W - f.width(line)) / 2, y, TextInk.opaque(color), shadow);
            y += 10;
        }
        return y;
    }

    private static int wrapCount(Font f, String text, int w) {
        // The floor of 1 makes the height measurement reserve at least one line, even for empty
        // text.
        return Math.max(1, f.split(FormattedText.of(text), w).size());
    }

    /** Seven tiny amber motes drifting over the panel. Purely decorative. */
    private static void cardMotes(GuiGraphicsExtractor g, int x0, int y0, int w, int h,
                                  float t, float fade) {
        // Nothing is drawn once the motes have faded out or while the panel is under 24 px tall.
        if (fade <= 0.01f || h < 24) return;
        for (int i = 0; i < CARD_MOTES; i++) {
            // Multiplying by 37 and 61 modulo 100 gives each mote fixed, spread-out offsets: mote
            // 1 gets 0.37 and 0.61, mote 2 gets 0.74 and 0.22.
            float phase = (i * 37 % 100) / 100f;
            float xPhase = (i * 61 % 100) / 100f;
            float rate = 0.006f;
            // Height progress wraps in [0, 1) at 0.006 per tick, about 167 ticks per rise;
            // sin(y·π) is 0 at both ends, so the jump from top back to bottom is invisible.
            float y = (t * rate + phase + i / (float) CARD_MOTES) % 1.0f;
            float sway = Mth.sin(t * 0.035f + i * 1.7f) * 4f;
            float a = Mth.sin(y * Mth.PI) * 0.4f * fade; // rise and fade out
            if (a <= 0.01f) continue;
            // x spans the width inside the margins plus up to 4 px of sway; both coordinates are
            // then clamped so the glow square stays inside the panel.
            int sx = x0 + MARGIN + (int) ((w - MARGIN * 2) * xPhase + sway);
            int sy = y0 + h - 4 - (int) (y * (h - 10));
            // Radius is 5 to 7 px, tied to the mote's phase.
            int r = 5 + (int) (phase * 3);
            sx = Mth.clamp(sx, x0 + r, x0 + w - r);
            sy = Mth.clamp(sy, y0 + r, y0 + h - r);
            glow(g, sx - r, sy - r, r * 2, r * 2, 0.62f, 0.40f, 0.12f, a);
        }
    }

    /** Additive color blit - BEHIND content. {@code r}, {@code gr}, {@code b} are the glow colour's float channels. */
    private static void glow(GuiGraphicsExtractor g, int x, int y, int w, int h,
                             float r, float gr, float b, float a) {
        // Near-zero alpha skips the blit entirely.
        if (a <= 0.004f) return;
        // The whole 64×64 sprite is stretched over w×h and tinted by the ARGB colour built from
        // the float channels.
        g.blit(GlowLayers.GUI_TEXTURED_ADDITIVE, GLOW, x, y,
                0, 0, w, h, 64, 64, 64, 64, ARGB.colorFromFloat(a, r, gr, b));
    }

    /** All-caps letterspaced header; returns the next y. */
    private static int header(GuiGraphicsExtractor g, Font f, CardQueue.Card c,
                              int x0, int y, float t) {
        // The record number shows only on a mob card
        boolean mobSerial = c.mobName != null && c.recordNo > 0;
        // The record number appears only on mob cards with a positive number; family cards always
        // read just "RECORDED".
        String s = mobSerial ? ("RECORDED - No. " + c.recordNo) : "RECORDED";
        // letterspacing: per-glyph drawing, one extra pixel after each glyph
        int charW = 0;
        // The first pass measures each glyph plus 1 px, including after the last glyph, so the
        // centring in the second pass matches what is drawn.
        for (char ch : s.toCharArray()) charW += f.width(String.valueOf(ch)) + 1;
        int sx = x0 + (W - charW) / 2;
        for (char ch : s.toCharArray()) {
            g.text(f, String.valueOf(ch), sx, y, HEADING_RED, true);
            sx += f.width(String.valueOf(ch)) + 1;
        }
        // The body starts 12 px below the header line.
        return y + 12;
    }

    // ---- family card ----------------------------------------------------

    private static void renderFamilyBody(GuiGraphicsExtractor g, Minecraft mc,
                                         CardQueue.Card c, int x0, int yi, float t) {
        Font f = mc.font;
        int y = yi;

        // Heroes are drawn at 2× scale (32 px) and advance 36 px each, the width the name
        // placement assumes below.
        int hx = x0 + MARGIN + 1;
        for (ItemStack hero : c.heroes) {
            g.pose().pushMatrix();
            g.pose().translate(hx, y);
            g.pose().scale(2f, 2f);
            g.item(hero, 0, 0);
            g.pose().popMatrix();
            hx += GRID_CELL * 2;
        }
        String familyLine = String.join(" + ", c.familyNames);
        // A non-zero overflow from the queue moves the names below the hero row; zero keeps them
        // beside it.
        boolean breaks = CardQueue.nameOverflow(f, c, W) != 0;
        String worthLine = worthLine(c);
        int nextY;
        if (!breaks) {
            // Names start right of the heroes, 36 px per hero, and wrap within the space left
            // before the right margin.
            int tx = x0 + MARGIN + 1 + c.heroes.size() * 36;
            List<FormattedCharSequence> nl = f.split(FormattedText.of(familyLine), x0 + W - MARGIN - 1 - tx);
            y += Math.max(1, (32 - nl.size() * 10) / 2);
            for (FormattedCharSequence l : nl) { g.text(f, l, tx, y, GOLD, true); y += 10; }
            // In the side layout the next block always starts 36 px below the body top, whatever
            // the number of name lines.
            nextY = yi + 36;
        } else {
            // In the overflow layout the names begin under a 34 px hero band and wrap across the
            // full inner width.
            y += 34;
            for (FormattedCharSequence l : f.split(FormattedText.of(familyLine), W - MARGIN * 2 - 2)) {
                g.text(f, l, x0 + MARGIN + 1, y, GOLD, true); y += 10;
            }
            nextY = y + 2;
        }
        // The worth and tag lines exist only when the first hero has a positive value; the tag is
        // drawn at 0.75 scale and takes 9 px, the same amounts cardHeight adds.
        if (!worthLine.isEmpty()) {
            for (FormattedCharSequence l : f.split(FormattedText.of(worthLine), W - MARGIN * 2 - 2)) {
                g.text(f, l, x0 + MARGIN + 1, nextY, 0xFFD9C7A0, false); nextY += 10;
            }
            String tag = tagLine(c);
            if (!tag.isEmpty()) {
                g.pose().pushMatrix();
                g.pose().translate(x0 + MARGIN + 1, nextY);
                g.pose().scale(0.75f, 0.75f);
                g.text(f, tag, 0, 0, 0xFFB08A52, false);
                g.pose().popMatrix();
                nextY += 9;
            }
            nextY += 2;
        }
        int gridX = x0 + MARGIN + 5;
        // The +N cell counts as one extra reel entry whenever plusN is positive.
        int reelCount = c.reel.size() + (c.plusN > 0 ? 1 : 0);
        // The reel pops in during REEL, stays hidden while opening and is fully shown afterwards
        float gt = Q.phase() == CardQueue.Phase.REEL
                ? t : (Q.phase() == CardQueue.Phase.OPEN ? 0f : Float.MAX_VALUE);
        for (int i = 0; i < reelCount; i++) {
            // popTick gives when cell i lands; local is the time since, and a negative value keeps
            // the cell hidden. Float.MAX_VALUE outside REEL makes every cell settled.
            float local = gt - CardQueue.popTick(i);
            if (local < 0) continue; // not landed yet - invisible until its pulse
            // Cells fill row by row: entry 7 lands in column 2 of row 1.
            int gx = gridX + (i % GRID_COLS) * GRID_CELL + 1;
            int gyRow = nextY + (i / GRID_COLS) * GRID_CELL + 1;
            float p = Math.min(1f, local / 5f);
            boolean plus = i >= c.reel.size();
            // Over 5 ticks a cell shrinks from 1.6× (1.9× from entry 10 on) back to 1× along (1 -
            // p)²: at local 2.5, p is 0.5 and the scale is 1.15.
            float s = 1f + (i >= 10 ? 0.9f : 0.6f) * (1f - p) * (1f - p);
            g.pose().pushMatrix();
            // Translating to the cell centre before scaling makes the pop grow about the centre;
            // contents are then drawn at -8, -8.
            g.pose().translate(gx + 8, gyRow + 8);
            g.pose().scale(s, s);
            if (plus) {
                // +N in reel-gold for the entries beyond the reel
                String nm = "+" + c.plusN;
                g.text(f, nm, -f.width(nm) / 2, -4, REEL_GOLD, true);
            } else {
                g.item(c.reel.get(i), -8, -8);
            }
            if (p < 1f) {
                // A white flash over the cell fades with the pop, starting at alpha 150: at p =
                // 0.5 it is 75.
                g.fill(-8, -8, 8, 8, (int) (150 * (1f - p)) << 24 | 0xFFFFFF);
            }
            g.pose().popMatrix();
        }
        // Grid height is ceil(max(entries, 1) / 5) rows plus 3 px, so an empty reel still reserves
        // one row, the same rule cardHeight uses; 6 entries take 2 rows, or 39 px.
        nextY += ((Math.max(reelCount, 1) + GRID_COLS - 1) / GRID_COLS) * GRID_CELL + 3;

        // The counter shows 0 while opening, then the full total in every phase after REEL.
        int displayed = c.total;
        if (Q.phase() == CardQueue.Phase.OPEN) displayed = 0;
        else if (Q.phase() == CardQueue.Phase.REEL) {
            int reelEnd = c.reelEnd();
            // During REEL the counter rises linearly and reaches the total 4 ticks before the reel
            // ends: with a total of 50 and reelEnd 24, at t = 10 it shows 25.
            float p = Mth.clamp(t / Math.max(1, reelEnd - 4), 0f, 1f);
            displayed = (int) (c.total * p);
        }
        // The count lines are laid out from the full total, not from the rising number, so the
        // line breaks stay put while it counts up.
        int countBot = countRows(g, f, c, displayed, x0, nextY, W, 0xE9C36A);
        // The 2 px gap before the paid rows matches the gap cardHeight adds when paid rows exist.
        paidRow(g, f, c, x0, countBot + 2);
    }

    // ---- mob card -------------------------------------------------------

    private static void renderMobBody(GuiGraphicsExtractor g, Minecraft mc,
                                      CardQueue.Card c, int x0, int yi, DeltaTracker delta) {
        Font f = mc.font;
        int y = yi;
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float t = Q.age() + pt;

        // Centre of the mob's stage
        int cx = x0 + W / 2;
        // The stage centre sits 25 px below the header; the mob's feet go 13 px below that, and
        // the plate starts 27 px below it.
        int stageY = y + 25;
        // Grows in while opening, full afterwards
        float grow = Q.phase() == CardQueue.Phase.OPEN
                ? Mth.clamp(t / 6f, 0f, 1f) : (Q.phase() == CardQueue.Phase.CLOSE ? 1f : 1f);
        // CLOSE fades everything on the mob card: the mob, its glow, the motes and the stats
        float fade = Q.phase() == CardQueue.Phase.CLOSE
                ? (1f - Mth.clamp(t / 8f, 0f, 1f)) : 1f;
        // Reveal progress: ramps up during HOLD, otherwise follows the grow
        float lampEnd = Q.phase() == CardQueue.Phase.HOLD
                ? Mth.clamp(t / 10f, 0f, 1f) : grow;
        // The reveal value grows over 6 ticks while opening and again over 10 ticks in HOLD; the
        // mob appears once it passes 0.25, and splice maps 0.25..1 onto 0..1, so a reveal of 0.625
        // gives 0.5.
        if (c.mob != null && lampEnd > 0.25f) {
            float splice = Mth.clamp((lampEnd - 0.25f) / 0.75f, 0f, 1f);
            glow(g, cx - 30, stageY + 8, 60, 20, 0.50f, 0.26f, 0.06f, 0.75f * splice * fade);
            // Turn the mob with the queue's rotation
            c.mob.yBodyRot = c.mob.yBodyRotO = Q.mobRotation() + pt * 2.5f;
            // Current and previous rotation fields get the same value so the entity renderer's
            // interpolation adds no wobble; body, head and yaw all share the queue's rotation
            // advanced by the partial tick, and pitch is 0.
            c.mob.setYRot(c.mob.yRotO = c.mob.yBodyRot);
            c.mob.yHeadRot = c.mob.yHeadRotO = c.mob.yBodyRot;
            c.mob.setXRot(c.mob.xRotO = 0f);
            // Fit the mob's largest extent (at least 0.8) into the stage, then grow it from 70% to full size
            float fit = Mth.clamp(25.75f
                    / Math.max(Math.max(Math.max(c.mob.getBbWidth(), c.mob.getBbHeight()),
                            0.8f), drawnSize(c.mob)), 6.7500005f, 28.75f);
            // fit divides 25.75 by the largest of width, height, 0.8 and drawn size, clamped to
            // 6.75..28.75: a 0.6×1.8 mob gets about 14.3, a squid about 13.6, and a tiny mob stops
            // at 28.75. The scale then grows from 70% to 100% with the reveal.
            float sc = fit * (0.70f + 0.30f * splice);
            float footY = stageY + 13;
            // Half the larger of the hitbox height and the drawn size is passed as the vertical
            // offset, so tall-drawn models such as squids get room for their full size.
            float liftC = Math.max(c.mob.getBbHeight(), drawnSize(c.mob)) / 2f;
            GuiEntities.draw(g, cx, footY, sc, new Vector3f(0, liftC, 0), new Quaternionf().rotateZ(Mth.PI), null, c.mob);
        }
        // Numen value and gauge, once the reveal passes 0.35
        if (lampEnd > 0.35f && c.data.numen() > 0f) {
            // Number and gauge show only for positive values and fade in after the reveal passes
            // 0.35.
            float nIn = Mth.clamp((lampEnd - 0.35f) / 0.65f, 0f, 1f);
            String nTxt = String.valueOf(Math.round(c.data.numen()));
            int bw = 46;
            int bx = cx - bw / 2;
            // The gauge row sits 15 px above the stage centre, with the number 10 px above the
            // gauge.
            int nat = stageY - 15;
            g.text(f, nTxt, cx - f.width(nTxt) / 2, nat - 10,
                    TextInk.opaque(((int) (255 * nIn * fade) << 24) | RevealColors.NUMEN), true);
            // Dark trough, then the gauge on top of it
            g.fill(bx - 1, nat - 1, bx + bw + 1, nat + 4, (int) (190 * nIn * fade) << 24 | 0x140E06);
            // Fill is energy over capacity, or full when the capacity is not positive or the
            // energy is negative; the floor of 0.03 keeps a sliver visible, and multiplying by nIn
            // makes it fill as it fades in.
            NumenGauge.draw(g, bx, nat, bw, 4,
                    Mth.clamp(c.mobCapacity > 0 && c.mobEnergy >= 0 ? c.mobEnergy / c.mobCapacity : 1f, 0.03f, 1f) * nIn,
                    1.0, Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0L, nIn * fade);
        }

        // Motes rising around the stage
        for (int i = 0; i < 5; i++) {
            // Five motes cycle every 50 ticks, staggered by a fifth of a cycle; each rises 52.5 px
            // from the stage bottom while its radius shrinks from 12 to 3 and its alpha from 0.5
            // to 0.
            float phase = ((t * 0.02f + i * 0.2f) % 1.0f);
            int mx = cx + (int) (Math.cos(i * 2.3f) * 31);
            int my = stageY + 25 - (int) (phase * 52.499996f);
            int r = 3 + (int) (9 * (1f - phase));
            glow(g, mx - r, my - r, r * 2, r * 2, 0.55f, 0.28f, 0.06f, 0.5f * (1f - phase) * fade);
        }
        int yy = stageY + 25 + 2;

        // Field plate at the bottom of the card: the measured report.
        int plateX = x0 + MARGIN - 1;
        // The plate is 2 px wider than the wrap width used for the name, centred on the card.
        int plateW = W - MARGIN * 2 + 2;
        // The report fades in as the mob appears
        float fd = lampEnd;
        // Below 0.15 the method returns before the plate, so the stats, studies and paid row all
        // stay hidden.
        if (fd <= 0.15f) return;
        float fa = Mth.clamp((fd - 0.15f) / 0.85f, 0f, 1f);
        // The alpha byte is ORed onto each RGB colour below, so the text fades in with the reveal
        // and out while closing.
        int fc = (int) (255 * fa * fade) << 24;      // text alpha
        g.fill(plateX, yy, plateX + plateW, yy + 1, (int) (110 * fa * fade) << 24 | 0x8A7350); // rule reveals first
        yy += 4;
        // The name wraps within the plate width, and 1 px follows it, as in cardHeight's measure.
        yy = wrapped(g, f, c.mobName == null ? "" : c.mobName.getString(),
                x0, yy, plateW, fc | 0xF0C060, true) + 1;   // wraps - card width is fixed
        CardData d = c.data;
        // A refused mob shows one line in place of the stats.
        if (d.refused()) {
            yy = wrapped(g, f, "Holds no Numen", x0, yy, plateW, fc | 0x6B5A44, false) + 1;
        } else {
            // Labels sit 4 px inside the plate's left edge; values are right-aligned to 4 px
            // inside its right edge.
            int colMid = plateX + plateW - 4; // value right edge
            String v = String.valueOf(Math.round(d.health()));
            g.text(f, "HP", plateX + 4, yy, TextInk.opaque(fc | 0x6B5A44), false);
            g.text(f, v, colMid - f.width(v), yy, TextInk.opaque(fc | 0xB08A52), false);
            yy += 10;
            v = String.valueOf(Math.round(d.attack()));
            g.text(f, "ATK", plateX + 4, yy, TextInk.opaque(fc | 0x6B5A44), false);
            g.text(f, v, colMid - f.width(v), yy, TextInk.opaque(fc | 0xB08A52), false);
            yy += 10;
            if (d.regenPerSec() > 0f) {
                float r = d.regenPerSec();
                // Rates under 10 keep one decimal with Locale.ROOT, so the separator is always a
                // dot: 2.5 reads "2.5/s" and 12.4 reads "12/s".
                v = (r >= 10f ? String.valueOf(Math.round(r)) : String.format(Locale.ROOT, "%.1f", r)) + "/s";
                g.text(f, "Regen", plateX + 4, yy, TextInk.opaque(fc | 0x6B5A44), false);
                g.text(f, v, colMid - f.width(v), yy, TextInk.opaque(fc | RevealColors.NUMEN), false);
                yy += 10;
            }
            if (d.ability()) {
                g.text(f, "Ability", plateX + 4, yy, TextInk.opaque(fc | 0x6B5A44), false);
                String dash = "yes";
                g.text(f, dash, colMid - f.width(dash), yy, TextInk.opaque(fc | 0xB03A2A), false);
                yy += 10;
            }
            yy += 1;
        }
        if (!c.studies.isEmpty()) {
            g.fill(plateX, yy, plateX + plateW, yy + 1, (int) (90 * fa * fade) << 24 | 0x8A7350);
            yy += 4;
            String head = "TABLE OF PRACTICE";
            g.text(f, head, x0 + (W - f.width(head)) / 2, yy, HEADING_RED, true);
            yy += 10;
            int n = c.studies.size();
            // The count is written in singular or plural and wrapped like the name.
            String line = n == 1 ? "1 study unlocked" : n + " studies unlocked";
            yy = wrapped(g, f, line, x0, yy, plateW, fc | 0x6B5A44, false);
        }
        // The 1 px gap matches the extra pixel cardHeight adds when paid rows exist.
        paidRow(g, f, c, x0, yy + 1);
    }

    // ---- shared bottom rows ---------------------------------------------

    static int paidRow(GuiGraphicsExtractor g, Font f, CardQueue.Card c, int x0, int y) {
        // Uses the card width W.
        return paidRow(g, f, c, x0, y, W);
    }

    /** Bottom receipt: the essences paid, item icon + x-count, wrapping onto further rows. */
    static int paidRow(GuiGraphicsExtractor g, Font f, CardQueue.Card c, int x0, int y, int cardW) {
        // With nothing paid, nothing is drawn and y comes back unchanged.
        List<List<int[]>> rows = paidRows(f, c, cardW);
        if (rows.isEmpty()) return y;
        // Part indices 0 to 2 pick these items; index 3 is XP and is drawn from the orb texture.
        Item[] ITEMS = {
                ModItems.LESSER_PURE_ESSENCE,
                ModItems.PURE_ESSENCE,
                ModItems.GREATER_PURE_ESSENCE };
        int[] paid = { c.paidLesser, c.paidPure, c.paidGreater, c.paidXp };
        for (List<int[]> row : rows) {
            // Starting at -6 counts the 6 px gaps only between parts: parts 30 and 25 wide make a
            // row of 61, centred on the card.
            int rw = -6;
            for (int[] part : row) rw += part[1] + 6;
            int rx = x0 + (cardW - rw) / 2;   // centred, like every other line
            for (int[] part : row) {
                int i = part[0];
                if (i < 3) {
                    g.item(new ItemStack(ITEMS[i]), rx, y);
                } else { // XP: first frame of the experience orb sheet, tinted green
                    // Only the 16×16 region at the top-left of the 64×64 sheet is drawn.
                    g.blit(RenderPipelines.GUI_TEXTURED, ORB, rx, y, 0f, 0f, 16, 16, 64, 64, ARGB.colorFromFloat(1f, 0.55f, 1f, 0.35f));
                }
                g.text(f, "x" + paid[i], rx + 17, y + 4, 0xFFF0C060, true);
                rx += part[1] + 6;
            }
            y += PAID_ROW_H;
        }
        return y;
    }

    /**
     * Packs paid amounts into rows greedily; zero or negative amounts are skipped, and each part
     * is 17 px for the icon plus its "x" count text.
     */
    private static List<List<int[]>> paidRows(Font f, CardQueue.Card c, int cardW) {
        int[] paid = { c.paidLesser, c.paidPure, c.paidGreater, c.paidXp };
        List<List<int[]>> rows = new ArrayList<>();
        List<int[]> cur = new ArrayList<>();
        int rw = -6;
        for (int i = 0; i < 4; i++) {
            if (paid[i] <= 0) continue;
            int pw = 17 + f.width("x" + paid[i]);
            // A new row starts when the part and its gap would pass cardW - 10 (102 px at the
            // default width); a row's first part is always placed, even if it is wider.
            if (!cur.isEmpty() && rw + 6 + pw > cardW - 10) {
                rows.add(cur); cur = new ArrayList<>(); rw = -6;
            }
            cur.add(new int[] { i, pw });
            rw += 6 + pw;
        }
        if (!cur.isEmpty()) rows.add(cur);
        return rows;
    }

    private static final Identifier ORB = Identifier.withDefaultNamespace("textures/entity/experience/experience_orb.png");
    /**
     * Row height shared by the drawing and paidHeight, so measured and drawn heights agree.
     */
    static final int PAID_ROW_H = 17;
    static final int PAID_GAP = 6;
    /**
     * The leading space makes the total the first word when the two are joined and split.
     */
    private static final String COUNT_WORDS = " items now show their worth";

    static int paidHeight(Font f, CardQueue.Card c) { return paidHeight(f, c, W); }

    /**
     * Height is 17 px per packed row; 0 when nothing was paid.
     */
    static int paidHeight(Font f, CardQueue.Card c, int cardW) {
        return paidRows(f, c, cardW).size() * PAID_ROW_H;
    }

    /** Size the model is drawn at when it outgrows its hitbox (squids); 0 otherwise. */
    private static float drawnSize(LivingEntity m) {
        // Only squids report a drawn size; every other mob gives 0, which drops out of the max
        // calls.
        return m instanceof Squid ? 1.9f : 0f;
    }

    // ---- family-card lines: shared between queries and render() so the
    //      computed height always matches the drawn height ---------------

    static String worthLine(CardQueue.Card c) {
        // Worth comes from the first hero only; an empty result removes both the worth line and
        // the tag line from the layout.
        if (c.heroes.isEmpty()) return "";
        OptionalDouble n = Numen.ofStack(c.heroes.get(0));
        return (n.isEmpty() || n.getAsDouble() <= 0) ? "" : "Worth: " + Math.round(n.getAsDouble()) + " NM";
    }

    static String tagLine(CardQueue.Card c) {
        if (c.heroes.isEmpty()) return "";
        ItemStack s = c.heroes.get(0);
        // The cauldron check comes first, so an item that passes both checks shows only the
        // dissolvable tag; the athanor check is skipped when there is no level.
        if (CauldronSystem.canProcess(s)) return "Dissolvable into essence";
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && AthanorBlockEntity.acceptsInput(level, s)) return "Calcinable into Soul Ash";
        return "";
    }

    static List<String> countLines(Font f, int total, int cardW) {
        List<String> lines = new ArrayList<>();
        String cur = "";
        for (String w : (total + COUNT_WORDS).split(" ")) {
            String trial = cur.isEmpty() ? w : cur + " " + w;
            if (!cur.isEmpty() && f.width(trial) > cardW - 14) {
                lines.add(cur);
                cur = w;
            } else cur = trial;
        }
        if (!cur.isEmpty()) lines.add(cur);
        return lines;
    }

    /** The displayed count in {@code jot}, followed by "items now show their worth"; returns the next y. */
    static int countRows(GuiGraphicsExtractor g, Font f, CardQueue.Card c, int displayed,
                         int x0, int y, int cardW, int jot) {
        List<String> lines = countLines(f, c.total, cardW);
        String totalStr = String.valueOf(c.total);
        int gold = jot;
        for (int i = 0; i < lines.size(); i++) {
            String grey = i == 0 ? lines.get(0).substring(totalStr.length())
                    : lines.get(i);
            // The first line carries the (counting-up) number; later lines are plain text
            Component c2 = (i == 0
                    ? Component.literal(String.valueOf(displayed))
                            .withStyle(st -> st.withColor(gold))
                            .append(Component.literal(grey).withStyle(st -> st.withColor(0xB59FAE)))
                    : Component.literal(grey).withStyle(st -> st.withColor(0xB59FAE)));
            // The styled components carry their own colours; GRAY applies only where no style
            // colour is set.
            g.text(f, c2, x0 + MARGIN + 1, y, GRAY, false);
            y += 10;
        }
        return y;
    }

    /** The card's full height for its content, measured along the same text paths as the render. */
    private static int cardHeight(Font f, CardQueue.Card c) {
        int h;
        if (c.mobName == null && (!c.reel.isEmpty() || !c.familyNames.isEmpty())) {
            // The family measure applies only when there is no mob name and the reel or names are
            // non-empty: with no overflow, no worth line, 3 reel entries, a one-line count and
            // nothing paid it gives 54 + 18 + 3 + 10 + 5 = 90.
            int gridRows = (Math.max(c.reel.size() + (c.plusN > 0 ? 1 : 0), 1)
                    + GRID_COLS - 1) / GRID_COLS;
            String worthLine = worthLine(c);
            // Mirrors the drawing: wrapped worth lines, 9 px for the tag when present, then 2 px.
            int worthBlock = worthLine.isEmpty() ? 0
                    : (wrapCount(f, worthLine, W - MARGIN * 2 - 2) * 10
                        + (tagLine(c).isEmpty() ? 0 : 9) + 2);
            // Header and hero row, overflowing names, worth block, reel grid, count lines, paid rows
            h = 54 + CardQueue.nameOverflow(f, c, W) * 10
                    + worthBlock + gridRows * GRID_CELL + 3
                    + countLines(f, c.total, W).size() * 10
                    + paidHeight(f, c);
            // The 2 px gap is added only when paid rows exist, matching the drawing.
            h += paidHeight(f, c) > 0 ? 2 : 0; // paid gap
            h += 5; // bottom padding
        } else {
            int xpW = W - MARGIN * 2 + 2;
            CardData d = c.data;
            // The plate begins with 5 px (rule and gap) before the name, which wraps at the plate
            // width with 1 px after it, as in renderMobBody.
            h = 5 + (wrapCount(f, c.mobName == null ? "" : c.mobName.getString(), xpW) * 10 + 1);
            // Missing data is measured like a refused mob: one line of 10 px plus 1.
            if (d == null || d.refused()) {
                h += 11;
            } else {
                // Each optional row adds 10 px only when the drawing shows it.
                h += 20 // HP/ATK rows
                   + (d.regenPerSec() > 0f ? 10 : 0)
                   + (d.ability() ? 10 : 0)
                   + 1; // gap before the table
            }
            if (!c.studies.isEmpty()) {
                h += 15; // rule, header row and gap
                int n = c.studies.size();
                h += wrapCount(f, n == 1 ? "1 study unlocked" : n + " studies unlocked", xpW) * 10;
            }
            // Paid rows and their 1 px gap are counted only when something was paid.
            h += paidHeight(f, c) + (paidHeight(f, c) > 0 ? 1 : 0);
            // The plate starts 69 px below the card top: header at 5 plus its 12, stage centre 25
            // further, plate 27 below that.
            h = 69 + h + 3; // header and stage above the plate, padding below
        }
        return h;
    }

}
