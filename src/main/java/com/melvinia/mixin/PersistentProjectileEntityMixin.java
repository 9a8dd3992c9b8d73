/*
 * Gives each AbstractArrow a copy of its shooter's custom attributes and uses that copy for the
 * rest of the arrow's life. When setOwner runs, the shooter's values are copied into per-arrow
 * fields and the vanilla pierce level is adjusted. On the first tick with a nonzero velocity
 * bonus, the arrow's motion is scaled once. During onHitEntity, ProjectileHitHelper is called at
 * the head, the wrapped hurtOrSimulate call records whether the hit landed, and at the tail the
 * helper's restore step runs, followed by post-hit effects only for landed hits. The snapshot and
 * its latch flags are saved under one NBT key and read back on load.
 */
package com.melvinia.mixin;

import com.melvinia.access.ProjectileAttributeAccess;
import com.melvinia.attribute.ModAttributes;
import com.melvinia.util.NbtBridge;
import com.melvinia.util.ProjectileHitHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores the shooter's attribute snapshot on each arrow and applies the
 * related damage, velocity, pierce and on-hit effects.
 */
@Mixin(AbstractArrow.class)
public abstract class PersistentProjectileEntityMixin extends Projectile implements ProjectileAttributeAccess {
    /**
     * These fields hold a snapshot of the shooter's attribute values, copied in setOwner and saved
     * to NBT. They all stay 0 until a LivingEntity owner is set.
     */
    @Unique private double melvinia$storedArrowDamageBonus = 0.0;
    @Unique private double melvinia$storedExplosiveChance = 0.0;
    @Unique private double melvinia$storedLightningChance = 0.0;
    @Unique private double melvinia$storedGravityChance = 0.0;
    /**
     * Unlike most snapshot values, this one has no getter here. It also carries a player's
     * Accuracy above 1.0 and is used only by the tick injector below.
     */
    @Unique private double melvinia$storedVelocityBonus = 0.0;
    @Unique private double melvinia$storedFireChance = 0.0;
    @Unique private double melvinia$storedPoisonChance = 0.0;
    @Unique private double melvinia$storedWitherChance = 0.0;
    @Unique private double melvinia$storedSlownessChance = 0.0;
    @Unique private double melvinia$storedWeaknessChance = 0.0;
    @Unique private double melvinia$storedFreezeChance = 0.0;
    @Unique private double melvinia$storedLifeOnHit = 0.0;
    @Unique private double melvinia$storedBleedOnHit = 0.0;
    @Unique private double melvinia$storedDisorientChance = 0.0;
    /**
     * This is the whole-number pierce amount this mixin has added to the vanilla pierce level. It
     * is kept so that a later snapshot can subtract exactly that amount instead of stacking on top
     * of it.
     */
    @Unique private int melvinia$storedPierceBonus = 0;
    @Unique private double melvinia$storedSpellsurge = 0.0;
    /**
     * This is null until the first snapshot. It serves as the dedup key in setOwner and is written
     * to NBT only when it is not null.
     */
    @Unique private java.util.UUID melvinia$storedOwnerUUID = null;
    @Unique private double melvinia$storedCritRate = 0.0;
    @Unique private double melvinia$storedCritDamage = 0.0;
    @Unique private double melvinia$storedSuperCritRate = 0.0;

    /**
     * Latched so arrow velocity is only multiplied on the first flight tick.
     */
    @Unique private boolean melvinia$velocityApplied = false;

    // --- ProjectileAttributeAccess ---

    @Override public double melvinia$getStoredArrowDamageBonus() { return melvinia$storedArrowDamageBonus; }
    @Override public double melvinia$getStoredExplosiveChance() { return melvinia$storedExplosiveChance; }
    @Override public double melvinia$getStoredLightningChance() { return melvinia$storedLightningChance; }
    @Override public double melvinia$getStoredGravityChance() { return melvinia$storedGravityChance; }
    @Override public double melvinia$getStoredFireChance() { return melvinia$storedFireChance; }
    @Override public double melvinia$getStoredPoisonChance() { return melvinia$storedPoisonChance; }
    @Override public double melvinia$getStoredWitherChance() { return melvinia$storedWitherChance; }
    @Override public double melvinia$getStoredSlownessChance() { return melvinia$storedSlownessChance; }
    @Override public double melvinia$getStoredWeaknessChance() { return melvinia$storedWeaknessChance; }
    @Override public double melvinia$getStoredFreezeChance() { return melvinia$storedFreezeChance; }
    @Override public double melvinia$getStoredLifeOnHit() { return melvinia$storedLifeOnHit; }
    @Override public double melvinia$getStoredBleedOnHit() { return melvinia$storedBleedOnHit; }
    @Override public double melvinia$getStoredDisorientChance() { return melvinia$storedDisorientChance; }
    @Override public double melvinia$getStoredSpellsurge() { return melvinia$storedSpellsurge; }
    @Override public java.util.UUID melvinia$getStoredOwnerUUID() { return melvinia$storedOwnerUUID; }
    @Override public double melvinia$getStoredCritRate() { return melvinia$storedCritRate; }
    @Override public double melvinia$getStoredCritDamage() { return melvinia$storedCritDamage; }
    @Override public double melvinia$getStoredSuperCritRate() { return melvinia$storedSuperCritRate; }

