package com.melvinia.screen;

import com.melvinia.client.render.GlowLayers;
import com.melvinia.client.render.GuiHooks;
import com.melvinia.client.render.GuiQuads;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.util.Util;

/**
 * Client-side effects for the Rift Altar screen: the frame tears across on a tier change,
 * the buttons split when the rift opens, and a rim stays lit while it is open.
 */
final class RiftAltarTear {
  private RiftAltarTear() {}

  // ------------------------------------------------------------------ constants
  private static final int VIOLET = 0xC77DFF;     // rim + the flash wall
  private static final int VIOLET_DEEP = 0x963CE6; // the wall and the rim's halo
  private static final int CORE = 0xF6E8FF;       // whitened to a core at each edge

  private static final float SWEEP_S = 0.42f, SPLIT_S = 0.45f, IGNITE_S = 0.50f, DIE_S = 0.35f;
  private static final float BREATH_S = 1.6f;

  /** The frame panel, relative to the screen's left/top. [x0,y0,x1,y1]. */
  private static final int FX0 = 5, FY0 = 14, FX1 = 85, FY1 = 96;
  /** The rim's rect, inside the frame panel. */
  private static final int VX0 = 7, VY0 = 38, VX1 = 83, VY1 = 92;

  private static final float GLOW_SIGMA = 11f / 3f;
  private static final float GLOW_PEAK = 0.3915f;
  private static final float RIM_SIGMA = 7f / 3f;

  // ------------------------------------------------------------------ state
  /** Slot 0 is captured every frame; on a change it is swapped into slot 1, which holds
   * the old look while the effect plays. */
  private static final Snap[] FRAME = {new Snap(), new Snap()};
  private static final Snap[] BUTTON = {new Snap(), new Snap()};

  private static long sweepAt = -1, splitAt = -1;
  private static long openAt = -1, closeAt = -1;
  private static int sweepDir = 1, sweepSeed;
  private static int[] sweepJag = new int[0], splitJag = new int[0];
  private static boolean rimLit;

  /** Call on (re)init; if the rift is already open, the rim starts lit. */
  static void reset(boolean heldForCapturedBlock) {
    sweepAt = -1;
    splitAt = -1;
    closeAt = -1;
    rimLit = heldForCapturedBlock;
    // Setting openAt a minute back puts the ignite far in the past, so the rim starts out
    // breathing.
    openAt = heldForCapturedBlock ? Util.getMillis() - 60000 : -1;
    FRAME[0].valid = FRAME[1].valid = BUTTON[0].valid = BUTTON[1].valid = false;
  }

  // ------------------------------------------------------------------ events

  /** The tier changed: the last captured frame becomes the old look and a tear sweeps
   * across in the direction of the change. */
  static void levelChanged(int dir) {
    // Without a captured frame there is no old look, so no sweep starts.
    if (!FRAME[0].valid) return; // nothing captured yet to tear from
    swap(FRAME);
    sweepDir = dir >= 0 ? 1 : -1;
    sweepSeed = (int) (Util.getMillis() & 0x7fff_ffff);
    sweepJag = jag(sweepSeed, FY1 - FY0, 4f, 2);
    sweepAt = Util.getMillis();
  }

  /** The rift opens: the buttons split down their middle, and the rim ignites. */
  static void riftOpened() {
    long now = Util.getMillis();
    if (BUTTON[0].valid) {
      swap(BUTTON);
      splitAt = now;
    }
    // The fixed seed gives the same 32-row seam every time the rift opens.
    splitJag = jag(911, 32, 2f, 1);
    openAt = now;
    closeAt = -1;
    rimLit = true;
  }

  static void riftClosed() {
    if (rimLit) closeAt = Util.getMillis(); // only a lit rim renders a die
    splitAt = -1; // a split mid-flight stops
  }

  // ------------------------------------------------------------------ per frame

