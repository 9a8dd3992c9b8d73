package com.melvinia.client;

import com.melvinia.reveal.Clarity;
import com.melvinia.reveal.RevealingItem;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Client-side state of the raised sunstone used by the reveal effect.
 *
 * <p>Tracks how far the item is raised ({@code milk}, 1 = lowered, 0 = fully raised), how
 * strongly the player is staring at the sun, and the screen rectangle the window was last
 * drawn in, so the parchment can be cut around it.
 */
public final class RevealRaise {
    public static final float MILK_HELD = 0.55F;
    public static final float MILK_OPEN = 0.0F;
    public static final int GLOW_R = 255;
    public static final int GLOW_G = 214;
    public static final int GLOW_B = 150;
    public static final float GLOW_CENTER = 0.06F;
    public static final float GLOW_RIM = 0.6F;
    public static final float OPEN_TICKS = 5.0F;
    public static final float CLOSE_TICKS = 8.0F;

    private RevealRaise() {}

    // =========================================================================
    // Resources
    // =========================================================================

    // Basic: frame, window and sides sheet.
    public static final Identifier FRAME_SUNSTONE = Identifier.fromNamespaceAndPath("melvinia", "textures/item/sunstone_frame.png");
    public static final Identifier WINDOW_SUNSTONE = Identifier.fromNamespaceAndPath("melvinia", "textures/item/sunstone_window.png");
    // Powered: its own frame on the same window, with its own sides sheet.
    public static final Identifier FRAME_POWERED = Identifier.fromNamespaceAndPath("melvinia", "textures/item/powered_sunstone_frame.png");
    public static final Identifier WINDOW_POWERED = Identifier.fromNamespaceAndPath("melvinia", "textures/item/sunstone_window.png");

    public static final Identifier SIDES_SUNSTONE = Identifier.fromNamespaceAndPath("melvinia", "textures/item/sunstone_sides.png");
    public static final Identifier SIDES_POWERED = Identifier.fromNamespaceAndPath("melvinia", "textures/item/powered_sunstone_sides.png");

    // =========================================================================
    // Where the item sits at rest

    public static final float REST_X = 0.16F;
    public static final float REST_Y = -0.18F;
    public static final float REST_SHARE = 0.75F;

    // =========================================================================
    // At the eye: the reveal composition

    public static final float EYE_X = 0.0F;
    public static final float EYE_Y = 0.0F;
    public static final float EYE_SHARE = 1.4F;

    public static final float REST_YAW = 10.0F;
    public static final float REST_PITCH = 6.0F;

    // =========================================================================
    // The plate, in model pixels

    public static final float PLATE_W = 32;
    public static final float PLATE_H = 21.7F;
    public static final float THICK = 3.2F;

    public static final float[][] OUTLINE = {
            { 3.7F, 5.55F }, { 31.1F, 5.15F }, { 32, 6.95F }, { 32, 16.15F }, { 28.4F, 26.85F }, { 4.5F, 26.55F }, { 0, 16.75F },
    };
    /**
     * The outline is listed so the interior lies on the positive side of each edge in y-down model
     * pixels. windowDepth depends on this order, and reversing it flips the sign.
     */
    public static final float[][] WINDOW = {
            { 6.28F, 9.06F }, { 28.45F, 8.74F }, { 28.45F, 15.57F }, { 25.86F, 23.27F }, { 6.79F, 23.03F }, { 3.81F, 16.54F },
    };

    public static final float WIN_L = 3.209F;
    public static final float WIN_T = 8.139F;
    public static final float WIN_R = 29.050F;
    public static final float WIN_B = 23.868F;
    public static final float WIN_DEPTH = 6.998F;

    public static final float REVEAL_MOVE = 0.55F;

    /** Source rectangles {x, y, w, h} on the sides sheet. */
    public static final int[][] SIDE_PX = {
            { 0, 0, 438, 51 }, { 442, 0, 32, 51 }, { 0, 51, 147, 51 }, { 151, 51, 181, 51 },
            { 0, 102, 382, 51 }, { 0, 153, 173, 51 }, { 177, 153, 189, 51 },
    };
    public static final int SIDES_W = 512;
    public static final int SIDES_H = 256;

    /** Smallest signed distance from the point to the window polygon's edges. */
    public static float windowDepth(float mx, float my) {
        // Each edge counts as an infinite line, so for this convex outline the result is positive
        // inside and negative outside. For (15, 15) the top edge is nearest, at about 6.06.
        float d = Float.MAX_VALUE;
        int n = WINDOW.length;
        for (int i = 0; i < n; i++) {
            float[] a = WINDOW[i];
            // Wraps the last vertex back to the first to close the outline.
            float[] b = WINDOW[(i + 1) % n];
            float ex = b[0] - a[0], ey = b[1] - a[1];
            // A zero-length edge from repeated points gives NaN here. NaN never passes the
            // comparison below, so that edge is ignored.
            float len = (float) Math.hypot(ex, ey);
            float side = (mx - a[0]) * (-ey / len) + (my - a[1]) * (ex / len);
            if (side < d) {
                d = side;
            }
        }
        return d;
    }

