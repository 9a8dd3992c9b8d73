package com.melvinia.rift;

import com.melvinia.MelviNia;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Spawns Rift mobs around an arena, applies glowing and bolt effects,
 * and manages despawn/retarget.
 */
public final class RiftMobSpawner {

    private RiftMobSpawner() {}

    // ---- Size and amplifier modifier IDs ----
    private static final Identifier RIFT_SIZE_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_size");
    private static final Identifier RIFT_HP_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_hp_amp");
    private static final Identifier RIFT_DMG_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_dmg_amp");

    // Wave boss modifiers use their own path ("rift_wave_boss_*"), separate from the normal amplifier.
    private static final Identifier RIFT_WAVE_BOSS_HP_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_wave_boss_hp");
    private static final Identifier RIFT_WAVE_BOSS_DMG_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_wave_boss_dmg");

    // Final boss modifiers ("rift_final_boss_*"), separate from the wave boss and amplifier IDs.
    private static final Identifier RIFT_FINAL_BOSS_HP_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_final_boss_hp");
    private static final Identifier RIFT_FINAL_BOSS_DMG_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_final_boss_dmg");
    private static final Identifier RIFT_FINAL_BOSS_SPEED_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_final_boss_speed");
    private static final Identifier RIFT_FINAL_BOSS_KB_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_final_boss_kb");
    private static final Identifier RIFT_FINAL_BOSS_ARMOR_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_final_boss_armor");

    // The boss mount has "rift_mount_*" IDs, separate from the rider's modifiers.
    private static final Identifier RIFT_MOUNT_HP_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_mount_hp");
    private static final Identifier RIFT_MOUNT_DMG_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_mount_dmg");
    private static final Identifier RIFT_MOUNT_SPEED_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_mount_speed");
    private static final Identifier RIFT_MOUNT_KB_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_mount_kb");
    private static final Identifier RIFT_MOUNT_ARMOR_MODIFIER = Identifier.fromNamespaceAndPath("melvinia", "rift_mount_armor");

    // ======== Normal Mobs ========

    /**
     * Result of a {@link #spawnMobs} call — the spawned UUIDs and the budget actually spent.
     */
    public record SpawnResult(List<UUID> spawnedUuids, int budgetSpent) {}

    /**
     * Spawns Rift mobs according to the provided selection. Returns the spawned UUIDs
     * and the actually used budget.
     */
    public static SpawnResult spawnMobs(ServerLevel level, BlockPos core, List<RiftMobPool.MobSelection> selections,
                                        int riftLevel, RiftAmplifier.Amplification amplification, @Nullable ServerPlayer targetPlayer,
                                        float zapSize) {

        List<UUID> spawnedUuids = new ArrayList<>();
        int totalBudgetUsed = 0;

        // One size scale per rift level is shared by every normal mob and jockey mount in this
        // call.
        float sizeScale = RiftLevelData.getMobSizeScale(riftLevel);

        for (RiftMobPool.MobSelection sel : selections) {
            for (int i = 0; i < sel.count(); i++) {
                List<UUID> uuids = spawnSingleMob(level, core, sel.entityType(), sizeScale,
                        amplification, false, riftLevel, targetPlayer, sel.variant(), sel.name(), zapSize);
                // Budget is charged only for spawns that actually succeeded, once per selection
                // unit. A jockey's mount adds no extra cost. Empty selections give an empty list
                // and 0 spent.
                if (!uuids.isEmpty()) {
                    spawnedUuids.addAll(uuids);
                    totalBudgetUsed += sel.costEach();
                }
            }
        }

        return new SpawnResult(spawnedUuids, totalBudgetUsed);
    }

    /**
     * Result of a {@link #spawnBoss} call — the spawned boss entity with its optional mount.
     * {@code riderUuid} is {@code null} when the boss spawn itself failed; {@code mountUuid} is
     * {@code null} when no mount is attached.
     */
    public record BossSpawnResult(@Nullable UUID riderUuid, @Nullable UUID mountUuid) {
        public boolean success() { return riderUuid != null; }
    }

