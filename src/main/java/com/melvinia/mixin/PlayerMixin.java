package com.melvinia.mixin;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.effect.BlightTracker;
import com.melvinia.effect.ModEffects;
import com.melvinia.effect.PlagueTracker;
import com.melvinia.effect.StatStealTracker;
import com.melvinia.effect.WhirlwindTracker;
import com.melvinia.entity.CombatFxEntity;
import com.melvinia.rift.RiftConstants;
import com.melvinia.util.Allies;
import com.melvinia.util.ChainLightning;
import com.melvinia.util.CombatConstants;
import com.melvinia.util.DamageCalc;
import com.melvinia.util.Elementalist;
import com.melvinia.util.MeleeEffects;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the player's attack flow (normal swings and stab attacks)
 * to apply RPG weapon effects, and tracks per-attack state (target,
 * crit, damage) used by those effects.
 */
@Mixin(Player.class)
public abstract class PlayerMixin extends LivingEntity {

    /**
     * Mixin base classes never run this constructor; it only satisfies the compiler for extending
     * LivingEntity.
     */
    protected PlayerMixin(EntityType<? extends LivingEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Unique
    private int melvinia$getComboStacks() {
        // Stack count is the amplifier plus one, so amplifier 0 gives 1 stack and no effect gives
        // 0.
        MobEffectInstance effect = ((Player) (Object) this).getEffect(ModEffects.COMBO);
        return effect != null ? effect.getAmplifier() + 1 : 0;
    }

    @Unique
    private void melvinia$addComboStack() {
        MeleeEffects.addComboStack((Player) (Object) this);
    }

    @Unique
    private int melvinia$getFuryStacks() {
        // Same rule as combo: amplifier 2 gives 3 fury stacks, no effect gives 0.
        MobEffectInstance effect = ((Player) (Object) this).getEffect(ModEffects.FURY);
        return effect != null ? effect.getAmplifier() + 1 : 0;
    }

    // State tracking for the current attack
    @Unique
    private LivingEntity melvinia$currentTarget = null;
    @Unique
    private float melvinia$targetHealthBefore = 0;
    @Unique
    private boolean melvinia$currentAttackIsCrit = false;
    @Unique
    private int melvinia$currentAttackSuperCritProcs = 0; // rolled stack count when current attack is a crit
    /** Final damage of the attack currently being dealt; read by the on-hit procs. */
    @Unique
    private float melvinia$currentAttackDamage = 0f;
    /** True while firing a follow-up swing, so it doesn't recursively trigger another. */
    @Unique
    private boolean melvinia$isExtraHit = false;

    // ---- Ally knockback immunity ---------------------------------------------------------------
    //
    // Vanilla attack knockback (causeExtraKnockback() and the sweep attack's knockback() call)
    // doesn't check whether the target is one of the player's allies. These two wrappers skip
    // only that knockback call, and only when the target is an ally of this player.

    @WrapOperation(method = "causeExtraKnockback", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;knockback(DDDLnet/minecraft/world/damagesource/DamageSource;FZ)V"))
    private void melvinia$noAllyKnockback(LivingEntity target, double horizontalStrength, double xDir, double zDir,
            DamageSource damageSource, float verticalPower, boolean onGround, Operation<Void> original) {
        // Only the knockback call is skipped for allies; the rest of causeExtraKnockback still
        // runs.
        if (Allies.isAllyOf((Player) (Object) this, target)) return;
        original.call(target, horizontalStrength, xDir, zDir, damageSource, verticalPower, onGround);
    }

    @WrapOperation(method = "doSweepAttack(Lnet/minecraft/world/entity/Entity;FLnet/minecraft/world/damagesource/DamageSource;FLnet/minecraft/world/phys/AABB;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;knockback(DDDLnet/minecraft/world/damagesource/DamageSource;F)V"))
    private void melvinia$noAllySweepKnockback(LivingEntity target, double horizontalStrength, double xDir, double zDir,
            DamageSource damageSource, float verticalPower, Operation<Void> original) {
        // Other sweep targets are checked one by one, so only allied ones keep their position.
        if (Allies.isAllyOf((Player) (Object) this, target)) return;
        original.call(target, horizontalStrength, xDir, zDir, damageSource, verticalPower);
    }

    @Inject(method = "attack", at = @At("HEAD"))
    private void melvinia$captureTarget(Entity target, CallbackInfo ci) {

        // Health is recorded before any damage so the TAIL hook can tell whether this attack was
        // the killing blow.
        if (target instanceof LivingEntity living) {
            melvinia$currentTarget = living;
            melvinia$targetHealthBefore = living.getHealth();
        } else {
            melvinia$currentTarget = null;
            melvinia$targetHealthBefore = 0;
        }
        // Both fields are set again by the crit roll, and are reset here so a non-living target or
        // an attack that never rolls does not inherit the previous attack's crit.
        melvinia$currentAttackIsCrit = false;  // Reset per-attack crit state
        melvinia$currentAttackSuperCritProcs = 0;
    }

    /**
     * Modify base attack damage.
     * Targets the first float local stored in attack (baseDamage).
     */
    @ModifyVariable(
            method = "attack",
            at = @At(value = "STORE", ordinal = 0),
            ordinal = 0
    )
    private float melvinia$modifyBaseDamage(float baseDamage) {
        // The client keeps the vanilla value; only the server applies the bonuses and tracks
        // per-attack state.
        if (level().isClientSide()) return baseDamage;
        if (melvinia$currentTarget == null) return baseDamage;
        return melvinia$offensiveMods((Player) (Object) this, melvinia$currentTarget, baseDamage);
    }

    /**
     * All the player-side, situational offensive multipliers/bonuses applied to
     * a base attack damage value, shared by the normal swing path (here) and
     * the stab path (see stabAttack mixins below).
     */
    @Unique
    private float melvinia$offensiveMods(Player player, LivingEntity target, float baseDamage) {
        // Armor penetration is added first, so every later multiplier also scales it.
        float finalDamage = baseDamage;

        // Armor penetration: adds damage proportional to the target's armor
        double armorPen = player.getAttributeValue(ModAttributes.ARMOR_PENETRATION);
        // Example: pen 0.5 against armor 10 adds 10 × 0.5 × 0.4 = 2 damage.
        if (armorPen > CombatConstants.EPSILON) {
            int targetArmor = target.getArmorValue();
            finalDamage += (float) (targetArmor * armorPen * CombatConstants.ARMOR_PEN_COEFFICIENT);
        }

        // Backstab
        double backstabMult = player.getAttributeValue(ModAttributes.BACKSTAB_DAMAGE);
        if (Math.abs(backstabMult) > CombatConstants.EPSILON) {
            if (melvinia$isAttackingFromBehind(player, target)) {
                // The multiplier is clamped at 0, so a bonus below -1 zeroes the damage instead of
                // making it negative.
                finalDamage *= Math.max(0, 1.0f + (float) backstabMult);
            }
        }

        // Last Resort (scales with missing HP)
        double lastResort = player.getAttributeValue(ModAttributes.LOW_HP_DAMAGE);
        if (Math.abs(lastResort) > CombatConstants.EPSILON) {
            float maxHP = player.getMaxHealth();
            // Guards against dividing by zero when max health is 0 or less.
            if (maxHP <= 0) maxHP = 1;
            // Example: 5 of 20 HP gives missingRatio 0.75; with lastResort 0.4 the damage is
            // multiplied by 1.3.
            float missingRatio = (maxHP - player.getHealth()) / maxHP;
            finalDamage *= Math.max(0, 1.0f + (float) (lastResort * missingRatio));
        }

        // Execution damage (only applies when target is <50% health)
        double execMult = player.getAttributeValue(ModAttributes.EXECUTION_DAMAGE);
        if (Math.abs(execMult) > CombatConstants.EPSILON) {
            float targetMaxHP = target.getMaxHealth();
            if (targetMaxHP <= 0) targetMaxHP = 1;
            // Strictly below half: a target at exactly 50% gets no execution bonus.
            if (target.getHealth() / targetMaxHP < CombatConstants.EXECUTION_THRESHOLD) {
                finalDamage *= Math.max(0, 1.0f + (float) execMult);
            }
        }

        // Combo: increase damage per combo stack
        double comboPerStack = player.getAttributeValue(ModAttributes.COMBO_DAMAGE);
        if (comboPerStack > CombatConstants.EPSILON) {
            int comboStacks = melvinia$getComboStacks();
            if (comboStacks > 0) {
                // Example: 0.1 per stack with 3 stacks gives ×1.3; no clamp is needed because only
                // positive per-stack values reach this line.
                finalDamage *= 1.0f + (float)(comboPerStack * comboStacks);
            }
        }

        // Fury: increase damage per fury stack
        double furyPerStack = player.getAttributeValue(ModAttributes.FURY);
        if (furyPerStack > CombatConstants.EPSILON) {
            int furyStacks = melvinia$getFuryStacks();
            if (furyStacks > 0) {
                finalDamage *= 1.0f + (float)(furyPerStack * furyStacks);
            }
        }

        // Wrath: doubles damage dealt while the effect is active
        if (player.hasEffect(ModEffects.WRATH)) {
            // Every multiplier here stacks multiplicatively, so their order does not change the
            // result.
            finalDamage *= RiftConstants.BEAM_WRATH_DAMAGE_MULTIPLIER;
        }

        // Bloodlust: percentage damage increase while the effect is active
        if (player.hasEffect(ModEffects.BLOODLUST)) {
            double bloodlustBonus = player.getAttributeValue(ModAttributes.BLOODLUST);
            if (bloodlustBonus > CombatConstants.EPSILON) {
                finalDamage *= 1.0f + (float) bloodlustBonus;
            }
        }

        // Type bonuses are applied last and also multiply the armor penetration bonus.
        finalDamage = melvinia$applyTypeBonuses(player, target, finalDamage);

        return finalDamage;
    }

    @Unique
    private boolean melvinia$isAttackingFromBehind(Player attacker, LivingEntity target) {
        return MeleeEffects.isAttackingFromBehind(attacker, target);
    }

    /** Conditional mob-type damage bonuses (undead, arthropod, aquatic, illager, airborne). */
    @Unique
    private float melvinia$applyTypeBonuses(Player player, LivingEntity target, float damage) {
        // Tags are checked separately, so a target in several tags gets every matching bonus
        // multiplied together.
        if (target.is(EntityTypeTags.UNDEAD)) {
            double undeadBonus = player.getAttributeValue(ModAttributes.UNDEAD_DAMAGE);
            if (Math.abs(undeadBonus) > CombatConstants.EPSILON) damage *= Math.max(0, 1.0f + (float) undeadBonus);
        }

        if (target.is(EntityTypeTags.ARTHROPOD)) {
            double arthropodBonus = player.getAttributeValue(ModAttributes.ARTHROPOD_DAMAGE);
            if (Math.abs(arthropodBonus) > CombatConstants.EPSILON) damage *= Math.max(0, 1.0f + (float) arthropodBonus);
        }

        if (target.is(EntityTypeTags.AQUATIC)) {
            double aquaticBonus = player.getAttributeValue(ModAttributes.AQUATIC_DAMAGE);
            if (Math.abs(aquaticBonus) > CombatConstants.EPSILON) damage *= Math.max(0, 1.0f + (float) aquaticBonus);
        }

        if (target.is(EntityTypeTags.ILLAGER)) {
            double illagerBonus = player.getAttributeValue(ModAttributes.ILLAGER_DAMAGE);
            if (Math.abs(illagerBonus) > CombatConstants.EPSILON) damage *= Math.max(0, 1.0f + (float) illagerBonus);
        }

        // A target in water never counts as airborne, even when it is off the ground.
        if (!target.onGround() && !target.isInWater()) {
            double airborneBonus = player.getAttributeValue(ModAttributes.AIRBORNE_DAMAGE);
            if (Math.abs(airborneBonus) > CombatConstants.EPSILON) damage *= Math.max(0, 1.0f + (float) airborneBonus);
        }

        return damage;
    }

    /**
     * Replace the isCrit boolean with a CRITICAL_RATE roll.
     * This affects: damage boost, critical sound, critical particles.
     * Targets the boolean local at ordinal 2 (isCrit).
     */
    @ModifyVariable(
            method = "attack",
            at = @At(value = "STORE", ordinal = 0),
            ordinal = 2
    )
    private boolean melvinia$modifyCritChance(boolean isVanillaCrit) {
        // The client keeps the vanilla crit flag; the server's roll decides the actual damage.
        if (level().isClientSide()) return isVanillaCrit;

        Player player = (Player) (Object) this;
        double critRate = player.getAttributeValue(ModAttributes.CRITICAL_RATE);

        // Roll our custom critical chance
        boolean isRpgCrit = false;
        // The vanilla crit is thrown away on the server: a jump attack only crits if this roll
        // succeeds, and a rate of 1 or more always crits.
        if (critRate > CombatConstants.EPSILON) {
            if (ThreadLocalRandom.current().nextDouble() < critRate) {
                isRpgCrit = true;
            }
        }

        melvinia$currentAttackIsCrit = isRpgCrit;
        // Cleared before the roll so a non-crit never carries super crit procs from the last
        // attack.
        melvinia$currentAttackSuperCritProcs = 0;
        if (isRpgCrit) {
            double superCritDepth = player.getAttributeValue(ModAttributes.SUPER_CRIT);
            if (superCritDepth > CombatConstants.EPSILON) {
                melvinia$currentAttackSuperCritProcs = DamageCalc.rollSuperCritProcs(superCritDepth);
            }
        }
        return isRpgCrit;
    }

    /**
     * Update critical damage modifier.
     * Vanilla multiplies crit damage by 1.5; the damage passed to hurtOrSimulate is
     * rescaled so the crit multiplier becomes 1.5 + CRITICAL_DAMAGE (at least 1.0),
     * then multiplied by the super crit factor when super crit procs were rolled.
     */
    @ModifyArg(
            method = "attack",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z", ordinal = 0),
            index = 1
    )
    private float melvinia$modifyCritDamage(float scaledDamage) {
        // Runs for every hit, not only crits, because the on-hit procs read currentAttackDamage
        // either way.
        if (level().isClientSide()) return scaledDamage;
        if (!melvinia$currentAttackIsCrit) {
            melvinia$currentAttackDamage = scaledDamage;
            return scaledDamage;
        }
        Player player = (Player) (Object) this;
        float vanillaMultiplier = 1.5f;
        // Example: CRITICAL_DAMAGE 0.5 gives 2.0, so damage is scaled by 2.0 / 1.5. The 1.0 floor
        // means a crit never deals less than a non-crit hit.
        float rpgMultiplier = Math.max(1.0f, vanillaMultiplier + (float) player.getAttributeValue(ModAttributes.CRITICAL_DAMAGE));
        float result = scaledDamage * (rpgMultiplier / vanillaMultiplier);
        if (melvinia$currentAttackSuperCritProcs > 0) {
            // Applied after the crit rescale, so it multiplies the full crit damage.
            result *= DamageCalc.superCritFactor(melvinia$currentAttackSuperCritProcs);
        }
        // Record the crit-scaled damage for the on-hit procs of this attack.
        melvinia$currentAttackDamage = result;
        return result;
    }

    /**
     * While firing a follow-up swing ([#melvinia$doExtraStrikes]), report a full
     * attack strength so the extra hit isn't weakened by the attack cooldown.
     */
    @WrapOperation(
            method = {"attack", "baseDamageScaleFactor"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;getAttackStrengthScale(F)F")
    )
    private float melvinia$fullCooldownOnExtraHit(Player instance, float partialTick, Operation<Float> original) {
        // Both the damage scale and the attack strength checks go through this call, so a
        // follow-up swing counts as fully charged no matter how soon it fires.
        if (melvinia$isExtraHit) return 1.0f;
        return original.call(instance, partialTick);
    }

    /**
     * Super critical successes get extra feedback on top of the normal critical hit,
     * scaled by the number of procs (see MeleeEffects.superCritFeedback).
     */
    @Inject(
            method = "attack",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    )
    private void melvinia$superCritVisuals(Entity target, CallbackInfo ci) {
        if (level().isClientSide()) return;
        // This hook fires on the hurtOrSimulate call, before the hit is dealt, so feedback shows
        // even if the hit is then blocked.
        if (melvinia$currentAttackSuperCritProcs <= 0) return;
        if (!(level() instanceof ServerLevel serverLevel)) return;
        MeleeEffects.superCritFeedback(serverLevel, (Player) (Object) this, target, melvinia$currentAttackSuperCritProcs);
    }

    /**
     * Stab attacks have their own Entity.hurtOrSimulate call site, separate from the
     * normal-swing one injected above — apply the same offensive modifiers
     * ([#melvinia$offensiveMods]) to that hit too.
     */
    @Unique
    private LivingEntity melvinia$stabTarget = null;
    @Unique
    private float melvinia$stabHealthBefore = 0f;

    @Inject(
            method = "stabAttack(Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/entity/Entity;FZZZ)Z",
            at = @At("HEAD")
    )
    private void melvinia$captureStabTarget(EquipmentSlot slot, Entity target, float extraDamage, boolean sweep, boolean multiTarget, boolean sprinting, CallbackInfoReturnable<Boolean> cir) {
        // Stab hits do not go through attack(), so they keep their own target and health snapshot.
        melvinia$stabTarget = target instanceof LivingEntity living ? living : null;
        melvinia$stabHealthBefore = target instanceof LivingEntity living ? living.getHealth() : 0f;
        // Stabs do not roll crits, so the on-hit effects (e.g. Spellsurge) see a non-crit for a
        // stab.
        melvinia$currentAttackIsCrit = false;
        melvinia$currentAttackSuperCritProcs = 0;
    }

    @ModifyArg(
            method = "stabAttack(Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/entity/Entity;FZZZ)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            index = 1
    )
    private float melvinia$stabDamage(float baseDamage) {
        // A non-living stab target keeps its vanilla damage.
        if (level().isClientSide() || melvinia$stabTarget == null) return baseDamage;
        float result = melvinia$offensiveMods((Player) (Object) this, melvinia$stabTarget, baseDamage);
        // Stored so the on-hit procs of this stab (chain lightning, blight, plague) scale with the
        // modified damage.
        melvinia$currentAttackDamage = result;
        return result;
    }

    /**
     * Mark the stab's `itemAttackInteraction` call so the on-hit effects injected there
     * apply to it like a normal swing, then apply on-execute effects if the stab killed.
     */
    @WrapOperation(
            method = "stabAttack(Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/entity/Entity;FZZZ)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;itemAttackInteraction(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/damagesource/DamageSource;Z)V")
    )
    private void melvinia$stabInteraction(Player instance, Entity target, ItemStack attackItem, DamageSource damageSource, boolean canApplyTrinkets, Operation<Void> original) {
        // The previous value is restored rather than set to false, so a nested interaction does
        // not clear the flag for an outer one still running.
        boolean previous = melvinia$inAttackInteraction;
        melvinia$inAttackInteraction = true;
        try {
            original.call(instance, target, attackItem, damageSource, canApplyTrinkets);
        } finally {
            melvinia$inAttackInteraction = previous;
        }
        // Runs after the flag is restored; on-execute effects are not on-hit effects and do not
        // need it.
        if (instance.level().isClientSide()) return;
        if (target instanceof LivingEntity living) {
            // Health above 0 at the start means the target was alive before this stab, so only a
            // kill made by the stab counts.
            if (melvinia$stabHealthBefore > 0f && !living.isAlive()) {
                MeleeEffects.applyOnExecuteEffects(instance, living);
            }
        }
    }

    /**
     * True while itemAttackInteraction is running from Player.attack() or stabAttack();
     * RPG on-hit effects only apply from those call sites.
     */
    @Unique
    private boolean melvinia$inAttackInteraction = false;

    @WrapOperation(
            method = "attack",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;itemAttackInteraction(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/damagesource/DamageSource;Z)V")
    )
    private void melvinia$markAttackInteraction(Player instance, Entity target, ItemStack attackItem, DamageSource damageSource, boolean canApplyTrinkets, Operation<Void> original) {
        // Same save-and-restore pattern as the stab wrapper; the finally keeps the flag correct if
        // the interaction throws.
        boolean previous = melvinia$inAttackInteraction;
        melvinia$inAttackInteraction = true;
        try {
            original.call(instance, target, attackItem, damageSource, canApplyTrinkets);
        } finally {
            melvinia$inAttackInteraction = previous;
        }
    }

    /**
     * Right before enchantment post-attack effects (Poison, Wither, etc.) are applied
     * to the target in itemAttackInteraction, apply our RPG on-hit effects.
     */
    @Inject(
            method = "itemAttackInteraction",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/enchantment/EnchantmentHelper;doPostAttackEffectsWithItemSource(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;Lnet/minecraft/world/item/ItemStack;)V"
            )
    )
    private void melvinia$applyOnHitEffects(Entity target, ItemStack attackItem, DamageSource damageSource, boolean canApplyTrinkets, CallbackInfo ci) {
        // Other callers of itemAttackInteraction leave the flag false, so they skip every RPG
        // on-hit effect.
        if (!melvinia$inAttackInteraction) return;
        if (level().isClientSide()) return;
        if (target instanceof LivingEntity living) {
            Player player = (Player) (Object) this;
            // Allies get no procs at all, and hitting one adds no combo stack.
            if (Allies.isAllyOf(player, living)) return;
            // Read before the on-hit effects run and passed to Spellsurge.
            int savedTick = this.tickCount;
            MeleeEffects.applyOnHitEffects(player, living);

            // Whirlwind: not triggered by follow-up swings
            if (!melvinia$isExtraHit) {
                int procs = DamageCalc.rollProcs(player.getAttributeValue(ModAttributes.WHIRLWIND));
                // Each proc starts a separate whirlwind.
                for (int i = 0; i < procs; i++) {
                    WhirlwindTracker.start(player);
                }
            }

            // Chain lightning: one arc per proc, not triggered by follow-up swings
            if (!melvinia$isExtraHit && player.level() instanceof ServerLevel sl) {
                int procs = DamageCalc.rollProcs(player.getAttributeValue(ModAttributes.CHAIN_LIGHTNING));
                for (int i = 0; i < procs; i++) {
                    // Every arc uses the same damage, the final damage of the current hit.
                    ChainLightning.arc(sl, player, living, this.melvinia$currentAttackDamage);
                }
            }

            // Blight: drop a blight area scaled by the hit damage and proc count.
            if (player.level() instanceof ServerLevel sl) {
                int blightProcs = DamageCalc.rollProcs(player.getAttributeValue(ModAttributes.BLIGHT));
                if (blightProcs > 0) {
                    // Example: a 6-damage hit with 2 procs spawns a blight with a strength of 12.
                    BlightTracker.spawn(sl, player, living.position(), this.melvinia$currentAttackDamage * blightProcs);
                }
            }

            // Plague: start an infection scaled by the hit damage and proc count.
            if (player.level() instanceof ServerLevel sl) {
                int plagueProcs = DamageCalc.rollProcs(player.getAttributeValue(ModAttributes.PLAGUE));
                if (plagueProcs > 0) {
                    // Same scaling as blight: hit damage times the number of procs.
                    PlagueTracker.infect(sl, player, living, this.melvinia$currentAttackDamage * plagueProcs);
                }
            }

            // Stat steal — see [com.melvinia.effect.StatStealTracker].
            if (player.level() instanceof ServerLevel sl) {
                StatStealTracker.steal(sl, player, living);
            }

            // Elementalist: try to summon, not triggered by follow-up swings.
            if (!melvinia$isExtraHit && player.level() instanceof ServerLevel sl) {
                Elementalist.trySummon(sl, player, living);
            }

            // Apply combo stack
            if (player.getAttributeValue(ModAttributes.COMBO_DAMAGE) > CombatConstants.EPSILON) {
                melvinia$addComboStack();
            }

            // Spellsurge
            MeleeEffects.applySpellsurge(player, living, savedTick, melvinia$currentAttackIsCrit, melvinia$currentAttackSuperCritProcs);
        }
    }

