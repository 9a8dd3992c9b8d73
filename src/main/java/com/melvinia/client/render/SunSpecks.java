package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

final class SunSpecks {
   private SunSpecks() {
   }

   static boolean ENABLED = true;
   static int COUNT = 70;
   static double WIDTH = 20.0D;
   static double HEIGHT = 10.0D;
   static double LIFT = 1.0D;
   static double SIZE_MIN = 0.045D;
   static double SIZE_MAX = 0.080D;
   // Amplitude of each speck's looping wobble.
   static double LOOP = 0.7D;
   // Uniform wind drift per tick.
   static double WIND_X = 0.004D;
   static double WIND_Y = 0.0006D;
   static double WIND_Z = 0.0022D;
   // Baseline alpha; the toward-sun lobe and flash terms add on top.
   static double BASE_A = 0.55D;
   static double LOBE_A = 0.25D;
   static double FLASH_A = 0.20D;
   // Exponent of the wide toward-sun lobe.
   static double LOBE = 6.0D;
   // Exponent of the tight toward-sun flash: higher = narrower.
   static double FLASH = 40.0D;
   // Size growth of specks inside the flash.
   static double SWELL = 1.4D;
   // Depth of each speck's alpha twinkle.
   static double GLIMMER = 0.25D;
   static int R = 255;
   static int G = 244;
   static int B = 208;
   static int HR = 255;
   static int HG = 255;
   static int HB = 244;
   // Low segment count since many specks are drawn.
   static int SEGMENTS = 6;
   private static final double TAU = 6.283185307179586D;

   // Nearest wrapped offset into [-range/2, range/2).
   private static double wrap(double offset, double range) {
      return offset - range * Math.floor(offset / range + 0.5D);
   }

   static void draw(VertexConsumer glow, PoseStack pose, Vec3 cam, Quaternionf billboard, double tick) {
      // Daylight is scaled by sky visibility, so specks fade out indoors.
      float str = SunLight.strength * SunLight.open;
      if (ENABLED && !(str <= 0.02F)) {
         double lx = SunLight.dirX;
         double ly = SunLight.dirY;
         double lz = SunLight.dirZ;

         for (int i = 0; i < COUNT; i++) {
            // Per-speck home position plus a looping wobble.
            double rx = WIDTH * RenderVerts.unit(i, 0, 1, 0) + LOOP * Math.sin(tick * (0.004D + 0.006D * RenderVerts.unit(i, 0, 2, 0)) + TAU * RenderVerts.unit(i, 0, 3, 0));
            double ry = HEIGHT * RenderVerts.unit(i, 0, 4, 0) + LOOP * 0.7D * Math.sin(tick * (0.004D + 0.006D * RenderVerts.unit(i, 0, 5, 0)) + TAU * RenderVerts.unit(i, 0, 6, 0));
            double rz = WIDTH * RenderVerts.unit(i, 0, 7, 0) + LOOP * Math.cos(tick * (0.004D + 0.006D * RenderVerts.unit(i, 0, 8, 0)) + TAU * RenderVerts.unit(i, 0, 9, 0));
            // Uniform wind drift.
            rx += WIND_X * tick;
            ry += WIND_Y * tick;
            rz += WIND_Z * tick;
            // Wrapping repeats the specks in a box around the camera, e.g. offset 12 in width 20
            // becomes -8. The vertical box is centred LIFT above the camera.
            double dx = wrap(rx - cam.x, WIDTH);
            double dy = wrap(ry - cam.y - LIFT, HEIGHT);
            double dz = wrap(rz - cam.z, WIDTH);
            // nearF is 1 at the box centre and 0 at its faces. Dividing by 0.3 limits the fade to
            // the outer part, where specks wrap to the opposite side.
            double nearF = 1.0D - Math.max(Math.abs(dx) / (WIDTH * 0.5D), Math.max(Math.abs(dy) / (HEIGHT * 0.5D), Math.abs(dz) / (WIDTH * 0.5D)));
            double near = RenderVerts.smooth(nearF / 0.3D);
            if (!(near <= 0.01D)) {
               // Skip specks right at the camera and fade those close to it.
               double vy = dy + LIFT;
               double r = Math.sqrt(dx * dx + vy * vy + dz * dz);
               if (!(r < 0.5D)) {
                  // Alpha factor: its input runs from 0 at r = 1.5 to 1 at r = 4, fading specks
                  // near the eye.
                  double eyeFade = RenderVerts.smooth((r - 1.5D) / 2.5D);
                  // The sun direction is unit length, so dividing by r gives the cosine between
                  // the view ray and the sun. Specks seen toward the sun brighten.
                  double cosPsi = (dx * lx + vy * ly + dz * lz) / r;
                  // Specks facing away from the sun get no lobe or flash.
                  double lobe = cosPsi > 0.0D ? Math.pow(cosPsi, LOBE) : 0.0D;
                  double flash = cosPsi > 0.0D ? Math.pow(cosPsi, FLASH) : 0.0D;
                  double shimmer = 1.0D - GLIMMER + GLIMMER * (0.5D + 0.5D * Math.sin(tick * (0.03D + 0.05D * RenderVerts.unit(i, 0, 10, 0)) + TAU * RenderVerts.unit(i, 0, 11, 0)));
                  int a = RenderVerts.to255((BASE_A + LOBE_A * lobe + FLASH_A * flash) * shimmer * near * eyeFade * str);
                  if (!(a <= 2)) {
                     double s = SIZE_MIN + (SIZE_MAX - SIZE_MIN) * RenderVerts.unit(i, 0, 12, 0);
                     s *= 1.0D + SWELL * flash;
                     // Push and pop leave the caller's pose unchanged.
                     pose.pushPose();
                     pose.translate(dx, vy, dz);
                     pose.rotate(billboard);
                     NumenBarWorldRenderer.softDisc(glow, pose.last().pose(), s, R, G, B, a, HR, HG, HB, SEGMENTS);
                     pose.popPose();
                  }
               }
            }
         }
      }
   }
}
