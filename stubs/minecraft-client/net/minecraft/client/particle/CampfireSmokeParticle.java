// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

// A campfire's smoke: it rises with the speed it was given.
public class CampfireSmokeParticle extends Particle {
    public CampfireSmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }
}
