/*
 * Makes a summon target whatever its owner last hurt. canUse fetches the owner through the
 * supplier, stores its last victim, and accepts it only if the owner's last-hurt timestamp differs
 * from the one saved at the last start, the base TargetGoal permits the attack, and the victim
 * isn't the owner's ally. start sets that target and saves the timestamp, so one owner strike
 * makes it fire once.
 */
package com.melvinia.entity.minion.goal;

import com.melvinia.util.Allies;

import java.util.EnumSet;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/**
 * Targets whatever the summon's owner last hurt, unless it is one of the
 * owner's allies.
 */
public class OwnerHurtTargetGoal extends TargetGoal {

    private final Supplier<LivingEntity> ownerGetter;
    private LivingEntity attacking;
    /**
     * Owner's last-hurt timestamp saved by start; canUse compares it by inequality, so any new
     * strike counts.
     */
    private int lastAttackTime;

    public OwnerHurtTargetGoal(Mob mob, Supplier<LivingEntity> ownerGetter) {
        super(mob, false);
        this.ownerGetter = ownerGetter;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity owner = this.ownerGetter.get();
        if (owner == null) return false;
        this.attacking = owner.getLastHurtMob();
        return owner.getLastHurtMobTimestamp() != this.lastAttackTime
                && this.canAttack(this.attacking, TargetingConditions.DEFAULT)
                && !Allies.isAllyOf(owner, this.attacking);
    }

    @Override
    public void start() {
        this.mob.setTarget(this.attacking);
        LivingEntity owner = this.ownerGetter.get();
        if (owner != null) {
            this.lastAttackTime = owner.getLastHurtMobTimestamp();
        }
        super.start();
    }
}
