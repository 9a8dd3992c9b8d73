package com.melvinia.entity.minion.goal;

import com.melvinia.entity.minion.ElementalBoltEntity;
import com.melvinia.entity.minion.ElementalEntity;
import com.melvinia.util.Allies;
import com.melvinia.util.ChainLightning;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The combat AI for the elemental summons — one goal for every elemental,
 * differing only in what each element fires.
 *
 *   - close in, the minion swings at the target;
 *   - at range, most elements charge up and then fire a short burst of
 *     missiles before a long cooldown; element 3 instead fires steadily
 *     without charging.
 *
 * Element 0 throws small fireballs, element 2 arcs chain lightning, element 4
 * releases a wind burst at the target, and the rest throw
 * {@link ElementalBoltEntity} bolts.
 */
public class ElementalShootGoal extends Goal {

    private final ElementalEntity elemental;

    /** Missiles fired in the current burst; reset when one finishes. */
    private int fireballsFired;
    /** Ticks until the next missile of the burst is allowed to fly. */
    private int fireballCooldown;
    /** Consecutive ticks without a clear line of sight to the target. */
    private int targetNotVisibleTicks;

    public ElementalShootGoal(ElementalEntity elemental) {
        this.elemental = elemental;
        // MOVE and LOOK are claimed, so other goals using movement or looking are held off while
        // this one runs.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    public boolean canUse() {
        LivingEntity target = this.elemental.getTarget();
        return target != null && target.isAlive() && this.elemental.canAttack(target);
    }

    public void start() {
        // Only the burst count is reset. An interrupted burst restarts with the charge step, and a
        // pending cooldown carries over.
        this.fireballsFired = 0;
    }

    public void stop() {
        // Clears charging so a burst cut off midway doesn't leave the elemental stuck in the
        // charging state.
        this.elemental.setCharging(false);
        this.targetNotVisibleTicks = 0;
    }

    public boolean requiresUpdateEveryTick() {
        // All the cooldowns below count single ticks. Running less often would stretch every
        // timing.
        return true;
    }

    public void tick() {
        // This counts down even with no target and may go below zero, which simply reads as ready.
        this.fireballCooldown--;
        LivingEntity target = this.elemental.getTarget();
        if (target == null) return;

        boolean canSee = this.elemental.getSensing().hasLineOfSight(target);
        if (canSee) this.targetNotVisibleTicks = 0;
        else this.targetNotVisibleTicks++;

        double distSq = this.elemental.distanceToSqr(target);
        // 4.0 is 2 blocks squared.
        if (distSq < 4.0) {
            // In melee — swing, and keep moving onto the target.
            if (!canSee) return;
            if (this.fireballCooldown <= 0) {
                // 20 ticks between swings is one swing per second.
                this.fireballCooldown = 20;
                this.elemental.doHurtTarget((ServerLevel) this.elemental.level(), target);
            }
            this.elemental.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
        } else if (distSq < this.getFollowRange() * this.getFollowRange() && canSee) {
            double dx = target.getX() - this.elemental.getX();
            double dy = target.getY(0.5) - this.elemental.getY(0.5);
            double dz = target.getZ() - this.elemental.getZ();

            if (this.fireballCooldown <= 0) {
                if (this.elemental.getElement() == ElementalEntity.ELEMENT_EARTH) {
                    // Element 3 skips the charged burst and fires on a
                    // steady short cadence.
                    this.fireballCooldown = 8;
                    this.shoot(target, distSq, dx, dy, dz);
                } else {
                    // Burst timeline: step 1 waits 60 ticks and charges. Steps 2–4 each fire one
                    // missile 6 ticks apart. Step 5 fires nothing and waits 100 ticks. That is 3
                    // missiles per burst.
                    this.fireballsFired++;
                    if (this.fireballsFired == 1) {
                        // First step announces the coming burst: a long
                        // charge pause, shifting into the charging state.
                        this.fireballCooldown = 60;
                        this.elemental.setCharging(true);
                    } else if (this.fireballsFired <= 4) {
                        this.fireballCooldown = 6;
                    } else {
                        // Burst spent — settle back and let the shot cool.
                        this.fireballCooldown = 100;
                        this.fireballsFired = 0;
                        this.elemental.setCharging(false);
                    }
                    // Step 5 has already reset the count to 0, so it never reaches this shot.
                    if (this.fireballsFired > 1) {
                        this.shoot(target, distSq, dx, dy, dz);
                    }
                }
            }
            this.elemental.getLookControl().setLookAt(target, 10.0F, 10.0F);
        } else if (this.targetNotVisibleTicks < 5) {
            this.elemental.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
        }

        super.tick();
    }

