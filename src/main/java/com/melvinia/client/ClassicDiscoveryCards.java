package com.melvinia.client;

import com.melvinia.block.ModBlocks;
import com.melvinia.client.render.GuiEntities;
import com.melvinia.reveal.RevealColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * HUD discovery cards for family and mob discoveries, plus the lock-punch edge flash.
 *
 * <p>Cards are queued and play one after another. The queue logic lives in
 * {@link CardQueue}; this class owns rendering and the on-screen effects.
 */
public final class ClassicDiscoveryCards {

    private ClassicDiscoveryCards() {
    }

    private static final int PANEL = 0xF00A1315;
    private static final int PANEL_EDGE = 0xFF1A5254;
    private static final int PANEL_EDGE_DIM = 0xFF0E3335;
    private static final int SHIMMER = 0xFF5ECBC7;
    private static final int TEAL = 0xFF3E9E9A;
    private static final int GOLD = 0xFFE9C36A;
    private static final int GRAY = 0xFF9FB5B4;
    private static final int SCANLINE = 0x28000000;

    /**
     * Card width. The close slide, grid placement, wrap widths and cardHeight all derive from it.
     */
    private static final int W = 128;
    private static final int MARGIN = 6;
    private static final int TOP = 36;
    private static final int GRID_CELL = 18;
    private static final int GRID_COLS = 5;
    /**
     * One shared queue. Every static entry point forwards to it, and render draws only its active
     * card.
     */
    private static final CardQueue Q = new CardQueue();

    /** Reset everything. */
    public static void clearAll() {
        Q.clearAll();
    }

    /** Queue a family discovery; it plays once any card ahead has finished. */
    public static void pushItems(Item familyItem, List<Item> preferred, int[] counts) {
        Q.pushItems(familyItem, preferred, counts);
    }

    /** Queue a mob discovery; plays once ahead cards finish. */
    public static void pushMob(Minecraft client, String mobName, CardData data) {
        Q.pushMob(client, mobName, data);
    }

    // ── Per-tick advance of live cards ──────────────────────────────────────

    /** Advance the card queue by one tick. */
    public static void tick(Minecraft client) {
        Q.tick(client);
    }

    // ── Hud layer ───────────────────────────────────────────────────────────

    public static void render(GuiGraphicsExtractor gg, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while there is no player or the HUD is hidden, not even the lock flash.
        if (mc.player == null || mc.gui.hud.isHidden()) return;
        // The lock-punch runs regardless of whether a card is queued.
        lockPunch(gg);
        CardQueue.Card c = Q.active();
        if (c == null) return;
        // Queue age plus the frame's partial tick, so animations move smoothly between ticks.
        float animTick = Q.age() + delta.getGameTimeDeltaPartialTick(false);
        int sw = gg.guiWidth();
        int sh = gg.guiHeight();
        // Right-aligned rest position: on a 427-wide GUI, 427 − 128 − 6 = 293.
        int finalX = sw - W - MARGIN;
        int topY = TOP;

        if (Q.phase() == CardQueue.Phase.STREAK) {
            // The streak lands 10 px inside the card's right edge and 6 px below its top.
            renderStreak(gg, animTick, sw, sh, finalX + W - 10, topY + 6);
            return;
        }

        // The panel height is known up front (from content), so the panel and its text
        // remain clipped slices of one fully laid-out card that grows down from the top
        // edge — never artificially compressed.
        int full = cardHeight(mc.font, c);
        int shownH = full;
        int slide = 0;
        if (Q.phase() == CardQueue.Phase.OPEN) {
            // OPEN grows the panel over 6 ticks, never below 12 px. A full height of 150 at p 0.5
            // draws 75.
            float p = CardQueue.easeOut(animTick / 6.0f);
            shownH = Math.max(12, (int) (full * p));
        } else if (Q.phase() == CardQueue.Phase.CLOSE) {
            float p = CardQueue.easeIn(animTick / 8.0f);
            // CLOSE slides right by W + 10 = 138 over 8 ticks, which leaves the left edge 4 px
            // past the screen's right side.
            slide = (int) ((W + 10) * p);
        }
        int cardX = finalX + slide;
        panel(gg, mc, cardX, topY, W, shownH, animTick);
        // Header and body are drawn only at full height.
        if (shownH < full) return; // growing: panel only
        int y = topY + 5;
        y = header(gg, mc.font, c, cardX, y, animTick);
        if (c.mobName != null) {
            renderMobBody(gg, mc, c, cardX, y, delta);
        } else {
            renderFamilyBody(gg, mc, c, cardX, y, animTick);
        }
    }

