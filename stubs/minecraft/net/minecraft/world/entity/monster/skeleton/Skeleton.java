// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;

public class Skeleton extends AbstractSkeleton {
    private int inPowderSnowTime;
    private int conversionTime = -1;

    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }

    // In powder snow for 140 ticks, a skeleton starts freezing; 300 ticks later it becomes a stray, unless the
    // conversion is cancelled (then it starts over). Leaving the snow stops it.
    @Override
    public void tick() {
        if (!level().isClientSide() && isAlive() && !isNoAi()) {
            if (!isInPowderSnow) {
                inPowderSnowTime = 0;
                conversionTime = -1;
            } else if (conversionTime >= 0) {
                if (--conversionTime < 0 && CommonHooks.canLivingConvert(this, EntityTypes.STRAY)) convertTo(EntityTypes.STRAY);
            } else if (++inPowderSnowTime >= 140) {
                conversionTime = 300;
            }
        }
        super.tick();
    }
}