    private void shoot(LivingEntity target, double distSq, double dx, double dy, double dz) {
        // Scatter grows with distance to the target.
        double spread = Math.sqrt(Math.sqrt(distSq)) * 0.5;

        byte element = this.elemental.getElement();

        // Element 4 fires no projectile: on the first shot of each burst it
        // releases a wind burst at the target instead.
        if (element == ElementalEntity.ELEMENT_AIR) {
            // Element 4 also runs the charged burst. Only step 2, the first shot, does anything;
            // steps 3 and 4 return here.
            if (this.fireballsFired != 2) return;
            if (this.elemental.level() instanceof ServerLevel level) {
                if (!this.elemental.isSilent()) {
                    level.levelEvent(null, 1018, this.elemental.blockPosition(), 0);
                }
                // Shockwave — damages and throws foes around the target.
                windBurst(level, this.elemental, target.position());
            }
            return;
        }

        // Element 2 replaces the burst with a single chain-lightning arc on
        // its first shot; it only fires with a player owner.
        if (element == ElementalEntity.ELEMENT_LIGHTNING) {
            if (this.fireballsFired != 2) return;
            // Without a server level or a player owner, this step does nothing.
            if (this.elemental.level() instanceof ServerLevel sl && this.elemental.getOwner() instanceof Player player) {
                if (!this.elemental.isSilent()) {
                    sl.levelEvent(null, 1018, this.elemental.blockPosition(), 0);
                }
                ChainLightning.arc(sl, player, this.elemental, target,
                        (float) this.elemental.getAttributeValue(Attributes.ATTACK_DAMAGE));
            }
            return;
        }

        if (!this.elemental.isSilent()) {
            this.elemental.level().levelEvent(null, 1018, this.elemental.blockPosition(), 0);
        }

        // Only x and z are scattered, by a triangular spread around the true offset; dy stays
        // exact. The vector is normalized, so only the direction is passed on.
        Vec3 aim = new Vec3(
                this.elemental.getRandom().triangle(dx, 2.297 * spread),
                dy,
                this.elemental.getRandom().triangle(dz, 2.297 * spread)).normalize();

        if (element == ElementalEntity.ELEMENT_FIRE) {
            SmallFireball fireball = new SmallFireball(this.elemental.level(), this.elemental, aim);
            // The spawn height is raised to the elemental's mid-body plus 0.5. The x and z from
            // the constructor are kept.
            fireball.setPos(fireball.getX(), this.elemental.getY(0.5) + 0.5, fireball.getZ());
            this.elemental.level().addFreshEntity(fireball);
        } else {
            // Other elements throw a bolt; element 3 uses bolt variant 1.
            boolean alternate = element == ElementalEntity.ELEMENT_EARTH;
            ElementalBoltEntity bolt = new ElementalBoltEntity(this.elemental.level(), this.elemental, aim, (byte) (alternate ? 1 : 0));
            bolt.setPos(bolt.getX(), this.elemental.getY(0.5) + 0.5, bolt.getZ());
            this.elemental.level().addFreshEntity(bolt);
        }
    }

    /**
     * This is one third of the attack damage.
     */
    private static final float AIR_DAMAGE_FACTOR = 0.33333334f;
    private static final double AIR_BURST_RADIUS = 3.0;

    /**
     * Wind burst at {@code center}: deals a third of the minion's attack
     * damage to everything in range and knocks it back and up. The minion
     * itself, a player owner and that owner's allies are spared.
     */
    private static void windBurst(ServerLevel level, ElementalEntity elemental, Vec3 center) {
        float dmg = (float) elemental.getAttributeValue(Attributes.ATTACK_DAMAGE) * AIR_DAMAGE_FACTOR;
        Player owner = elemental.getOwner() instanceof Player pl ? pl : null;

        level.playSound(null, center.x, center.y, center.z, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE, center.x, center.y + 0.1, center.z, 1, 0, 0, 0, 0);

        AABB box = new AABB(center.subtract(AIR_BURST_RADIUS, AIR_BURST_RADIUS, AIR_BURST_RADIUS),
                center.add(AIR_BURST_RADIUS, AIR_BURST_RADIUS, AIR_BURST_RADIUS));
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, en -> en.isAlive() && en.isAttackable())) {
            if (e == elemental) continue;
            // The box is only a prefilter. Its corners reach 3√3 ≈ 5.2 blocks away, so this trims
            // hits to the 3-block sphere.
            if (e.position().distanceToSqr(center) > AIR_BURST_RADIUS * AIR_BURST_RADIUS) continue;
            // Spare the owner and their allies.
            if (owner != null && (e == owner || Allies.isAllyOf(owner, e))) continue;

            // The elemental is both the direct and the indirect source of the damage.
            e.hurt(level.damageSources().indirectMagic(elemental, elemental), dmg);

            // Full knockback resistance of 1.0 or more gives no push. For example, 0.4 gives 0.6,
            // so 0.27 horizontal and 0.51 upward.
            double resist = Math.max(0.0, 1.0 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            if (resist > 0) {
                Vec3 from = e.position().subtract(center);
                Vec3 dir = new Vec3(from.x, 0.0, from.z);
                // A target right at the centre has no horizontal direction to normalize, so it is
                // only lifted.
                Vec3 push = dir.lengthSqr() > 1.0E-4 ? dir.normalize().scale(0.45 * resist) : Vec3.ZERO;
                e.push(push.x, 0.85 * resist, push.z);
                // Flags the new velocity for sending, so clients see the push.
                e.syncVelocity = true;
            }
        }
    }

    private double getFollowRange() {
        return this.elemental.getAttributeValue(Attributes.FOLLOW_RANGE);
    }
}