    /** A brief gradient band along the top and bottom screen edges in the numen color,
     *  fading over 8 lock-ticks once the focus progress reaches full. */
    private static void lockPunch(GuiGraphicsExtractor gg) {
        float progress = NumenBarClientState.currentFocusProgress();
        if (progress < 1.0f) return;
        // How many lock-ticks have elapsed since the lock landed.
        float age = (progress - 1.0f) * NumenBarClientState.focusRequired();
        if (age >= 8.0f) return;
        // Alpha starts at 60 and falls linearly to 0 at tick 8.
        int a = (int) (60 * (1.0f - age / 8.0f));
        int sw = gg.guiWidth();
        int sh = gg.guiHeight();
        int band = 20;
        // The fade alpha goes into the top byte, over the numen color.
        int c0 = ((a << 24) | RevealColors.NUMEN);
        // Alpha byte 0, so each band fades to transparent toward the screen's interior.
        int c1 = 0x0066023C;
        gg.fillGradient(0, 0, sw, band, c0, c1);
        // Colors are swapped so the opaque end sits on the bottom edge.
        gg.fillGradient(0, sh - band, sw, sh, c1, c0);
    }

    private static void renderStreak(GuiGraphicsExtractor gg, float animTick, int sw, int sh, int targetX, int targetY) {
        // The card streaking from the screen center to its panel corner — a bright lead
        // pixel over a short fading trail.
        float p = CardQueue.easeIn(animTick / 8.0f);
        for (int i = 0; i < 6; i++) {
            // Each trail pixel lags the lead by 0.045 of progress. It is clamped to 0, so it waits
            // at the center until the lead has moved far enough.
            float t = Math.max(0, p - i * 0.045f);
            int x = (int) Mth.lerp(t, sw / 2.0f, targetX);
            // Squaring t for y bows the path: it moves sideways first, then drops toward the
            // target.
            int y = (int) Mth.lerp(t * t, sh / 2.0f, targetY);
            // Alpha runs from 220 at the lead down to 36 for the last trail pixel.
            int a = (int) (220 * (1.0f - i / 6.0f));
            int size = (i == 0) ? 2 : 1; // lead pixel is brighter and slightly larger
            gg.fill(x - size, y - size, x + size, y + size, (a << 24) | 0x5ECBC7);
        }
    }