    /**
     * Apply on-execute effects if the hit killed the target, fire follow-up strikes,
     * then clear the per-attack state.
     */
    @Inject(method = "attack", at = @At("TAIL"))
    private void melvinia$applyOnExecuteAndClear(Entity target, CallbackInfo ci) {
        // On the client only the target is cleared; no kill or follow-up logic runs there.
        if (level().isClientSide()) {
            melvinia$currentTarget = null;
            return;
        }
        Player player = (Player) (Object) this;
        if (target instanceof LivingEntity living) {
            // Uses the health snapshot from HEAD, so a target that was already dead before the
            // swing does not trigger on-execute effects.
            boolean wasAlive = melvinia$targetHealthBefore > 0;
            boolean isDead = !living.isAlive();

            if (wasAlive && isDead) {
                MeleeEffects.applyOnExecuteEffects(player, living);
            }

            // Double hit: the whole-number part of the attribute is a guaranteed number of extra
            // strikes, and the leftover fraction is the chance of one more. Each extra strike
            // spawns a slash effect (see [CombatFxEntity.slash]) just before it lands.
            if (!melvinia$isExtraHit && living.isAlive() && !com.melvinia.util.Allies.isAllyOf(player, living)) {
                double doubleAmount = player.getAttributeValue(com.melvinia.attribute.ModAttributes.DOUBLE_HIT);
                if (doubleAmount > CombatConstants.EPSILON) {
                    // Example: 1.3 gives 1 guaranteed extra strike and a 30% chance of a second.
                    int extra = (int) doubleAmount;
                    float fraction = (float) (doubleAmount - extra);
                    if (fraction > CombatConstants.EPSILON && ThreadLocalRandom.current().nextFloat() < fraction) extra++;
                    // A one-element array serves as a mutable counter inside the lambda, so the
                    // slashes get indices 0, 1, 2, ...
                    final int[] slashIndex = {0};
                    melvinia$doExtraStrikes(living, extra, () -> {
                        if (player.level() instanceof ServerLevel sl) {
                            CombatFxEntity.slash(sl, living, player, slashIndex[0]++);
                        }
                    });
                }
            }

            // Reckoning detonation: consumes the effect and strikes once more per stack,
            // with an impact effect and a ground-smash sound.
            if (!melvinia$isExtraHit && living.isAlive() && !com.melvinia.util.Allies.isAllyOf(player, living)) {
                MobEffectInstance reckoning = player.getEffect(ModEffects.RECKONING);
                if (reckoning != null) {
                    // Stacks are amplifier plus one, so amplifier 0 detonates once.
                    int stacks = reckoning.getAmplifier() + 1;
                    // Removed before the strikes, so the effect is used up even if the target dies
                    // after the first one.
                    player.removeEffect(ModEffects.RECKONING);
                    if (player.level() instanceof ServerLevel sl) {
                        CombatFxEntity.impact(sl, living, stacks, player.getYRot());
                        // Heavier sound at 3+ stacks; pitch drops with each stack.
                        sl.playSound(null, living.getX(), living.getY(), living.getZ(),
                                stacks >= 3 ? SoundEvents.MACE_SMASH_GROUND_HEAVY : SoundEvents.MACE_SMASH_GROUND,
                                SoundSource.PLAYERS, 1.0F, 1.1F - 0.07F * stacks);
                    }
                    // One strike per stack; doExtraStrikes stops early once the target dies.
                    melvinia$doExtraStrikes(living, stacks, () -> {});
                }
            }
        }
        // Reset
        melvinia$currentTarget = null;
        // currentAttackDamage is left as is; the next hit always overwrites it before the on-hit
        // procs read it.
        melvinia$targetHealthBefore = 0;
        melvinia$currentAttackIsCrit = false;
        melvinia$currentAttackSuperCritProcs = 0;
    }

    /**
     * Attack [living] again [extra] more times right away, running [alsoDo] just before
     * each strike. Stops early if the target dies.
     */
    @Unique
    private void melvinia$doExtraStrikes(LivingEntity living, int extra, Runnable alsoDo) {
        // The isExtraHit check stops nesting. Each player.attack below re-runs the attack hooks,
        // and their TAIL resets the per-attack fields.
        if (extra <= 0 || melvinia$isExtraHit || !living.isAlive()) return;
        Player player = (Player) (Object) this;
        melvinia$isExtraHit = true;
        try {
            for (int i = 0; i < extra && living.isAlive(); i++) {
                // Reset the damage cooldown before each extra swing, so the repeat hits actually
                // land instead of being eaten by the invulnerability window the previous hit opened.
                living.damageCooldownTime = 0;
                alsoDo.run();
                // Each extra strike is a full attack(): it gets its own crit roll, offensive
                // modifiers and on-hit effects, but no whirlwind, chain lightning or Elementalist.
                player.attack(living);
            }
        } finally {
            // Cleared in finally so an exception during a strike cannot leave later attacks marked
            // as follow-ups.
            melvinia$isExtraHit = false;
        }
    }
}
