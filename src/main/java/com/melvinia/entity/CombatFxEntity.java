/*
 * Short-lived visual effect entities for combat, created only through the static spawners, which
 * place each one, fill its synced data (effect type, variant, scale, anchor id, length) and add it
 * to the level. That synced data is the only state clients receive, and none of it is written to
 * save data. On the server, tick() keeps anchored kinds on their target and drops them once the
 * target is gone or loses the matching effect. It also refreshes the spellsurge fill, plays the
 * sweep sound when each slash cut starts, and discards every effect once its per-type lifetime
 * plus start delay has passed.
 */
package com.melvinia.entity;

import com.melvinia.effect.ModEffects;
import com.melvinia.effect.SpellsurgeTracker;

import java.util.WeakHashMap;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class CombatFxEntity extends Entity {
    /**
     * Type codes are stored in FX_TYPE as a byte and double as indices into TYPE_LIFETIME, so
     * their order must match that array.
     */
    public static final byte TYPE_SLASH = 0, TYPE_FAN = 1, TYPE_POWERUP = 2, TYPE_IMPACT = 3,
            TYPE_SLASH_RED = 4, TYPE_SHATTER = 5, TYPE_GLINT = 6, TYPE_COUNTER = 7, TYPE_SIPHON = 8,
            TYPE_SURGE_MARK = 9, TYPE_SURGE_BURST = 10, TYPE_WHIRL_TRAIL = 11, TYPE_SUMMON = 12,
            TYPE_DODGE = 13, TYPE_BLOCK = 14, TYPE_DAZE = 15, TYPE_THORNS = 16, TYPE_PACK = 17,
            TYPE_LIFESTEAL = 18;

    /**
     * These accessors are synced to clients; the spawners set them before addFreshEntity so the
     * first sync already carries them.
     */
    private static final EntityDataAccessor<Byte> FX_TYPE = SynchedEntityData.defineId(CombatFxEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> VARIANT = SynchedEntityData.defineId(CombatFxEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> FX_SCALE = SynchedEntityData.defineId(CombatFxEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Entity id this effect is tied to, -1 until a spawner sets one.
     */
    private static final EntityDataAccessor<Integer> ANCHOR = SynchedEntityData.defineId(CombatFxEntity.class, EntityDataSerializers.INT);
    /** Effect length in ticks (daze). */
    private static final EntityDataAccessor<Integer> LENGTH = SynchedEntityData.defineId(CombatFxEntity.class, EntityDataSerializers.INT);

    /** Lifetime in ticks per type. */
    public static final int[] TYPE_LIFETIME = {7, 9, 14, 7, 7, 6, 6, 7, 16, 220, 16, 64, 14, 10, 9, 72000, 9, 72000, 16};

    /** Ticks between successive slash cuts. */
    public static final int SLASH_STAGGER = 3;

    /**
     * Server-side tick counter since spawn, compared against getStartDelay() for the slash sound
     * and against the lifetime for removal.
     */
    private int ticks = 0;

    /**
     * With physics and gravity off the entity stays where a spawner or the anchor-follow step in
     * tick() puts it.
     */
    public CombatFxEntity(EntityType<? extends CombatFxEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public byte getFxType() { return this.entityData.get(FX_TYPE); }
    public int getVariant() { return this.entityData.get(VARIANT); }
    /** Slashes are staggered: cut N starts at N×SLASH_STAGGER; a counter cut waits its segment index. */
    public int getStartDelay() {
        byte t = getFxType();
        if (t == TYPE_SLASH || t == TYPE_SLASH_RED) return getVariant() * SLASH_STAGGER;
        if (t == TYPE_COUNTER) return getVariant();
        return 0;
    }
    public int getAnchorId() { return this.entityData.get(ANCHOR); }
    public float getFxScale() { return this.entityData.get(FX_SCALE); }
    /** Effect length in ticks. */
    public int getLength() { return this.entityData.get(LENGTH); }

    /** 64-block draw radius. */
    public boolean shouldRenderAtSqrDistance(double distanceSq) { return distanceSq < 4096.0; }

    /**
     * Defaults apply until a spawner overrides them: type 0 (slash), scale 1, no anchor.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FX_TYPE, (byte) 0);
        builder.define(VARIANT, (byte) 0);
        builder.define(FX_SCALE, 1.0f);
        builder.define(ANCHOR, -1);
        builder.define(LENGTH, 0);
    }

    /**
     * Only the server runs removal, anchoring and sound logic; on clients only the base tick runs.
     */
    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide()) {
            byte type = this.getFxType();
            // Anchored FX follow their target.
            if (type == TYPE_SURGE_MARK || type == TYPE_WHIRL_TRAIL || type == TYPE_POWERUP
                    || type == TYPE_DODGE || type == TYPE_BLOCK || type == TYPE_DAZE || type == TYPE_PACK) {
                // The anchor is looked up by id every tick, so it stays valid only while that
                // entity is loaded in this level.
                Entity anchor = this.level().getEntity(this.getAnchorId());
                if (anchor == null || anchor.isRemoved()) { this.discard(); return; }
                // Daze lasts while the anchor is a living entity with blindness, pack while it has
                // PACK_BUFF; their 72000-tick lifetime only caps them.
                if (type == TYPE_DAZE || type == TYPE_PACK) {
                    boolean still = anchor instanceof LivingEntity l && l.isAlive()
                            && l.hasEffect(type == TYPE_DAZE ? MobEffects.BLINDNESS : ModEffects.PACK_BUFF);
                    if (!still) { this.discard(); return; }
                }
                if (type == TYPE_SURGE_MARK) {
                    if (!(anchor instanceof LivingEntity mob) || !mob.isAlive()
                            || !mob.hasEffect(ModEffects.SPELLSURGE)) { this.discard(); return; }
                    SpellsurgeTracker.SpellsurgeEntry entry = SpellsurgeTracker.getEntry(mob.getUUID());
                    double bank = entry == null ? 0 : entry.damageBank;
                    // Health is floored at 1 so a dying mob cannot make the ratio divide by zero.
                    double hp = Math.max(1.0f, mob.getHealth());
                    // Fill is the banked damage as a percentage of current health, capped at 100,
                    // so it fits in the byte variant; e.g. bank 5 on 20 HP gives 25, bank 30 on 20
                    // HP gives 100.
                    int fill = (int) Math.round(100.0 * Math.min(1.0, bank / hp));
                    // Writing only on change avoids resending the same value every tick.
                    if (fill != this.getVariant()) this.entityData.set(VARIANT, (byte) fill);
                }
                // Only these anchored kinds are moved; position is copied after the checks, so a
                // discarded effect is not moved.
                this.setPos(anchor.getX(), anchor.getY(), anchor.getZ());
            }
            // Attack sweep sound as each cut starts.
            if ((type == TYPE_SLASH || type == TYPE_SLASH_RED) && this.ticks == this.getStartDelay()) {
                // Pitch varies by slash colour and cut parity.
                boolean spin = (this.getVariant() % 2) == 0;
                // Blue slash pitches 1.45 on even cuts and 1.1 on odd ones; red slash pitches 0.95
                // and 0.75.
                float pitch = type == TYPE_SLASH
                        ? (spin ? 1.45f : 1.1f)
                        : (spin ? 0.95f : 0.75f);
                this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.9f, pitch);
            }
            // Delay is added so staggered cuts get their full lifetime after they start; e.g.
            // slash cut 2 lives 7 + 6 = 13 and is discarded on the tick the counter reaches 14.
            // The Math.min clamps a type code above the table to its last entry.
            int life = TYPE_LIFETIME[Math.min(this.getFxType(), TYPE_LIFETIME.length - 1)] + this.getStartDelay();
            if (++this.ticks > life) this.discard();
        }
    }

    // ---------------------------------------------------------------- spawners

    /**
     * A slash at the enemy's near side (toward the attacker).
     * Variant = which cut (hit order); cuts are staggered by SLASH_STAGGER ticks.
     */
    public static void slash(ServerLevel level, LivingEntity target, Entity attacker, int cut) {
        // Creation can return null, in which case nothing is spawned.
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        onNearSide(fx, target, attacker);
        // Scale grows with the target's width and is clamped to 1.0–1.8; width 0.6 gives 0.85 +
        // 0.21 = 1.06.
        fx.entityData.set(FX_SCALE, (float) Math.max(1.0, Math.min(1.8, 0.85 + target.getBbWidth() * 0.35)));
        fx.entityData.set(FX_TYPE, TYPE_SLASH);
        // Capped at 127 to fit the signed byte.
        fx.entityData.set(VARIANT, (byte) Math.min(cut, 127));
        level.addFreshEntity(fx);
    }

    /** Position fx at the enemy's near side (toward the attacker) and face the attacker. */
    private static void onNearSide(CombatFxEntity fx, LivingEntity center, Entity toward) {
        // Horizontal vector from the target to the attacker; vertical offset is ignored.
        double tx = toward.getX() - center.getX(), tz = toward.getZ() - center.getZ();
        double len = Math.sqrt(tx * tx + tz * tz);
        // When the two stand on the same spot the direction falls back to +Z so the division below
        // stays finite.
        if (len < 0.001) { tx = 0; tz = 1; len = 1; }
        // Sits half the target's width plus 0.15 out from its centre, at 55% of its height.
        double off = center.getBbWidth() * 0.5 + 0.15;
        fx.setPos(center.getX() + tx / len * off, center.getY(0.55), center.getZ() + tz / len * off);
        // Yaw from atan2(x, -z) of the unit direction; an attacker due east (x 1, z 0) gives 90°.
        fx.setYRot((float) Math.toDegrees(Math.atan2(tx / len, -(tz / len))));
    }

    /** Counter cut at the target's near side toward the attacker. */
    public static void counterCut(ServerLevel level, LivingEntity target, LivingEntity attacker) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        onNearSide(fx, target, attacker);
        // Slash segment (0..3) from the target's bearing relative to the attacker's facing.
        double dx = target.getX() - attacker.getX(), dz = target.getZ() - attacker.getZ();
        // fwd and lat project the attacker-to-target vector onto the attacker's facing (-sin yaw,
        // cos yaw) and its side axis.
        double rad = Math.toRadians(attacker.getYRot());
        double fwd = -Math.sin(rad) * dx + Math.cos(rad) * dz;
        double lat = -Math.sin(rad) * dz - Math.cos(rad) * dx;
        // Bearing from -90° to +90° is shifted by 90 and split into 60° steps: straight ahead
        // gives 90 / 60 = 1.5, which rounds to 2; hard left or right give 0 and 3; bearings behind
        // are clamped to 0 or 3.
        int segment = (int) Math.max(0, Math.min(3,
                Math.round((Math.toDegrees(Math.atan2(lat, fwd)) + 90) / 60.0)));
        fx.entityData.set(FX_SCALE, (float) Math.max(1.0, Math.min(1.8, 0.85 + target.getBbWidth() * 0.35)));
        fx.entityData.set(FX_TYPE, TYPE_COUNTER);
        fx.entityData.set(VARIANT, (byte) segment); // 0..3
        level.addFreshEntity(fx);
    }

    /** Lifesteal FX starting at the struck mob, anchored to the drinker. */
    public static void lifesteal(ServerLevel level, LivingEntity from, LivingEntity to) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        // tick() does not move siphon or lifesteal effects; the anchor id is only carried to
        // clients in the synced data.
        fx.setPos(from.getX(), from.getY(0.55), from.getZ());
        fx.entityData.set(FX_TYPE, TYPE_LIFESTEAL);
        fx.entityData.set(ANCHOR, to.getId());
        level.addFreshEntity(fx);
    }

    /** Mana siphon FX starting at the drained mob, anchored to the receiver. */
    public static void siphon(ServerLevel level, LivingEntity from, LivingEntity to) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(from.getX(), from.getY(0.55), from.getZ());
        fx.entityData.set(FX_TYPE, TYPE_SIPHON);
        fx.entityData.set(ANCHOR, to.getId());
        level.addFreshEntity(fx);
    }

    /**
     * Spellsurge marker on the target; tick() keeps it on the mob, updates its fill in the variant
     * and removes it once the mob loses SPELLSURGE.
     */
    public static void surgeMark(ServerLevel level, LivingEntity target) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(target.getX(), target.getY(), target.getZ());
        fx.entityData.set(FX_TYPE, TYPE_SURGE_MARK);
        fx.entityData.set(ANCHOR, target.getId());
        level.addFreshEntity(fx);
    }

    /** Spellsurge burst at the target's centre, scaled to its width. */
    public static void surgeBurst(ServerLevel level, LivingEntity target) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(target.getX(), target.getY(0.5), target.getZ());
        // Scale 0.7 + half the width, clamped to 0.8–2.2; width 1 gives 1.2.
        fx.entityData.set(FX_SCALE, (float) Math.max(0.8, Math.min(2.2, 0.7 + target.getBbWidth() * 0.5)));
        fx.entityData.set(FX_TYPE, TYPE_SURGE_BURST);
        level.addFreshEntity(fx);
    }

    /** Trail following the anchored entity. */
    public static void whirlTrail(ServerLevel level, Entity target) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(target.getX(), target.getY(), target.getZ());
        fx.entityData.set(FX_TYPE, TYPE_WHIRL_TRAIL);
        fx.entityData.set(ANCHOR, target.getId());
        level.addFreshEntity(fx);
    }

    /** Summon FX at a position (variant = tier). */
    public static void summon(ServerLevel level, double x, double y, double z, byte tier) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(x, y, z);
        fx.entityData.set(FX_TYPE, TYPE_SUMMON);
        // The tier byte is stored as given, with no clamp.
        fx.entityData.set(VARIANT, tier);
        level.addFreshEntity(fx);
    }

    /** Power-up FX anchored to the target (variant = strength). */
    public static void powerup(ServerLevel level, LivingEntity target, int strength) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(target.getX(), target.getY(), target.getZ());
        // Yaw is copied only at spawn; tick() updates the position but not the rotation.
        fx.setYRot(target.getYRot());
        fx.entityData.set(FX_TYPE, TYPE_POWERUP);
        fx.entityData.set(VARIANT, (byte) Math.min(strength, 127));
        fx.entityData.set(ANCHOR, target.getId());
        level.addFreshEntity(fx);
    }

    /** Blood Slasher: a red slash at the enemy, larger with more hits. */
    public static void bloodSlash(ServerLevel level, LivingEntity target, Entity attacker, int hits) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        onNearSide(fx, target, attacker);
        // Each hit past the first adds 0.08; width 0.6 with 3 hits gives 0.9 + 0.24 + 0.16 = 1.30,
        // clamped to 1.0–2.0.
        float scale = (float) Math.max(1.0, Math.min(2.0, 0.9 + target.getBbWidth() * 0.4 + 0.08 * (hits - 1)));
        fx.entityData.set(FX_SCALE, scale);
        fx.entityData.set(FX_TYPE, TYPE_SLASH_RED);
        fx.entityData.set(VARIANT, (byte) 0); // always one red slash
        level.addFreshEntity(fx);
    }

    /** An impact at the target's centre, facing 'yaw'. */
    public static void impact(ServerLevel level, LivingEntity target, int variant, float yaw) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(target.getX(), target.getY(0.5), target.getZ());
        fx.setYRot(yaw);
        fx.entityData.set(FX_TYPE, TYPE_IMPACT);
        // Capped at 127 to fit the signed byte.
        fx.entityData.set(VARIANT, (byte) Math.min(variant, 127));
        level.addFreshEntity(fx);
    }

    /** Daze FX anchored to the struck mob while it stays blinded. */
    public static void daze(ServerLevel level, LivingEntity target, int durationTicks) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(target.getX(), target.getY(), target.getZ());
        fx.entityData.set(FX_TYPE, TYPE_DAZE);
        fx.entityData.set(ANCHOR, target.getId());
        // The length is only synced to clients; removal is driven by blindness on the anchor, not
        // by this value.
        fx.entityData.set(LENGTH, durationTicks);
        level.addFreshEntity(fx);
    }

    /** Thorns FX at the mob's near side toward the attacker. */
    public static void thorns(ServerLevel level, LivingEntity target, Entity attacker) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        onNearSide(fx, target, attacker);
        // Scale 0.8 + 0.4 × width, clamped to 0.9–1.8.
        fx.entityData.set(FX_SCALE, (float) Math.max(0.9, Math.min(1.8, 0.8 + target.getBbWidth() * 0.4)));
        fx.entityData.set(FX_TYPE, TYPE_THORNS);
        level.addFreshEntity(fx);
    }

    /** Dodge FX anchored to the mob, facing toward 'away' (or its body yaw). */
    public static void dodge(ServerLevel level, LivingEntity target, Vec3 away) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(target.getX(), target.getY(), target.getZ());
        // Without a direction the negated body yaw is used; otherwise the yaw points from the mob
        // toward the given point's x and z.
        fx.setYRot(away == null ? -target.yBodyRot : wayTo(target.getX(), target.getZ(), away.x, away.z, 0));
        fx.entityData.set(FX_TYPE, TYPE_DODGE);
        fx.entityData.set(ANCHOR, target.getId());
        level.addFreshEntity(fx);
    }

    /** Block FX anchored to the mob, facing toward 'fromDir' (or its body yaw). */
    public static void block(ServerLevel level, LivingEntity target, Vec3 fromDir) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(target.getX(), target.getY(), target.getZ());
        // Same yaw choice as dodge, toward fromDir or the negated body yaw.
        fx.setYRot(fromDir == null ? -target.yBodyRot : wayTo(target.getX(), target.getZ(), fromDir.x, fromDir.z, 0));
        fx.entityData.set(FX_TYPE, TYPE_BLOCK);
        fx.entityData.set(ANCHOR, target.getId());
        level.addFreshEntity(fx);
    }

    /**
     * Yaw as atan2(dx, dz) from one point to another, or deg when the points are within 0.001
     * blocks horizontally.
     */
    private static float wayTo(double fx, double fz, double tx, double tz, float deg) {
        double dx = tx - fx, dz = tz - fz;
        return dx * dx + dz * dz < 1.0e-6 ? deg : (float) Math.toDegrees(Math.atan2(dx, dz));
    }

    /** Pack aura per mob, so it is spawned only once while it lives. */
    private static final WeakHashMap<Entity, CombatFxEntity> PACK_AURAS = new WeakHashMap<>();

    /** Pack buff aura anchored to the mob while the buff runs. */
    public static void packAura(ServerLevel level, LivingEntity target) {
        // The map holds its keys weakly, so an entry can be dropped once the mob is no longer
        // referenced; a removed aura lets a new one be spawned.
        CombatFxEntity existing = PACK_AURAS.get(target);
        if (existing != null && !existing.isRemoved()) return; // already shown
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(target.getX(), target.getY(), target.getZ());
        fx.entityData.set(FX_TYPE, TYPE_PACK);
        fx.entityData.set(ANCHOR, target.getId());
        level.addFreshEntity(fx);
        // Recorded only after the add, so a failed create leaves no entry.
        PACK_AURAS.put(target, fx);
    }

    /** Wide horizontal sweep flash. */
    public static void fan(ServerLevel level, LivingEntity target) {
        CombatFxEntity fx = ModEntities.COMBAT_FX.create(level, EntitySpawnReason.TRIGGERED);
        if (fx == null) return;
        fx.setPos(target.getX(), target.getY(), target.getZ());
        // Yaw is taken once from the target at spawn; fan is not anchored, so it stays where it
        // was placed.
        fx.setYRot(target.getYRot());
        fx.entityData.set(FX_TYPE, TYPE_FAN);
        level.addFreshEntity(fx);
    }

    /**
     * Nothing is saved or loaded; effects exist only for their short synced lifetime.
     */
    @Override protected void readAdditionalSaveData(ValueInput view) {}
    @Override protected void addAdditionalSaveData(ValueOutput view) {}
    /**
     * Always refuses damage on the server, so attacks do not remove an effect.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