    /** Panel shell with corner ticks, a faint scanline, and the open sweep-in shimmer. */
    private static void panel(GuiGraphicsExtractor gg, Minecraft mc, int x, int y, int w, int h, float animTick) {
        gg.fill(x, y, x + w, y + h, PANEL);
        // Scanline texture — a faint horizontal hatch across the whole card.
        for (int sy = y + 2; sy < y + h - 1; sy += 3) {
            // Every third row from y + 2, kept inside the 1 px border.
            gg.fill(x + 1, sy, x + w - 1, sy + 1, SCANLINE);
        }
        // Beveled border in teal, with corner ticks bracketing it.
        gg.fill(x + 3, y, x + w - 3, y + 1, PANEL_EDGE);
        gg.fill(x + 3, y + h - 1, x + w - 3, y + h, PANEL_EDGE_DIM);
        gg.fill(x, y + 3, x + 1, y + h - 3, PANEL_EDGE_DIM);
        gg.fill(x + w - 1, y + 3, x + w, y + h - 3, PANEL_EDGE);
        gg.fill(x + 1, y + 1, x + 3, y + 2, PANEL_EDGE);
        gg.fill(x + w - 3, y + 1, x + w - 1, y + 2, PANEL_EDGE);
        gg.fill(x + 1, y + h - 2, x + 3, y + h - 1, PANEL_EDGE_DIM);
        gg.fill(x + w - 3, y + h - 2, x + w - 1, y + h - 1, PANEL_EDGE_DIM);
        // Open shimmer: a bright dash sweeps along the top edge as the card unfolds.
        if (Q.phase() == CardQueue.Phase.OPEN || (Q.phase() == CardQueue.Phase.REEL && Q.age() < 6)) {
            int span = w - 30;
            // t runs 0–12 across OPEN and the first 6 REEL ticks, with REEL offset by 6, so the
            // dash crosses the span once.
            float t = (Q.phase() == CardQueue.Phase.OPEN) ? animTick : (6 + animTick);
            int sx = x + 3 + (int) (span * (t / 12.0f));
            // Clamped so the 24 px dash stops at the top-right corner notch.
            gg.fill(sx, y, Math.min(sx + 24, x + w - 3), y + 1, SHIMMER);
        }
    }

    /**
     * "DISCOVERED" header with a flicker during the open sweep and a rule beneath the
     * letters. Returns the y just below it.
     */
    private static int header(GuiGraphicsExtractor gg, Font font, CardQueue.Card c, int x, int y, float animTick) {
        int headerX = x + 7;
        String headerText = "DISCOVERED";
        // During OPEN and the first 3 REEL ticks, the word shifts 1 px right on even ages.
        boolean flickering = (Q.phase() == CardQueue.Phase.OPEN
                || (Q.phase() == CardQueue.Phase.REEL && Q.age() < 3))
                && ((Q.age() & 1) == 0);
        int hx = headerX + (flickering ? 1 : 0);
        // Drawn one glyph at a time with 1 px extra tracking. bandRight drops the trailing gap, so
        // the rule ends at the last glyph.
        for (char ch : headerText.toCharArray()) {
            gg.text(font, String.valueOf(ch), hx, y, TEAL, false);
            hx += font.width(String.valueOf(ch)) + 1;
        }
        int bandRight = hx - 1;
        gg.fill(headerX, y + 9, bandRight, y + 10, PANEL_EDGE_DIM);
        // 13 = 9 px text, a 1 px rule and a 3 px gap. cardHeight reserves the same 13.
        return y + 13;
    }