    @Shadow public abstract void setBaseDamage(double v);

    @Shadow public abstract byte getPierceLevel();

    @Shadow public abstract void setPierceLevel(byte v);

    /** Per-arrow latches for the hit handling in ProjectileHitHelper. */
    @Unique private boolean melvinia$damageApplied = false;
    @Unique private boolean melvinia$specialEffectsApplied = false;
    /**
     * needsDamageRestore and preCritDamage are not written to NBT, so a loaded arrow starts with
     * false and 0.0 for them.
     */
    @Unique private boolean melvinia$needsDamageRestore = false;
    /** baseDamage before the per-hit crit multiplier. */
    @Unique private double melvinia$preCritDamage = 0.0;

    /**
     * These accessors let ProjectileHitHelper, which is handed this object as its second argument,
     * read and flip the per-arrow latches.
     */
    @Override public boolean melvinia$isDamageApplied() { return melvinia$damageApplied; }
    @Override public void melvinia$setDamageApplied(boolean v) { melvinia$damageApplied = v; }
    @Override public boolean melvinia$isSpecialEffectsApplied() { return melvinia$specialEffectsApplied; }
    @Override public void melvinia$setSpecialEffectsApplied(boolean v) { melvinia$specialEffectsApplied = v; }
    @Override public boolean melvinia$isNeedsDamageRestore() { return melvinia$needsDamageRestore; }
    @Override public void melvinia$setNeedsDamageRestore(boolean v) { melvinia$needsDamageRestore = v; }
    @Override public double melvinia$getPreCritDamage() { return melvinia$preCritDamage; }
    @Override public void melvinia$setPreCritDamage(double v) { melvinia$preCritDamage = v; }

    /**
     * This satisfies Projectile's constructor so the abstract mixin class compiles as a subclass
     * of it.
     */
    public PersistentProjectileEntityMixin(EntityType<? extends Projectile> type, Level world) {
        super(type, world);
    }

    /**
     * This shadows the vanilla private baseDamage field so it can be read through the
     * ProjectileAttributeAccess interface.
     */
    @Shadow private double baseDamage;
    @Override public double melvinia$getBaseDamage() { return baseDamage; }

