/*
 * Makes a summon target the last mob that hurt its owner. canUse fetches the owner through the
 * supplier, stores its last attacker, and accepts it only if the owner's hurt-by timestamp differs
 * from the one saved at the last start, the base TargetGoal permits the attack, and the attacker
 * isn't the owner's ally. start then sets the target and saves that timestamp, so each new hit
 * triggers the goal once.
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
 * Targets whatever last hurt the summon's owner, unless it is one of the
 * owner's allies.
 */
public class OwnerHurtByTargetGoal extends TargetGoal {

    private final Supplier<LivingEntity> ownerGetter;
    private LivingEntity attacker;
    /**
     * Timestamp of the owner hit that last produced a target; a later hit changes the timestamp
     * and re-arms canUse.
     */
    private int lastAttackedTime;

    public OwnerHurtByTargetGoal(Mob mob, Supplier<LivingEntity> ownerGetter) {
        super(mob, false);
        this.ownerGetter = ownerGetter;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity owner = this.ownerGetter.get();
        if (owner == null) return false;

        this.attacker = owner.getLastHurtByMob();
        return owner.getLastHurtByMobTimestamp() != this.lastAttackedTime
                && this.canAttack(this.attacker, TargetingConditions.DEFAULT)
                && !Allies.isAllyOf(owner, this.attacker);
    }

    @Override
    public void start() {
        this.mob.setTarget(this.attacker);
        LivingEntity owner = this.ownerGetter.get();
        if (owner != null) {
            this.lastAttackedTime = owner.getLastHurtByMobTimestamp();
        }
        super.start();
    }
}