    // =========================================================================
    // How raised the item is

    private static float milk = 1F;
    private static float prevMilk = 1F;

    // =========================================================================
    // Staring at the sun, only while the item is raised

    private static float sun = 0F;
    private static float prevSun = 0F;

    /** Ticks from clear to blinding. */
    public static final int SUN_IN_TICKS = 16;
    /** Ticks from blinding to clear. */
    public static final int SUN_OUT_TICKS = 30;

    public static void tick(Minecraft mc) {
        // Kept so milk(partialTick) can interpolate between the last two ticks.
        prevMilk = milk;
        boolean raised = mc.player != null && mc.player.isUsingItem() && mc.player.getUseItem().getItem() instanceof RevealingItem;
        float target = raised ? 0F : 1F;
        // Slower coming down.
        float rate = raised ? 0.2F : 0.125F;
        // Moves at most rate per tick without overshooting the target. At 0.2 it takes 5 ticks to
        // raise fully, and at 0.125 it takes 8 to lower.
        milk = net.minecraft.util.Mth.clamp(milk + net.minecraft.util.Mth.clamp(target - milk, -rate, rate), 0F, 1F);

        prevSun = sun;
        // mc.player is non-null here because raised is already true.
        boolean gated = raised && mc.level != null && Clarity.staringAtSun(mc.level, mc.player);
        float sunTarget = gated ? 1F : 0F;
        // A full glare builds in 16 ticks and fades in 30.
        float sunRate = gated ? 1F / SUN_IN_TICKS : 1F / SUN_OUT_TICKS;
        sun = net.minecraft.util.Mth.clamp(sun + net.minecraft.util.Mth.clamp(sunTarget - sun, -sunRate, sunRate), 0F, 1F);
    }

    /** Sun glare strength, interpolated for this frame. */
    public static float sun(float partialTick) {
        return net.minecraft.util.Mth.lerp(partialTick, prevSun, sun);
    }

    /** Lowered amount, interpolated for this frame. */
    public static float milk(float partialTick) {
        return net.minecraft.util.Mth.lerp(partialTick, prevMilk, milk);
    }

    /** How much of the sight is wanted right now. */
    public static float sight(float partialTick) {
        // 0 when lowered, 1 when fully raised.
        return 1F - milk(partialTick);
    }

    /** True while the item is not fully lowered. */
    public static boolean lingering() {
        // Reads the tick value, so it turns false only once milk is clamped to exactly 1.
        return milk < 1F;
    }

    /** Veil amount at the given reveal fraction, windowed around the current sight. */
    public static float veil(float veil, float partialTick) {
        // At full sight progress is 1.3, so every veil up to 1.05 gives 0. With the item lowered
        // progress is 0, and any veil from 0.05 up gives 1.
        float progress = sight(partialTick) * 1.3F;
        float heal = smoothstep(progress - 0.25F, progress + 0.05F, veil);
        float fresh = 0F;
        return fresh + (1F - fresh) * heal;
    }

    /** The glow as drawn in the overlay. */
    public static float glow(float glow, float partialTick) {
        // Ranges from 0.06 up to 0.6 at full sight, the same values as GLOW_CENTER and GLOW_RIM.
        return sight(partialTick) * (0.06F + 0.54F * smoothstep(0.45F, 1F, glow));
    }

    private static float smoothstep(float a, float b, float x) {
        // a must differ from b, or the division gives infinity or NaN.
        float t = net.minecraft.util.Mth.clamp((x - a) / (b - a), 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    // =========================================================================
    // Where the window was drawn

    private static int[] published;

    /** Records the rectangle the overlay put the window in, so the parchment can be cut around it. */
    public static void publishWindow(int x0, int y0, int x1, int y1) {
        // windowRect hands out this array itself, so callers share it until the next publish.
        published = new int[] { x0, y0, x1, y1 };
    }

    /** Null when nothing should be cut. */
    public static int[] windowRect(Minecraft mc, float partialTick) {
        if (mc.player == null || published == null) {
            return null;
        }
        // Only while the item is raised or still lowering.
        if (RevealingItem.raisedTier(mc.player) == null && !lingering()) {
            return null;
        }
        // Only in first person with the HUD shown.
        if (!mc.options.getCameraType().isFirstPerson() || mc.gui.hud.isHidden()) {
            return null;
        }
        return published;
    }
}
