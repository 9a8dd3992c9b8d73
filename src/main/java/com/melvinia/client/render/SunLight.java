/*
 * Computes the client's overworld sunlight each frame: a sun direction from the sun-angle
 * attribute, a strength that fades near the horizon and in rain, and an eased sky-openness value.
 * update writes the shared static fields that SunSpecks.draw multiplies together, so it should run
 * before drawing.
 */
package com.melvinia.client.render;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class SunLight {
   private SunLight() {
   }

   static float strength;
   static float open;
   static double dirX;
   static double dirY = 1.0D;
   static double dirZ;
   private static final float OPEN_RATE = 0.12F;
   private static long openTick = Long.MIN_VALUE;

   static boolean update(ClientLevel level, Vec3 cam, float partialTick) {
      // Reset first so the early non-overworld return leaves strength at zero.
      strength = 0.0F;
      if (level.dimension() != Level.OVERWORLD) {
         return false;
      } else {
         float deg = level.environmentAttributes().getValue(EnvironmentAttributes.SUN_ANGLE, cam);
         double a = (double)deg * 0.017453292519943295D;
         dirX = -Math.sin(a);
         dirY = Math.cos(a);
         dirZ = 0.0D;
         // Maps dirY 0.08–0.42 onto 0–1 before smoothstep; dirY 0.25 gives 0.5, which smoothstep
         // keeps at 0.5.
         double h = RenderVerts.clamp01((dirY - 0.08D) / 0.34D);
         h = h * h * (3.0D - 2.0D * h);
         strength = (float)(h * (1.0D - RenderVerts.clamp01(level.getRainLevel(partialTick))));

         long now = level.getGameTime();
         float vis = level.canSeeSky(BlockPos.containing(cam)) ? 1.0F : 0.0F;
         // Snap when there is no recent sample; otherwise ease toward sky visibility.
         if (openTick == Long.MIN_VALUE || now < openTick || now - openTick > 5L) {
            open = vis;
         } else if (now != openTick) {
            // Each tick closes 12% of the remaining gap, capped at a full snap.
            open += (vis - open) * Math.min(1.0F, OPEN_RATE * (float)(now - openTick));
         }

         openTick = now;
         return strength > 0.02F;
      }
   }
}