  /** Queue a snapshot of the frame and button rects, then draw the running effects. */
  static void captureAndDraw(
      GuiGraphicsExtractor g, int left, int top, int buttonsX, int buttonsY, int buttonsW, int buttonsH) {
    final int frameX = left + FX0, frameY = top + FY0;
    final int frameW = FX1 - FX0, frameH = FY1 - FY0;
    final Snap frame = FRAME[0], button = BUTTON[0];
    // The lambda keeps the Snap objects that were in slot 0 when it was queued, so a swap made
    // after queueing does not redirect the capture.
    GuiHooks.add(g, new ScreenRectangle(frameX, frameY, frameW, frameH), ctx -> {
      frame.capture(ctx.screen(), left + FX0, top + FY0, left + FX1, top + FY1);
      button.capture(ctx.screen(), buttonsX, buttonsY, buttonsX + buttonsW, buttonsY + buttonsH);
    });
    long now = Util.getMillis();
    // The pop is in a finally block so the pose stack stays balanced even if a draw throws.
    g.pose().pushMatrix();
    try {
      if (rimLit) drawRim(g, left, top, now);
      if (sweepAt >= 0) {
        float t = (now - sweepAt) / 1000f;
        // The sweep also ends early if the old snapshot was lost.
        if (t > SWEEP_S || !FRAME[1].valid) sweepAt = -1;
        else drawSweep(g, left, top, t, now);
      }
      if (splitAt >= 0) {
        float t = (now - splitAt) / 1000f;
        if (t >= SPLIT_S || !BUTTON[1].valid) splitAt = -1;
        else drawSplit(g, buttonsX, buttonsY, buttonsW, buttonsH, t);
      }
    } finally {
      g.pose().popMatrix();
    }
  }

  // ------------------------------------------------------------------ the sweep

  private static void drawSweep(GuiGraphicsExtractor g, int left, int top, float t, long now) {
    final int fx0 = left + FX0, fy0 = top + FY0, fx1 = left + FX1, fy1 = top + FY1;
    final int h = fy1 - fy0;
    float p = RaceInk.easeInOut(t / SWEEP_S);
    float travel = (fx1 - fx0) + 12f;
    // The front starts 6px outside one edge and travels the width plus 12, so it ends 6px past the
    // other. For the 80px frame it moves 92px.
    float front = sweepDir > 0 ? fx0 - 6f + p * travel : fx1 + 6f - p * travel;
    int[] cut = new int[h];
    for (int r = 0; r < h; r++) cut[r] = Math.round(front + sweepJag[r]);

    g.enableScissor(fx0, fy0, fx1, fy1);

    // The old snapshot, on the side the front hasn't reached yet.
    GuiQuads pic = picture(g, FRAME[1]);
    for (int r = 0; r < h; r++) {
      // The old look is kept only on the side the front has not reached. The +1 leaves the cut
      // pixel itself to the band and core.
      int xa = sweepDir > 0 ? Math.max(fx0, cut[r] + 1) : fx0;
      int xb = sweepDir > 0 ? fx1 : Math.min(fx1, cut[r]);
      if (xb > xa) picture(pic, xa, fy0 + r, xb, fy0 + r + 1, fx0, fy0, fx1, fy1);
    }
    pic.submit();

    GuiQuads add = GuiQuads.colored(g, GlowLayers.GUI_ADDITIVE);
    for (int r = 0; r < h; r++) {
      float y = fy0 + r;
      // the wall: a velvet trail behind the front
      for (int k = 0; k < 16; k++) {
        float f = 1f - k / 16f;
        // The trail is 16px wide behind the front, and its alpha falls with the square of the
        // distance.
        int px = cut[r] - sweepDir * (k + 1);
        int c = argb(0.31764707f * f * f, VIOLET_DEEP);
        added(add, px, y, px + 1, y + 1, c, c);
      }
      // the glow across the edge, half either side
      float xm = cut[r] + 0.5f;
      // Each quad's right colour equals the next quad's left colour, so the 18px glow has no
      // steps.
      for (int x0 = -9; x0 < 9; x0++) {
        float a = GLOW_PEAK * gauss(x0, GLOW_SIGMA);
        float b = GLOW_PEAK * gauss(x0 + 1, GLOW_SIGMA);
        added(add, xm + x0, y, xm + x0 + 1, y + 1, argb(a, VIOLET_DEEP), argb(b, VIOLET_DEEP));
      }
    }
    add.submit();

    // a 3px band along the cut, joined to the previous row
    int prev = cut[0];
    for (int r = 0; r < h; r++) {
      // Each band spans from the previous row's cut to this row's cut, so a jump in the jag leaves
      // no gap.
      g.fill(Math.min(prev, cut[r]) - 1, fy0 + r - 1, Math.max(prev, cut[r]) + 2, fy0 + r + 2, argb(0.95f, VIOLET));
      prev = cut[r];
    }
    // and the 1px core on top of it
    prev = cut[0];
    for (int r = 0; r < h; r++) {
      g.fill(Math.min(prev, cut[r]), fy0 + r, Math.max(prev, cut[r]) + 1, fy0 + r + 1, argb(1f, CORE));
      prev = cut[r];
    }

    // Sparks: a few pixels just behind the front, reshuffled every 41 ms; the further back, the dimmer.
    Random rng = new Random(sweepSeed * 7L + (now - sweepAt) / 41L);
    for (int i = 0; i < 6; i++) {
      int r = rng.nextInt(h);
      float spread = rng.nextFloat();
      float back = 2f + spread * 9f;
      float x = front + sweepJag[r] - sweepDir * back;
      float y = fy0 + r + rng.nextFloat() * 4f - 2f;
      if (x < fx0 || x > fx1) continue;
      float life = 1f - spread;
      // Sparks more than about 9px back are dropped.
      if (life < 0.2f) continue;
      int px = Math.round(x), py = Math.round(y);
      g.fill(px, py, px + 1, py + 1, argb(life, CORE));
    }

    g.disableScissor();
  }