    /** Family discovery card: heroes, family name, paid line, the reel, the count. */
    private static void renderFamilyBody(GuiGraphicsExtractor gg, Minecraft mc, CardQueue.Card c, int x, int y, float animTick) {
        Font font = mc.font;
        int namesX = x + 7;
        // Heroes, drawn at 2×.
        int heroX = namesX;
        // Heroes are 16 px items scaled to 32 px, placed 36 px apart.
        for (ItemStack hero : c.heroes) {
            gg.pose().pushMatrix();
            gg.pose().translate(heroX, y);
            gg.pose().scale(2.0f, 2.0f);
            gg.item(hero, 0, 0);
            gg.pose().popMatrix();
            heroX += 36;
        }
        // The family name beside the heroes — wrapping beneath them when it overflows
        // the panel, so it's never ellipsized.
        String fam = String.join(" + ", c.familyNames);
        int nameOverflow = CardQueue.nameOverflow(font, c, W);
        if (nameOverflow == 0) {
            int nameX = namesX + c.heroes.size() * 36;
            // Wraps in the space right of the heroes, keeping 7 px from the panel's right edge.
            List<FormattedCharSequence> famLines = font.split(FormattedText.of(fam), (x + W - 7) - nameX);
            // Centers the name block in the 32 px hero height, at least 1 px down. Two lines start
            // (32 − 20) / 2 = 6 px down.
            int ny = y + Math.max(1, (32 - famLines.size() * 10) / 2);
            for (FormattedCharSequence fl : famLines) {
                gg.text(font, fl, nameX, ny, GOLD, true);
                ny += 10;
            }
            y += 36; // heroes are 32px tall at 2×
        } else {
            // Overflow: the name starts below the heroes at the full inner width W − 14 = 114,
            // with 2 px after it. cardHeight budgets nameOverflow × 10 for this, so keep both in
            // step.
            y += 34;
            for (FormattedCharSequence fl : font.split(FormattedText.of(fam), W - 14)) {
                gg.text(font, fl, x + 7, y, GOLD, true);
                y += 10;
            }
            y += 2;
        }
        // Paid line, drawn by DiscoveryCards.
        y = DiscoveryCards.paidRow(gg, font, c, x, y, W);
        // The reel — a 5-column grid of items, then a "+N" cell for the rest; each cell
        // pops in zoomed with a white flash.
        int gridX = x + 19;
        int cells = c.reel.size() + (c.plusN > 0 ? 1 : 0);
        // REEL times the pops by its age. OPEN holds at 0, so only cells due at tick 0 or earlier
        // show. Later phases use MAX_VALUE, so every cell is fully settled.
        float sinceReel = Q.phase() == CardQueue.Phase.REEL ? animTick
                : (Q.phase() == CardQueue.Phase.OPEN ? 0.0f : Float.MAX_VALUE);
        for (int i = 0; i < cells; i++) {
            float popAge = sinceReel - CardQueue.popTick(i);
            if (popAge < 0) continue;
            // The +1 centers the 16 px item in its 18 px cell.
            int cx = gridX + (i % GRID_COLS) * GRID_CELL + 1;
            int cy = y + (i / GRID_COLS) * GRID_CELL + 1;
            float pp = Math.min(1.0f, popAge / 5.0f); // 5-tick pop-in flash
            boolean plus = i >= c.reel.size();
            // Zoom starts at 1.6 (1.9 from the eleventh cell on) and eases quadratically to 1 as
            // pp reaches 1.
            float zoom = 1.0f + ((i >= 10) ? 0.9f : 0.6f) * (1 - pp) * (1 - pp);
            gg.pose().pushMatrix();
            // Translating to the cell center first makes the zoom scale about the center, not the
            // corner.
            gg.pose().translate(cx + 8, cy + 8);
            gg.pose().scale(zoom, zoom);
            if (plus) {
                gg.fill(-8, -8, 8, 8, 0xFF10282A);
                String ps = "+" + c.plusN;
                gg.text(font, ps, -font.width(ps) / 2, -4, TEAL, false);
            } else {
                gg.item(c.reel.get(i), -8, -8);
            }
            if (pp < 1.0f) {
                // The white overlay starts at alpha 150 and fades out with the pop.
                int aLeft = (int) (150 * (1 - pp));
                gg.fill(-8, -8, 8, 8, (aLeft << 24) | 0xFFFFFF);
            }
            gg.pose().popMatrix();
        }
        // One 18 px row per 5 cells, at least one row, plus 3. Seven cells give 2 × 18 + 3 = 39,
        // the same as cardHeight.
        y += 3 + ((Math.max(cells, 1) + GRID_COLS - 1) / GRID_COLS) * GRID_CELL;
        // Count: zero while opening, climbing to the full total during the reel.
        int displayed = c.total;
        if (Q.phase() == CardQueue.Phase.OPEN) {
            displayed = 0;
        } else if (Q.phase() == CardQueue.Phase.REEL) {
            // The count reaches the total 4 ticks before reelEnd. The max avoids dividing by zero
            // or a negative when reelEnd ≤ 4. With total 40, reelEnd 24 and tick 10: 40 × 10 / 20
            // = 20.
            float climb = animTick / Math.max(1, c.reelEnd() - 4);
            displayed = (int) (c.total * Mth.clamp(climb, 0.0f, 1.0f));
        }
        DiscoveryCards.countRows(gg, font, c, displayed, x, y, W, 0xE9C36A);
    }

