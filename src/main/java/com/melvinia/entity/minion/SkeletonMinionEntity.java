package com.melvinia.entity.minion;

import com.melvinia.access.ProjectileAttributeAccess;
import com.melvinia.entity.minion.goal.MinionFollowOwnerGoal;
import com.melvinia.entity.minion.goal.OwnerHurtByTargetGoal;
import com.melvinia.entity.minion.goal.OwnerHurtTargetGoal;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * A friendly minion skeleton.
 *
 * <p>
 * This extends the real {@link Skeleton} mob - so pathfinding, the bow and the
 * arrow shooting come for free. The minion layers on: owner tracking, an
 * {@link OwnerHurtByTargetGoal} "help me fight" goal, an {@link OwnerHurtTargetGoal}
 * "also hit my foe" goal, an auto-target for hostile mobs near the minion,
 * a {@link MinionFollowOwnerGoal}, and a finite lifespan with a poof + countdown
 * name tag.
 * </p>
 */
public class SkeletonMinionEntity extends Skeleton implements OwnableEntity, ManagedMinion {
	private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> OWNER =
			SynchedEntityData.defineId(SkeletonMinionEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);

	/** Remaining lifespan in ticks; counts down each tick and triggers a despawn at 0. */
	private int lifeTicks = 20 * 60;

	public SkeletonMinionEntity(EntityType<? extends SkeletonMinionEntity> entityType, Level level) {
		super(entityType, level);
	}

	@Override
	protected void registerGoals() {
		// Priorities (lower runs first):
		//   The bow attack goal is set up by reassessWeaponGoal in finalizeSpawn.
		//   5: follow the owner so the minion doesn't wander off on its own
		//   6: wander around
		//   7: cosmetic look-at-player / look around
		// targets:
		//   1: attack whatever hurt the owner
		//   2: attack whatever the owner hurt
		//   3: auto-aggro on hostile mobs within range that aren't allies of the owner
		goalSelector.addGoal(5, new MinionFollowOwnerGoal(this, this::getOwner, 1.1, false));
		goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
		goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
		goalSelector.addGoal(7, new RandomLookAroundGoal(this));

		targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this, this::getOwner));
		targetSelector.addGoal(2, new OwnerHurtTargetGoal(this, this::getOwner));
		// Re-checks every 10 ticks for monsters it can see; the predicate applies the range and
		// ally rules.
		targetSelector.addGoal(3, new NearestAttackableTargetGoal<Monster>(this, Monster.class,
				10, true, false, (target, level) -> MinionHelper.canAutoAcquire(this, getOwner(), target)));
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
			EntitySpawnReason spawnReason, @Nullable SpawnGroupData spawnGroupData) {
		SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnReason, spawnGroupData);
		// Guarantees a bow even if the vanilla spawn setup left another item in the main hand.
		if (!(getMainHandItem().getItem() instanceof BowItem)) {
			setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
		}
		// Must run after the bow is in hand, because the chosen attack goal depends on the held
		// item.
		this.reassessWeaponGoal();
		return data;
	}

	@Override
	protected AbstractArrow getArrow(ItemStack pickupItemStack, float velocity, @Nullable ItemStack weapon) {
		// Reuse vanilla's arrow creation, then scale damage by the boost
		// already applied to ATTACK_DAMAGE.
		AbstractArrow arrow = super.getArrow(pickupItemStack, velocity, weapon);
		// ATTACK_DAMAGE carries the power modifier; vanilla arrows ignore it, so the arrow is
		// scaled here instead.
		double base = getAttributeBaseValue(Attributes.ATTACK_DAMAGE);
		double boosted = getAttributeValue(Attributes.ATTACK_DAMAGE);
		// Base above 0 avoids dividing by zero. With no boost, the arrow keeps vanilla damage.
		if (base > 0 && boosted > base) {
			// Scales by boosted / base. With base 2 and boosted 3, an arrow base damage of 2.0
			// becomes 3.0.
			arrow.setBaseDamage(((ProjectileAttributeAccess) arrow).melvinia$getBaseDamage()
					* (boosted / base));
		}
		return arrow;
	}

	// --- Owner data ---

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// The accessor must be defined here, or reading or writing OWNER fails.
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
		// Passing null clears the owner.
		entityData.set(OWNER, Optional.ofNullable(ownerId == null ? null : EntityReference.of(ownerId)));
	}

	// --- ManagedMinion SPI for SummonManager ---

	@Override
	public UUID summonOwner() {
		// May be null for a minion with no stored owner.
		return getOwnerUUID();
	}

	@Override
	public SummonManager.Pool summonPool() {
		return SummonManager.Pool.NECRO;
	}

	public void setMinionLifeTicks(int ticks) {
		this.lifeTicks = ticks;
	}

	// --- Targeting rules ---

	@Override
	public boolean canAttack(LivingEntity target) {
		// Allies of the owner are refused no matter which target goal selected them.
		if (MinionHelper.refusesTarget(getOwner(), target)) {
			return false;
		}
		return super.canAttack(target);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Returning false means hits from the owner's allies deal no damage.
		if (MinionHelper.refusesDamageFrom(getOwner(), source)) {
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
		// The countdown is saved, so a reloaded minion resumes rather than restarting its full
		// lifespan.
		MinionHelper.writeMinionData(output, getOwnerUUID(), lifeTicks);
	}

	@Override
	public void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		setOwnerUuid(MinionHelper.readOwner(input));
		lifeTicks = MinionHelper.readLifeTicks(input, lifeTicks);
	}
}
