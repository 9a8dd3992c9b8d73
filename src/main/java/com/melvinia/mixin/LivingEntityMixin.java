package com.melvinia.mixin;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin extends Entity {

    @Shadow public abstract float getHealth();
    @Shadow public abstract float getAbsorptionAmount();
    @Shadow public abstract float getMaxHealth();
    @Override
    @Shadow public abstract boolean isAlive();

    /** Vanilla fall damage for a given fall distance and damage multiplier. */
    @Shadow protected abstract int calculateFallDamage(double fallDistance, float damageMultiplier);

    /**
     * Required only because the mixin extends Entity.
     */
    public LivingEntityMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    // Damage type names (snake_case) that count as magic damage for magic resist
    @Unique private static final Set<String> MAGIC_DAMAGE_TYPES = Set.of(
            "magic", "indirect_magic", "sonic_boom", "dragon_breath",
            "wither", "wither_skull"
    );

    @Unique private static final java.util.Set<String> SPELLSURGE_EXTRA_TYPES = java.util.Set.of(
            "on_fire", "in_fire", "lava", "lightning_bolt"
    );

    @Unique private static final java.util.Set<String> SPELLSURGE_DAMAGE_TYPES;
    static {
        var s = new java.util.HashSet<>(MAGIC_DAMAGE_TYPES);
        s.addAll(SPELLSURGE_EXTRA_TYPES);
        // An immutable union of the magic names and the fire/lightning extras.
        SPELLSURGE_DAMAGE_TYPES = java.util.Set.copyOf(s);
    }

    // Damage type names (snake_case) that should NOT trigger thorns/reflect.
    @Unique private static final java.util.Set<String> THORNS_EXCLUDED_DAMAGE_TYPES = java.util.Set.of(
            "thorns", "sting", "cactus", "sweet_berry_bush", "stalagmite"
    );

    // Fury constants
    @Unique private static final int FURY_DURATION_TICKS = 80; // 4 seconds
    /**
     * Caps the fury amplifier at 9.
     */
    @Unique private static final int FURY_MAX_STACKS = 10;

    // Reckoning constants
    @Unique private static final int RECKONING_DURATION_TICKS = 200; // 10 seconds
    /**
     * Caps the reckoning amplifier at 4.
     */
    @Unique private static final int RECKONING_MAX_CHARGES = 5;

    @Unique private static final int REGEN_ON_HURT_COOLDOWN = 10; // ticks between regen-on-hurt refreshes
    /**
     * Tick of the last Regeneration granted by REGEN_ON_HURT, in this entity's tickCount.
     */
    @Unique private int melvinia$lastRegenOnHurtTick = 0;

    // Reentry guards and per-hit state captured before damage is applied.
    @Unique private boolean melvinia$isProcessingThorns = false;
    @Unique private boolean melvinia$isProcessingOnHurtEffects = false;
    @Unique private float melvinia$healthBeforeDamage = 0.0f;
    @Unique private float melvinia$absorptionBeforeDamage = 0.0f;
    @Unique private LivingEntity melvinia$lastAttacker = null;
    @Unique private boolean melvinia$lastWasDirectAttack = false;
    @Unique private boolean melvinia$lastWasThorns = false;

    // =========================================================================
    // Infused Power mechanic helpers — poison immunity, magic resist,
    // dodge / block / riposte / thorns / fury / reckoning / regen-on-hurt.
    // =========================================================================

    /** Hard cap on MAGIC_RESIST damage-taken reduction. */
    @Unique private static final double melvinia$MAX_MAGIC_RESIST = 0.80;

    /** Radius of the riposte burst around the defender. */
    @Unique private static final double melvinia$RIPOSTE_RADIUS = 4.0;

    /** True with probability {@code chance}; never true for chances at or near zero. */
    @org.spongepowered.asm.mixin.Unique
    private boolean melvinia$rollChance(double chance) {
        // Chances at or below 1e-6, including zero and negative values, never roll true. A chance
        // of 1.0 or more always does.
        return chance > com.melvinia.util.CombatConstants.EPSILON && ThreadLocalRandom.current().nextDouble() < chance;
    }

    /** Attribute value on this entity, or 0 when the attribute is not present. */
    @org.spongepowered.asm.mixin.Unique
    private double melvinia$getAttributeValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = ((LivingEntity) (Object) this).getAttribute(attr);
        // A missing attribute reads as 0, which leaves every chance, proc and cut below switched
        // off.
        if (inst == null) return 0.0;
        return inst.getValue();
    }

    /** Restore {@code amount} HP, ignoring non-positive values. */
    @org.spongepowered.asm.mixin.Unique
    private void melvinia$healPrecise(LivingEntity target, float amount) {
        if (amount <= 0f) return;
        target.heal(amount);
    }

    /** Resolve the “owning” {@link LivingEntity} of a damage source — the player or mob
     *  that caused the hit, or — for projectiles owned by a player / mob — that projectile's
     *  shooter.
     *  <p>Returns {@code null} for environmental damage, anonymous projectiles (arrows fired
     *  by a dispenser), and any other source whose owner is not a {@link LivingEntity}. */
    @org.spongepowered.asm.mixin.Unique
    private LivingEntity melvinia$getActualAttacker(DamageSource source) {
        // The projectile branch covers sources whose causing entity is not a LivingEntity, but
        // whose projectile has a living owner.
        if (source.getEntity() instanceof LivingEntity le) return le;
        if (source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile proj
                && proj.getOwner() instanceof LivingEntity shooter) {
            return shooter;
        }
        return null;
    }

    /** True iff {@code source} is a direct hit from a {@link LivingEntity} — the
     *  attacker entity physically struck the victim with no intermediary entity in
     *  between. */
    @org.spongepowered.asm.mixin.Unique
    private boolean melvinia$checkIsDirectAttack(DamageSource source) {
        Entity direct = source.getDirectEntity();
        Entity causing = source.getEntity();
        // A projectile hit has different direct and causing entities, so it is not direct. Two
        // null entities are not direct either, because null is never a LivingEntity.
        return direct == causing && causing instanceof LivingEntity;
    }

    /** False for damage that cannot be dodged or blocked: invulnerability-bypassing,
     *  fall, drowning and fire damage, plus message ids containing {@code starve} or
     *  {@code void}. */
    @org.spongepowered.asm.mixin.Unique
    private boolean melvinia$canDodgeDamage(DamageSource source) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FALL)) return false;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_DROWNING)) return false;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)) return false;
        String id = source.type().msgId();
        // These are substring tests on the raw camelCase msgId, so any id containing them is
        // undodgeable.
        return !id.contains("starve") && !id.contains("void");
    }

    /** Convert a vanilla {@code DamageType.msgId()} (camelCase, e.g. {@code "onFire"}) to
     *  the snake_case form ({@code "on_fire"}) the magic / spellsurge / thorns substring
     *  tables match against. */
    @org.spongepowered.asm.mixin.Unique
    private static String melvinia$typeName(DamageSource source) {
        String id = source.type().msgId();
        // The extra 4 characters leave room for the inserted underscores.
        StringBuilder sb = new StringBuilder(id.length() + 4);
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (Character.isUpperCase(c)) {
                // A leading capital is lowercased without an underscore, so the result never
                // starts with "_".
                if (i > 0) sb.append('_');
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Heuristic match against {@link #MAGIC_DAMAGE_TYPES} substrings.
     *  Operates on the converted snake_case form so substring entries like
     *  {@code "indirect_magic"} match the vanilla msgId {@code "indirectMagic"}. */
    @org.spongepowered.asm.mixin.Unique
    private boolean melvinia$isMagicDamage(DamageSource source) {
        String name = melvinia$typeName(source);
        for (String magic : MAGIC_DAMAGE_TYPES) {
            if (name.contains(magic)) return true;
        }
        return false;
    }

    @org.spongepowered.asm.mixin.Unique
    private boolean melvinia$isSpellsurgeDamage(DamageSource source) {
        String name = melvinia$typeName(source);
        for (String type : SPELLSURGE_DAMAGE_TYPES) {
            if (name.contains(type)) return true;
        }
        return false;
    }

    /** True if the damage type should NOT trigger thorns/reflect damage. */
    @org.spongepowered.asm.mixin.Unique
    private boolean melvinia$isThornsOrReflectDamage(DamageSource source) {
        String name = melvinia$typeName(source);
        for (String excluded : THORNS_EXCLUDED_DAMAGE_TYPES) {
            if (name.contains(excluded)) return true;
        }
        return false;
    }

    /** Strip every harmful mob effect from {@code target}. The {@code cleansed} effect
     *  is added afterwards by the caller, so it does not self-remove on this proc. */
    @org.spongepowered.asm.mixin.Unique
    private void melvinia$removeNegativeEffects(LivingEntity target) {
        // Collect first so removal does not modify the collection being streamed.
        java.util.List<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> harmful =
                target.getActiveEffects().stream()
                        .filter(inst -> inst.getEffect().value().getCategory() == net.minecraft.world.effect.MobEffectCategory.HARMFUL)
                        .map(net.minecraft.world.effect.MobEffectInstance::getEffect)
                        .toList();
        // The list is built first, so removing effects does not change the collection being
        // streamed.
        for (var holder : harmful) {
            target.removeEffect(holder);
        }
    }

    /** Re-apply the {@code fury} effect on {@code target}, advancing the stack
     *  count up to 10 and reseting the 4-second timer. */
    @org.spongepowered.asm.mixin.Unique
    private void melvinia$addFuryStack(LivingEntity target) {
        net.minecraft.world.effect.MobEffectInstance current = target.getEffect(com.melvinia.effect.ModEffects.FURY);
        // The amplifier is zero-based, so ten stacks is amplifier 9. For example, an existing
        // amplifier of 9 stays at 9, and the timer still resets to 80 ticks.
        int newAmp = (current != null) ? Math.min(current.getAmplifier() + 1, FURY_MAX_STACKS - 1) : 0;
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                com.melvinia.effect.ModEffects.FURY, FURY_DURATION_TICKS, newAmp, false, true, true));
    }

    /** Re-apply the {@code reckoning} effect on {@code target}, advancing the
     *  charge count up to 5 and reseting the 10-second timer. */
    @org.spongepowered.asm.mixin.Unique
    private void melvinia$addReckoningCharge(LivingEntity target) {
        net.minecraft.world.effect.MobEffectInstance current = target.getEffect(com.melvinia.effect.ModEffects.RECKONING);
        // Charges 1..5 map to amplifiers 0..4. Each call resets the timer to 200 ticks.
        int newAmp = (current != null) ? Math.min(current.getAmplifier() + 1, RECKONING_MAX_CHARGES - 1) : 0;
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                com.melvinia.effect.ModEffects.RECKONING, RECKONING_DURATION_TICKS, newAmp, false, true, true));
        if (target.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            // Passes the charge count, one more than the amplifier, so the FX shows 1..5.
            com.melvinia.entity.CombatFxEntity.powerup(sl, target, newAmp + 1);
        }
    }

    // =========================================================================
    // Mechanic injects
    // =========================================================================

    /**
     * Effect application gate. Cancels the apply when a harmful effect targets an entity
     * with {@code CLEANSED} active, or when poison is applied and the entity wins the
     * {@code POISON_IMMUNITY} roll.
     */
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true)
    private void melvinia$blockPoisonEffect(
            net.minecraft.world.effect.MobEffectInstance instance,
            Entity source,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        if (((LivingEntity) (Object) this).level().isClientSide()) return;

        // Cleanse trumps every other rule: while active, no harmful mob effect — poison
        // or any other harmful category — can land on the cleansed entity. Doesn't care
        // about the source.
        if (instance.getEffect().value().getCategory() ==
                net.minecraft.world.effect.MobEffectCategory.HARMFUL
                && ((LivingEntity) (Object) this).hasEffect(com.melvinia.effect.ModEffects.CLEANSED)) {
            // Returning false reports that the effect was not applied and skips vanilla addEffect.
            cir.setReturnValue(false);
            return;
        }

        // The POISON_IMMUNITY branch fires AFTER the global cleanse block so the
        // gating story is "cleanse covers everything, immunity covers poison".
        if (instance.getEffect() != MobEffects.POISON) return;
        double chance = melvinia$getAttributeValue(
                com.melvinia.attribute.ModAttributes.POISON_IMMUNITY);
        if (melvinia$rollChance(chance)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Defensive gates rolled the moment damage is received.
     * <p><strong>Flow:</strong>
     * <ol>
     *   <li>Source cannot be dodged → regular hit; no gates.</li>
     *   <li>Dodge roll succeeds → sound + dodge FX, riposte, return false.</li>
     *   <li>Block roll succeeds → sound + block FX, return false.</li>
     *   <li>Else hit normally.</li>
     * </ol>
     */
    @Inject(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("HEAD"), cancellable = true)
    private void melvinia$dodgeOrBlock(net.minecraft.server.level.ServerLevel level,
            DamageSource source, float amount,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        if (level().isClientSide()) return;
        if (source == null) return;
        // Self-damage dealt while this entity's on-hurt procs run is never dodged or blocked.
        if (melvinia$isProcessingOnHurtEffects) return;
        if (!melvinia$canDodgeDamage(source)) return;

        LivingEntity victim = (LivingEntity) (Object) this;

        // Dodge chance is {@code 1 - 2^-level}: it approaches but never reaches 100 %.
        // Negative levels are clamped to 0.
        double dodgeLevel = Math.max(0.0, melvinia$getAttributeValue(
                com.melvinia.attribute.ModAttributes.DODGE));
        // Chance is 1 - 2^-level. Level 1 gives 50 %, level 2 gives 75 %, level 3 gives 87.5 %.
        if (dodgeLevel > com.melvinia.util.CombatConstants.EPSILON && melvinia$rollChance(1.0 - Math.pow(2.0, -dodgeLevel))) {
            // The snapshot is taken so the stored values match current health and absorption. Any
            // later comparison against them then reads zero loss for a dodged hit.
            melvinia$healthBeforeDamage = this.getHealth();
            melvinia$absorptionBeforeDamage = this.getAbsorptionAmount();

            level().playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                    net.minecraft.sounds.SoundEvents.BREEZE_DEFLECT,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.5f);
            if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
                com.melvinia.entity.CombatFxEntity.dodge(sl, victim, source.getSourcePosition());
            }
            // Riposte fires only on a successful dodge, never on a block.
            melvinia$triggerRiposte(victim);
            // Returning false cancels hurtServer, so no damage or knockback is applied for this
            // hit.
            cir.setReturnValue(false);
            return;
        }

        // Block uses the same {@code 1 - 2^-level} curve.
        double blockLevel = Math.max(0.0, melvinia$getAttributeValue(
                com.melvinia.attribute.ModAttributes.BLOCK_CHANCE));
        // Block is rolled only when the dodge roll failed, so the two never both trigger on one
        // hit.
        if (blockLevel > com.melvinia.util.CombatConstants.EPSILON && melvinia$rollChance(1.0 - Math.pow(2.0, -blockLevel))) {
            // Same snapshot as on dodge, so a blocked hit reads as zero HP and zero absorption
            // lost.
            melvinia$healthBeforeDamage = this.getHealth();
            melvinia$absorptionBeforeDamage = this.getAbsorptionAmount();

            level().playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                    net.minecraft.sounds.SoundEvents.SHIELD_BLOCK,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.2f);
            if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
                com.melvinia.entity.CombatFxEntity.block(sl, victim, source.getSourcePosition());
            }
            cir.setReturnValue(false);
            return;
        }
    }


    /** Fire 0..N riposte procs, N rolled from the {@code riposte} attribute. Each proc
     *  hits every target around the defender within {@link #melvinia$RIPOSTE_RADIUS}
     *  with the defender's {@link Attributes#ATTACK_DAMAGE}, scaled by the base multiplier
     *  and a crit roll, and applies on-hit / on-execute melee effects. Each proc runs
     *  inside a counter scope and ends with the fan FX, a sweep sound and a shield-block
     *  sound. */
    @Unique
    private void melvinia$triggerRiposte(LivingEntity defender) {
        int procs = com.melvinia.util.DamageCalc.rollProcs(
                melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.RIPOSTE));
        // Zero procs returns before any attribute lookup or FX.
        if (procs == 0) return;

        if (!(defender.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        // A defender without attack damage, or with non-positive attack damage, does no riposte.
        if (!defender.getAttributes().hasAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)) return;
        float baseDamage = (float) defender.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        if (baseDamage <= 0f) return;

        for (int i = 0; i < procs; i++) {
            // Open a counter scope for the nested hits; stop if one cannot be opened.
            if (!com.melvinia.util.CombatReentry.beginCounter()) return;
            try {
                net.minecraft.world.damagesource.DamageSource attackSource =
                        defender instanceof Player p
                                ? p.damageSources().playerAttack(p)
                                : defender.damageSources().mobAttack(defender);
                final float aoeDamage = baseDamage;
                com.melvinia.util.AoeBurst.forEachTarget(sl, defender,
                        melvinia$RIPOSTE_RADIUS, true, target -> {
                    // Per-target roll: every target in range gets its own crit value.
                    float mult = com.melvinia.util.DamageCalc.computeBaseMultiplier(defender, target)
                            * com.melvinia.util.DamageCalc.rollCritMultiplier(defender);
                    float hpBefore = target.getHealth();
                    com.melvinia.util.DamageCalc.dealBypassingImmunity(target, attackSource,
                            aoeDamage * mult);
                    com.melvinia.entity.CombatFxEntity.counterCut(sl, target, defender);
                    // On-hit riposte technique effects.
                    com.melvinia.util.MeleeEffects.applyOnHitEffects(defender, target);
                    // Execute effects need the target to have been alive before this hit and dead
                    // after it.
                    if (hpBefore > 0.0F && !target.isAlive()) {
                        com.melvinia.util.MeleeEffects.applyOnExecuteEffects(defender, target);
                    }
                });
            } finally {
                // Always paired with the successful beginCounter above, including when a target
                // callback throws.
                com.melvinia.util.CombatReentry.endCounter();
            }

            // Sweep fan around the defender plus the matching whoosh and shield-block thud.
            com.melvinia.entity.CombatFxEntity.fan(sl, defender);
            sl.playSound(null, defender.getX(), defender.getY(), defender.getZ(),
                    net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP,
                    defender.getSoundSource(), 1.0f, 1.0f);
            sl.playSound(null, defender.getX(), defender.getY(), defender.getZ(),
                    net.minecraft.sounds.SoundEvents.SHIELD_BLOCK,
                    defender.getSoundSource(), 0.8f, 1.5f);
        }
    }

    /**
     * Modify incoming damage BEFORE the hit lands. Also records health, absorption and
     * attacker details for the post-hit handlers. Two reductions stack multiplicatively
     * (in this order):
     * <ol>
     *   <li><strong>Explosion cut.</strong> When {@code source} carries the
     *       {@code IS_EXPLOSION} tag, removes the fraction derived from the entity's
     *       {@link Attributes#EXPLOSION_KNOCKBACK_RESISTANCE} value.</li>
     *   <li><strong>Magic resist cut.</strong> Positive resist is hard-capped at
     *       {@link #melvinia$MAX_MAGIC_RESIST}; negative resist increases damage.</li>
     * </ol>
     */
    @ModifyVariable(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float melvinia$modifyIncomingDamage(float damage, net.minecraft.server.level.ServerLevel level, DamageSource source) {
        if (source == null) return damage;
        if (level().isClientSide()) return damage;

        // Let the creature-strike logic adjust the damage before health is snapped.
        damage = com.melvinia.util.CreatureStrike.outgoing((LivingEntity) (Object) this, source, damage);

        melvinia$healthBeforeDamage = this.getHealth();
        melvinia$absorptionBeforeDamage = this.getAbsorptionAmount();
        // These per-hit fields are read by the RETURN handlers of this same hurtServer call.
        melvinia$lastAttacker = melvinia$getActualAttacker(source);
        melvinia$lastWasDirectAttack = melvinia$checkIsDirectAttack(source);
        if (!melvinia$isProcessingOnHurtEffects) melvinia$lastWasThorns = melvinia$isThornsOrReflectDamage(source);

        if (source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)) {
            double explodeResist = melvinia$getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE);
            double explodeOutgoing = com.melvinia.util.CombatConstants.explosionDamageCut(explodeResist);
            if (explodeOutgoing > 0.0) {
                // The cut applies only when the fraction is positive. For example, a cut of 0.25
                // turns 10 damage into 7.5. Magic resist then multiplies this reduced value.
                damage *= (float) (1.0 - explodeOutgoing);
            }
        }

        // Magic resist, signed: positive cuts incoming magic damage by
        // min(level, MAX_MAGIC_RESIST); negative is a vulnerability that increases it.
        double magicLevel = melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.MAGIC_RESIST);
        // Both checks are needed: a near-zero resist does nothing, and only names matching
        // MAGIC_DAMAGE_TYPES are affected.
        if (Math.abs(magicLevel) > com.melvinia.util.CombatConstants.EPSILON && melvinia$isMagicDamage(source)) {
            double cut = (magicLevel > 0.0)
                    ? Math.min(magicLevel, melvinia$MAX_MAGIC_RESIST)
                    : magicLevel;   // passthrough — vulnerability multiplies directly
            // Positive resist above 0.8 is capped. For example, 1.2 becomes 0.8, so 10 damage
            // becomes 2. At -0.5, 10 damage becomes 15. The result is floored at zero.
            return Math.max(0f, damage * (1.0f - (float) cut));
        }

        return damage;
    }

    /**
     * Per-tick combat tick for server-side non-player entities: drives the Whirlwind
     * tracker and Bloodlust speed.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void melvinia$creatureCombatTick(CallbackInfo ci) {
        if (level().isClientSide()) return;
        LivingEntity self = (LivingEntity) (Object) this;
        // Players are skipped; only non-player entities drive these per-tick trackers.
        if (self instanceof Player) return;
        com.melvinia.effect.WhirlwindTracker.tick(self);
        com.melvinia.util.MeleeEffects.tickBloodlustSpeed(self);
    }

    /**
     * After a hit on this entity actually landed, lets
     * {@link com.melvinia.util.CreatureStrike} finish the strike for the source.
     */
    @Inject(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("RETURN"))
    private void melvinia$creatureSwingLanded(net.minecraft.server.level.ServerLevel level, DamageSource source,
                                                  float amount, CallbackInfoReturnable<Boolean> cir) {
        if (level().isClientSide()) return;
        // Only hits that hurtServer reports as applied finish the strike. Cancelled or immune hits
        // skip it.
        if (source == null || !cir.getReturnValueZ()) return;
        com.melvinia.util.CreatureStrike.afterHit((LivingEntity) (Object) this, source);
    }

    /**
     * Defensive proc engine — fires after the damage has been applied. The
     * {@link #melvinia$isProcessingOnHurtEffects} flag stops reentry from nested
     * damage, and the remaining procs are skipped once the entity is dead.
     */
    @Inject(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("RETURN"))
    private void melvinia$applyOnHurtEffects(net.minecraft.server.level.ServerLevel level, DamageSource source,
                                                 float amount, CallbackInfoReturnable<Boolean> cir) {
        if (level().isClientSide()) return;
        // Self-damage from negative HEAL_ON_HURT or PERCENT_HEAL_ON_HURT lands back in hurtServer.
        // This flag keeps that nested hit from running the whole proc chain again.
        if (melvinia$isProcessingOnHurtEffects) return;

        LivingEntity livingSelf = (LivingEntity) (Object) this;
        float currentHealth = this.getHealth();
        // Health was snapshotted by the damage hook at the head of this same hurtServer call, so
        // the difference is the HP this hit actually removed. Absorption loss is not counted here.
        float actualHpLost = melvinia$healthBeforeDamage - currentHealth;

        // No HP lost but absorption was consumed — struck procs and thorns still fire.
        if (actualHpLost <= com.melvinia.util.CombatConstants.EPSILON) {
            float absAfter = this.getAbsorptionAmount();
            // A hit fully soaked by absorption still counts as being struck for on-struck procs
            // and thorns. Lifesteal and the heal or buff procs need real HP loss.
            if (melvinia$absorptionBeforeDamage - absAfter > com.melvinia.util.CombatConstants.EPSILON) {
                melvinia$isProcessingOnHurtEffects = true;
                LivingEntity attacker = melvinia$lastAttacker;
                try {
                    melvinia$onStruck(livingSelf);
                    melvinia$reflectThorns(livingSelf, attacker);
                } finally {
                    melvinia$isProcessingOnHurtEffects = false;
                }
            }
            return;
        }

        melvinia$isProcessingOnHurtEffects = true;
        int livingTickCount = this.tickCount;
        // Attacker and direct-hit flag are copied into locals because the self-damage steps below
        // re-enter hurtServer, and that nested call's damage hook rewrites the per-hit fields.
        LivingEntity attacker = melvinia$lastAttacker;
        boolean wasDirectAttack = melvinia$lastWasDirectAttack;
        try {
            // (1) FURY, RECKONING, CLEANSE_ON_HURT.
            melvinia$onStruck(livingSelf);

            // (2) LIFESTEAL — the direct attacker heals by its own LIFESTEAL times the
            //     HP actually lost by this entity.
            if (wasDirectAttack && attacker != null && attacker.isAlive() && !melvinia$lastWasThorns) {
                var lifestealInst = attacker.getAttribute(com.melvinia.attribute.ModAttributes.LIFESTEAL);
                if (lifestealInst != null) {
                    double lifesteal = lifestealInst.getValue();
                    if (Math.abs(lifesteal) > com.melvinia.util.CombatConstants.EPSILON) {
                        // Flat lifesteal: heal = actualHpLost × level (or damage on negative).
                        float healAmount = actualHpLost * (float) lifesteal;
                        // DamageCalc.healOrDamage dispatches by sign: positive heals,
                        // negative deals damage.
                        com.melvinia.util.DamageCalc.healOrDamage(attacker, healAmount);
                        // FX is shown only for a positive heal, not for lifesteal-as-damage.
                        if (healAmount > 0f && livingSelf.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                            com.melvinia.entity.CombatFxEntity.lifesteal(sl, livingSelf, attacker);
                        }
                    }
                }
            }

            // (3) HEAL_ON_HURT — flat per-hit regen on the victim. Positive heals;
            //     negative deals bypass damage like PERCENT_HEAL_ON_HURT below.
            double healOnHurt = melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.HEAL_ON_HURT);
            if (Math.abs(healOnHurt) > com.melvinia.util.CombatConstants.EPSILON) {
                if (healOnHurt > 0) {
                    com.melvinia.util.DamageCalc.healOrDamage(livingSelf, (float) healOnHurt);
                } else {
                    com.melvinia.util.DamageCalc.dealBypassingImmunity(livingSelf,
                            livingSelf.damageSources().generic(), (float) Math.abs(healOnHurt));
                }
            }

            // (4) PERCENT_HEAL_ON_HURT — same as HEAL_ON_HURT but a signed fraction of
            //     max_health, applied per hit. Positive heals; negative deals bypass damage.
            double percentHealOnHurt = melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.PERCENT_HEAL_ON_HURT);
            if (Math.abs(percentHealOnHurt) > com.melvinia.util.CombatConstants.EPSILON) {
                float maxHp = this.getMaxHealth();
                if (maxHp > 0f) {
                    // Fraction of max health. For example, 20 max HP × 0.05 = 1 HP per hit. A max
                    // health of zero skips the step.
                    float healAmount = maxHp * (float) percentHealOnHurt;
                    if (healAmount > 0f) {
                        com.melvinia.util.DamageCalc.healOrDamage(livingSelf, healAmount);
                    } else {
                        com.melvinia.util.DamageCalc.dealBypassingImmunity(livingSelf,
                                livingSelf.damageSources().generic(), Math.abs(healAmount));
                    }
                }
            }

            // The self-damage above can kill the victim; skip the remaining procs then.
            if (!livingSelf.isAlive()) return;

            // (5) REGEN_ON_HURT — victim gets Regeneration, throttled by a refresh cooldown.
            if (livingTickCount - melvinia$lastRegenOnHurtTick >= REGEN_ON_HURT_COOLDOWN) {
                int regenOnHurtProcs = com.melvinia.util.DamageCalc.rollProcs(
                        melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.REGEN_ON_HURT));
                if (regenOnHurtProcs > 0) {
                    livingSelf.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.REGENERATION, com.melvinia.util.CombatConstants.REGEN_ON_HURT_DURATION, regenOnHurtProcs));
                    // The cooldown restarts only when a Regeneration effect was actually applied.
                    melvinia$lastRegenOnHurtTick = livingTickCount;
                }
            }

            // (6) RESIST_ON_HURT — amplifier-stacked Resistance, capped at Resistance III.
            int resistOnHurtProcs = com.melvinia.util.DamageCalc.rollProcs(
                    melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.RESIST_ON_HURT));
            if (resistOnHurtProcs > 0) {
                var resInst = livingSelf.getEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
                // New Resistance starts at procs - 1, while an existing one adds the full proc
                // count. Both are capped at amplifier 2. For example, an existing amplifier of 1
                // plus 2 procs gives 3, capped to 2.
                int newAmp = Math.min((resInst != null)
                        ? resInst.getAmplifier() + resistOnHurtProcs
                        : (resistOnHurtProcs - 1), 2);
                livingSelf.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.RESISTANCE, com.melvinia.util.CombatConstants.RESIST_ON_HURT_DURATION, newAmp));
            }

            // (7) SPEED_ON_HURT — victim gets Speed on each hit.
            int speedOnHurtProcs = com.melvinia.util.DamageCalc.rollProcs(
                    melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.SPEED_ON_HURT));
            if (speedOnHurtProcs > 0) {
                // Speed also uses the proc count as amplifier, for 100 ticks.
                livingSelf.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.SPEED, com.melvinia.util.CombatConstants.SPEED_ON_HURT_DURATION, speedOnHurtProcs));
            }

            // (8) BARRIER — Absorption on each hit.
            int barrierProcs = com.melvinia.util.DamageCalc.rollProcs(
            melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.BARRIER));
            if (barrierProcs > 0) {
                // Absorption uses the proc count as amplifier, for 200 ticks (10 s).
                livingSelf.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.ABSORPTION, com.melvinia.util.CombatConstants.BARRIER_DURATION, barrierProcs));
            }

            // (9) Attacker debuffs — victim's freeze/fire/wither/poison attacker stats,
            //     rolled as procs. Gated on `!wasThorns` so thorns doesn't double-debuff.
            if (wasDirectAttack && attacker != null && attacker.isAlive() && !melvinia$lastWasThorns) {
                int freezeProcs = com.melvinia.util.DamageCalc.rollProcs(
                        melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.FREEZE_ATTACKER));
                if (freezeProcs > 0) {
                    com.melvinia.util.CombatConstants.freeze(attacker, freezeProcs);
                }
                int fireProcs = com.melvinia.util.DamageCalc.rollProcs(
                        melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.FIRE_ATTACKER));
                if (fireProcs > 0) {
                    // Each proc adds 65 fire ticks on top of any remaining burn.
                    int currentTicks = attacker.getRemainingFireTicks();
                    // Negative remaining fire ticks count as zero. For example, 2 procs on 40
                    // remaining ticks gives 170.
                    attacker.setRemainingFireTicks(Math.max(currentTicks, 0) + fireProcs * com.melvinia.util.CombatConstants.FIRE_DURATION);
                }
                int witherProcs = com.melvinia.util.DamageCalc.rollProcs(
                        melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.WITHER_ATTACKER));
                if (witherProcs > 0) {
                    // Wither and poison amplifiers are procs - 1, so one proc is level I.
                    attacker.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.WITHER, com.melvinia.util.CombatConstants.WITHER_DURATION, witherProcs - 1));
                }
                int poisonProcs = com.melvinia.util.DamageCalc.rollProcs(
                        melvinia$getAttributeValue(com.melvinia.attribute.ModAttributes.POISON_ATTACKER));
                if (poisonProcs > 0) {
                    attacker.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.POISON, com.melvinia.util.CombatConstants.POISON_DURATION, poisonProcs - 1));
                }
            }

            // (10) THORNS — inflict reflected damage on the attacker; gated against
            //       recursion by isProcessingThorns + isProcessingOnHurtEffects.
            melvinia$reflectThorns(livingSelf, attacker);

            // (11) SPELLSURGE — bank the HP lost to spellsurge damage types while the
            //       effect is active and not detonating.
            if (!com.melvinia.effect.SpellsurgeTracker.isDetonating()
                    && com.melvinia.effect.SpellsurgeTracker.isActive(livingSelf.getUUID())
                    && melvinia$isSpellsurgeDamage(source)) {
                // Only HP lost is banked; absorption consumed by the hit adds nothing.
                com.melvinia.effect.SpellsurgeTracker.addToBank(livingSelf.getUUID(), actualHpLost);
            }
        } finally {
            melvinia$isProcessingOnHurtEffects = false;
        }
    }

    /**
     * On-struck proc bundle: FURY, RECKONING and CLEANSE_ON_HURT. Split out of
     * {@link #melvinia$applyOnHurtEffects} so it also runs when only absorption
     * was consumed.
     */
    @Unique
    private void melvinia$onStruck(LivingEntity livingSelf) {
        // FURY STACKING — any positive fury level adds a stack.
        if (melvinia$getAttributeValue(
                com.melvinia.attribute.ModAttributes.FURY) > com.melvinia.util.CombatConstants.EPSILON) {
            melvinia$addFuryStack(livingSelf);
        }

        // =========================================================================
        // RECKONING CHARGE GENERATION
        // =========================================================================
        int reckoningProcs = com.melvinia.util.DamageCalc.rollProcs(
                melvinia$getAttributeValue(
                        com.melvinia.attribute.ModAttributes.RECKONING));
        // Each proc adds one charge and plays its own powerup FX. Charges past five only refresh
        // the timer.
        for (int i = 0; i < reckoningProcs; i++) {
            melvinia$addReckoningCharge(livingSelf);
        }

        // =========================================================================
        // CLEANSE_ON_HURT — defensive cleanse on struck.
        // =========================================================================
        // Removes every harmful mob effect and grants the `cleansed` window that blocks
        // harmful effects until it ticks off.
        double cleanseChance = melvinia$getAttributeValue(
                com.melvinia.attribute.ModAttributes.CLEANSE_ON_HURT);
        // The attribute value is used both as the proc chance and as the input for the cleansed
        // duration.
        if (melvinia$rollChance(cleanseChance)) {
            melvinia$removeNegativeEffects(livingSelf);
            int cleansedTicks = com.melvinia.util.CombatConstants.cleansedTicks(cleanseChance);
            // A non-positive duration still clears harmful effects but grants no protection
            // window.
            if (cleansedTicks > 0) {
                // CLEANSED is added after the sweep, so the sweep cannot remove it.
                livingSelf.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        com.melvinia.effect.ModEffects.CLEANSED,
                        cleansedTicks, 0, false, false, true));
            }
        }
    }

    /**
     * Reflect THORNS damage onto the attacker: the thorns value scaled by the base
     * multiplier, plus a bonus from ARMOR_PENETRATION against the attacker's armor, times
     * a crit roll. Dealt as thorns damage inside a counter scope. Reflected damage also
     * feeds the defender's LIFESTEAL.
     */
    @Unique
    private void melvinia$reflectThorns(LivingEntity livingSelf, LivingEntity attacker) {
        if (attacker == null || !attacker.isAlive()) return;
        if (melvinia$isProcessingThorns) return;
        // The incoming hit was itself thorns-like, for example "thorns" or "cactus". Skipping
        // reflection stops two thorns holders from bouncing damage back and forth.
        if (melvinia$lastWasThorns) return;
        // Hits dealt inside a riposte or thorns counter scope never reflect, so a counter cannot
        // trigger another counter.
        if (com.melvinia.util.CombatReentry.isResolvingCounter()) return;
        double thornsBase = melvinia$getAttributeValue(
                com.melvinia.attribute.ModAttributes.THORNS);
        if (thornsBase <= com.melvinia.util.CombatConstants.EPSILON) return;

        // Start from the THORNS value scaled by the same base multiplier used for riposte hits.
        double reflected = thornsBase * com.melvinia.util.DamageCalc.computeBaseMultiplier(livingSelf, attacker);
        double armorPenetration = melvinia$getAttributeValue(
                com.melvinia.attribute.ModAttributes.ARMOR_PENETRATION);
        if (armorPenetration > com.melvinia.util.CombatConstants.EPSILON) {
            // Armor penetration adds a flat bonus from the attacker's armor. For example, 20 armor
            // × 0.5 × 0.4 = 4.0 extra before the crit roll.
            reflected += attacker.getArmorValue() * armorPenetration * com.melvinia.util.CombatConstants.ARMOR_PEN_COEFFICIENT;
        }
        reflected *= com.melvinia.util.DamageCalc.rollCritMultiplier(livingSelf);
        // Set before hurt so a nested reflect on this entity returns early. It is cleared in
        // finally even if hurt throws.
        melvinia$isProcessingThorns = true;
        com.melvinia.util.CombatReentry.beginCounter();
        try {
            net.minecraft.world.damagesource.DamageSource thorns = livingSelf.damageSources().thorns(livingSelf);
            float attackerHealthBefore = attacker.getHealth();
            // This runs the attacker's own hurtServer. Its type name is "thorns", which sets the
            // attacker's lastWasThorns, so the attacker does not reflect back.
            attacker.hurt(thorns, (float) reflected);
            if (livingSelf.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                com.melvinia.entity.CombatFxEntity.thorns(sl, attacker, livingSelf);
            }
            // Reflected damage feeds LIFESTEAL on the defender, based on the health the
            // attacker actually lost.
            double lifestealRateInst = melvinia$getAttributeValue(
                    com.melvinia.attribute.ModAttributes.LIFESTEAL);
            if (Math.abs(lifestealRateInst) > com.melvinia.util.CombatConstants.EPSILON) {
                // Lifesteal is based on health the attacker really lost, so armor, absorption or
                // immunity frames shrink it. For example, 6 reflected minus 2 soaked gives 4 lost,
                // and 4 × 0.25 heals 1.
                float actualReflect = attackerHealthBefore - attacker.getHealth();
                if (actualReflect > 0f) {
                    float ls = (float) (actualReflect * lifestealRateInst);
                    com.melvinia.util.DamageCalc.healOrDamage(livingSelf, ls);
                    if (ls > 0f && livingSelf.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                        com.melvinia.entity.CombatFxEntity.lifesteal(sl, attacker, livingSelf);
                    }
                }
            }
        } finally {
            // Close the counter scope before dropping the thorns guard, always, so neither stays
            // set after an exception.
            com.melvinia.util.CombatReentry.endCounter();
            melvinia$isProcessingThorns = false;
        }
    }

    /**
     * Keep wardens tagged {@code rift_mob} from being removed as discarded.
     */
    @Inject(method = "remove",
            at = @At("HEAD"), cancellable = true)
    private void melvinia$keepRiftWarden(Entity.RemovalReason reason, CallbackInfo ci) {
        if ((Object) this instanceof net.minecraft.world.entity.monster.warden.Warden
                && reason == Entity.RemovalReason.DISCARDED
                && entityTags().contains("rift_mob")) {
            ci.cancel();
        }
    }

    /**
     * Shed combat trackers the moment a status leaves an entity — multi-target bleed
     * ({@code BleedTracker}) and Spellsurge bank ({@code SpellsurgeTracker}). Covers
     * milk, {@code /effect clear}, and any other removal path.
     */
    @Inject(method = "onEffectsRemoved", at = @At("HEAD"))
    private void melvinia$cleanupTrackersOnEffectRemoved(
            java.util.Collection<net.minecraft.world.effect.MobEffectInstance> effects, CallbackInfo ci) {
        if (level().isClientSide()) return;
        java.util.UUID id = ((LivingEntity) (Object)this).getUUID();
        for (var inst : effects) {
            // BLEED and SPELLSURGE each clear only their own tracker. Other effects are ignored.
            if (inst.is(com.melvinia.effect.ModEffects.BLEED)) {
                com.melvinia.effect.BleedTracker.clearAllBleed(id);
            } else if (inst.is(com.melvinia.effect.ModEffects.SPELLSURGE)) {
                com.melvinia.effect.SpellsurgeTracker.clear(id);
            }
        }
    }

    /**
     * Does {@code player} wear the full Slimemaster suit? At least four equipped class
     * pieces tagged {@code slimemaster}.
     */
    @Unique
    private static boolean melvinia$hasSlimeMaster(Player player) {
        int pieces = 0;
        for (ItemStack stack : com.melvinia.data.SetBonusHelper.getEquippedClassStacks(player)) {
            var data = stack.get(com.melvinia.component.ModComponents.CLASS_DATA);
            // The literal comes first, so a null classId simply fails to match.
            if (data != null && "slimemaster".equals(data.classId())) pieces++;
        }
        // Four or more pieces count, so extra tagged stacks still qualify.
        return pieces >= 4;
    }

    /**
     * A landing is counted on the block 0.2 below the feet, which for a 1/16-high Empowered
     * Carpet is the block under it; so the carpet at the feet takes the fall here.
     */
    @Inject(method = "causeFallDamage", at = @At("HEAD"), cancellable = true)
    private void melvinia$empoweredCarpetLanding(double fallDistance, float damageMultiplier,
                                                 DamageSource damageSource, CallbackInfoReturnable<Boolean> cir) {
        if (level().getBlockState(blockPosition()).getBlock() instanceof com.melvinia.block.EmpoweredCarpetBlock) {
            cir.setReturnValue(false);
        }
    }

    /**
     * With the full Slimemaster suit, replaces vanilla fall handling: computes the fall
     * damage (honouring the current-impulse fall exemption), plays a slime squish and
     * applies the damage through {@code hurt}.
     */
    @Inject(method = "causeFallDamage", at = @At("HEAD"), cancellable = true)
    private void melvinia$slimemasterFallLanding(double fallDistance, float damageMultiplier,
                                                      net.minecraft.world.damagesource.DamageSource damageSource,
                                                      org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof Player player)) return;
        if (!melvinia$hasSlimeMaster(player)) return;

        double effectiveFallDistance = fallDistance;
        if (player.isIgnoringFallDamageFromCurrentImpulse()) {
            // While the impulse exemption is active, fall is measured from the impulse impact
            // height down to the current position, never above the reported fall distance.
            effectiveFallDistance = Math.min(fallDistance, player.currentImpulseImpactPos.y - player.getY());
            if (effectiveFallDistance <= 0.0) {
                // No fall remains, so the impulse context is cleared outright. Otherwise it is
                // only offered for reset.
                player.resetCurrentImpulseContext();
            } else {
                player.tryResetCurrentImpulseContext();
            }
        }

        // Uses the vanilla formula, so the Slimemaster suit changes the sound and the path into
        // hurt, not the damage amount.
        int fallDamage = this.calculateFallDamage(effectiveFallDistance, damageMultiplier);
        if (fallDamage > 0) {
            player.resetCurrentImpulseContext();
            if (!this.level().isClientSide()) {
                this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                        net.minecraft.sounds.SoundEvents.SLIME_SQUISH,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
            // Call hurt directly (not causeFallDamage) so there is no recursion.
            ((LivingEntity)(Object)this).hurt(damageSource, fallDamage);
            // True reports that fall damage was dealt. Both branches cancel vanilla
            // causeFallDamage.
            cir.setReturnValue(true);
        } else {
            cir.setReturnValue(false);
        }
    }

    /**
     * Mute the fall hurt sound for players wearing the full Slimemaster suit; every
     * other source keeps vanilla behavior.
     */
    @Inject(method = "playHurtSound", at = @At("HEAD"), cancellable = true)
    private void melvinia$slimemasterSuppressHurtSound(net.minecraft.world.damagesource.DamageSource damageSource,
                                                            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Only fall damage is muted. Every other hurt sound plays normally.
        if (!damageSource.is(net.minecraft.tags.DamageTypeTags.IS_FALL)) return;
        if (!((Object) this instanceof Player player)) return;
        if (!melvinia$hasSlimeMaster(player)) return;
        ci.cancel();
    }

    /**
     * When item use stops while a {@link com.melvinia.reveal.RevealingItem} is still
     * in use, hands it to {@link com.melvinia.reveal.Clarity#flushOnStop} with its
     * reveal tier and the remaining use ticks.
     */
    @Inject(method = "stopUsingItem", at = @At("HEAD"))
    private void melvinia$settleAbortedSunstoneRaise(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self.level().isClientSide()) return;
        ItemStack active = self.getUseItem();
        // Use must still be active with a RevealingItem in hand. Otherwise nothing is flushed.
        if (!self.isUsingItem() || !(active.getItem() instanceof com.melvinia.reveal.RevealingItem revealer)) return;
        com.melvinia.reveal.Clarity.flushOnStop(
                self.level(), self, active, revealer.revealTier(), self.getUseItemRemainingTicks());
    }
}