    /**
     * Mob discovery card: a spinning 3D portrait revealed by a rising fill, an essence
     * gauge once the fill is complete, then the name and lore lines typing out, and a
     * callout box listing new studies.
     */
    private static void renderMobBody(GuiGraphicsExtractor gg, Minecraft mc, CardQueue.Card c, int x, int y, DeltaTracker delta) {
        Font font = mc.font;
        int boxX = x + 6;
        int topY = y;
        int boxW = W - 12;
        // Box height, part of cardHeight's base 127.
        int boxH = 74;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        // Dark portrait box with a gradient along its bottom.
        gg.fill(boxX, topY, boxX + boxW, topY + boxH, 0xFF060A0B);
        gg.fillGradient(boxX, topY + boxH - 26, boxX + boxW, topY + boxH, 0x00207F7C, 0x3D27807E);
        // Reveal fill: rises from the bottom during HOLD.
        float fill;
        if (Q.phase() == CardQueue.Phase.HOLD) {
            // The fill rises over the first 14 HOLD ticks. Tick 14 is used below as the moment the
            // fill tops out.
            fill = Mth.clamp((Q.age() + partial) / 14.0f, 0.0f, 1.0f);
        } else if (Q.phase() == CardQueue.Phase.CLOSE) {
            fill = 1.0f; // the frame holds while the card folds shut
        } else {
            fill = 0.0f;
        }
        // Top of the filled area. Fill 0.5 puts it 74 − 37 = 37 px below the box top.
        int liquidTop = topY + boxH - (int) (boxH * fill);
        if (c.mob != null && fill > 0.0f) {
            // The scissor hides the entity above the fill line, so it is revealed from the bottom
            // up.
            gg.enableScissor(boxX, liquidTop, boxX + boxW, topY + boxH);
            // partial × 2.5 carries the spin between ticks.
            float spin = Q.mobRotation() + delta.getGameTimeDeltaPartialTick(false) * 2.5f;
            LivingEntity portrait = c.mob;
            // Current and previous rotations are set alike, so the renderer's interpolation
            // between them lands exactly on spin.
            portrait.yBodyRot = spin;
            portrait.yBodyRotO = spin;
            portrait.setYRot(spin);
            portrait.yRotO = spin;
            portrait.yHeadRot = spin;
            portrait.yHeadRotO = spin;
            portrait.setXRot(0f);
            portrait.xRotO = 0f;
            // Scale is 40 over the largest hitbox side, that side floored at 0.8, then clamped to
            // 10–46. A 1.8-tall mob gives about 22. A 0.3 hitbox reaches 50 and is held at 46.
            float sc = Mth.clamp(40.0f / Math.max(Math.max(portrait.getBbWidth(), portrait.getBbHeight()), 0.8f), 10f, 46f);
            // GUI +Y points down, so the pose is flipped 180° about Z to draw the entity upright.
            org.joml.Quaternionf base = new org.joml.Quaternionf().rotateZ((float) Math.PI);
            // Anchored 68% down the box, pivoting at half the entity's height.
            GuiEntities.draw(gg, boxX + boxW / 2f, topY + boxH * 0.68f, sc,
                    new Vector3f(0, portrait.getBbHeight() / 2f, 0), base, null, portrait);
            // The tint over the revealed part fades from alpha 110 to 0 as the fill completes. It
            // is drawn inside the scissor.
            if (fill < 1.0f) gg.fill(boxX, liquidTop, boxX + boxW, topY + boxH, (((int) (110 * (1.0f - fill))) << 24) | 0x2FD5DF);
            gg.disableScissor();
        }
        // A fast flash at the instant the fill tops out.
        float flashAge = (Q.phase() == CardQueue.Phase.HOLD ? Q.age() + partial : 99.0f) - 14.0f;
        if (flashAge >= 0.0f && flashAge < 3.0f) {
            int flashA = (int) (170 * (1.0f - flashAge / 3.0f));
            gg.fill(boxX, topY, boxX + boxW, topY + boxH, (flashA << 24) | 0xFFFFFF);
        }
        if (fill > 0 && fill < 1) {
            // A bright 2 px line at the fill's surface and a fainter 1 px line below it, both
            // clipped to the box bottom.
            gg.fill(boxX, liquidTop, boxX + boxW, Math.min(liquidTop + 2, topY + boxH), 0xE649E4E8);
            gg.fill(boxX, Math.min(liquidTop + 2, topY + boxH), boxX + boxW, Math.min(liquidTop + 3, topY + boxH), 0x6049E4E8);
        }

        // ── Once the fill is complete, a gauge of the mob's energy against its capacity.
        if (fill >= 1.0f && c.mobCapacity > 0) {
            int barW = 46, barH = 4;
            int barX = boxX + (boxW - barW) / 2;
            int barY = topY + 12;
            String caption = Math.round(c.mobEnergy) + " / " + Math.round(c.mobCapacity);
            gg.text(font, caption, boxX + (boxW - font.width(caption)) / 2, barY - 10, 0xFF3FE0E4, true);
            NumenGauge.draw(gg, barX, barY, barW, barH, c.mobEnergy, c.mobCapacity,
                    Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0L);
        }

        y = y + boxH + 4;
        // Name types out once the fill is full.
        float nameAge = (Q.phase() == CardQueue.Phase.HOLD ? Q.age() + partial : 999.0f) - 14.0f;
        // Two characters per tick.
        int typed = (int) (Math.max(0.0f, nameAge) * 2.0f);
        String nm = c.mobName == null ? "" : c.mobName.getString();
        String shown = nm.substring(0, Math.min(nm.length(), typed));
        // The cursor shows for two ticks of every four. The name is centered on its full width so
        // it doesn't drift while typing.
        gg.text(font, shown + ((shown.length() < nm.length() && (Q.age() & 2) == 0) ? "_" : ""),
                x + (W - font.width(nm)) / 2, y, GOLD, true);
        // Characters left after the name. Each lore line spends its length, so lines type out one
        // after another.
        int budget = typed - nm.length();
        int ly = y + 11;
        // The lore lines, typing out after the name.
        List<String> lines = new ArrayList<>();
        lines.add("Vitality " + (c.mob != null ? (int) c.mob.getMaxHealth() : "?"));
        lines.add("Record #" + c.recordNo);
        // Same text as paidText, which cardHeight measures. Both must stay identical for the
        // height to fit.
        if (c.paidLesser + c.paidPure + c.paidGreater + c.paidXp > 0) {
            StringBuilder sb = new StringBuilder("Essence ");
            if (c.paidLesser > 0) sb.append("+").append(c.paidLesser).append(" lesser ");
            if (c.paidPure > 0) sb.append("+").append(c.paidPure).append(" pure ");
            if (c.paidGreater > 0) sb.append("+").append(c.paidGreater).append(" greater ");
            if (c.paidXp > 0) sb.append("+").append(c.paidXp).append(" XP");
            for (String wl : paidLines(font, sb.toString().trim())) lines.add(wl);
        }
        for (String line : lines) {
            if (budget <= 0) break;
            String seg = line.substring(0, Math.min(line.length(), budget));
            gg.text(font, seg + ((seg.length() < line.length() && (Q.age() & 2) == 0) ? "_" : ""),
                    x + 7, ly, GRAY, false);
            budget -= line.length();
            ly += 10;
        }
        // The callout closes the lore block in one box, with one row per new study.
        if (budget > 0 && !c.studies.isEmpty()) {
            String link = callout(c);
            List<FormattedCharSequence> innerLines = font.split(FormattedText.of(link), W - 40);
            int boxLeft = x + 5;
            int boxRight = x + W - 5;
            // The text area is at least 24 px tall. One line gives 24, three give 38.
            int innerH = Math.max(24, innerLines.size() * 10 + 8);
            int husks = c.studies.size();
            // Adds 11 px per study row. One line and 2 studies make 24 + 22 = 46.
            int boxH2 = innerH + husks * 11;
            gg.fill(boxLeft, ly, boxRight, ly + 1, PANEL_EDGE_DIM);
            // The rule plus this 3 px gap is the 3 that cardHeight adds.
            ly += 3;
            gg.fill(boxLeft, ly, boxRight, ly + boxH2, 0xFF11150E);
            gg.outline(boxLeft, ly, boxRight - boxLeft, boxH2, 0xFF6B5730);
            gg.item(new ItemStack(ModBlocks.TABLE_OF_PRACTICE), x + 9, ly + 4);
            // A single line sits 8 px down, level with the 16 px icon drawn at +4.
            int my = ly + (innerLines.size() == 1 ? 8 : 4);
            for (FormattedCharSequence line : innerLines) {
                gg.text(font, line, x + 29, my, GRAY, false);
                my += 10;
            }
            // Study rows start 6 px above the end of the text area.
            int hy = ly + Math.max(24, innerLines.size() * 10 + 8) - 6;
            for (String ns : c.studies) {
                gg.fill(x + 29, hy + 2, x + 32, hy + 5, GOLD);
                gg.text(font, ns, x + 35, hy, GOLD, true);
                hy += 11;
            }
        }
    }

