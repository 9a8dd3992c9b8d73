package com.melvinia.screen;

import com.melvinia.client.render.GhostItems;
import com.melvinia.client.render.TextInk;
import com.melvinia.util.ModifierColorUtil;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shared visual data structures, color helpers, and particle/effect
 * update and render routines for the infusion terminal screens.
 *
 * <ul>
 *   <li>{@link BeveledButton} draws fill, edges, hover glow, sigils, and text.</li>
 *
 *   <li>{@link #lerpColor(int,int,float)} blends two ARGB colors.</li>
 *
 *   <li>{@link #updateParticles(List)}, {@link #updateEnergyLines(List)},
 *       {@link #updateEnergyOrbs(List)}, and
 *       {@link #updateShockwaveRings(List)} advance and remove effects.</li>
 *
 *   <li>The {@code drawParticle()}, {@code drawEnergyLine()},
 *       {@code drawEnergyOrb()}, and {@code drawShockwaveRing()} family
 *       render those effects.</li>
 *
 *   <li>{@link #drawGemPlaceholder(GuiGraphicsExtractor, int, int)} shows
 *       a faint emerald in an empty slot.</li>
 * </ul>
 *
 * @see BeveledButton
 */
public final class InfusionVisuals {

    /**
     * Holds only static members and is never instantiated.
     */
    private InfusionVisuals() {}

    // -------------------------------------------------------------------------
    // Layout constants
    // -------------------------------------------------------------------------

    /** Size of an item slot in pixels. */
    public static final int SLOT_SIZE = 16;

    /** X coordinate of the result area. */
    public static final int RESULT_AREA_X = 56;

    /** Width of the bonus display. */
    public static final int BONUS_DISPLAY_WIDTH = 20;

    /** Width of the affix display. */
    public static final int AFFIX_DISPLAY_WIDTH = 84;

    /** X start of the affix display. */
    public static final int AFFIX_DISPLAY_X = 56;

    /** X start of the bonus display. */
    public static final int BONUS_DISPLAY_X = 140;

    /** Y start of the affix display. */
    public static final int AFFIX_DISPLAY_Y = 5;

    /** Width of the horizontal power bar. */
    public static final int POWER_BAR_WIDTH = 102;

    /** X start of the horizontal power bar. */
    public static final int POWER_BAR_X = 37;

    /** Y start of the horizontal power bar. */
    public static final int POWER_BAR_Y = 52;

    /** Height of the horizontal power bar. */
    public static final int POWER_BAR_HEIGHT = 6;

    /** X start of the vertical taint bar. */
    public static final int TAINT_BAR_X = 164;

    /** Y start of the vertical taint bar. */
    public static final int TAINT_BAR_Y = 17;

    /** Width of the vertical taint bar. */
    public static final int TAINT_BAR_WIDTH = 6;

    /** Height of the vertical taint bar. */
    public static final int TAINT_BAR_HEIGHT = 50;

    /** Y of the command-row buttons. */
    public static final int BUTTON_Y = 60;

    /** Width of the EMPOWER and INFUSE buttons. */
    public static final int BUTTON_WIDTH = 64;

    /** Height of the command-row buttons. */
    public static final int BUTTON_HEIGHT = 12;

    /** X of the EMPOWER button. */
    public static final int EMPOWER_BUTTON_X = 20;

    /** X of the INFUSE button. */
    public static final int INFUSE_BUTTON_X = 92;

    /** Y of the level text. */
    public static final int LEVEL_TEXT_Y = 6;

    // -------------------------------------------------------------------------
    // Effect cap constants
    // -------------------------------------------------------------------------

    /** Max live sparkle-dust particles. */
    public static final int MAX_PARTICLES = 120;

    /** Max live energy flow lines. */
    public static final int MAX_ENERGY_LINES = 16;

    // -------------------------------------------------------------------------
    // Arcane color palette
    // -------------------------------------------------------------------------

    /** Deep purple, used for the power bar track. */
    public static final int COLOR_DEEP_PURPLE = 0xFF0D0221;

    /** Medium purple for gradients. */
    public static final int COLOR_MEDIUM_PURPLE = 0xFF1A0535;

    /** Arcane purple glow. */
    public static final int COLOR_ARCANE_GLOW = 0xFFBB55FF;

    /** Bright arcane cyan energy. */
    public static final int COLOR_ENERGY_CYAN = 0xFF00FFDD;

    /** Brighter cyan highlight. */
    public static final int COLOR_CYAN_BRIGHT = 0xFF00FFCC;

    /** Dim cyan. */
    public static final int COLOR_CYAN_DIM = 0xFF00B3A0;

    /** Hot magenta. */
    public static final int COLOR_MAGENTA = 0xFFFF00FF;

    /** Bright gold. */
    public static final int COLOR_GOLD_BRIGHT = 0xFFFFAA00;

    /** Taint-side dark tone. */
    public static final int COLOR_TAINT_DARK = 0xFF660011;

    /** Neutral gray for vertical bar midpoint. */
    public static final int COLOR_NEUTRAL = 0xFF2A2A35;

    /** Pure gold for vertical bar top end. */
    public static final int COLOR_PURE_GOLD = 0xFFFFCC00;

    /** Processing animation pulse color. */
    public static final int COLOR_PROCESSING = 0xFF8844FF;

    // -------------------------------------------------------------------------
    // Particle
    // -------------------------------------------------------------------------

    /**
     * One sparkle-dust particle.
     *
     * <p>Moves by its velocity, slows down, drifts down under gravity, and
     * fades and shrinks over its life.</p>
     */
    public static class Particle {
        /**
         * Positions and velocities are in screen pixels, and velocity is added once per update
         * call.
         */
        public float x, y, vx, vy;
        public int color;
        public int life, maxLife;
        public float size;

        public Particle(float x, float y, float vx, float vy, int color, int life, float size) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.color = color;
            this.life = life;
            // maxLife keeps the starting life so fades can use life / maxLife.
            this.maxLife = life;
            this.size = size;
        }
    }

    // -------------------------------------------------------------------------
    // EnergyLine
    // -------------------------------------------------------------------------

    /**
     * A faint energy line between two points that fades over its life.
     */
    public static class EnergyLine {
        public int x1, y1, x2, y2;
        public int color;
        public int life, maxLife;

        public EnergyLine(int x1, int y1, int x2, int y2, int color, int life) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.color = color;
            this.life = life;
            this.maxLife = life;
        }
    }

    // -------------------------------------------------------------------------
    // EnergyOrb — flies from source to target
    // -------------------------------------------------------------------------

    /**
     * A flying orb that moves from its start point to a target.
     *
     * <p>Progress is {@code t^2} with {@code t = 1 - life / maxLife}, so the
     * orb accelerates toward the target.</p>
     */
    public static class EnergyOrb {
        public float x, y;
        public float startX, startY;
        public float targetX, targetY;
        public int color;
        public int life, maxLife;
        public float size;

        public EnergyOrb(float x, float y, float targetX, float targetY,
                         int color, int life, float size) {
            this.x = x;
            this.y = y;
            // The start point is fixed. Updates recompute x and y from it each time, never from
            // the previous position.
            this.startX = x;
            this.startY = y;
            this.targetX = targetX;
            this.targetY = targetY;
            this.color = color;
            this.life = life;
            this.maxLife = life;
            this.size = size;
        }
    }

    // -------------------------------------------------------------------------
    // ShockwaveRing
    // -------------------------------------------------------------------------

    /**
     * A square shockwave ring.
     *
     * <p>After its delay, the radius shrinks from {@code startRadius} to zero
     * as {@code life} counts down.</p>
     */
    public static class ShockwaveRing {
        public int cx, cy; // center X, Y
        public float startRadius;
        public float currentRadius;
        public int color;
        public int life, maxLife;
        public int delay; // ticks before starting to shrink

        public ShockwaveRing(int cx, int cy, float startRadius, int delay, int color, int life) {
            this.cx = cx;
            this.cy = cy;
            this.startRadius = startRadius;
            this.currentRadius = startRadius;
            this.color = color;
            this.life = life;
            this.maxLife = life;
            this.delay = delay;
        }
    }

    // -------------------------------------------------------------------------
    // BeveledButton — shared button widget
    // -------------------------------------------------------------------------

    /**
     * A custom-drawn button.
     *
     * <p>Draws a three-band fill with beveled or flat edges, an animated hover
     * glow, and either the label text, a diamond sigil, or an info glyph.</p>
     *
     * <ul>
     *   <li>{@link Style#MAGENTA} — purple fill and bright purple border.</li>
     *
     *   <li>{@link Style#GOLD} — warm gold fill and border.</li>
     *
     *   <li>{@link Style#DESK} — brown desk-terminal tones.</li>
     * </ul>
     */
    public static class BeveledButton extends Button {

        /** Visual style determines fill and highlight colors. */
        public enum Style {
            /** Purple/magenta style. */
            MAGENTA,
            /** Gold style. */
            GOLD,
            /** Brown desk-terminal style. */
            DESK
        }

        /**
         * style only picks colors while the button is active; disabled buttons share one gray
         * palette.
         */
        private final Style style;

        // Animation state
        private float hoverAnim = 0f; // 0 = idle, 1 = hovered

        /** Scale applied to button label text (default 1.0). */
        private float textScale = 1.0f;
        /** When true, draws a flat outlined button without drop shadow or bevel. */
        private boolean flat = false;
        /** When true, draw a diamond sigil instead of text label. */
        private boolean sigil = false;
        /** When true, draw an info glyph (i) instead of text label. */
        private boolean infoSigil = false;

        /** Current label, kept in sync with {@link #setMessage(Component)}. */
        private Component label;

        /**
         * Sets the text scale for the button label.
         * Default is 1.0 (full size).
         *
         * @param scale scale factor for text rendering
         */
        public void setTextScale(float scale) {
            this.textScale = scale;
        }

        /**
         * Toggles the flat look: full border outline, no drop shadow and no bevel.
         *
         * @param flat true for flat look, false for standard beveled look
         */
        public void setFlat(boolean flat) {
            this.flat = flat;
        }

        /**
         * Draws a diamond sigil instead of text.
         *
         * @param sigil true to draw the sigil, false for text
         */
        public void setSigil(boolean sigil) {
            this.sigil = sigil;
        }

        /**
         * Draws an info glyph (i) in the text color instead of text.
         * Ignored when the sigil is enabled.
         *
         * @param infoSigil true to draw information glyph
         */
        public void setInfoSigil(boolean infoSigil) {
            this.infoSigil = infoSigil;
        }

        /**
         * Draws an "i" glyph from two filled rectangles, centered in the button.
         */
        private static void drawInfo(GuiGraphicsExtractor g, int x, int y,
                                     int w, int h, int color) {
            // The dot is a single pixel on row cy-4 and the stem covers rows cy-1 to cy+3, leaving
            // two empty rows between them.
            int cx = x + w / 2;
            int cy = y + h / 2;
            // Dot
            g.fill(cx, cy - 4, cx + 1, cy - 3, color);
            // Stem
            g.fill(cx, cy - 1, cx + 1, cy + 4, color);
        }

        /**
         * Draws a filled diamond sigil as a stack of horizontal scanlines,
         * centered in the button. Used when {@link #sigil} is true.
         */
        private static void drawSigil(GuiGraphicsExtractor g, int x, int y,
                                      int w, int h, int color) {
            int cx = x + w / 2;
            int cy = y + h / 2;
            // r is the diamond's half-height. min(w, h) 12 gives r 4: nine scanlines, the middle
            // one 9 pixels wide. When min(w, h) is below 4, r is negative, the loop never runs and
            // nothing is drawn.
            int r = Math.min(w, h) / 2 - 2;
            for (int dy = -r; dy <= r; dy++) {
                int halfW = r - Math.abs(dy);
                // The right edge is exclusive, hence the +1, so each row spans 2 * halfW + 1
                // pixels and stays symmetric about cx.
                g.fill(cx - halfW, cy + dy, cx + halfW + 1, cy + dy + 1, color);
            }
        }

        /**
         * Creates a beveled button with the given position, size, label, action, and style.
         *
         * @param x     left edge
         * @param y     top edge
         * @param w     width
         * @param h     height
         * @param label button label
         * @param onPress action on press
         * @param style color style
         */
        public BeveledButton(int x, int y, int w, int h, Component label,
                             OnPress onPress, Style style) {
            super(x, y, w, h, label, onPress, Button.DEFAULT_NARRATION);
            this.style = style;
            this.label = label;
        }

        @Override
        public void setMessage(Component message) {
            // label is what gets drawn, so this override keeps it equal to the message after every
            // change.
            super.setMessage(message);
            this.label = message;
        }

        /**
         * Order matters because each fill paints over the earlier ones: shadow, hover glow, fill,
         * edges, inner highlight, then the label or glyph.
         */
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                final float partialTick) {
            // Update hover animation
            if (this.isHovered() && active) {
                // hoverAnim steps by partialTick per call, rising at 0.5 and falling at 0.4. With
                // partialTick 1 it is full after two calls and gone after three. Disabled buttons
                // always fade out.
                hoverAnim = Math.min(1f, hoverAnim + partialTick * 0.5f);
            } else {
                hoverAnim = Math.max(0f, hoverAnim - partialTick * 0.4f);
            }

            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();

            // Colors
            int fillTop, fillBottom;
            int edgeTop, edgeBottom;
            int textColor;

            // The disabled palette ignores both style and hoverAnim.
            if (!active) {
                // Disabled state: muted, ghostly
                fillTop = 0xFF252525;
                fillBottom = 0xFF151515;
                edgeTop = 0xFF353535;
                edgeBottom = 0xFF080808;
                textColor = 0xFF505050;
            } else if (style == Style.MAGENTA) {
                // Magenta crystal style
                int fillTopBase = 0xFF3A1850;
                int fillTopHover = 0xFF5A2870;
                fillTop = lerpColor(fillTopBase, fillTopHover, hoverAnim);

                int fillBottomBase = 0xFF200A30;
                int fillBottomHover = 0xFF301545;
                fillBottom = lerpColor(fillBottomBase, fillBottomHover, hoverAnim);

                int edgeTopBase = 0xFF9030AA;
                int edgeTopHover = 0xFFBB55DD;
                edgeTop = lerpColor(edgeTopBase, edgeTopHover, hoverAnim);

                edgeBottom = lerpColor(0xFF150618, 0xFF200A25, hoverAnim);

                int textBase = 0xFFBB77CC;
                int textHover = 0xFFFFFFFF;
                textColor = lerpColor(textBase, textHover, hoverAnim);
            } else if (style == Style.DESK) {
                // Desk terminal — brown tones
                int fillTopBase = 0xFF5A4430;
                int fillTopHover = 0xFF6E543A;
                fillTop = lerpColor(fillTopBase, fillTopHover, hoverAnim);

                int fillBottomBase = 0xFF34260F;
                int fillBottomHover = 0xFF44321A;
                fillBottom = lerpColor(fillBottomBase, fillBottomHover, hoverAnim);

                int edgeTopBase = 0xFF8A6B42;
                int edgeTopHover = 0xFFB58F5A;
                edgeTop = lerpColor(edgeTopBase, edgeTopHover, hoverAnim);

                // DESK keeps a fixed bottom edge while its other colors follow hover.
                edgeBottom = 0xFF120B06;

                int textBase = 0xFFE8DCC0;
                int textHover = 0xFFFFFFFF;
                textColor = lerpColor(textBase, textHover, hoverAnim);
            } else {
                // Gold style
                int fillTopBase = 0xFF4A3A15;
                int fillTopHover = 0xFF6A5525;
                fillTop = lerpColor(fillTopBase, fillTopHover, hoverAnim);

                int fillBottomBase = 0xFF2A2008;
                int fillBottomHover = 0xFF3A3012;
                fillBottom = lerpColor(fillBottomBase, fillBottomHover, hoverAnim);

                int edgeTopBase = 0xFFAA8830;
                int edgeTopHover = 0xFFDDBB55;
                edgeTop = lerpColor(edgeTopBase, edgeTopHover, hoverAnim);

                int edgeBottomBase = 0xFF181005;
                int edgeBottomHover = 0xFF25180A;
                edgeBottom = lerpColor(edgeBottomBase, edgeBottomHover, hoverAnim);

                int textBase = 0xFFCCAA55;
                int textHover = 0xFFFFFFFF;
                textColor = lerpColor(textBase, textHover, hoverAnim);
            }

            // -------------------
            // Drawing
            // -------------------

            // Drop shadow (only in normal/beveled mode — skipped when flat).
            if (!flat) {
                // Offset one pixel right and down and drawn first, so the button covers all of it
                // except that outer pixel.
                g.fill(x + 1, y + 1, x + w + 1, y + h + 1, 0x50000000);
            }
            // Outer glow on hover
            if (hoverAnim > 0 && active) {
                int glowColor;
                if (style == Style.MAGENTA) {
                    glowColor = 0xDD44FF;
                } else if (style == Style.DESK) {
                    glowColor = 0xAA3377;
                } else {
                    glowColor = 0xFFCC00;
                }
                // glowColor holds RGB only, so the alpha is ORed into the top byte. It peaks at 25
                // of 255.
                int glowAlpha = (int)(25f * hoverAnim);
                // Drawn before the fill, so only the one-pixel ring outside the button stays
                // visible.
                g.fill(x - 1, y - 1, x + w + 1, y + h + 1,
                        (glowAlpha << 24) | glowColor);
            }

            // Three-band button fill
            int midFill = lerpColor(fillTop, fillBottom, 0.5f);
            // Each band ends one row past the next band's start, so integer thirds leave no gap. h
            // 10 gives rows 0-3, 3-6 and 6-9, and the later band paints the shared row.
            g.fill(x, y, x + w, y + h / 3 + 1, fillTop);
            g.fill(x, y + h / 3, x + w, y + 2*h/3 + 1, midFill);
            g.fill(x, y + 2*h/3, x + w, y + h, fillBottom);

            // Edges
            if (flat) {
                // Flat: full border outline in the top edge color
                g.fill(x, y, x + w, y + 1, edgeTop);
                // In flat mode all four sides use edgeTop; edgeBottom is unused here.
                g.fill(x, y + h - 1, x + w, y + h, edgeTop);
                g.fill(x, y, x + 1, y + h, edgeTop);
                g.fill(x + w- 1, y, x + w, y + h, edgeTop);
                // Faint inner highlight and shadow lines
                g.fill(x + 2, y + 1, x + w - 2, y + 2, 0x60FFFFFF);
                g.fill(x + 2, y + h - 2, x + w - 2, y + h - 1, 0x45000000);
            } else {
                // Top and left bevel (highlight)
                g.fill(x, y, x + w, y + 1, edgeTop);
                // Side edges are blended 40% toward the fill, so they look softer than the top and
                // bottom lines.
                g.fill(x, y, x + 1, y + h, lerpColor(edgeTop, fillTop, 0.4f));

                // Bottom and right bevel (shadow)
                g.fill(x, y + h - 1, x + w, y + h, edgeBottom);
                g.fill(x + w - 1, y, x + w, y + h, lerpColor(edgeBottom, fillBottom, 0.4f));
            }

            // Inner highlight (top edge, glossy effect) — beveled mode only
            if (active && !flat) {
                // Alpha runs from 30 when idle to 50 when fully hovered.
                int innerHighlightAlpha = (int)(30 + 20 * hoverAnim);
                g.fill(x + 2, y + 1, x + w - 2, y + 2, (innerHighlightAlpha << 24) | 0xFFFFFF);
            }

            // Sigil button: draw a diamond instead of text.
            if (sigil) {
                drawSigil(g, x, y, w, h, textColor);
            } else if (infoSigil) {
                drawInfo(g, x, y, w, h, textColor);
            } else {
                // Center the text (with textScale support)
                Minecraft mc = Minecraft.getInstance();
                int textWidth = mc.font.width(label);
                float scaledWidth = textWidth * textScale;
                float textX = x + w / 2f;
                // Centers an 8-pixel-tall line; h 12 gives an offset of 2.
                float textY = y + (h - 8) / 2f;
                String labelText = label.getString();

                if (textScale != 1f) {
                    // scaledWidth is the drawn width, so the left edge sits half of it left of
                    // center. Width 40 at scale 0.5 starts 10 pixels left of center.
                    float tx = textX - scaledWidth / 2f;
                    // pushMatrix and popMatrix must stay paired, or the shift and scale carry over
                    // into whatever is drawn after the button.
                    g.pose().pushMatrix();
                    g.pose().translate(tx, textY);
                    g.pose().scale(textScale, textScale);
                    // These coordinates are in the translated, scaled space, so the black copy at
                    // (1,1) is a drop shadow whose offset shrinks with textScale. The shadow flag
                    // stays false because the shadow is drawn by hand.
                    g.text(mc.font, labelText, 1, 1, 0xFF000000, false);
                    g.text(mc.font, label, 0, 0, TextInk.opaque(textColor), false);
                    g.pose().popMatrix();
                } else {
                    // With integer division the text sits half a pixel left of center when w -
                    // textWidth is odd.
                    int textX2 = x + (w - textWidth) / 2;
                    int textY2 = (int) textY;
                    g.text(mc.font, labelText, textX2 + 1, textY2 + 1, 0xFF000000, false);
                    g.text(mc.font, label, textX2, textY2, TextInk.opaque(textColor), false);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Shared helpers
    // -------------------------------------------------------------------------

    public static int lerpColor(int c1, int c2, float t) {
        // Delegates to ModifierColorUtil; the button palette and the taint gradient both blend
        // through here.
        return ModifierColorUtil.lerpColor(c1, c2, t);
    }

    public static void updateParticles(List<Particle> particles) {
        // Walks backwards so remove(i) only shifts elements already visited; walking forwards
        // would skip the element after each removal.
        for (int i = particles.size() - 1; i >= 0; i--) {
            final Particle p = particles.get(i);
            // Life drops before the move, so a particle made with life 1 moves once and is removed
            // in the same call. Drawing divides by maxLife, so life must start positive.
            p.life--;
            p.x += p.vx;
            p.y += p.vy;
            // Damping comes before gravity, so this tick's 0.012 is not damped until the next
            // call. A speed of 1 falls to about 0.66 after 10 calls.
            p.vx *= 0.96f;
            p.vy *= 0.96f;
            p.vy += 0.012f; // gravity
            if (p.life <= 0) {
                particles.remove(i);
            }
        }
    }

    public static void updateEnergyLines(List<EnergyLine> energyLines) {
        for (int i = energyLines.size() - 1; i >= 0; i--) {
            EnergyLine line = energyLines.get(i);
            line.life--;
            // Lines never move; only their life counts down.
            if (line.life <= 0) {
                energyLines.remove(i);
            }
        }
    }

    public static void updateEnergyOrbs(List<EnergyOrb> orbs) {
        for (int i = orbs.size() - 1; i >= 0; i--) {
            EnergyOrb orb = orbs.get(i);
            orb.life--;
            // Ease toward target
            float t = 1f - (float) orb.life / orb.maxLife;
            float eased = t * t;
            orb.x = orb.startX + (orb.targetX - orb.startX) * eased;
            orb.y = orb.startY + (orb.targetY - orb.startY) * eased;
            if (orb.life <= 0) {
                orbs.remove(i);
            }
        }
    }

    public static void updateShockwaveRings(List<ShockwaveRing> rings) {
        for (int i = rings.size() - 1; i >= 0; i--) {
            ShockwaveRing ring = rings.get(i);
            // While delayed, life and radius stay untouched, so a ring with delay d is removed
            // only after d + maxLife calls.
            if (ring.delay > 0) {
                ring.delay--;
                continue;
            }
            ring.life--;
            // This makes currentRadius equal startRadius * life / maxLife. startRadius 20 with
            // maxLife 10 gives 18 after the first active call and 0 on the last.
            float progress = 1f - (float) ring.life / ring.maxLife;
            ring.currentRadius = ring.startRadius * (1f - progress);
            if (ring.life <= 0) {
                rings.remove(i);
            }
        }
    }

    public static void drawParticle(GuiGraphicsExtractor g, Particle p) {
        float alphaF = (float) p.life / p.maxLife;
        // Alpha falls with the square of the remaining life, so halfway gives 255 * 0.25 = 63.
        // Size shrinks only linearly.
        int alpha = (int)(255 * alphaF * alphaF);
        int size = Math.max(1, (int)(p.size * alphaF));
        // The square is 2 * halfS wide, so odd sizes round down: size 5 gives a 4-pixel square.
        int halfS = size / 2;
        g.fill((int)p.x - halfS, (int)p.y - halfS, (int)p.x + halfS, (int)p.y + halfS,
                (alpha << 24) | (p.color & 0x00FFFFFF));
    }

    public static void drawEnergyLine(GuiGraphicsExtractor g, EnergyLine line) {
        float alphaF = (float) line.life / line.maxLife;
        // Lines never go above alpha 180, even at full life.
        int alpha = (int)(180 * alphaF);
        // One 2x2 dot per two pixels along the longer axis, at least one. A line 40 across and 10
        // down gets 20 touching dots. The last dot is at step segments - 1, so (x2, y2) itself is
        // never drawn.
        int segments = Math.max(1, Math.max(Math.abs(line.x2 - line.x1),
                Math.abs(line.y2 - line.y1)) / 2);
        float dx = (line.x2 - line.x1) / (float) segments;
        float dy = (line.y2 - line.y1) / (float) segments;
        for (int i = 0; i < segments; i++) {
            int sx = line.x1 + (int)(dx * i);
            int sy = line.y1 + (int)(dy * i);
            g.fill(sx, sy, sx + 2, sy + 2,
                    (alpha << 24) | (line.color & 0x00FFFFFF));
        }
    }

    public static void drawEnergyOrb(GuiGraphicsExtractor g, EnergyOrb orb) {
        float alphaF = (float) orb.life / orb.maxLife;
        int alpha = (int)(255 * alphaF);
        int color = (alpha << 24) | (orb.color & 0x00FFFFFF);
        // Inner glow (bright core + dimmer surround)
        int coreSize = (int)(orb.size * (0.5f + 0.5f * alphaF)) / 2;
        int glowColor = ((alpha / 3) << 24) | (orb.color & 0x00FFFFFF);
        // Outer glow
        g.fill((int)orb.x - coreSize - 2, (int)orb.y - coreSize - 2,
                (int)orb.x + coreSize + 2, (int)orb.y + coreSize + 2, glowColor);
        // Core
        g.fill((int)orb.x - coreSize, (int)orb.y - coreSize,
                (int)orb.x + coreSize, (int)orb.y + coreSize, color);
    }

    public static void drawShockwaveRing(GuiGraphicsExtractor g, ShockwaveRing ring) {
        // Delayed rings are hidden rather than drawn, even though currentRadius already holds
        // startRadius.
        if (ring.delay > 0) return; // not yet started
        float alphaF = (float) ring.life / ring.maxLife;
        int alpha = (int)(200 * alphaF);
        int color = (alpha << 24) | (ring.color & 0x00FFFFFF);
        int r = (int)ring.currentRadius;
        // A radius that truncates below 1 draws nothing.
        if (r <= 0) return;
        // Draw the ring as four short marks on the axes
        int thick = 2;
        // Left
        g.fill(ring.cx - r, ring.cy - thick/2, ring.cx - r + thick, ring.cy + thick/2, color);
        // Right
        g.fill(ring.cx + r - thick, ring.cy - thick/2, ring.cx + r, ring.cy + thick/2, color);
        // Top
        g.fill(ring.cx - thick/2, ring.cy - r, ring.cx + thick/2, ring.cy - r + thick, color);
        // Bottom
        g.fill(ring.cx - thick/2, ring.cy + r - thick, ring.cx + thick/2, ring.cy + r, color);
        // Diagonal accent dots
        int cd = (int)(r * 0.707f);
        int dottedColor = color;
        // Each dot is 2x2 around (±cd, ±cd). cd is r times about 1/√2, which puts the dots on the
        // diagonals of a circle of radius r; r 10 gives cd 7.
        g.fill(ring.cx + cd - 1, ring.cy - cd - 1, ring.cx + cd + 1, ring.cy - cd + 1, dottedColor);
        g.fill(ring.cx - cd - 1, ring.cy - cd - 1, ring.cx - cd + 1, ring.cy - cd + 1, dottedColor);
        g.fill(ring.cx + cd - 1, ring.cy + cd - 1, ring.cx + cd + 1, ring.cy + cd + 1, dottedColor);
        g.fill(ring.cx - cd - 1, ring.cy + cd - 1, ring.cx - cd + 1, ring.cy + cd + 1, dottedColor);
    }

    // -------------------------------------------------------------------------
    // Vanilla background + slots
    // -------------------------------------------------------------------------

    /**
     * Draws a vanilla-style beveled panel with the two modifier slots and
     * the player inventory and hotbar slots.
     */
    public static void drawVanillaBackground(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        int bgColor = 0xFFC6C6C6;
        int darkBorder = 0xFF373737;
        int lightBorder = 0xFFFFFFFF;

        // Main background
        g.fill(x, y, x + w, y + h, bgColor);

        // Highlight (top-left)
        g.fill(x, y, x + w, y + 1, lightBorder);
        // This is a two-pixel bevel: the inner highlight row and column are inset and stop one
        // pixel short of the far edge.
        g.fill(x, y + 1, x + w - 1, y + 2, lightBorder);
        g.fill(x, y, x + 1, y + h, lightBorder);
        g.fill(x + 1, y, x + 2, y + h - 1, lightBorder);

        // Shadow (bottom-right)
        g.fill(x, y + h - 1, x + w, y + h, darkBorder);
        // Shadow lines are drawn after the highlight, so they win at the top-right and bottom-left
        // corners.
        g.fill(x + 1, y + h - 2, x + w, y + h - 1, darkBorder);
        g.fill(x + w - 1, y, x + w, y + h, darkBorder);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h, darkBorder);

        // Modifier section slots
        drawSlotBackground(g, x + 9, y + 23);
        drawSlotBackground(g, x + 33, y + 23);

        // Player inventory slots (simplified)
        int hotbarY = y + 141;
        // Slots repeat every 18 pixels. The three inventory rows end at y+137, leaving a 4-pixel
        // gap above the hotbar at y+141.
        int invY = y + 83;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                drawSlotBackground(g, x + 7 + col * 18, invY + row * 18);
            }
        }

        for (int col = 0; col < 9; col++) {
            drawSlotBackground(g, x + 7 + col * 18, hotbarY);
        }
    }

    /**
     * Draws a vanilla-style inventory slot background with beveled edges.
     */
    public static void drawSlotBackground(GuiGraphicsExtractor g, int x, int y) {
        int size = 18;
        int bgColor = 0xFF8B8B8B;
        int darkBevel = 0xFF373737;
        int lightBevel = 0xFFFFFFFF;

        // Base fill
        g.fill(x, y, x + size, y + size, bgColor);

        // Shadow (top-left, dark)
        g.fill(x, y, x + size, y + 1, darkBevel);
        // Dark on the top-left and light on the bottom-right, the reverse of the panel, so slots
        // look sunken.
        g.fill(x, y, x + 1, y + size, darkBevel);

        // Highlight (bottom-right, light)
        g.fill(x, y + size - 1, x + size, y + size, lightBevel);
        // Light lines are drawn last, so the top-right and bottom-left corner pixels end up light.
        g.fill(x + size - 1, y, x + size, y + size, lightBevel);
    }

    // -------------------------------------------------------------------------
    // Slot effects
    // -------------------------------------------------------------------------

    /** Emerald item shown as the empty-slot placeholder. */
    private static final ItemStack PLACEHOLDER_GEM = new ItemStack(Items.EMERALD);

    /**
     * Draws a faint ghost emerald in an empty slot.
     */
    public static void drawGemPlaceholder(GuiGraphicsExtractor g, int slotX, int slotY) {
        // One shared stack serves every call.
        GhostItems.draw(g, PLACEHOLDER_GEM, slotX, slotY,
                0.15F, 0.1F, 0.15F, 0.15F);
    }

    /**
     * Draws a pulsing 1px outline in the given color around an occupied slot.
     */
    public static void drawSlotEdgeGlow(GuiGraphicsExtractor g, int slotX, int slotY,
                                         boolean occupied, int glowColor, float pulseTime) {
        if (!occupied) return;
        // t swings from 0 to 1, so alpha swings from 0 to 120, one full pulse about every 2.5
        // units of pulseTime.
        float t = (float) (0.5 + 0.5 * Math.sin(pulseTime * 2.5f));
        int alpha = (int)(120 * t); // 0-120 range
        // The outline sits one pixel outside the 16-pixel item area, and its four corner pixels
        // stay empty.
        int color = (alpha << 24) | (glowColor & 0x00FFFFFF);
        // Top edge
        g.fill(slotX, slotY - 1, slotX + 16, slotY, color);
        // Bottom edge
        g.fill(slotX, slotY + 16, slotX + 16, slotY + 16 + 1, color);
        // Left edge
        g.fill(slotX - 1, slotY, slotX, slotY + 16, color);
        // Right edge
        g.fill(slotX + 16, slotY, slotX + 16 + 1, slotY + 16, color);
    }

    /**
     * Draws a processing overlay on a slot: pulsing purple border + corner sparkles.
     */
    public static void drawProcessingEffect(GuiGraphicsExtractor g, int cx, int y, float time) {
        // Pulsing border
        float pulse = (float) (0.5 + 0.5 * Math.sin(time * 5.0f));
        int borderAlpha = (int)(60 + 40 * pulse);
        // The next fill covers the whole 18x18 area including the slot, so the slot is tinted at
        // alpha 60 to 100, not just framed.
        int borderColor = (borderAlpha << 24) | 0x8844FF;
        // 1px border around slot
        g.fill(cx - 1, y - 1, cx + 16 + 1, y + 16 + 1, borderColor);

        // Corner sparkles
        float sparkPhase = time * 2.5f;
        for (int i = 0; i < 4; i++) {
            // The sparkles are a quarter turn apart in phase, so they never peak together.
            float angle = sparkPhase + i * (float)(Math.PI / 2);
            // Even i goes left and odd i right; i below 2 goes above and the rest below, so the
            // four sparkles take the four corners just outside the slot.
            int sx = cx + ((i % 2 == 0) ? -2 : 17);
            int sy = y + ((i < 2) ? -2 : 17);
            // The int cast truncates toward zero, so sizes run from 1 to 5 and alpha from 70 to
            // 230.
            int sparkSize = 3 + (int)(2 * Math.sin(angle));
            int alpha = (int)(150 + 80 * Math.sin(angle));
            int sparkColor = (alpha << 24) | 0x00FFCC;
            g.fill(sx, sy, sx + sparkSize, sy + sparkSize, sparkColor);
        }
    }

    /**
     * Draws an aura pulse of three staggered rings around a slot.
     *
     * @param g      graphics
     * @param slotX  slot left X
     * @param slotY  slot top Y
     * @param pulseT pulse strength; nothing is drawn when not positive
     */
    public static void drawItemAuraPulse(GuiGraphicsExtractor g,
                                          int slotX, int slotY, float pulseT) {
        // pulseT has no upper clamp. At 1 the first ring reaches radius 8, the slot's half-width,
        // at alpha 120.
        if (pulseT <= 0f) return;
        int cx = slotX + 8;
        int cy = slotY + 8;
        // 3 staggered rings with decreasing alpha
        for (int ring = 0; ring < 3; ring++) {
            // Rings start 0.3 apart in pulseT, and each ring's radius shrinks from 28 toward 8 as
            // its t grows. pulseT 0.5 gives ring 0 at radius 18 with alpha 60, ring 1 at radius 24
            // with alpha 24, and no ring 2.
            float delay = ring * 0.3f;
            float t = pulseT - delay;
            if (t <= 0) continue;
            int r = (int)(8 + (1f - t) * 20);
            int alpha = (int)(120 * t);
            int auraColor = (alpha << 24) | 0x00FFCC;
            // Draw ring as four edge bars
            g.fill(cx - r, cy - 1, cx - r + 2, cy + 1, auraColor); // left
            g.fill(cx + r - 2, cy - 1, cx + r, cy + 1, auraColor); // right
            g.fill(cx - 1, cy - r, cx + 1, cy - r + 2, auraColor); // top
            g.fill(cx - 1, cy + r - 2, cx + 1, cy + r, auraColor); // bottom
        }
        // Flash over the slot
        int flashAlpha = (int)(80 * pulseT);
        // The flash covers the slot plus two pixels on each side, at alpha 80 * pulseT.
        g.fill(slotX - 2, slotY - 2, slotX + 16 + 2, slotY + 16 + 2,
                (flashAlpha << 24) | 0x00FFCC);
    }

    // -------------------------------------------------------------------------
    // Horizontal power bar
    // -------------------------------------------------------------------------

    /**
     * Renders the horizontal power bar.
     *
     * @param g             graphics context
     * @param x             bar left X
     * @param y             bar top Y
     * @param progress      0.0–1.0 filled progress
     * @param previousProg  progress before the latest change
     * @param targetProg    progress after the latest change
     * @param fadeT         0.0–1.0 fade of the change highlight; none at 1.0
     * @param levelFlash    true for flash effect at level boundary
     * @param previewProg   progress preview drawn beyond the fill
     * @param gemTime       animation time
     */
    public static void drawPowerBar(GuiGraphicsExtractor g,
                                     int x, int y, float progress, float previousProg,
                                     float targetProg, float fadeT, boolean levelFlash,
                                     float previewProg, float gemTime) {
        final int w = POWER_BAR_WIDTH;
        final int h = POWER_BAR_HEIGHT;

        // Background track — deep purple (void)
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        // The black one-pixel frame comes first, and the track covers its inside.
        g.fill(x, y, x + w, y + h, COLOR_DEEP_PURPLE);

        // Level flash glow at level boundary
        if (levelFlash) {
            // Alpha pulses between 40 and 70. The flash is drawn over the track but under the
            // fill, and it also tints the 2-pixel margin.
            int flashAlpha = (int)(40 + 30 * (float)(0.5 + 0.5 * Math.sin(gemTime * 3f)));
            g.fill(x - 2, y - 2, x + w + 2, y + h + 2,
                    (flashAlpha << 24) | 0x00FFCC);
        }

        float top = y;
        float bottom = y + h;
        // Only the fill width is clamped to 0..1. previousProg and previewProg below are capped at
        // 1 but have no lower clamp.
        float fillRight = x + w * Math.max(0f, Math.min(1f, progress));

        // Ghost trail of lost progress
        if (targetProg < previousProg && fadeT < 1f) {
            // Lost progress is drawn from the new fill edge back to the old one and fades out as
            // fadeT nears 1.
            RaceInk.quad(g, fillRight, top, x + w * Math.min(1f, previousProg), bottom,
                    RaceInk.argb(0.75f * (1f - fadeT), 0x7FFFE8),
                    RaceInk.argb(0.3f * (1f - fadeT), 0x7FFFE8));
        }

        // Skips the fill and all its highlights when it is under a twentieth of a pixel wide.
        if (fillRight - x > 0.05f) {
            // Purple → cyan fill
            RaceInk.quad(g, x, top, fillRight, bottom, COLOR_MEDIUM_PURPLE, COLOR_CYAN_BRIGHT);

            // Moving shimmer along the top edge
            float shimmerX = x + gemTime * 0.2f % 1.0f * (fillRight - x);
            // The 4-pixel shimmer is skipped whenever it would run past the end of the fill.
            if (shimmerX < fillRight - 4f) {
                RaceInk.rect(g, shimmerX, top, shimmerX + 4f, top + 1f, 0x50FFFFFF);
            }
            RaceInk.rect(g, x, top, fillRight, top + 1f, 0x30FFFFFF);

            // Highlight of newly gained progress
            if (targetProg > previousProg && fadeT < 1f) {
                // Gained progress is lit from the old edge up to the current fill edge and fades
                // with fadeT.
                RaceInk.rect(g, x + w * Math.max(0f, previousProg), top, fillRight, bottom,
                        RaceInk.argb(0.35f * (1f - fadeT), 0xFFFFFF));
            }

            // Leading-edge highlight
            if (fillRight - x >= 2f) {
                RaceInk.rect(g, fillRight - 1f, top, fillRight, bottom, RaceInk.argb(0.8f, 0xB8FFF2));
            }
        }

        // Pulsing preview of upcoming progress
        if (previewProg > progress) {
            // pulse swings from 0.1 to 0.7, and the 180/255 scale means the preview peaks near
            // alpha 0.49.
            float pulse = (float) (0.4f + 0.3f * Math.sin(gemTime * 4.0f));
            RaceInk.rect(g, fillRight, top, x + w * Math.min(1f, previewProg), bottom,
                    RaceInk.argb(pulse * 180f / 255f, COLOR_MAGENTA));
        }
    }

    // -------------------------------------------------------------------------
    // Vertical taint meter
    // -------------------------------------------------------------------------

    /**
     * Renders the vertical taint meter: a gradient from gold (top) through
     * neutral gray to dark taint (bottom), with a pulsing marker.
     *
     * <p>Zero sits at the middle. Positive values move the marker down toward
     * the dark end, negative values move it up toward the gold end.</p>
     *
     * @param g         graphics context
     * @param x         meter left X
     * @param y         meter top Y
     * @param taint     current taint value (-100 to +100 maps onto the bar)
     * @param gemTime   animation time
     */
    public static void drawVerticalTaintBar(GuiGraphicsExtractor g,
                                             int x, int y, int taint, float gemTime) {
        final int w = TAINT_BAR_WIDTH;
        final int h = TAINT_BAR_HEIGHT;

        // Background track — deep, neutral base
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF0A0A0F);

        // Draw colored gradient: top = gold, middle = neutral gray,
        // bottom = taint dark.
        int halfH = h / 2;
        for (int row = 0; row < h; row++) {
            int color;
            if (row < halfH) {
                // Top half: gold → neutral gray
                float t = (float) row / halfH;
                // Smoothstep eases the color near both ends and the middle. halfH is 25, so row 25
                // is exactly COLOR_NEUTRAL.
                t = t * t * (3 - 2 * t); // smooth
                color = lerpColor(COLOR_PURE_GOLD, COLOR_NEUTRAL, t);
            } else {
                // Bottom half: neutral gray → taint dark
                float t = (float)(row - halfH) / halfH;
                t = t * t * (3 - 2 * t);
                color = lerpColor(COLOR_NEUTRAL, COLOR_TAINT_DARK, t);
            }
            g.fill(x, y + row, x + w, y + row + 1, color);
        }

        // Faint highlight along the left edge
        g.fill(x, y, x + 1, y + h, 0x15FFFFFF);

        // Position marker — moves along the bar based on taint value
        // Maps -100..+100 from the top to the bottom, clamped inside the bar
        int markerY;
        if (taint >= 0) {
            // Positive taint moves the marker down from the midpoint and negative taint moves it
            // up. The branches mirror each other, so the cast truncates toward the middle on both
            // sides.
            markerY = y + halfH + (int)((taint / 100f) * halfH);
        } else {
            markerY = y + halfH - (int)((Math.abs(taint) / 100f) * halfH);
        }
        // Clamps markerY to y+1..y+h-3 for any taint, including values beyond ±100. With h 50,
        // taint 50 gives y+37, and taint 100 is pulled back from y+50 to y+47.
        markerY = Math.max(y + 1, Math.min(y + h - 3, markerY));

        // Pulsing marker (wider than bar for visibility)
        float markerPulse = (float)(0.5 + 0.5 * Math.sin(gemTime * 2.5f));
        int markerAlpha = (int)(40 + 30 * markerPulse);
        // Only the sign picks the color; the size of the taint shows through position alone.
        int markerColor = taint > 0 ? (markerAlpha << 24) | 0xCC1133 : // positive: red
                          taint < 0 ? (markerAlpha << 24) | 0xFFCC00 : // negative: amber
                                      (markerAlpha << 24) | 0xFFFFFF; // zero: white

        // Marker bar (horizontal marker across vertical bar)
        g.fill(x - 2, markerY - 2, x + w + 2, markerY + 4, markerColor);

        // Center bright line
        int centerColor = taint > 0 ? 0xFFFFAAAA :   // positive: light red
                           taint < 0 ? 0xFFFFFFCC : // negative: light yellow
                                       0xFFFFFFFF;              // zero: white
        // A solid 2-pixel line inside the 6-pixel marker band, one pixel wider than the bar on
        // each side.
        g.fill(x - 1, markerY, x + w + 1, markerY + 2, centerColor);
        // Center cross accent
        g.fill((x + w / 2) - 1, markerY, (x + w / 2) + 1, markerY + 2, 0xFFFFFFFF);
    }
}