  // ------------------------------------------------------------------ the split

  private static void drawSplit(GuiGraphicsExtractor g, int x, int y, int w, int h, float t) {
    float p = RaceInk.easeOut(t / SPLIT_S);
    float half = w / 2f;
    // At the end each half has slid half the width plus 2px, so both halves are fully outside the
    // scissor rect.
    float slide = p * (half + 2f);
    float fade = 1f - p;

    g.enableScissor(x, y, x + w, y + h);

    GuiQuads pic = picture(g, BUTTON[1]);
    // Each half samples the full snapshot shifted by the slide, so the left half shows u from 0 to
    // 0.5 and the right half shows u from 0.5 to 1.
    picture(pic, x - slide, y, x + half - slide, y + h, x - slide, y, x + w - slide, y + h);
    picture(pic, x + half + slide, y, x + w + slide, y + h, x + slide, y, x + w + slide, y + h);
    pic.submit();

    // the seam: a soft glow across the gap, then a core line filling it
    GuiQuads add = GuiQuads.colored(g, GlowLayers.GUI_ADDITIVE);
    float gap = 2f * slide + 1f;
    for (int r = 0; r < h; r++) {
      // splitJag has 32 rows, so taller buttons reuse its last offset.
      float mx = x + Math.round(half) + splitJag[Math.min(r, splitJag.length - 1)] + 0.5f;
      float reach = gap / 2f + 6f;
      for (float e = -reach; e < reach; e++) {
        float a = Math.min(1f, 2f * boxBlur(e, gap, 2f)), b = Math.min(1f, 2f * boxBlur(e + 1, gap, 2f));
        // The brightness falls from 1.1 to 0.2, so a faint seam stays until the split ends.
        float spec = 0.9f * fade + 0.2f;
        added(add, mx + e, y + r, mx + e + 1, y + r + 1, argb(spec * a, VIOLET), argb(spec * b, VIOLET));
      }
    }
    add.submit();
    for (int r = 0; r < h; r++) {
      int mx = x + Math.round(half) + splitJag[Math.min(r, splitJag.length - 1)];
      g.fill(Math.round(mx - slide), y + r, Math.round(mx + slide) + 1, y + r + 1, argb(0.8f * fade, CORE));
    }

    g.disableScissor();
  }