    /**
     * Spawns the final boss of a rift level. The boss gets its name, the extended stat set
     * from {@link RiftBossPool.FinalBossDef}, an optional on-hit effect, an optional
     * Power-enchanted bow and an optional mount.
     *
     * @param level        the server world
     * @param spawnOrigin  the arena core the boss spawns around
     * @param finalBoss    the boss definition from the pool
     * @param riftLevel    the current rift level
     * @param targetPlayer the player to target, or null
     */
    public static BossSpawnResult spawnBoss(ServerLevel level, BlockPos spawnOrigin,
                                            RiftBossPool.FinalBossDef finalBoss,
                                            int riftLevel, @Nullable ServerPlayer targetPlayer) {
        // Amplification is NONE and isBoss is true. This leaves the normal amplifier and name tag
        // out, so this method supplies the boss name and stats itself.
        List<UUID> uuids = spawnSingleMob(
                level, spawnOrigin, finalBoss.type, (float) finalBoss.sizeScale(),
                RiftAmplifier.Amplification.NONE, true, riftLevel, targetPlayer, null, null, 1.0f);
        UUID bossUuid = uuids.isEmpty() ? null : uuids.getFirst();
        // A failed boss spawn yields no mount either. success() is then false.
        if (bossUuid == null) return new BossSpawnResult(null, null);
        Entity boss = level.getEntity(bossUuid);
        if (boss instanceof LivingEntity livingBoss) {
            livingBoss.setCustomName(Component.literal(finalBoss.name)
                    .withStyle(finalBoss.nameColor(), ChatFormatting.BOLD));
            livingBoss.setCustomNameVisible(true);
            applyFinalBossStats(livingBoss, finalBoss, riftLevel);
            // Registers the on-hit effect for this boss's UUID.
            if (finalBoss.hitEffect() != null) {
                RiftBossOnHit.register(bossUuid, finalBoss.hitEffect(),
                        finalBoss.hitEffectDuration(), finalBoss.hitEffectAmplifier());
            }
            // Enchants the boss's bow with Power at the configured level.
            if (finalBoss.bowPowerLevel() > 0) {
                applyBowPowerEnchantment(level, livingBoss, finalBoss.bowPowerLevel());
            }
        }

        UUID mountUuid = null;
        // The mount is only tried for a living boss, because the rider must be seated on it.
        if (finalBoss.hasMount() && boss instanceof LivingEntity) {
            mountUuid = spawnBossMount(level, spawnOrigin, finalBoss, boss, riftLevel, targetPlayer);
        }
        return new BossSpawnResult(bossUuid, mountUuid);
    }

    /**
     * Adds the {@code power} enchantment at the given level to the boss's main-hand item.
     * Only bows get the enchantment.
     */
    private static void applyBowPowerEnchantment(ServerLevel level, LivingEntity boss, int powerLevel) {
        ItemStack held = boss.getMainHandItem();
        // Only a bow in the main hand is enchanted. Any other item, or a registry without Power,
        // leaves the boss unchanged.
        if (!held.is(Items.BOW)) return;
        var enchantRegistry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        var powerHolder = enchantRegistry.get(Enchantments.POWER);
        if (powerHolder.isEmpty()) return;
        held.enchant(powerHolder.get(), powerLevel);
    }

