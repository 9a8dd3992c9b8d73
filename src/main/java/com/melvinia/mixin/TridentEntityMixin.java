/*
 * Boosts a thrown trident's hit through injections into onHitEntity that pass state to each other
 * in per-trident fields during one call. At the head it records the target's health, clears the
 * landed flag, lets ProjectileHitHelper apply the damage bonus and crit, and stores the change in
 * base damage as a ratio. Vanilla's throw-damage constant of 8 is multiplied by that ratio, and
 * the wrapped hurtOrSimulate call records whether the hit landed. At the tail, lifesteal is paid
 * from the health lost, the procs run only on a landed hit, and the base damage is restored on
 * both paths.
 */
package com.melvinia.mixin;

import com.melvinia.access.ProjectileAttributeAccess;
import com.melvinia.attribute.ModAttributes;
import com.melvinia.effect.BlightTracker;
import com.melvinia.effect.PlagueTracker;
import com.melvinia.effect.StatStealTracker;
import com.melvinia.entity.CombatFxEntity;
import com.melvinia.util.Allies;
import com.melvinia.util.DamageCalc;
import com.melvinia.util.ProjectileHitHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the projectile damage bonus and crits to the thrown trident, scales its
 * throw damage accordingly, and runs lifesteal and the on-hit procs afterwards.
 */
@Mixin(ThrownTrident.class)
public abstract class TridentEntityMixin {

    /**
     * Runs before the vanilla hit logic, so the fields set here are ready when the constant and
     * hurt wrappers fire later in the same call.
     */
    @Inject(method = "onHitEntity", at = @At("HEAD"))
    private void melvinia$applyTridentDamageBonus(EntityHitResult hit, CallbackInfo ci) {
        AbstractArrow self = (AbstractArrow) (Object) this;
        ProjectileAttributeAccess access = (ProjectileAttributeAccess) this;

        // Current health rather than maximum, despite the name; -1 for a non-living target, which
        // makes the tail skip lifesteal.
        float maxHp = hit.getEntity() instanceof LivingEntity le ? le.getHealth() : -1;
        melvinia$healthBefore = maxHp;
        // Cleared on each hit so a true left by an earlier impact cannot enable this hit's procs.
        melvinia$hitLanded = false;
        // Read before the helper runs, because the ratio below compares this value with the base
        // damage the helper leaves behind.
        double base = access.melvinia$getBaseDamage();
        ProjectileHitHelper.applyDamageAndCrit(self, access, hit.getEntity(), self.getOwner());
        // For example a base of 2.0 raised to 3.0 gives 1.5, so the throw damage of 8 becomes 12;
        // a base at or near zero keeps the scale at 1.
        melvinia$throwScale = base > 1e-6 ? (float) (access.melvinia$getBaseDamage() / base) : 1f;
    }

    @Unique private boolean melvinia$hitLanded = false;

    // Records whether vanilla's hurtOrSimulate call actually landed the hit.
    @WrapOperation(method = "onHitEntity",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean melvinia$noteHitLanded(Entity entity, DamageSource source, float amount,
            Operation<Boolean> original) {
        boolean landed = original.call(entity, source, amount);
        melvinia$hitLanded = landed;
        return landed;
    }

    @Unique private float melvinia$healthBefore = -1;
    @Unique private float melvinia$throwScale = 1f;
    /**
     * Starts at vanilla's 8 and is overwritten when the constant is reached, so the procs use the
     * scaled figure.
     */
    @Unique private float melvinia$throwDamage = 8f;

    @ModifyConstant(method = "onHitEntity",
        constant = @Constant(floatValue = 8f))
    private float melvinia$scaleThrowDamage(float base) {
        melvinia$throwDamage = base * melvinia$throwScale;
        return melvinia$throwDamage;
    }

    @Inject(method = "onHitEntity", at = @At("TAIL"))
    private void melvinia$applyTridentPostHitEffects(EntityHitResult hit, CallbackInfo ci) {
        AbstractArrow self = (AbstractArrow) (Object) this;
        ProjectileAttributeAccess access = (ProjectileAttributeAccess) this;
        Entity target = hit.getEntity();
        Entity owner = self.getOwner();

        // Lifesteal from the health the target actually lost, plus its glow.
        if (melvinia$healthBefore >= 0 && self.level() instanceof ServerLevel
                && target instanceof LivingEntity le && owner instanceof LivingEntity attacker && attacker.isAlive()) {
            // Clamped at zero, so a target that gained health in between yields no lifesteal.
            float dealt = Math.max(0, melvinia$healthBefore - le.getHealth());
            AttributeInstance leech = attacker.getAttribute(ModAttributes.LIFESTEAL);
            // Negative lifesteal also passes this check: with 6 dealt and -0.5 lifesteal,
            // healOrDamage receives -3.
            if (dealt > 0 && leech != null && Math.abs(leech.getValue()) > 1e-6) {
                DamageCalc.healOrDamage(attacker, dealt * (float) leech.getValue());
                if (leech.getValue() > 0 && self.level() instanceof ServerLevel sl) {
                    CombatFxEntity.lifesteal(sl, le, attacker);
                }
            }
        }
        melvinia$healthBefore = -1;

        // The hit didn't land: only restore the base damage, no post-hit effects.
        if (!melvinia$hitLanded) {
            ProjectileHitHelper.restoreDamageAfterHit(self, access);
            return;
        }

        ProjectileHitHelper.applyPostHitEffects(self, access, target, owner);

        // Blight/Plague/Stat Steal procs scale off the throw damage and run
        // before the base damage is restored.
        if (target instanceof LivingEntity le && owner instanceof Player shooter && self.level() instanceof ServerLevel sl
                && !Allies.isAllyOf(shooter, le)) {
            // With a scaled throw damage of 12 and 2 Blight procs, the Blight is spawned with 24.
            float base = melvinia$throwDamage;
            int blightProcs = DamageCalc.rollProcs(shooter.getAttributeValue(ModAttributes.BLIGHT));
            if (blightProcs > 0) {
                BlightTracker.spawn(sl, shooter, le.position(), base * blightProcs);
            }
            int plagueProcs = DamageCalc.rollProcs(shooter.getAttributeValue(ModAttributes.PLAGUE));
            if (plagueProcs > 0) {
                PlagueTracker.infect(sl, shooter, le, base * plagueProcs);
            }
            // Stat Steal has no roll and runs on every landed hit that passes the check above.
            StatStealTracker.steal(sl, shooter, le);
        }
        ProjectileHitHelper.restoreDamageAfterHit(self, access);
    }
}