    private static String callout(CardQueue.Card c) {
        return "New study at the Table of Practice";
    }

    private static String paidText(CardQueue.Card c) {
        StringBuilder sb = new StringBuilder("Essence ");
        if (c.paidLesser > 0) sb.append("+").append(c.paidLesser).append(" lesser ");
        if (c.paidPure > 0) sb.append("+").append(c.paidPure).append(" pure ");
        if (c.paidGreater > 0) sb.append("+").append(c.paidGreater).append(" greater ");
        if (c.paidXp > 0) sb.append("+").append(c.paidXp).append(" XP");
        return sb.toString().trim();
    }

    private static java.util.List<String> paidLines(Font font, String s) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Wraps at 114 px, the same inner width W − 14 used for the family name.
        for (FormattedText line : font.getSplitter().splitLines(s, 114, net.minecraft.network.chat.Style.EMPTY)) {
            out.add(line.getString());
        }
        return out;
    }

    /** Total panel height for a card — content-driven, so nothing is squashed. */
    private static int cardHeight(Font font, CardQueue.Card c) {
        // Content-less family cards are sized with this mob layout.
        if (c.mobName != null || (c.reel.isEmpty() && c.familyNames.isEmpty())) {
            // Mob card, or a content-less family card.
            int h = 127;
            if (c.paidLesser + c.paidPure + c.paidGreater + c.paidXp > 0) h += 10 * paidLines(font, paidText(c)).size();
            if (!c.studies.isEmpty()) {
                // Mirrors the callout: 3 for the rule and gap, the text area, and 11 per study.
                h += 3 + Math.max(24, font.split(FormattedText.of(callout(c)), W - 40).size() * 10 + 8)
                        + c.studies.size() * 11;
            }
            return h + 5;
        }
        // Family card — mirrors renderFamilyBody: header band, heroes, name overflow,
        // paid row, the reel grid, then the count lines.
        int rows = (Math.max(c.reel.size() + (c.plusN > 0 ? 1 : 0), 1) + GRID_COLS - 1) / GRID_COLS;
        int h = 5 + 13 + 36;               // top pad, header, heroes
        h += CardQueue.nameOverflow(font, c, W) * 10;
        h += DiscoveryCards.paidHeight(font, c, W);
        h += rows * GRID_CELL + 3;         // reel grid
        h += DiscoveryCards.countLines(font, c.total, W).size() * 10;
        int bottom = 5;
        return h + bottom;
    }

}