    // Snapshot the shooter's attributes when the owner is set.
    @Inject(method = "setOwner", at = @At("TAIL"))
    private void melvinia$captureShooterAttributes(Entity owner, CallbackInfo ci) {
        // A null or non-living owner fails the instanceof check and leaves the existing snapshot
        // untouched.
        if (!(owner instanceof LivingEntity living)) return;

        // ── Dedup guard ────────────────────────────────────────────────────
        // Skip if this shooter was already snapshotted; a different shooter
        // re-snapshots normally.
        if (living.getUUID().equals(melvinia$storedOwnerUUID)) {
            // Calling setOwner again with the same shooter keeps the values and pierce bonus as
            // they are. The first call always passes this check because the stored UUID starts out
            // null.
            return;
        }

        // We must back out the OLD pierce bonus before applying the new one,
        // otherwise repeated snapshots would compound. The bonus is stored
        // separately so the vanilla pierce level is kept.
        int oldPierceBonus = melvinia$storedPierceBonus;

        // Each read takes the shooter's current attribute total, so modifiers active at the moment
        // of the call are fixed into the arrow.
        melvinia$storedArrowDamageBonus = living.getAttributeValue(ModAttributes.ARROW_DAMAGE);
        melvinia$storedExplosiveChance = living.getAttributeValue(ModAttributes.EXPLOSIVE_ARROW);
        melvinia$storedLightningChance = living.getAttributeValue(ModAttributes.LIGHTNING_ARROW);
        melvinia$storedGravityChance = living.getAttributeValue(ModAttributes.GRAVITY_ARROW);
        melvinia$storedVelocityBonus = living.getAttributeValue(ModAttributes.ARROW_VELOCITY);

        // ── Accuracy bonus ────────────────────────────────────────────────
        // Players' Accuracy is folded into the velocity bonus; only the part
        // above 1.0 is applied.
        if (living instanceof Player) {
            // For example, Accuracy 1.3 with ARROW_VELOCITY 0.2 gives a bonus of 0.5. Accuracy 0.8
            // adds nothing, because max(0, -0.2) is 0.
            double accuracy = living.getAttributeValue(ModAttributes.ACCURACY);
            melvinia$storedVelocityBonus += Math.max(0.0, accuracy - 1.0);
        }

        melvinia$storedFireChance = living.getAttributeValue(ModAttributes.FIRE_ON_HIT);
        melvinia$storedPoisonChance = living.getAttributeValue(ModAttributes.POISON_ON_HIT);
        melvinia$storedWitherChance = living.getAttributeValue(ModAttributes.WITHER_ON_HIT);
        melvinia$storedSlownessChance = living.getAttributeValue(ModAttributes.SLOWNESS_ON_HIT);
        melvinia$storedWeaknessChance = living.getAttributeValue(ModAttributes.WEAKNESS_ON_HIT);
        melvinia$storedFreezeChance = living.getAttributeValue(ModAttributes.FREEZE_ON_HIT);
        melvinia$storedLifeOnHit = living.getAttributeValue(ModAttributes.LIFE_ON_HIT);
        melvinia$storedBleedOnHit = living.getAttributeValue(ModAttributes.BLEED_ON_HIT);
        melvinia$storedDisorientChance = living.getAttributeValue(ModAttributes.DISORIENT_ON_HIT);
        melvinia$storedSpellsurge = living.getAttributeValue(ModAttributes.SPELLSURGE);
        // Storing the UUID here arms the dedup guard for the next setOwner call with this shooter.
        melvinia$storedOwnerUUID = living.getUUID();
        melvinia$storedCritRate = living.getAttributeValue(ModAttributes.CRITICAL_RATE);
        melvinia$storedCritDamage = living.getAttributeValue(ModAttributes.CRITICAL_DAMAGE);
        melvinia$storedSuperCritRate = living.getAttributeValue(ModAttributes.SUPER_CRIT);

        // Swap the previous pierce bonus for the new one, clamped to a valid byte range.
        double pierce = living.getAttributeValue(ModAttributes.PIERCE);
        // The attribute value is truncated toward zero, and anything at or below 1e-6 counts as
        // none, so 2.7 becomes 2 and a negative value becomes 0.
        int newPierceBonus = pierce > 1e-6 ? (int) pierce : 0;
        if (newPierceBonus != oldPierceBonus) {
            // For example, vanilla level 1 plus an old bonus of 2 gives a level of 3. With a new
            // bonus of 1 the level becomes 3 - 2 + 1 = 2. The clamp keeps the byte cast from
            // wrapping past 127 or going below 0.
            setPierceLevel((byte) Math.max(0, Math.min(127, getPierceLevel() - oldPierceBonus + newPierceBonus)));
        }
        // Recording the new bonus after the swap keeps the rule that the pierce level contains
        // exactly this much from the mixin.
        melvinia$storedPierceBonus = newPierceBonus;
        // A fresh snapshot clears the latches, so the new velocity bonus can be applied once and
        // the damage and special-effect flags start over for the new shooter.
        melvinia$velocityApplied = false;
        melvinia$damageApplied = false;
        melvinia$specialEffectsApplied = false;
    }

    // Applied once per arrow on the first flight tick.
    @Inject(method = "tick", at = @At("HEAD"))
    private void melvinia$applyVelocityOnce(CallbackInfo ci) {
        // This runs at the head of every tick but exits once the boost has been applied. A
        // near-zero bonus returns before the latch is set, so a later snapshot with a real bonus
        // can still take effect.
        if (melvinia$velocityApplied) return;
        if (Math.abs(melvinia$storedVelocityBonus) <= 1e-6) return;
        // The latch is set before scaling and is saved to NBT, so neither later ticks nor a reload
        // multiply the motion again.
        melvinia$velocityApplied = true;

        Vec3 motion = getDeltaMovement();
        // Multiplier clamped to [0.1, 5.0].
        double multiplier = 1.0 + melvinia$storedVelocityBonus;
        // For example, a bonus of 0.5 gives 1.5x speed. A bonus of -1.2 would give -0.2 and is
        // raised to 0.1 so the arrow never reverses, and a bonus of 6 is capped at 5x.
        multiplier = Math.max(0.1, Math.min(5.0, multiplier));
        setDeltaMovement(motion.scale(multiplier));
        // This sets the inherited syncVelocity flag after the motion was changed directly through
        // setDeltaMovement.
        syncVelocity = true;
    }

