// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.minecraft.resources.ResourceKey;

// Health, attributes, effects, equipment and the damage -> death -> drops flow.
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    // Keyed by the effect itself, so any holder of it finds the instance.
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    protected final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public int damageCooldownTime;
    protected float lastHurt;
    protected boolean dead;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private final SwingState swingState = new SwingState();
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier.Builder builder = createLivingAttributes();
        if (DefaultAttributes.hasSupplier(type)) builder.combine(DefaultAttributes.getSupplier(type));
        this.attributes = new AttributeMap(builder.build());
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT).add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.JUMP_STRENGTH).add(Attributes.OXYGEN_BONUS)
                .add(Attributes.BURNING_TIME).add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY).add(Attributes.MOVEMENT_EFFICIENCY).add(Attributes.ATTACK_KNOCKBACK);
    }

    /**
     * Nothing is synced here, unlike Minecraft, which syncs health and effect data to clients.
     */
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    // ---- attributes

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    public int getArmorValue() {
        return Mth.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    // ---- health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        absorptionAmount = Mth.clamp(amount, 0.0F, (float) getAttributeValue(Attributes.MAX_ABSORPTION));
    }

    public void heal(float amount) {
        // No NeoForge heal event adjusts or cancels the amount here.
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public boolean isBaby() {
        return false;
    }

    // No occlusion here: anything alive in the same level is in sight.
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level();
    }

    public boolean canAttack(LivingEntity target) {
        // Peaceful difficulty does not shield players here, unlike Minecraft's canAttack.
        return !(target instanceof Player p && p.getAbilities().invulnerable) && target.isAlive();
    }

    // ---- damage and death

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isRemoved() || isInvulnerable() && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    // Cooldown as in vanilla: within half the 20-tick window only the excess over the last hit counts.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        float original = amount;
        if (damageCooldownTime > 10) {
            if (amount <= lastHurt) return false;
            float dealt = amount - lastHurt;
            lastHurt = amount;
            amount = dealt;
        } else {
            lastHurt = amount;
            damageCooldownTime = 20;
            hurtDuration = 10;
            hurtTime = 10;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
        }
        actuallyHurt(level, source, amount);
        // Only the post-damage hook fires here; NeoForge also fires incoming and pre-damage events
        // that can cancel or change the amount.
        CommonHooks.onLivingDamagePost(this, source, original, amount);
        // No totem check runs and no death sound plays here, unlike Minecraft, which tries a totem
        // first and plays getDeathSound.
        if (isDeadOrDying()) {
            die(source);
        } else {
            playHurtSound(source);
        }
        return true;
    }

    /**
     * Armor, toughness, resistance and enchantments reduce nothing here, unlike Minecraft's damage
     * path; only absorption soaks damage before health.
     */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        float absorbed = Math.min(amount, getAbsorptionAmount());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float left = amount - absorbed;
        if (left > 0.0F) setHealth(getHealth() - left);
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (!CommonHooks.onLivingDeath(this, source)) {
            if (getHealth() <= 0.0F) setHealth(1.0F);
            return;
        }
        dead = true;
        setPose(Pose.DYING);
        if (level() instanceof ServerLevel sl) {
            dropAllDeathLoot(sl, source);
            sl.broadcastEntityEvent(this, (byte) 3);
        }
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean playerHit = source.getEntity() instanceof Player;
        capturedDrops = new ArrayList<>();
        List<net.minecraft.world.entity.item.ItemEntity> drops = capturedDrops;
        try {
            dropFromLootTable(level, source, playerHit);
            dropCustomDeathLoot(level, source, playerHit);
            dropEquipment(level);
        } finally {
            capturedDrops = null;
        }
        if (CommonHooks.onLivingDrops(this, source, drops)) drops.forEach(level::addFreshEntity);
        // XP drops whoever the killer and whatever the gamerules, unlike Minecraft, which needs a
        // recent player hit and mob loot enabled.
        int xp = getExperienceReward(level, source.getEntity());
        if (xp > 0) ExperienceOrb.award(level, position(), xp);
    }

    protected void dropEquipment(ServerLevel level) {
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean playerHit) {
    }

    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerHit) {
        Optional<ResourceKey<LootTable>> key = getLootTable();
        if (key.isEmpty()) return;
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key.get());
        table.getRandomItems(new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .create(LootContextParamSets.ENTITY), getLootTableSeed(), stack -> spawnAtLocation(level, stack));
    }

    public Optional<ResourceKey<LootTable>> getLootTable() {
        net.minecraft.resources.Identifier id = EntityType.getKey(getType());
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(Registries.LOOT_TABLE, id.withPrefix("entities/")));
    }

    public long getLootTableSeed() {
        return 0L;
    }

    protected int getExperienceReward(ServerLevel level, Entity attacker) {
        return 0;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
    }

    protected int calculateFallDamage(double fallDistance, float damageMultiplier) {
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        return Mth.floor((fallDistance - safe) * damageMultiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
    }

    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        int damage = calculateFallDamage(fallDistance, damageMultiplier);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        syncVelocity = true;
        Vec3 dir = new Vec3(x, 0.0, z).normalize().scale(strength);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2.0 - dir.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - dir.z);
    }

    public void knockback(double strength, double x, double z, DamageSource source, float verticalPower, boolean onGround) {
        knockback(strength, x, z);
    }

    public void knockback(double strength, double x, double z, DamageSource source, float verticalPower) {
        knockback(strength, x, z, source, verticalPower, onGround());
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.GENERIC_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.GENERIC_DEATH;
    }

    public float getVoicePitch() {
        return 1.0F;
    }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, 1.0F, getVoicePitch());
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity instanceof LivingEntity l ? l : null;
        lastHurtMobTimestamp = tickCount;
    }

    // ---- effects

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // No canBeAffected check precedes this, unlike Minecraft, so any entity accepts any
        // effect.
        MobEffectInstance old = activeEffects.putIfAbsent(effect.getEffect().value(), effect);
        if (old == null) onEffectAdded(effect, source);
        else if (old.update(effect)) onEffectUpdated(old, true, source);
        else return false;
        return true;
    }

    // The client's side: the server's instance replaces any this entity holds.
    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.put(effect.getEffect().value(), effect);
        if (old == null) onEffectAdded(effect, source);
        else onEffectUpdated(effect, true, source);
    }

    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean doRefreshAttributes, Entity source) {
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return getEffect(effect) != null;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        // A copy, whereas Minecraft returns the live values view of the map.
        return List.copyOf(activeEffects.values());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance inst = activeEffects.remove(effect.value());
        if (inst == null) return false;
        onEffectsRemoved(List.of(inst));
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        List<MobEffectInstance> removed = new ArrayList<>(activeEffects.values());
        activeEffects.clear();
        onEffectsRemoved(removed);
        return true;
    }

    protected void onEffectsRemoved(Collection<MobEffectInstance> effects) {
    }

    // The client's side of a removal the server sent: the instance goes without the removal hooks.
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value());
    }

    protected void tickEffects() {
        if (!(level() instanceof ServerLevel sl)) return;
        List<MobEffectInstance> ended = new ArrayList<>();
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(inst.getEffect().value()) != inst) continue;
            if (!inst.tick(sl, this)) ended.add(inst);
        }
        for (MobEffectInstance inst : ended) activeEffects.remove(inst.getEffect().value(), inst);
        if (!ended.isEmpty()) onEffectsRemoved(ended);
    }

    // ---- equipment and item use

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // No equip sound plays here, unlike Minecraft's onEquipItem path.
        equipment.put(slot, stack);
    }

    // A slot whose stack changed since the last tick swaps the old stack's modifiers for the new one's; on the server
    // the clients that track this entity are sent the new stacks.
    protected void detectEquipmentUpdates() {
        List<Pair<EquipmentSlot, ItemStack>> changed = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack old = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            // No NeoForge equipment-change event fires for a changed slot here.
            if (ItemStack.matches(old, now)) continue;
            lastEquipment.put(slot, now.copy());
            changed.add(Pair.of(slot, now.copy()));
            if (!old.isEmpty()) old.forEachModifier(slot, (attr, mod) -> {
                AttributeInstance inst = attributes.getInstance(attr);
                if (inst != null) inst.removeModifier(mod);
            });
            if (!now.isEmpty()) now.forEachModifier(slot, (attr, mod) -> {
                AttributeInstance inst = attributes.getInstance(attr);
                if (inst != null) {
                    inst.removeModifier(mod.id());
                    inst.addTransientModifier(mod);
                }
            });
        }
        if (!changed.isEmpty() && level() instanceof ServerLevel sl)
            sl.getChunkSource().sendToTrackingPlayers(this, new ClientboundSetEquipmentPacket(getId(), changed));
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    public HumanoidArm getMainArm() {
        // Fixed here; in Minecraft mobs can be left-handed and players choose.
        return HumanoidArm.RIGHT;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        // No NeoForge use-item start event can cancel the use or change this duration here.
        useItemRemaining = stack.getUseDuration(this);
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        // A synced copy of the same item keeps the use going (the hand's stack is adopted).
        if (!ItemStack.isSameItem(getItemInHand(usedHand), useItem)) {
            stopUsingItem();
            return;
        }
        useItem = getItemInHand(usedHand);
        useItem.onUseTick(level(), this, useItemRemaining);
        // Finishes on either side and for use-on-release items too, unlike Minecraft, which
        // completes only on the server and only for items not used on release.
        if (--useItemRemaining <= 0 && isUsingItem()) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            setItemInHand(usedHand, result);
            stopUsingItem();
        }
    }

    public void swingForAttack(InteractionHand hand) {
        swing(hand);
    }

    public void swing(InteractionHand hand) {
        swing(hand, SwingAnimation.DEFAULT, false);
    }

    public void swing(InteractionHand hand, SwingAnimation animation, boolean sendToSwingingEntity) {
        // Only local state changes, unlike Minecraft, which on a server also sends the swing to
        // tracking players; the flag is ignored.
        swingState.start(hand, animation.duration());
    }

    // ---- ticking

    @Override
    public void tick() {
        super.tick();
        if (damageCooldownTime > 0) damageCooldownTime--;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) tickDeath();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        updatingUsingItem();
        tickEffects();
        swingState.tick();
        detectEquipmentUpdates();
        if (!isRemoved()) aiStep();
        tickHeadTurn(yBodyRot);
    }

    protected void tickHeadTurn(float bodyRot) {
        yBodyRot = bodyRot;
    }

    public void aiStep() {
        travel(Vec3.ZERO);
    }

    public void travel(Vec3 input) {
        // Only water input is handled; Minecraft's travel also applies gravity and friction and
        // calls move.
        if (isInWater()) travelInWater(input, getAttributeValue(Attributes.GRAVITY), false, getY());
    }

    protected void travelInWater(Vec3 input, double gravity, boolean falling, double oldY) {
        float efficiency = (float) getAttributeValue(Attributes.WATER_MOVEMENT_EFFICIENCY);
        // Input is added as world-space velocity, unlike Minecraft, which turns it by yaw through
        // moveRelative and applies water drag.
        setDeltaMovement(getDeltaMovement().add(input.scale(0.02F + efficiency * (getSpeed() - 0.02F))));
    }

    @Override
    protected float getBlockSpeedFactor() {
        return Mth.lerp((float) getAttributeValue(Attributes.MOVEMENT_EFFICIENCY), super.getBlockSpeedFactor(), 1.0F);
    }

    protected float getFrictionInfluencedSpeed(float friction) {
        return onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F;
    }

    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        yHeadRot = rot;
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    // ---- save and load: health, absorption and effect-free state; subclasses add theirs.

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Attributes and active effects are not written, unlike Minecraft, so both reset on load.
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorptionAmount);
        output.putInt("HurtTime", hurtTime);
        output.putInt("DeathTime", deathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getFloatOr("Health", getMaxHealth());
        absorptionAmount = input.getFloatOr("AbsorptionAmount", 0.0F);
        hurtTime = input.getIntOr("HurtTime", 0);
        deathTime = input.getIntOr("DeathTime", 0);
    }

    public static class SwingState {
        public boolean swinging;
        public int swingTime;
        public int duration = 6;

        void start(InteractionHand hand, int duration) {
            if (swinging && swingTime < duration / 2 && swingTime >= 0) return;
            this.duration = Math.max(1, duration);
            swingTime = -1;
            swinging = true;
        }

        public void tick() {
            if (!swinging) return;
            if (++swingTime >= duration) {
                swingTime = 0;
                swinging = false;
            }
        }
    }
}
