/*
 * Runs an owned minion on the Blaze body whose element, owner and charging state live in synced
 * entity data, so clients see them too. Goals fire shots first, then follow the owner, then
 * wander. Targeting takes the owner's fights, then any monster that MinionHelper allows.
 * Owner-based rules from MinionHelper filter both its attacks and the damage it takes. A
 * server-side countdown, saved with the owner and element, tracks its remaining life.
 */
package com.melvinia.entity.minion;

import com.melvinia.entity.minion.goal.ElementalShootGoal;
import com.melvinia.entity.minion.goal.MinionFollowOwnerGoal;
import com.melvinia.entity.minion.goal.OwnerHurtByTargetGoal;
import com.melvinia.entity.minion.goal.OwnerHurtTargetGoal;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * An owned elemental minion on a {@link Blaze} chassis, its element kept in a synced {@code ELEMENT} byte. It
 * follows and fights for its owner via {@link MinionHelper} and is discarded when its lifespan runs out.
 */
public class ElementalEntity extends Blaze implements OwnableEntity, ManagedMinion {

    /** Wire IDs for {@link #getElement}/{@link #setElement}. */
    public static final byte ELEMENT_FIRE = 0;
    public static final byte ELEMENT_FROST = 1;
    public static final byte ELEMENT_LIGHTNING = 2;
    public static final byte ELEMENT_EARTH = 3;
    public static final byte ELEMENT_AIR = 4;

    /** Number of element IDs. */
    public static final int ELEMENT_COUNT = 5;

    /**
     * Starts as ELEMENT_FIRE from defineSynchedData; values are meant to be one of the ELEMENT_*
     * bytes, but setElement accepts any byte.
     */
    private static final EntityDataAccessor<Byte> ELEMENT =
            SynchedEntityData.defineId(ElementalEntity.class, EntityDataSerializers.BYTE);
    /**
     * Empty until setOwnerUuid is given a non-null UUID; getOwnerReference turns empty into null.
     */
    private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> OWNER =
            SynchedEntityData.defineId(ElementalEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);
    /** Synced charging flag; the fire element shows as burning while it is set. */
    private static final EntityDataAccessor<Boolean> CHARGING =
            SynchedEntityData.defineId(ElementalEntity.class, EntityDataSerializers.BOOLEAN);

    private static final String ELEMENT_KEY = "MinionElement";

    /**
     * Remaining life in ticks: 600 is 30 seconds at 20 ticks per second. It is the fallback for
     * readLifeTicks on load and can be replaced by setMinionLifeTicks.
     */
    private int lifeTicks = 600;

    public ElementalEntity(EntityType<? extends ElementalEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win in the goal selector, so shooting at 4 outranks the restriction,
        // follow and stroll goals; the two look goals share priority 8.
        this.goalSelector.addGoal(4, new ElementalShootGoal(this));
        this.goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 1.0));
        this.goalSelector.addGoal(6, new MinionFollowOwnerGoal(this, this::getOwner, 1.0, false));
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0, 0.0F));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Retaliation against whoever hurt the owner comes first, then whatever the owner
        // attacked, then the nearest monster, each candidate passed through canAutoAcquire.
        this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this, this::getOwner));
        this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this, this::getOwner));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                (e, level) -> MinionHelper.canAutoAcquire(this, getOwner(), e)));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every accessor needs a default defined here before get or set can use it: fire, no
        // owner, not charging.
        builder.define(ELEMENT, ELEMENT_FIRE);
        builder.define(OWNER, Optional.empty());
        builder.define(CHARGING, false);
    }

    /** @see #ELEMENT_FIRE et al. */
    public byte getElement() {
        return this.entityData.get(ELEMENT);
    }

    public void setElement(byte element) {
        this.entityData.set(ELEMENT, element);
    }

    public void setCharging(boolean charging) {
        this.entityData.set(CHARGING, charging);
    }

    @Override
    public boolean isOnFire() {
        // Only the fire element looks burning, and only while the charging flag is set; for every
        // other element this returns false.
        return getElement() == ELEMENT_FIRE && this.entityData.get(CHARGING);
    }

    @Override
    @Nullable
    public EntityReference<LivingEntity> getOwnerReference() {
        return this.entityData.get(OWNER).orElse(null);
    }

    @Nullable
    public java.util.UUID getOwnerUUID() {
        EntityReference<LivingEntity> ref = getOwnerReference();
        // Null both when no owner was set and when the stored optional is empty.
        return ref == null ? null : ref.getUUID();
    }

    public void setOwnerUuid(@Nullable java.util.UUID owner) {
        // A null UUID clears the owner back to an empty optional.
        this.entityData.set(OWNER, Optional.ofNullable(owner).map(EntityReference::of));
    }

    @Override
    public java.util.UUID summonOwner() {
        // Hands SummonManager the same UUID, so it is null until an owner is assigned.
        return getOwnerUUID();
    }

    @Override
    public SummonManager.Pool summonPool() {
        // Every elemental, whatever its element, falls in the ELEMENTAL pool.
        return SummonManager.Pool.ELEMENTAL;
    }

    public void setMinionLifeTicks(int lifeTicks) {
        this.lifeTicks = lifeTicks;
    }

    public int getMinionLifeTicks() {
        return this.lifeTicks;
    }

    @Override
    public boolean canAttack(LivingEntity entity) {
        // The owner-based refusal is checked before the normal Blaze rules, so a refused target
        // stays refused.
        if (MinionHelper.refusesTarget(getOwner(), entity)) return false;
        return super.canAttack(entity);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Owner-based refusal first, then drowning immunity for frost only; all other damage takes
        // the normal path.
        if (MinionHelper.refusesDamageFrom(getOwner(), source)) return false;
        if (getElement() == ELEMENT_FROST && source.is(DamageTypes.DROWN)) return false; // frost cannot drown
        return super.hurtServer(level, source, damage);
    }

    /** No element takes damage from water. */
    public boolean isSensitiveToWater() {
        return false;
    }

    /** Counts down the lifespan on the server. */
    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide()) {
            // Only the server counts down; lifespanTick returns the new count, which replaces the
            // field.
            this.lifeTicks = MinionHelper.lifespanTick(this, this.lifeTicks);
        }
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The element is stored under its own key beside the shared minion fields.
        MinionHelper.writeMinionData(output, getOwnerUUID(), this.lifeTicks);
        output.putByte(ELEMENT_KEY, getElement());
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing owner key leaves the owner empty, missing life ticks keep the current count,
        // and a missing element key falls back to fire.
        setOwnerUuid(MinionHelper.readOwner(input));
        this.lifeTicks = MinionHelper.readLifeTicks(input, this.lifeTicks);
        setElement(input.getByteOr(ELEMENT_KEY, ELEMENT_FIRE));
    }
}