  // ------------------------------------------------------------------ the linger

  private static void drawRim(GuiGraphicsExtractor g, int left, int top, long now) {
    // A rim without an open time is drawn as if it has long been open.
    float since = openAt < 0 ? 60f : (now - openAt) / 1000f;
    float closing = closeAt < 0 ? -1f : (now - closeAt) / 1000f;
    /** the die fades the whole rim out. */
    float shedding = closing < 0 ? 1f : RaceInk.clamp01(1f - closing / DIE_S);
    // Once the die has run out, the rim is switched off and no longer drawn.
    if (shedding <= 0f) {
      rimLit = false;
      closeAt = -1;
      return;
    }
    float reach = RaceInk.easeOut(since / IGNITE_S);
    float breath = (since <= IGNITE_S)
        ? 1f
        : 0.62f + 0.22f * (float) Math.sin(2 * Math.PI * since / BREATH_S);
    float alpha = shedding * breath;

    final int x0 = left + VX0, y0 = top + VY0, x1 = left + VX1, y1 = top + VY1;
    final int pw = x1 - x0, ph = y1 - y0;
    final int perim = 2 * pw + 2 * ph;
    // The bottom edge is walked right to left, so this index lands at its midpoint. For a 76x54
    // rim, perim is 260 and seam is 168.
    final int seam = pw + ph + pw / 2; // start at the middle of the bottom edge
    // The rim grows both ways from the seam. At full reach it covers half the perimeter on each
    // side, which is the whole loop.
    float kept = reach * perim / 2f;
    // Re-seeded every 123 ms so the rim wavers.
    int[] jag = jag(4242 + now / 123, perim, 3f, 1);

    g.enableScissor(x0, y0, x1, y1);

    /** the halo, spreading inward from the rim. */
    GuiQuads glow = GuiQuads.colored(g, GlowLayers.GUI_ADDITIVE);
    int[] at = new int[4];
    for (int i = 0; i < perim; i++) {
      // back is the distance from the seam around the loop, whichever way is shorter.
      int back = Math.min(Math.floorMod(i - seam, perim), Math.floorMod(seam - i, perim));
      if (back > kept) continue;
      perimeter(i, x0, y0, x1, y1, at);
      int width = 1 + Math.abs(jag[i]);
      // a gaussian falloff summed over the rim's width
      for (int k = 0; k < 9; k++) {
        float s = 0f;
        // Pixels past the first are weighted 2/3, matching the rim's taper below.
        for (int j = 0; j < width; j++) s += (j == 0 ? 1f : 2f / 3f) * gaussNorm(k - j, RIM_SIGMA);
        float a = Math.min(1f, 2f * s) * 0.75f * alpha;
        int px = at[0] + at[2] * k, py = at[1] + at[3] * k;
        added(glow, px, py, px + 1, py + 1, argb(a, VIOLET_DEEP), argb(a, VIOLET_DEEP));
      }
    }
    if (closing >= 0 && closing < DIE_S) {
      float flash = 0.35f * (1f - closing / DIE_S);
      int c = argb(flash, VIOLET);
      added(glow, x0, y0, x1, y1, c, c);
    }
    glow.submit();

    /** the rim itself, with a brighter core on its outermost pixel. */
    for (int i = 0; i < perim; i++) {
      int back = Math.min(Math.floorMod(i - seam, perim), Math.floorMod(seam - i, perim));
      if (back > kept) continue;
      perimeter(i, x0, y0, x1, y1, at);
      int width = 1 + Math.abs(jag[i]);
      for (int k = 0; k < width; k++) {
        int px = at[0] + at[2] * k, py = at[1] + at[3] * k;
        float taper = k == 0 ? 1f : 2f / 3f;
        g.fill(px, py, px + 1, py + 1, argb(0.85f * alpha * taper, VIOLET));
        if (k == 0) g.fill(px, py, px + 1, py + 1, argb(0.55f * alpha, CORE));
      }
    }
    g.disableScissor();
  }

