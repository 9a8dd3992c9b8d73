// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.item.BowItem;

// Shoots at the target every attackInterval ticks while holding a bow.
public class RangedBowAttackGoal<T extends AbstractSkeleton> extends Goal {
    private final T mob;
    private final double speedModifier;
    private final int attackInterval;
    private final float attackRadiusSqr;
    private int cooldown;

    public RangedBowAttackGoal(T mob, double speedModifier, int attackInterval, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackInterval = attackInterval;
        this.attackRadiusSqr = attackRadius * attackRadius;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Only the main hand counts here, while vanilla accepts a bow in either hand.
        return mob.getTarget() != null && mob.getTarget().isAlive() && mob.getMainHandItem().getItem() instanceof BowItem;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        cooldown = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target.getX(), target.getEyeY(), target.getZ());
        if (mob.distanceToSqr(target) > attackRadiusSqr) mob.getNavigation().moveTo(target, speedModifier);
        else mob.getNavigation().stop();
        if (--cooldown <= 0) {
            // Fires at power 1 without drawing the bow or needing sight, unlike vanilla.
            mob.performRangedAttack(target, 1.0F);
            cooldown = attackInterval;
        }
    }
}