    /**
     * Attaches the optional stats of {@link com.melvinia.rift.RiftBossPool.FinalBossDef}
     * as permanent modifiers. Neutral values add no modifier. Health is refilled after the
     * HP modifier so the boss doesn't start at default HP. All IDs are reserved for the final
     * bosses ("rift_final_boss_*").
     */
    private static void applyFinalBossStats(LivingEntity boss, RiftBossPool.FinalBossDef def, int riftLevel) {
        if (def.hpMult() > 1.0) {
            var maxHealth = boss.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                // ADD_MULTIPLIED_TOTAL with (mult - 1) scales the final value by mult. Example:
                // hpMult 1.5 adds 0.5, so 20 max health becomes 30.
                maxHealth.addPermanentModifier(new AttributeModifier(
                        RIFT_FINAL_BOSS_HP_MODIFIER, def.hpMult() - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                // Health is refilled only after the modifier. Otherwise the boss would keep its
                // pre-modifier health below the raised maximum.
                boss.setHealth(boss.getMaxHealth());
            }
        }
        if (def.dmgMult() > 1.0) {
            var atkDamage = boss.getAttribute(Attributes.ATTACK_DAMAGE);
            if (atkDamage != null) {
                atkDamage.addPermanentModifier(new AttributeModifier(
                        RIFT_FINAL_BOSS_DMG_MODIFIER, def.dmgMult() - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        // Unlike HP and damage, speed also accepts values below 1.0. Example: 0.8 adds -0.2, so
        // 0.3 speed becomes 0.24.
        if (def.speedMult() != 1.0) {
            var speed = boss.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                speed.addPermanentModifier(new AttributeModifier(
                        RIFT_FINAL_BOSS_SPEED_MODIFIER, def.speedMult() - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        // Knockback resistance and armor are flat additions, not multipliers.
        if (def.knockbackRes() > 0.0) {
            var kb = boss.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            if (kb != null) {
                kb.addPermanentModifier(new AttributeModifier(
                        RIFT_FINAL_BOSS_KB_MODIFIER, def.knockbackRes(),
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }
        if (def.armorBonus() > 0.0) {
            var armor = boss.getAttribute(Attributes.ARMOR);
            if (armor != null) {
                armor.addPermanentModifier(new AttributeModifier(
                        RIFT_FINAL_BOSS_ARMOR_MODIFIER, def.armorBonus(),
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    /**
     * Spawns the boss mount at the boss's position and seats the boss on it. Baby variants
     * are turned into adults, horse mounts are tamed, and the mount gets glowing, its own
     * scale, the {@code rift_mount_*} stats and the persistence flag. If the boss cannot
     * mount, the mount is removed again.
     */
    private static UUID spawnBossMount(ServerLevel level, BlockPos spawnOrigin,
                                       RiftBossPool.FinalBossDef def, Entity boss,
                                       int riftLevel, @Nullable ServerPlayer targetPlayer) {
        EntityType<?> mountType = def.mountType();
        if (mountType == null) return null;
        // The mount spawns exactly at the boss's current position, not at a fresh arena spot.
        Vec3 pos = new Vec3(boss.getX(), boss.getY(), boss.getZ());
        Entity mount = mountType.create(level, EntitySpawnReason.EVENT);
        if (mount == null) return null;
        mount.snapTo(pos.x, pos.y, pos.z,
                ThreadLocalRandom.current().nextFloat() * 360f, 0f);
        mount.addTag("rift_mob");
        if (mount instanceof Mob mobMount) {
            mobMount.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(pos)),
                    EntitySpawnReason.MOB_SUMMONED, null);
            mobMount.setCanPickUpLoot(false);
        }
        // Baby variants are turned into adults.
        if (mount instanceof Hoglin h && h.isBaby()) h.setBaby(false);
        else if (mount instanceof Zoglin z && z.isBaby()) z.setBaby(false);
        // Tame horse mounts so the rider can mount them.
        if (mount instanceof AbstractHorse ah) ah.setTamed(true);
        if (mount instanceof LivingEntity livingMount) {
            preventZombification(livingMount);
            // The mount uses its own size scale from the definition, not the boss's.
            applySizeScale(livingMount, (float) def.mountSizeScale());
            applyMountStats(livingMount, def, riftLevel);
            livingMount.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false, false));
            // Persistence keeps the mount from despawning naturally, which matches the mobs
            // spawned by spawnSingleMob.
            if (livingMount instanceof Mob mobMount) mobMount.setPersistenceRequired();
        }
        if (level.addFreshEntity(mount)) {
            if (mount instanceof LivingEntity lm) stripForeignModifiers(lm);
            if (targetPlayer != null && mount instanceof Mob mob) mob.setTarget(targetPlayer);
            // The mount is already in the world when mounting is tried. On failure it is discarded
            // and null is returned, so callers never track a riderless mount.
            if (!boss.startRiding(mount)) {
                // Mount without rider is meaningless — give up the spawn.
                MelviNia.LOGGER.warn("Boss mount {}: the rider could not mount; the mount is removed", mount.getUUID());
                mount.removeTag("rift_mob");
                mount.discard();
                return null;
            }
            return mount.getUUID();
        }
        return null;
    }

    /**
     * Analogous to {@link #applyFinalBossStats} but on dedicated {@code rift_mount_*} modifier
     * IDs so HP/DMG tuning of the mount doesn't get mixed with the rider's.
     */
    private static void applyMountStats(LivingEntity mount, RiftBossPool.FinalBossDef def, int riftLevel) {
        if (def.mountHpMult() > 1.0) {
            var maxHealth = mount.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.addPermanentModifier(new AttributeModifier(
                        RIFT_MOUNT_HP_MODIFIER, def.mountHpMult() - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                mount.setHealth(mount.getMaxHealth());
            }
        }
        if (def.mountDmgMult() > 1.0) {
            var atkDamage = mount.getAttribute(Attributes.ATTACK_DAMAGE);
            if (atkDamage != null) {
                atkDamage.addPermanentModifier(new AttributeModifier(
                        RIFT_MOUNT_DMG_MODIFIER, def.mountDmgMult() - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        if (def.mountSpeedMult() != 1.0) {
            var speed = mount.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                speed.addPermanentModifier(new AttributeModifier(
                        RIFT_MOUNT_SPEED_MODIFIER, def.mountSpeedMult() - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        if (def.mountKbRes() > 0.0) {
            var kb = mount.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            if (kb != null) {
                kb.addPermanentModifier(new AttributeModifier(
                        RIFT_MOUNT_KB_MODIFIER, def.mountKbRes(),
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }
        if (def.mountArmorBonus() > 0.0) {
            var armor = mount.getAttribute(Attributes.ARMOR);
            if (armor != null) {
                armor.addPermanentModifier(new AttributeModifier(
                        RIFT_MOUNT_ARMOR_MODIFIER, def.mountArmorBonus(),
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    /**
     * Spawns the boss of a wave. Analogous to {@link #spawnBoss} but simpler — a gold bold
     * name and the combined base and boss-stack amplification.
     * Returns the UUID of the boss, or null if the spawn failed.
     */
    public static UUID spawnWaveBoss(ServerLevel level, BlockPos spawnOrigin,
                                     net.minecraft.world.entity.EntityType<?> type,
                                     int riftLevel, String displayName,
                                     RiftAmplifier.Amplification baseAmp,
                                     RiftAmplifier.Amplification bossStackAmp,
                                     @Nullable ServerPlayer targetPlayer) {
        // Wave bosses use the level's boss size scale and spawn with NONE amplification. The
        // combined multiplier is then applied on the rift_wave_boss_* ids.
        List<UUID> bossUuids = spawnSingleMob(
                level, spawnOrigin, type, RiftLevelData.getBossSizeScale(riftLevel),
                RiftAmplifier.Amplification.NONE, true, riftLevel, targetPlayer, null, null, 1.0f);
        UUID bossUuid = bossUuids.isEmpty() ? null : bossUuids.getFirst();
        if (bossUuid != null && level.getEntity(bossUuid) instanceof LivingEntity livingBoss) {
            livingBoss.setCustomName(Component.literal(displayName)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            livingBoss.setCustomNameVisible(true);
            // Boss stack and base amplification multiply.
            double combinedHp = bossStackAmp.hpMultiplier() * baseAmp.hpMultiplier();
            double combinedDmg = bossStackAmp.dmgMultiplier() * baseAmp.dmgMultiplier();
            RiftAmplifier.Amplification combined = new RiftAmplifier.Amplification(combinedHp, combinedDmg);
            if (combined.isActive()) applyWaveBossStats(livingBoss, combined);
        }
        return bossUuid;
    }

    /**
     * Analogous to {@link #applyAmplification} — but on dedicated {@code rift_wave_boss_*}
     * modifier IDs so separate tuning can apply to bosses without mixing with normal rift mobs.
     */
    private static void applyWaveBossStats(LivingEntity entity, RiftAmplifier.Amplification amp) {
        if (amp.hpMultiplier() > 1.0) {
            var maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.addPermanentModifier(new AttributeModifier(
                        RIFT_WAVE_BOSS_HP_MODIFIER,
                        amp.hpMultiplier() - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                entity.setHealth(entity.getMaxHealth());
            }
        }
        if (amp.dmgMultiplier() > 1.0) {
            var attackDmg = entity.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attackDmg != null) {
                attackDmg.addPermanentModifier(new AttributeModifier(
                        RIFT_WAVE_BOSS_DMG_MODIFIER,
                        amp.dmgMultiplier() - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    // ======== Shared Spawn ========

    /**
     * Spawns a single mob: positioning, size scale, glowing, name tag, dark-summon bolt.
     * Returns all spawned UUIDs (the mob itself plus — for jockey variants — its mount).
     */
    private static List<UUID> spawnSingleMob(
            ServerLevel level, BlockPos core, EntityType<?> entityType,
            float sizeScale, RiftAmplifier.Amplification amplification,
            boolean isBoss, int riftLevel, @Nullable ServerPlayer targetPlayer,
            @Nullable String variant, @Nullable String name, float zapSize) {

        Vec3 spawnPos = findSpawnPosition(level, core, entityType, sizeScale);
        if (spawnPos == null) return List.of();

        Entity entity = entityType.create(level, EntitySpawnReason.EVENT);
        if (entity == null) return List.of();

        // Every mob gets a random yaw in [0, 360) and a pitch of 0.
        entity.snapTo(spawnPos.x, spawnPos.y, spawnPos.z,
                ThreadLocalRandom.current().nextFloat() * 360f, 0f);

        entity.addTag("rift_mob");

        // finalizeSpawn can hand out equipment and loot pickup. Loot pickup is turned off after
        // it, so the rift setting is the one that sticks.
        if (entity instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(spawnPos)),
                    EntitySpawnReason.MOB_SUMMONED, null);
            mob.setCanPickUpLoot(false);
        }

        // Baby variants are turned into adults.
        if (entity instanceof Hoglin hoglin && hoglin.isBaby()) hoglin.setBaby(false);
        else if (entity instanceof Zoglin zoglin && zoglin.isBaby()) zoglin.setBaby(false);
        else if (entity instanceof Piglin piglin && piglin.isBaby()) piglin.setBaby(false);

        // This is set after finalizeSpawn, so the trident replaces whatever main-hand item the
        // spawn equipment gave.
        if ("trident".equals(variant) && entity instanceof LivingEntity livingTrider) {
            livingTrider.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.TRIDENT));
        }

        if (entity instanceof LivingEntity living) {
            preventZombification(living);

            applySizeScale(living, sizeScale);
            // Bosses never get the normal amplifier ids here. The boss spawners pass NONE and
            // attach their own rift_wave_boss_* or rift_final_boss_* modifiers afterwards.
            if (!isBoss && amplification.isActive()) {
                applyAmplification(living, amplification);
            }

            // Bosses get only the glowing here. Their callers set the name and style.
            applyRiftVisuals(living, isBoss, riftLevel, name);
            if (living instanceof Mob mob2) mob2.setPersistenceRequired();
        }

        if (level.addFreshEntity(entity)) {
            java.util.List<UUID> allUuids = new java.util.ArrayList<>();
            allUuids.add(entity.getUUID());
            // Strip modifiers from other namespaces once the mob is in the world.
            if (entity instanceof LivingEntity liv) stripForeignModifiers(liv);

            // Target the player; Wardens also get anger towards it.
            if (targetPlayer != null && entity instanceof Mob mob) {
                mob.setTarget(targetPlayer);
                if (mob instanceof Warden warden) {
                    for (int i = 0; i < 4; i++) warden.increaseAngerAt(targetPlayer);
                }
            }

            // Where cosmetic lightning is not allowed at the core, a shadow burst takes its place
            // at the spawn point.
            if (RiftParticles.isCosmeticLightningAllowed(level, core)) {
                RiftParticles.spawnDarkSummonBolt(level, core, spawnPos, zapSize);
            } else {
                RiftParticles.spawnShadowBurst(level, spawnPos);
            }

            // Jockey: spawn the mount and seat the rider in it.
            if (variant != null && variant.startsWith("jockey_")) {
                // The rider is already in the world when its mount is created. If the mount fails,
                // only the rider's UUID is returned and the rider stays unmounted.
                UUID mountUuid = spawnJockeyMount(level, spawnPos, variant, entity, sizeScale, amplification, isBoss, riftLevel, targetPlayer);
                if (mountUuid != null) {
                    allUuids.add(mountUuid);
                }
            }

            return allUuids;
        }

        return List.of();
    }

    /**
     * Maps a jockey variant to its mount entity type.
     */
    private static EntityType<?> getMountType(String variant) {
        // Unknown variants map to null. The jockey then spawns with no mount.
        return switch (variant) {
            case "jockey_spider" -> EntityTypes.SPIDER;
            case "jockey_skeleton_horse" -> EntityTypes.SKELETON_HORSE;
            case "jockey_hoglin" -> EntityTypes.HOGLIN;
            case "jockey_ravager" -> EntityTypes.RAVAGER;
            default -> null;
        };
    }

    /**
     * Spawns the jockey mount, sets it up like a rift mob, and seats the rider on it.
     */
    private static UUID spawnJockeyMount(
            ServerLevel level, Vec3 spawnPos, String variant,
            Entity rider, float sizeScale,
            RiftAmplifier.Amplification amplification, boolean isBoss,
            int riftLevel, @Nullable ServerPlayer targetPlayer) {

        EntityType<?> mountType = getMountType(variant);
        if (mountType == null) return null;

        Entity mount = mountType.create(level, EntitySpawnReason.EVENT);
        if (mount == null) return null;

        mount.snapTo(spawnPos.x, spawnPos.y, spawnPos.z,
                ThreadLocalRandom.current().nextFloat() * 360f, 0f);

        mount.addTag("rift_mob");

        if (mount instanceof Mob mobMount) {
            mobMount.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(spawnPos)),
                    EntitySpawnReason.MOB_SUMMONED, null);
            mobMount.setCanPickUpLoot(false);
        }

        // Baby hoglins are turned into adults.
        if (mount instanceof Hoglin hoglin && hoglin.isBaby()) hoglin.setBaby(false);
        // Tame horse mounts so the rider can mount them.
        if (mount instanceof net.minecraft.world.entity.animal.equine.AbstractHorse ah) {
            ah.setTamed(true);
        }

        // A jockey mount gets the rider's size scale and the same amplifier. It gets glowing but
        // no name tag.
        if (mount instanceof LivingEntity livingMount) {
            preventZombification(livingMount);

            applySizeScale(livingMount, sizeScale);
            if (!isBoss && amplification.isActive()) {
                applyAmplification(livingMount, amplification);
            }
            livingMount.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false, false));
            if (livingMount instanceof Mob mobMount2) mobMount2.setPersistenceRequired();
        }

        if (level.addFreshEntity(mount)) {
            // See spawnSingleMob(): the mount also keeps no foreign modifiers.
            if (mount instanceof LivingEntity liv) stripForeignModifiers(liv);

            if (targetPlayer != null && mount instanceof Mob mobMount) {
                mobMount.setTarget(targetPlayer);
            }

            // A mount the rider cannot sit on is removed again, and only the rider's UUID is kept.
            if (!rider.startRiding(mount)) {
                MelviNia.LOGGER.warn("Jockey mount {}: the rider could not mount; the mount is removed", mount.getUUID());
                mount.removeTag("rift_mob");
                mount.discard();
                return null;
            }
            return mount.getUUID();
        }

        return null;
    }

    // Attributes checked for modifiers from other namespaces.
    private static final java.util.List<Holder<Attribute>>
            CLEANABLE_ATTRIBUTES = java.util.List.of(
            Attributes.MAX_HEALTH,
            Attributes.ATTACK_DAMAGE,
            Attributes.MOVEMENT_SPEED,
            Attributes.ARMOR,
            Attributes.ARMOR_TOUGHNESS,
            Attributes.KNOCKBACK_RESISTANCE,
            Attributes.ATTACK_SPEED,
            Attributes.SCALE);

    /**
     * Removes all modifiers whose namespace is neither {@code minecraft} nor
     * {@code melvinia} from the cleanable attributes. If a max-health modifier was
     * removed, health is refilled to the new maximum.
     */
    static void stripForeignModifiers(LivingEntity entity) {
        boolean resetHealth = false;
        for (var holder : CLEANABLE_ATTRIBUTES) {
            AttributeInstance attr = entity.getAttribute(holder);
            if (attr == null) continue;
            java.util.List<Identifier> foreignIds = new java.util.ArrayList<>();
            for (AttributeModifier mod : attr.getModifiers()) {
                String ns = mod.id().getNamespace();
                // Only the minecraft and melvinia namespaces survive. All rift size,
                // amplifier, boss and mount modifiers use melvinia, so this pass never removes
                // them.
                if (!ns.equals("minecraft") && !ns.equals("melvinia")) {
                    foreignIds.add(mod.id());
                }
            }
            if (foreignIds.isEmpty()) continue;
            // Ids are collected first and removed afterwards, so the modifier collection is never
            // changed while it is being iterated.
            for (Identifier fid : foreignIds) attr.removeModifier(fid);
            // Removing a max-health modifier can leave current health out of step with the new
            // maximum. Health is refilled once after all attributes are processed.
            if (holder == Attributes.MAX_HEALTH) resetHealth = true;
        }
        if (resetHealth) {
            entity.setHealth(entity.getMaxHealth());
        }
    }

    private static void applySizeScale(LivingEntity entity, float sizeScale) {
        AttributeInstance scaleAttr = entity.getAttribute(Attributes.SCALE);
        if (scaleAttr != null) {
            // sizeScale 1.0 still adds a modifier of 0. Example: 1.25 adds 0.25, so a scale of 1.0
            // becomes 1.25.
            scaleAttr.addPermanentModifier(new AttributeModifier(
                    RIFT_SIZE_MODIFIER, sizeScale - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void applyAmplification(LivingEntity entity, RiftAmplifier.Amplification amp) {
        if (amp.hpMultiplier() > 1.0) {
            AttributeInstance maxHealthAttr = entity.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealthAttr != null) {
                maxHealthAttr.addPermanentModifier(new AttributeModifier(
                        RIFT_HP_MODIFIER,
                        amp.hpMultiplier() - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                // Health is refilled only after the HP modifier, so the mob starts at its raised
                // maximum.
                entity.setHealth(entity.getMaxHealth());
            }
        }

        if (amp.dmgMultiplier() > 1.0) {
            AttributeInstance attackDamageAttr = entity.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attackDamageAttr != null) {
                attackDamageAttr.addPermanentModifier(new AttributeModifier(
                        RIFT_DMG_MODIFIER,
                        amp.dmgMultiplier() - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    private static void applyRiftVisuals(LivingEntity entity, boolean isBoss, int riftLevel, @Nullable String displayName) {
        // Permanent glowing without particles or icon.
        entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false, false));

        if (!isBoss) {
            ChatFormatting glowColor = getRiftMobColor(riftLevel);
            // With a given name, the themed display name is used. Otherwise the entity's default
            // name gets the era colour.
            String names = displayName != null ? RiftTheme.getDisplayName(displayName, riftLevel) : null;
            Component nameComp = names != null
                    ? Component.literal(names).withStyle(glowColor)
                    : entity.getName().copy().withStyle(glowColor);
            entity.setCustomName(nameComp);
            entity.setCustomNameVisible(true);
        }
    }

    /**
     * Keeps piglins, piglin brutes and hoglins from zombifying.
     */
    private static void preventZombification(LivingEntity entity) {
        // Only these three types get the flag. All other entities pass through unchanged.
        if (entity instanceof Piglin p) {
            p.setImmuneToZombification(true);
        } else if (entity instanceof PiglinBrute pb) {
            pb.setImmuneToZombification(true);
        } else if (entity instanceof Hoglin h) {
            h.setImmuneToZombification(true);
        }
    }

    private static ChatFormatting getRiftMobColor(int level) {
        // The switch covers every era, so a new era value must add a colour here.
        return switch (RiftLevelData.getEra(level)) {
            case PURE -> ChatFormatting.GREEN;
            case GREATER -> ChatFormatting.LIGHT_PURPLE;
            case PERFECT -> ChatFormatting.GOLD;
        };
    }

    // ======== Retarget ========

    /**
     * Re-targets all alive Rift mobs onto a new player. If {@code targetPlayer} is null,
     * falls back to {@code setTarget(null)}.
     * <p>
     * Additionally, any tracked Warden in the {@code DIGGING} pose is teleported back
     * above the arena core and set to standing.
     */
    public static void retargetMobs(ServerLevel level, Set<UUID> mobUuids,
                                    @Nullable ServerPlayer targetPlayer, BlockPos core) {
        for (UUID uuid : mobUuids) {
            Entity e = level.getEntity(uuid);
            // UUIDs of unloaded, removed or dead entities are skipped.
            if (e instanceof Mob mob && e.isAlive()) {
                if (targetPlayer != null) {
                    // Keep a living player or owned entity as target; retarget otherwise.
                    var hitBy = mob.getTarget();
                    // An owned entity, such as a tamed pet, counts as a valid target. Any other
                    // non-player target is replaced.
                    boolean hasOwner = hitBy instanceof OwnableEntity owner && owner.getOwnerReference() != null;
                    // A living player or owned target is kept, so a mob already fighting someone
                    // else is not pulled away. Dead, missing or unowned targets switch to the new
                    // player.
                    if (hitBy == null || !hitBy.isAlive()
                            || (!(hitBy instanceof ServerPlayer)
                            && !hasOwner)) {
                        mob.setTarget(targetPlayer);
                    }
                } else {
                    // Without a player, every tracked mob loses its target.
                    mob.setTarget(null);
                }
                // Wardens get anger towards the player; a digging Warden is brought back up.
                if (mob instanceof Warden warden) {
                    if (targetPlayer != null) {
                        for (int i = 0; i < 4; i++) warden.increaseAngerAt(targetPlayer);
                    }
                    // A digging Warden would otherwise leave the arena. It is moved 2 blocks above
                    // the core centre and stood up, so the fight can continue.
                    if (warden.getPose() == Pose.DIGGING) {
                        warden.teleportTo(core.getX() + 0.5, core.getY() + 2, core.getZ() + 0.5);
                        warden.setPose(Pose.STANDING);
                        if (targetPlayer != null) warden.setTarget(targetPlayer);
                    }
                }
            }
        }
    }

    /**
     * Finds a summon spot for a player inside the arena.
     */
    public static Vec3 findPlayerSummonPosition(ServerLevel level, BlockPos core) {
        // The player is searched for as a normal-scale player, through the same cache and fallback
        // as mobs.
        return findSpawnPosition(level, core, EntityTypes.PLAYER, 1.0f);
    }

    // Uses the arena cache when it is ready, otherwise a random search around the core.
    private static Vec3 findSpawnPosition(ServerLevel level, BlockPos core, EntityType<?> type, float scale) {
        // If the cache is missing, not ready, or has no spot for this type and scale, the random
        // search is used. Since that search always falls back to a point above the core, this
        // method never returns null.
        RiftArenaCache cache = RiftArenaCache.getCache(level, core);
        if (cache != null && cache.isReady()) {
            Vec3 cached = cache.findSpawnPosition(type, scale);
            if (cached != null) {
                return cached;
            }
        }
        return findSpawnPositionLegacy(level, core);
    }

    private static Vec3 findSpawnPositionLegacy(ServerLevel level, BlockPos core) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        // Up to 10 random columns are tried at a radius of 4 to 10 blocks (nextInt excludes 11).
        // Each column checks 11 heights: core level first, then +1, -1, +2, -2 and so on out to
        // ±5. The first solid block with two non-solid blocks above it wins. The fallback above
        // the core always applies, so this method never returns null.
        for (int attempt = 0; attempt < RiftConstants.SPAWN_POSITION_ATTEMPTS; attempt++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            int radius = rng.nextInt(RiftConstants.SPAWN_RADIUS_MIN, RiftConstants.SPAWN_RADIUS_MAX + 1);
            // The int cast truncates toward zero. Example: angle 2.0 rad, radius 10 gives cos*10 =
            // -4.16, which becomes -4, so the column can sit slightly closer to the core than the
            // rolled radius.
            int x = core.getX() + (int) (Math.cos(angle) * radius);
            int z = core.getZ() + (int) (Math.sin(angle) * radius);

            // Check ground at core height first, then alternately above and below, up to 5 blocks.
            int maxY = 5;
            for (int dy = 0; dy <= maxY; dy++) {
                for (int sign : (dy == 0 ? new int[]{0} : new int[]{dy, -dy})) {
                    BlockPos ground = new BlockPos(x, core.getY() + sign, z);
                    if (level.getBlockState(ground).isRedstoneConductor(level, ground)) {
                        BlockPos above = ground.above();
                        BlockPos above2 = ground.above(2);
                        if (!level.getBlockState(above).isRedstoneConductor(level, above)
                                && !level.getBlockState(above2).isRedstoneConductor(level, above2)) {
                            // The spot is centred on the block and placed on top of the ground
                            // block. Example: ground at (3, 64, -7) gives (3.5, 65, -6.5).
                            return new Vec3(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() + 0.5);
                        }
                    }
                }
            }
        }

        // Fallback: above the core
        return new Vec3(core.getX() + 0.5, core.getY() + 2, core.getZ() + 0.5);
    }

    // ======== Despawn ========

    public static void despawnAll(ServerLevel level, Iterable<UUID> mobUuids) {
        for (UUID uuid : mobUuids) {
            Entity e = level.getEntity(uuid);
            // Entities that are not loaded or are already dead are skipped. Their UUIDs stay in
            // the caller's collection.
            if (e != null && e.isAlive()) {
                // The rift_mob tag is dropped before discard, the same way failed mounts are
                // handled.
                e.removeTag("rift_mob");
                e.discard();
            }
        }
    }
}
