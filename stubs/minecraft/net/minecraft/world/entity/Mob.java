// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.CommonHooks;

// A mob runs its goal selectors, brain, navigation and move control on each server tick.
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected final PathNavigation navigation;
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected final Brain<?> brain = new Brain<>();
    protected int xpReward;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean canPickUpLoot;
    private boolean aggressive;
    private boolean baby;
    private final Sensing sensing = new Sensing(this);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public float getPathfindingMalus(PathType type) {
        return pathfindingMalus.getOrDefault(type, 0.0F);
    }

    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public Sensing getSensing() {
        return sensing;
    }

    @Override
    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public boolean checkSpawnRules(LevelAccessor level, EntitySpawnReason reason) {
        return true;
    }

    /**
     * This stub returns the group data unchanged, whereas Minecraft's Mob also rolls a random
     * follow-range bonus and left-handedness here.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
        return data;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        // This stub uses a plain distance test, unlike Minecraft, which checks whether the attack
        // box overlaps the target's hitbox; two mobs 0.6 wide give reach 1.6 and pass at squared
        // distances up to 3.56.
        double reach = getBbWidth() * 0.5 + target.getBbWidth() * 0.5 + 1.0;
        return distanceToSqr(target) <= reach * reach + 1.0;
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // This stub only deals the attribute damage; Minecraft also applies knockback and
        // enchantment effects here.
        float damage = getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE) ? (float) getAttributeValue(Attributes.ATTACK_DAMAGE) : 0.0F;
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected int getExperienceReward(ServerLevel level, Entity attacker) {
        return xpReward;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean playerHit) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = dropChances.getOrDefault(slot, 0.085F);
            // There is no random roll here, so only chances above 1 drop and the default 0.085
            // never drops; Minecraft rolls the chance when a player made the kill.
            if (!stack.isEmpty() && chance > 1.0F) {
                spawnAtLocation(level, stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // A dying mob is immobile: no goals, no attacks.
        if (!noAi && !isDeadOrDying() && level() instanceof ServerLevel sl) serverAiStep(sl);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void serverAiStep(ServerLevel level) {
        ((Brain) getBrain()).tick(level, this);
        // Sensing and look control are not ticked here, unlike Minecraft.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep(level);
        moveControl.tick();
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    /**
     * Replaces this mob by a new one of the type, at its place, with its name and age, and posts the conversion
     * (LivingConversionEvent.Post); whoever triggers it asks first (CommonHooks.canLivingConvert). Null when this
     * mob is gone or off the server.
     */
    public <T extends Mob> T convertTo(EntityType<T> type) {
        if (isRemoved() || !(level() instanceof ServerLevel level)) return null;
        T outcome = type.create(level, EntitySpawnReason.CONVERSION);
        if (outcome == null) return null;
        outcome.snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
        outcome.setBaby(isBaby());
        outcome.setCustomName(getCustomName());
        discard();
        level.addFreshEntity(outcome);
        CommonHooks.onLivingConvert(this, outcome);
        return outcome;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // This stub saves only three flags; Minecraft also stores equipment, drop chances and
        // more.
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("NoAI", noAi);
        output.putBoolean("CanPickUpLoot", canPickUpLoot);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
        canPickUpLoot = input.getBooleanOr("CanPickUpLoot", false);
    }
}