    // ========================================================
    // Damage Bonus (onHitEntity)
    // ========================================================

    /** Set when the wrapped damage call in onHitEntity reports a hit. */
    @Unique private boolean melvinia$hitLanded = false;

    @Inject(method = "onHitEntity", at = @At("HEAD"))
    private void melvinia$applyDamageBonus(EntityHitResult hitResult, CallbackInfo ci) {
        // The flag is reset first so that a landed result from an earlier hit, such as a previous
        // target of a piercing arrow, cannot trigger effects for this one.
        melvinia$hitLanded = false;
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        // This runs before the body of onHitEntity, so whatever the helper changes on this arrow
        // is already in place when vanilla calls hurtOrSimulate.
        ProjectileHitHelper.applyDamageAndCrit(
                arrow, this, hitResult.getEntity(), arrow.getOwner());
    }

    @Inject(method = "onHitEntity", at = @At("TAIL"))
    private void melvinia$restoreDamageAfterHit(EntityHitResult hitResult, CallbackInfo ci) {
        // This pairs with the head call above, passing the same arrow and access object so the
        // helper can use the latch and pre-crit state set during this hit.
        ProjectileHitHelper.restoreDamageAfterHit((AbstractArrow) (Object) this, this);
    }

    /**
     * Detection method: WrapOperation on Entity.hurtOrSimulate() inside onHitEntity.
     * If it returns true, the arrow's damage connected; otherwise hitLanded stays false.
     */
    @WrapOperation(
            method = "onHitEntity",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean melvinia$noteHitLanded(Entity entity,
            DamageSource source, float amount,
            Operation<Boolean> original) {
        // The original call still runs with unchanged arguments. Its boolean result is only copied
        // into hitLanded and then returned as is, so vanilla's own branch on it is unaffected.
        boolean result = original.call(entity, source, amount);
        this.melvinia$hitLanded = result;
        return result;
    }

    // ========================================================
    // On-Hit Secondary Effects (onHitEntity)
    // ========================================================

    /**
     * Secondary on-hit effects, skipped when the hit did not land.
     */
    @Inject(method = "onHitEntity", at = @At("TAIL"))
    private void melvinia$applyPostHitEffects(EntityHitResult hitResult, CallbackInfo ci) {
        // When hurtOrSimulate returned false or was not reached in this call, hitLanded keeps the
        // false set at the head and no secondary effects run.
        if (!melvinia$hitLanded) return;
        Entity target = hitResult.getEntity();
        // The owner is read at hit time, so it may be null or may differ from the UUID captured in
        // the snapshot.
        Entity shooter = getOwner();
        ProjectileHitHelper.applyPostHitEffects(
                (AbstractArrow) (Object) this, this, target, shooter);
    }

    // ========================================================
    // NBT Persistence
    // ========================================================

    private static final String NBT_KEY = "MelviNia";

    /**
     * This builds a fresh compound, fills it through melvinia$writeNbtTag and hands it to
     * NbtBridge for the ValueOutput. The read side below must use the same outer key and field
     * names.
     */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void melvinia$writeNbt(ValueOutput nbt, CallbackInfo ci) {
        CompoundTag tag = new CompoundTag();
        melvinia$writeNbtTag(tag);
        NbtBridge.write(nbt, tag);
    }

    /**
     * All of this mixin's data goes into one sub-compound stored under NBT_KEY.
     */
    @Unique private void melvinia$writeNbtTag(CompoundTag nbt) {
        CompoundTag magic = new CompoundTag();
        magic.putDouble("ArrowDamage", melvinia$storedArrowDamageBonus);
        magic.putDouble("Explosive", melvinia$storedExplosiveChance);
        magic.putDouble("Lightning", melvinia$storedLightningChance);
        magic.putDouble("Gravity", melvinia$storedGravityChance);
        magic.putDouble("Velocity", melvinia$storedVelocityBonus);
        magic.putDouble("Fire", melvinia$storedFireChance);
        magic.putDouble("Poison", melvinia$storedPoisonChance);
        magic.putDouble("Wither", melvinia$storedWitherChance);
        magic.putDouble("Slowness", melvinia$storedSlownessChance);
        magic.putDouble("Weakness", melvinia$storedWeaknessChance);
        magic.putDouble("Freeze", melvinia$storedFreezeChance);
        magic.putDouble("LifeOnHit", melvinia$storedLifeOnHit);
        magic.putDouble("Bleed", melvinia$storedBleedOnHit);
        magic.putDouble("Disorient", melvinia$storedDisorientChance);
        // The pierce bonus is saved so that after a reload the setOwner swap still subtracts the
        // right amount from the pierce level.
        magic.putInt("Pierce", melvinia$storedPierceBonus);
        magic.putDouble("Spellsurge", melvinia$storedSpellsurge);
        // Crit data persists so a reloaded arrow keeps it.
        magic.putDouble("CritRate", melvinia$storedCritRate);
        magic.putDouble("CritDamage", melvinia$storedCritDamage);
        magic.putDouble("SuperCrit", melvinia$storedSuperCritRate);
        // A null UUID simply omits the key, and the reader then leaves the field as it is.
        if (melvinia$storedOwnerUUID != null) {
            magic.store("OwnerUUID", UUIDUtil.CODEC, melvinia$storedOwnerUUID);
        }
        // The latches are saved so a loaded arrow does not repeat the velocity boost or the hit
        // handling already marked as done.
        magic.putBoolean("VelocityApplied", melvinia$velocityApplied);
        magic.putBoolean("DamageApplied", melvinia$damageApplied);
        magic.putBoolean("SpecialApplied", melvinia$specialEffectsApplied);
        nbt.put(NBT_KEY, magic);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void melvinia$readNbt(ValueInput nbt, CallbackInfo ci) {
        melvinia$readNbtTag(NbtBridge.read(nbt));
    }

    @Unique private void melvinia$readNbtTag(CompoundTag nbt) {
        // When the mod's key is absent, the method returns early and every field keeps its current
        // value instead of being zeroed.
        if (!nbt.contains(NBT_KEY)) return;
        CompoundTag magic = nbt.getCompoundOrEmpty(NBT_KEY);
        // Each key falls back to 0 or false when absent, so a key that differs between the writer
        // and this reader silently resets that value on load.
        melvinia$storedArrowDamageBonus = magic.getDoubleOr("ArrowDamage", 0);
        melvinia$storedExplosiveChance = magic.getDoubleOr("Explosive", 0);
        melvinia$storedLightningChance = magic.getDoubleOr("Lightning", 0);
        melvinia$storedGravityChance = magic.getDoubleOr("Gravity", 0);
        melvinia$storedVelocityBonus = magic.getDoubleOr("Velocity", 0);
        melvinia$storedFireChance = magic.getDoubleOr("Fire", 0);
        melvinia$storedPoisonChance = magic.getDoubleOr("Poison", 0);
        melvinia$storedWitherChance = magic.getDoubleOr("Wither", 0);
        melvinia$storedSlownessChance = magic.getDoubleOr("Slowness", 0);
        melvinia$storedWeaknessChance = magic.getDoubleOr("Weakness", 0);
        melvinia$storedFreezeChance = magic.getDoubleOr("Freeze", 0);
        melvinia$storedLifeOnHit = magic.getDoubleOr("LifeOnHit", 0);
        melvinia$storedBleedOnHit = magic.getDoubleOr("Bleed", 0);
        melvinia$storedDisorientChance = magic.getDoubleOr("Disorient", 0);
        melvinia$storedPierceBonus = magic.getIntOr("Pierce", 0);
        melvinia$storedSpellsurge = magic.getDoubleOr("Spellsurge", 0);
        melvinia$storedCritRate = magic.getDoubleOr("CritRate", 0);
        melvinia$storedCritDamage = magic.getDoubleOr("CritDamage", 0);
        melvinia$storedSuperCritRate = magic.getDoubleOr("SuperCrit", 0);
        // The UUID is overwritten only when the key decodes, so an absent key leaves the current
        // value in place, which is null on a fresh arrow.
        if (magic.read("OwnerUUID", UUIDUtil.CODEC).isPresent()) {
            melvinia$storedOwnerUUID = magic.read("OwnerUUID", UUIDUtil.CODEC).orElseThrow();
        }
        melvinia$velocityApplied = magic.getBooleanOr("VelocityApplied", false);
        melvinia$damageApplied = magic.getBooleanOr("DamageApplied", false);
        melvinia$specialEffectsApplied = magic.getBooleanOr("SpecialApplied", false);
    }
}
