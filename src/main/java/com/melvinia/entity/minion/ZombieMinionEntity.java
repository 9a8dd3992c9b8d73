package com.melvinia.entity.minion;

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
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Necromancer summon.
 *
 * A {@link Zombie} that doesn't burn in the sun or convert in water, and
 * whose AI is driven by its owner: it follows the owner via
 * {@link MinionFollowOwnerGoal} and targets what the owner fights or is
 * fought by.
 */
public class ZombieMinionEntity extends Zombie implements OwnableEntity, ManagedMinion {

    /**
     * The owner lives in synced entity data, so client and server read the same reference. An
     * empty Optional means the minion has no owner.
     */
    private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> OWNER =
            SynchedEntityData.defineId(ZombieMinionEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);

    /** Default lifespan; {@link #setMinionLifeTicks} overrides it per summon. */
    private int lifeTicks = 1200;

    public ZombieMinionEntity(EntityType<? extends ZombieMinionEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Swaps the hostile behaviour {@code Zombie} carries for owner-driven AI,
     * while keeping the melee attack.
     */
    @Override
    protected void addBehaviourGoals() {
        // Melee attack against whatever the target goals pick
        this.goalSelector.addGoal(2, new ZombieAttackGoal(this, 1.0, false));

        // Follow the owner around
        this.goalSelector.addGoal(5, new MinionFollowOwnerGoal(this, this::getOwner, 1.1, false));
        // Strolling sits at priority 7, below following at 5, so idle wandering never overrides
        // closing in on the owner.
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0));

        // Strike whatever the owner struck, or anything the owner is being struck by
        this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this, this::getOwner));
        // This goal sits below the owner-hurt-by goal at priority 1, so defending the owner wins
        // over joining the owner's attacks.
        this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this, this::getOwner));
        // ...and engage nearby monsters the helper allows it to pick up on its own
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Monster.class,
                10, true, false,
                (entity, level) -> MinionHelper.canAutoAcquire(this, this.getOwner(), entity)));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every accessor declared for this class needs a default here. Empty means ownerless until
        // setOwnerUuid is called.
        builder.define(OWNER, Optional.empty());
    }

    // --- ownership ---

    /**
     * The owner as a synced {@link EntityReference}, or null if it has none.
     */
    @Override
    @Nullable
    public EntityReference<LivingEntity> getOwnerReference() {
        return entityData.get(OWNER).orElse(null);
    }

    /**
     * The owner's UUID, or null if it has no owner.
     */
    @Nullable
    public UUID getOwnerUUID() {
        EntityReference<LivingEntity> ref = getOwnerReference();
        return ref == null ? null : ref.getUUID();
    }

    /** Sets the owner's UUID. */
    public void setOwnerUuid(@Nullable UUID uuid) {
            // A null UUID stores an empty Optional, which clears the owner.
            entityData.set(OWNER, Optional.ofNullable(uuid).map(EntityReference::of));
    }

    @Override
    public UUID summonOwner() {
        // This is null for an ownerless minion.
        return getOwnerUUID();
    }

    @Override
    public SummonManager.Pool summonPool() {
        return SummonManager.Pool.NECRO;
    }

    /**
     * The value is in ticks at 20 per second, so the default 1200 is 60 seconds.
     */
    public void setMinionLifeTicks(int ticks) {
        this.lifeTicks = ticks;
    }

    // --- combat ---

    /**
     * Refuses any target the minion helper rules out for this owner.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
            // The helper's refusal is checked before Zombie's own rules, so it cannot be
            // overridden by them.
            if (MinionHelper.refusesTarget(getOwner(), target)) return false;
        return super.canAttack(target);
    }

    /**
     * Ignores damage the minion helper rules out for this owner.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
            // Returning false before super means the hit has no effect at all.
            if (MinionHelper.refusesDamageFrom(getOwner(), source)) return false;
            return super.hurtServer(level, source, amount);
    }

    // Lifespan & persistence
    @Override
    public void tick() {
        super.tick();
        // The lifespan counts down only on the server. The helper returns the remaining ticks to
        // store.
        if (!level().isClientSide()) {
            lifeTicks = MinionHelper.lifespanTick(this, lifeTicks);
        }
    }

    @Override
    protected boolean isSunSensitive() {
        return false;
    }

    @Override
    protected boolean convertsInWater() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // This writes after super so the zombie's own data is kept. The read below must use the
        // matching helper calls.
        MinionHelper.writeMinionData(output, getOwnerUUID(), lifeTicks);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setOwnerUuid(MinionHelper.readOwner(input));
        // The current value is passed as the fallback, so data saved without a lifespan keeps the
        // default.
        lifeTicks = MinionHelper.readLifeTicks(input, lifeTicks);
    }
}
