// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface Explosion {
    static DamageSource getDefaultDamageSource(Level level, Entity source) {
        return level.damageSources().source(DamageTypes.EXPLOSION, source, source);
    }

    Vec3 center();
    float radius();

    /** What the blast does to blocks: nothing, break them, or break them with drops that decay (survives_explosion). */
    enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY }
}
