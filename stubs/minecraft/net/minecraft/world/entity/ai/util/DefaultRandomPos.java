// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

// A random spot within the ranges around the mob (no terrain checks).
public class DefaultRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        var r = mob.getRandom();
        return mob.position().add(r.nextInt(2 * horizontal + 1) - horizontal, r.nextInt(2 * vertical + 1) - vertical, r.nextInt(2 * horizontal + 1) - horizontal);
    }

    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        Vec3 away = mob.position().subtract(awayFrom);
        if (away.horizontalDistanceSqr() < 1.0E-6) return getPos(mob, horizontal, vertical);
        Vec3 dir = new Vec3(away.x, 0, away.z).normalize().scale(horizontal);
        return mob.position().add(dir.x, 0, dir.z);
    }
}
