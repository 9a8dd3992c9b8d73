// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import com.mojang.serialization.Codec;

// Inventory, menus, experience, abilities, food, cooldowns, the melee attack and the messages it was sent.
public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final Map<Identifier, Integer> stats = new HashMap<>();
    private final List<Component> systemMessages = new ArrayList<>();
    private final List<Component> overlayMessages = new ArrayList<>();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected int attackStrengthTicker;
    public Vec3 currentImpulseImpactPos;
    private boolean ignoreFallDamageFromCurrentImpulse;

    public Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
        // Vanilla takes this id from the player's game profile; this stub always derives the
        // offline-mode id from the name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0).add(Attributes.BLOCK_BREAK_SPEED).add(Attributes.SUBMERGED_MINING_SPEED)
                .add(Attributes.SNEAKING_SPEED).add(Attributes.MINING_EFFICIENCY).add(Attributes.SWEEPING_DAMAGE_RATIO);
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source)
                || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        // Ignores position, face and stack; vanilla also lets a player without build rights use an
        // item whose can-place-on list allows the block.
        return abilities.mayBuild;
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.PLAYERS;
    }

    // ---- messages (kept so a test can read them back)

    @Override
    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
    }

    public List<Component> getSystemMessages() {
        return systemMessages;
    }

    public List<Component> getOverlayMessages() {
        return overlayMessages;
    }

    // ---- equipment: the main hand is the selected hotbar slot

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else super.setItemSlot(slot, stack);
    }

    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel sl)) return null;
        // The flags are ignored, so the item gets no velocity or thrower; vanilla flings it
        // randomly or forward and records the thrower.
        ItemEntity item = new ItemEntity(sl, getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (capturedDrops != null) capturedDrops.add(item);
        else sl.addFreshEntity(item);
        return item;
    }

    public ItemEntity drop(ItemStack stack, boolean thrownFromHand, Prediction prediction) {
        return drop(stack, false);
    }

    @Override
    protected void dropEquipment(ServerLevel level) {
        // Always drops everything; vanilla keeps the inventory under the keepInventory game rule
        // and first destroys items with Curse of Vanishing.
        inventory.dropAll();
    }

    @Override
    protected void tickDeath() {
        // Only counts ticks; vanilla removes the dead entity once the count reaches 20.
        deathTime++;
    }

    // ---- experience and stats

    public void giveExperiencePoints(int points) {
        totalExperience = Mth.clamp(totalExperience + points, 0, Integer.MAX_VALUE);
        experienceProgress += (float) points / getXpNeededForNextLevel();
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + lost / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) experienceProgress = 0.0F;
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void awardStat(Identifier stat) {
        awardStat(stat, 1);
    }

    public void awardStat(Identifier stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    public void awardStat(net.minecraft.stats.Stat<?> stat) {
        awardStat(stat.key(), 1);
    }

    // ---- menus

    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        return java.util.OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    // ---- interaction and attack

    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        InteractionResult hooked = CommonHooks.onEntityInteract(this, entity, hand);
        if (hooked != null) return hooked;
        ItemStack stack = getItemInHand(hand);
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) return result;
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            InteractionResult used = stack.interactLivingEntity(this, living, hand);
            if (used.consumesAction()) return used;
        }
        return InteractionResult.PASS;
    }

    public float getAttackStrengthScale(float partialTick) {
        return Mth.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    protected float baseDamageScaleFactor() {
        float strength = getAttackStrengthScale(0.5F);
        return 0.2F + strength * strength * 0.8F;
    }

    // The hook points (the first float and third boolean locals, the hurtOrSimulate, strength and
    // itemAttackInteraction calls) follow vanilla's attack so the mod's mixin lands on them.
    public void attack(Entity target) {
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        ItemStack weapon = getWeaponItem();
        DamageSource source = damageSources().playerAttack(this);
        float baseDamage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float strength = getAttackStrengthScale(0.5F);
        float damage = baseDamage * baseDamageScaleFactor();
        boolean fullStrength = strength > 0.9F;
        boolean knockbackHit = isSprinting() && fullStrength;
        // Vanilla also rules out a crit while climbing, blind or sprinting at all; here only a
        // full-strength sprint hit is ruled out.
        boolean crit = fullStrength && fallDistance > 0.0 && !onGround() && !isPassenger() && !isInWater() && !knockbackHit
                && target instanceof LivingEntity;
        if (crit) damage *= 1.5F;
        resetAttackStrengthTicker();
        boolean hurt = target.hurtOrSimulate(source, damage);
        if (!hurt) return;
        if (target instanceof LivingEntity living) {
            causeExtraKnockback(living, knockbackHit ? 1.0F : 0.0F, source);
            // Vanilla also requires a sweeping weapon such as a sword and slow movement; here any
            // item or none sweeps.
            if (fullStrength && !knockbackHit && !crit && onGround()) {
                doSweepAttack(target, damage, source, strength, target.getBoundingBox().inflate(1.0, 0.25, 1.0));
            }
        }
        setLastHurtMob(target);
        itemAttackInteraction(target, weapon, source, true);
    }

    protected void causeExtraKnockback(LivingEntity target, float strength, DamageSource source) {
        double knockback = getAttributeValue(Attributes.ATTACK_KNOCKBACK) + strength;
        if (knockback <= 0.0) return;
        float yaw = getYRot() * (float) (Math.PI / 180.0);
        // After a sprint knockback vanilla also multiplies the attacker's horizontal motion by 0.6
        // and ends its sprint; this stub leaves the attacker as is.
        target.knockback(knockback * 0.5, Mth.sin(yaw), -Mth.cos(yaw), source, 0.4F, onGround());
    }

    protected void doSweepAttack(Entity target, float damage, DamageSource source, float strength, AABB box) {
        if (!(level() instanceof ServerLevel sl)) return;
        float sweep = 1.0F + (float) getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO) * damage;
        // Vanilla also skips allies and marker armor stands and plays the sweep sound and
        // particles.
        for (LivingEntity other : sl.getEntitiesOfClass(LivingEntity.class, box, e -> e != this && e != target)) {
            if (distanceToSqr(other) >= 9.0) continue;
            float yaw = getYRot() * (float) (Math.PI / 180.0);
            other.knockback(0.4, Mth.sin(yaw), -Mth.cos(yaw), source, 0.4F);
            other.hurtServer(sl, source, sweep);
        }
    }

    public boolean stabAttack(EquipmentSlot slot, Entity target, float extraDamage, boolean dealDamage, boolean knockback, boolean dismount) {
        ItemStack weapon = getItemBySlot(slot);
        DamageSource source = damageSources().playerAttack(this);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) + extraDamage;
        boolean hurt = dealDamage && target.hurtOrSimulate(source, damage);
        if (knockback && target instanceof LivingEntity living) causeExtraKnockback(living, 0.5F, source);
        if (dismount && target.isPassenger()) target.stopRiding();
        if (hurt) itemAttackInteraction(target, weapon, source, true);
        return hurt;
    }

    protected void itemAttackInteraction(Entity target, ItemStack attackItem, DamageSource source, boolean canApplyTrinkets) {
        if (target instanceof LivingEntity living && !attackItem.isEmpty()) {
            attackItem.hurtEnemy(living, this);
            attackItem.postHurtEnemy(living, this);
        }
        if (level() instanceof ServerLevel sl) EnchantmentHelper.doPostAttackEffectsWithItemSource(sl, target, source, attackItem);
    }

    // ---- impulse (fall damage after a launch)

    public boolean isIgnoringFallDamageFromCurrentImpulse() {
        return ignoreFallDamageFromCurrentImpulse && currentImpulseImpactPos != null;
    }

    public void resetCurrentImpulseContext() {
        currentImpulseImpactPos = null;
        ignoreFallDamageFromCurrentImpulse = false;
    }

    public void tryResetCurrentImpulseContext() {
        if (onGround()) resetCurrentImpulseContext();
    }

    // ---- ticking, speed

    @Override
    public void tick() {
        attackStrengthTicker++;
        cooldowns.tick();
        super.tick();
        updatePlayerPose();
    }

    // The shift key crouches (not while flying or dying).
    protected void updatePlayerPose() {
        if (isDeadOrDying()) return;
        // Vanilla also picks swimming, gliding, sleeping and spin-attack poses and checks that the
        // pose fits; only crouching and standing exist here.
        setPose(isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
    }

    @Override
    public void aiStep() {
        inventory.tick();
        super.aiStep();
    }

    @Override
    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    // ---- save and load: inventory, selected slot, experience, abilities

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) items.add(inventory.getItem(i));
        // Stored by position with empty stacks included; vanilla saves only non-empty stacks, each
        // tagged with its slot.
        output.store("Inventory", ItemStack.OPTIONAL_CODEC.listOf(), items);
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putInt("XpLevel", experienceLevel);
        output.putFloat("XpP", experienceProgress);
        output.putInt("XpTotal", totalExperience);
        // Vanilla nests ability flags in an abilities compound and also saves food data and ender
        // chest contents.
        output.putBoolean("mayfly", abilities.mayfly);
        output.putBoolean("instabuild", abilities.instabuild);
        output.putBoolean("invulnerable", abilities.invulnerable);
        output.putBoolean("flying", abilities.flying);
        // Vanilla keeps statistics in per-player world files, not in entity data.
        output.store("Stats", Codec.unboundedMap(Identifier.CODEC, Codec.INT), stats);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("Inventory", ItemStack.OPTIONAL_CODEC.listOf()).ifPresent(items -> {
            for (int i = 0; i < items.size() && i < inventory.getContainerSize(); i++) inventory.setItem(i, items.get(i));
        });
        inventory.setSelectedSlot(Mth.clamp(input.getIntOr("SelectedItemSlot", 0), 0, 8));
        experienceLevel = input.getIntOr("XpLevel", 0);
        experienceProgress = input.getFloatOr("XpP", 0.0F);
        totalExperience = input.getIntOr("XpTotal", 0);
        abilities.mayfly = input.getBooleanOr("mayfly", false);
        abilities.instabuild = input.getBooleanOr("instabuild", false);
        abilities.invulnerable = input.getBooleanOr("invulnerable", false);
        abilities.flying = input.getBooleanOr("flying", false);
        stats.clear();
        input.read("Stats", Codec.unboundedMap(Identifier.CODEC, Codec.INT)).ifPresent(stats::putAll);
    }
}
