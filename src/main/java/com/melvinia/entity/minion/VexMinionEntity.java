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
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * A friendly minion vex.
 *
 * <p>
 * Extends the real {@link Vex} so the body and flying movement come for free.
 * The minion layers on owner tracking, {@link OwnerHurtByTargetGoal} /
 * {@link OwnerHurtTargetGoal} combat goals, friendly-fire filtering, and a
 * lifespan countdown.
 * </p>
 *
 * <p>
 * The vanilla Vex target goals are removed in {@code registerGoals} and replaced
 * with owner-relative follow + target logic, so the minion stays close to its
 * summoner and fights on their behalf.
 * </p>
 */
public class VexMinionEntity extends Vex implements OwnableEntity, ManagedMinion {
	private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> OWNER =
			SynchedEntityData.defineId(VexMinionEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);

	/** Remaining lifespan in ticks; counts down each tick and triggers a despawn at 0. */
	private int lifeTicks = 20 * 60;

	public VexMinionEntity(EntityType<? extends VexMinionEntity> entityType, Level level) {
		super(entityType, level);
	}

	@Override
	protected void registerGoals() {
		// Calls super first so the vanilla movement goals stay, then clears only its target goals.
		super.registerGoals();
		// Drop the vanilla target goals so the minion picks targets for its owner, not like a generic vex.
		this.targetSelector.removeAllGoals(goal -> true);
		// The follow goal and the three target goals below use the same owner lookup,
		// getMinionOwner.
		this.goalSelector.addGoal(5, new MinionFollowOwnerGoal(this, this::getMinionOwner, 1.0, true));
		this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this, this::getMinionOwner));
		this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this, this::getMinionOwner));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<Monster>(this, Monster.class,
				10, true, false, (target, level) -> MinionHelper.canAutoAcquire(this, getMinionOwner(), target)));
	}

	@Nullable
	// Named `getMinionOwner` (not `getOwner`) because vanilla `Vex` already defines
	// a Mob-flavored `getOwner()`; this one resolves the player summoner.
	public LivingEntity getMinionOwner() {
		UUID uuid = getOwnerUUID();
		// Only resolves a player in this same level. Any other owner yields null, which turns off
		// the ally checks in canAttack, hurtServer and auto-acquire.
		return uuid == null ? null : level().getPlayerByUUID(uuid);
	}

	// --- Owner data ---

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(OWNER, Optional.empty());
	}

	@Override
	@Nullable
	public EntityReference<LivingEntity> getOwnerReference() {
		return entityData.get(OWNER).orElse(null);
	}

	@Nullable
	public UUID getOwnerUUID() {
		EntityReference<LivingEntity> ref = getOwnerReference();
		return ref == null ? null : ref.getUUID();
	}

	public void setOwnerUuid(@Nullable UUID ownerId) {
		entityData.set(OWNER, Optional.ofNullable(ownerId == null ? null : EntityReference.of(ownerId)));
	}

	@Override
	public UUID summonOwner() {
		return getOwnerUUID();
	}

	@Override
	public SummonManager.Pool summonPool() {
		// Vex minions share the NECRO quota with skeleton minions.
		return SummonManager.Pool.NECRO;
	}

	public void setMinionLifeTicks(int ticks) {
		this.lifeTicks = ticks;
	}

	// --- Targeting rules ---

	@Override
	public boolean canAttack(LivingEntity target) {
		if (MinionHelper.refusesTarget(getMinionOwner(), target)) {
			return false;
		}
		return super.canAttack(target);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (MinionHelper.refusesDamageFrom(getMinionOwner(), source)) {
			return false;
		}
		return super.hurtServer(level, source, amount);
	}

	// --- Lifespan ---

	@Override
	public void tick() {
		super.tick();
		// The lifespan runs only on the server; the client copy goes away when the server discards
		// it.
		if (level().isClientSide()) {
			return;
		}
		lifeTicks = MinionHelper.lifespanTick(this, lifeTicks);
	}

	// --- Save/load ---

	@Override
	public void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		MinionHelper.writeMinionData(output, getOwnerUUID(), lifeTicks);
	}

	@Override
	public void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		setOwnerUuid(MinionHelper.readOwner(input));
		// A save without the lifespan key keeps the initial 1200 ticks.
		lifeTicks = MinionHelper.readLifeTicks(input, lifeTicks);
	}
}