  /** Walk the perimeter by edge index; [x, y, inward dx, inward dy]. */
  private static void perimeter(int i, int x0, int y0, int x1, int y1, int[] out) {
    int pw = x1 - x0, ph = y1 - y0, px, py;
    // The order is the top edge left to right, the right edge top to bottom, the bottom edge right
    // to left, then the left edge bottom to top.
    if (i < pw) {
      px = x0 + i;
      py = y0;
    } else if (i < pw + ph) {
      px = x1 - 1;
      py = y0 + (i - pw);
    } else if (i < 2 * pw + ph) {
      px = x1 - 1 - (i - pw - ph);
      py = y1 - 1;
    } else {
      px = x0;
      py = y1 - 1 - (i - 2 * pw - ph);
    }
    out[0] = px;
    out[1] = py;
    // Corner pixels get both inward components, so their halo runs diagonally.
    out[2] = px == x0 ? 1 : px == x1 - 1 ? -1 : 0;
    out[3] = py == y0 ? 1 : py == y1 - 1 ? -1 : 0;
  }

  // ------------------------------------------------------------------ GL

  /** A captured panel, re-blitted one span at a time. The colour target is v=0 at the top;
   * the snapshot texture is bottom-up. */
  private static GuiQuads picture(GuiGraphicsExtractor g, Snap s) {
    return GuiQuads.textured(g, RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, s.view,
        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
  }

  /** Quad (x0,y0)-(x1,y1) on screen, sampling snapshot rect (sx0,sy0,sx1,sy1), v flipped. */
  private static void picture(GuiQuads quads, float x0, float y0, float x1, float y1, float sx0, float sy0, float sx1, float sy1) {
    float u0 = (x0 - sx0) / (sx1 - sx0), u1 = (x1 - sx0) / (sx1 - sx0);
    // v runs from 1 at the top to 0 at the bottom, because the snapshot is stored bottom-up.
    float v0 = 1f - (y0 - sy0) / (sy1 - sy0), v1 = 1f - (y1 - sy0) / (sy1 - sy0);
    quads.addVertex(x0, y0, 0f).setUv(u0, v0);
    quads.addVertex(x0, y1, 0f).setUv(u0, v1);
    quads.addVertex(x1, y1, 0f).setUv(u1, v1);
    quads.addVertex(x1, y0, 0f).setUv(u1, v0);
  }

  /** A flat quad at two edge colours (left / right). */
  private static void added(GuiQuads quads, float x0, float y0, float x1, float y1, int colL, int colR) {
    quads.addVertex(x0, y0, 0f).setColor(colL);
    quads.addVertex(x0, y1, 0f).setColor(colL);
    quads.addVertex(x1, y1, 0f).setColor(colR);
    quads.addVertex(x1, y0, 0f).setColor(colR);
  }

  private static final class Snap {
    GpuTexture tex;
    GpuTextureView view;
    int w, h;
    boolean valid;

    void capture(RenderTarget target, int ax, int ay, int bx, int by) {
      double gs = Minecraft.getInstance().gameRenderer.gameRenderState().windowRenderState.guiScale;
      // Rects come in GUI units and are scaled to framebuffer pixels; at guiScale 2 the 80x82
      // frame becomes a 160x164 copy.
      int sx = (int) Math.round(ax * gs), sy = (int) Math.round(ay * gs);
      int ex = (int) Math.round(bx * gs), ey = (int) Math.round(by * gs);
      int sw = ex - sx, sh = ey - sy;
      // A rect that is empty or reaches past the render target leaves the slot invalid, and any
      // effect that needs it ends.
      if (sw <= 0 || sh <= 0 || sx < 0 || sy < 0 || ey > target.height || ex > target.width) {
        valid = false;
        return;
      }
      // The texture is only reallocated when the pixel size changes, such as after a GUI scale
      // change; the view is closed before its texture.
      if (tex == null || w != sw || h != sh) {
        if (view != null) view.close();
        if (tex != null) tex.close();
        GpuDevice device = RenderSystem.getDevice();
        tex = device.createTexture(
            () -> "melvinia Rift Altar copy",
            5,
            GpuFormat.RGBA8_UNORM,
            sw,
            sh,
            1,
            1);
        view = device.createTextureView(tex);
        w = sw;
        h = sh;
      }
      // textures are stored bottom-up
      int flippedY = target.height - sy - sh;
      RenderSystem.getDevice()
          .createCommandEncoder()
          .copyTextureToTexture(target.getColorTexture(), tex, 0, 0, 0, sx, flippedY, sw, sh);
      valid = true;
    }
  }

  private static void swap(Snap[] p) {
    Snap t = p[0];
    p[0] = p[1];
    p[1] = t;
    // After a swap, slot 1 holds the old look and slot 0 waits for the next capture.
    p[0].valid = false; // slot 0 is refilled by the next capture
  }

  // ------------------------------------------------------------------ maths

  /** Smoothed random-walk jitter, clamped to ±amp, rounded to pixels. */
  private static int[] jag(long seed, int n, float amp, int smooth) {
    Random rng = new Random(seed);
    float[] v = new float[n];
    float cur = 0f;
    for (int i = 0; i < n; i++) {
      // Each step moves by up to ±1.4 and is then clamped to ±amp.
      cur = Math.max(-amp, Math.min(amp, cur + (rng.nextFloat() * 2 - 1) * 1.4f));
      v[i] = cur;
    }
    for (int s = 0; s < smooth; s++) {
      float[] b = new float[n];
      for (int i = 0; i < n; i++)
        b[i] = (v[Math.max(0, i - 1)] + v[i] * 2 + v[Math.min(n - 1, i + 1)]) / 4f;
      v = b;
    }
    int[] out = new int[n];
    for (int i = 0; i < n; i++) out[i] = Math.round(v[i]);
    return out;
  }

  private static float gauss(float x, float sigma) {
    return (float) Math.exp(-x * x / (2 * sigma * sigma));
  }

  private static float gaussNorm(float x, float sigma) {
    // 2.5066283 is √(2π), which gives the gaussian unit area.
    return gauss(x, sigma) / (sigma * 2.5066283f);
  }

  private static float boxBlur(float x, float width, float sigma) {
    float s = (float) (sigma * Math.sqrt(2));
    // This gives the coverage of a box of the given width blurred by a gaussian of this sigma, at
    // offset x from its centre.
    return 0.5f * (erf((x + width / 2f) / s) - erf((x - width / 2f) / s));
  }

  /** Abramowitz & Stegun erf approximation. */
  private static float erf(float x) {
    float sign = x < 0 ? -1 : 1, ax = Math.abs(x);
    float t = 1f / (1f + 0.3275911f * ax);
    float y = 1f - (((((1.061405429f * t - 1.453152027f) * t) + 1.421413741f) * t - 0.284496736f) * t + 0.254829592f)
        * t * (float) Math.exp(-ax * ax);
    return sign * y;
  }

  private static int argb(float a, int rgb) {
    // Alpha is rounded to 0..255 and clamped, so values above 1 or below 0 cannot overflow into
    // the colour bits.
    return (Math.max(0, Math.min(255, Math.round(a * 255))) << 24) | (rgb & 0xffffff);
  }
}
