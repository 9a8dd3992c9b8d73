package com.melvinia.entity;

import com.melvinia.fracture.FractureConstants;
import com.melvinia.sound.ModSounds;
import com.melvinia.util.BlocksMotion;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Shade of the Deceiver — the Fracture Cult ritual boss. Stands 1.6x.
 *
 * <p>Ritual health: the first time it looks for cultists its health is set to the levelled value
 * plus 30% per living cultist nearby. Each cultist that dies {@link #onRitualMemberDied reduces it
 * by 30% of the levelled base}, never below that base. While cultists live, lines of
 * {@link ParticleTypes#SCULK_SOUL} are drawn between each cultist and the Shade.
 *
 * <p>Mobility: it can swap places with a distant cultist to protect it ({@link #tryProtectSwap});
 * while hunting a player it blinks away, then reappears behind that player two seconds later. With
 * no target for a while and far from home, it blinks back home.
 */
public class ShadeEntity extends Vindicator {

    private final ServerBossEvent bossBar;

    /**
     * Stays 34 until applyLevel sets it. Both the ritual health and the floor that cultist deaths
     * can drain down to are computed from this value.
     */
    private double leveledBaseHealth = FractureConstants.SHADE_BASE_HEALTH;
    private int difficulty = 0;
    /** True once the ritual health has been set from the nearby cultists. */
    private boolean drainInit = false;
    /** Cached living cultists for the link visuals (refreshed from the drain recompute). */
    private List<Mob> cachedMobs = List.of();

    // Encounter anchor: where it was summoned. Used as the leash (return home if out of combat too
    // long and far away) and as the centre of the cultist search.
    private Vec3 homePos = null;
    /**
     * Server tick counter. It is not saved, so it restarts at 0 after a reload, and the first tick
     * then refreshes the cultist cache again.
     */
    private int kitTick = 0;

    // Kit cooldowns.
    private int tpCooldown = FractureConstants.SHADE_TP_INITIAL_DELAY; // mini-teleport pursuit
    private int repositionTimer = 0; // counts down to the behind-you blink
    private int swapCooldown = 0; // protector swap
    private int noTargetTicks = 0;

    /** Ticks between the start of the claw pose and the strike landing. */
    public static final int ATTACK_HIT_TICK = 8;
    /** Entity event id (client-synced): play the roar. */
    private static final byte STATUS_ROAR = (byte) 100;

    private static final int ATTACK_TICKS = 18; // length of the attack clip
    private static final int ROAR_TICKS   = 40; // length of the roar clip
    private static final int CALM_TICKS   = 40; // quiet time after a busy clip before flapping resumes
    private static final float FLAP_FADE_TICKS = 4f; // wing-flap end blend
    /** Pending claw-strike land tick (-1 = none). */
    private int strikeAt = -1;
    /** Wing flap — fades out when an attack/roar clip starts. */
    public final AnimationState flapState = new AnimationState();
    /** The claw attack pose. */
    public final AnimationState attackState = new AnimationState();
    /** The roar pose. */
    public final AnimationState roarState = new AnimationState();
    /** Ticks until the next spontaneous wing flap; randomised after each flap. */
    private int flapCountdown = 100;
    /** No wing flapping while a non-flap clip (attack/roar) is on. */
    private int busyTicks = 0;
    /** Tick at which the wing clip was cut for another clip (-1 = no cut). */
    private float flapCutAt = -1f;
    /** Whether the entrance roar has already played on this client. */
    private boolean roaredIn = false;

    /**
     * Each instance gets its own boss bar with a random id. Players are added and removed as they
     * start and stop tracking the entity.
     */
    public ShadeEntity(EntityType<? extends ShadeEntity> type, Level level) {
        super(type, level);
        this.bossBar = new ServerBossEvent(
                Mth.createInsecureUUID(this.random),
                Component.literal("Shade of the Deceiver").withStyle(ChatFormatting.DARK_PURPLE),
                BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.PROGRESS);
        this.xpReward = FractureConstants.SHADE_XP;
        // Keeps the boss from despawning when players move away.
        this.setPersistenceRequired();
    }

    @Override
    protected SoundEvent getAmbientSound() { return ModSounds.SHADE_IDLE; }
    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return ModSounds.SHADE_HURT; }
    @Override
    protected SoundEvent getDeathSound() { return ModSounds.SHADE_DEATH; }
    @Override
    public float getVoicePitch() { return 1.0f; }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // The Shade raises its claws and strikes ATTACK_HIT_TICK later.
        this.goalSelector.addGoal(1, new ClawAttackGoal(this));
        this.goalSelector.addGoal(8, new RandomStrollGoal(this, 0.6));
        this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Seeks out players only; cultists are refused in setTarget.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<Player>(this, Player.class, true));
    }

    @Override
    public void setTarget(LivingEntity target) {
        // Refuses cultist targets from every source, including HurtByTargetGoal retaliation when a
        // cultist hits it.
        if (target != null && target.entityTags().contains("fracture_cult")) return;
        super.setTarget(target);
    }

    public void setHome(Vec3 home) { this.homePos = home; }

    /**
     * Matches only the block column of home (floored x and z). Y is ignored.
     */
    public boolean isHomedAt(BlockPos anchor) {
        return this.homePos != null
                && (int) Math.floor(this.homePos.x) == anchor.getX()
                && (int) Math.floor(this.homePos.z) == anchor.getZ();
    }

    /**
     * Scale the Shade to a dungeon level: health and damage grow exponentially with the level,
     * treating anything below 1 as 1.
     */
    public void applyLevel(int level) {
        this.difficulty = level;
        // The exponent is at least 1, so levels 0 and below give 34 × 1.033 ≈ 35.1. Level 10 gives
        // 34 × 1.033^10 ≈ 47.0 health and 3 × 1.015^10 ≈ 3.48 damage.
        double health = FractureConstants.SHADE_BASE_HEALTH * Math.pow(FractureConstants.SHADE_HEALTH_GROWTH, Math.max(1, level));
        double damage = FractureConstants.SHADE_BASE_DAMAGE * Math.pow(FractureConstants.SHADE_DAMAGE_GROWTH, Math.max(1, level));
        this.leveledBaseHealth = health;
        setBase(Attributes.MAX_HEALTH, health);
        setBase(Attributes.ATTACK_DAMAGE, damage);
        setBase(Attributes.KNOCKBACK_RESISTANCE, FractureConstants.SHADE_KNOCKBACK_RESIST);
        // Taller: 1.6x.
        setBase(Attributes.SCALE, FractureConstants.SHADE_SCALE);
        // Fills health to the new maximum. If drainInit is still false, the first server tick
        // replaces both with the ritual health.
        this.setHealth(this.getMaxHealth());
    }

    /** The level this Shade was scaled to. */
    public int difficulty() { return this.difficulty; }

    private void setBase(Holder<Attribute> attr, double v) {
        AttributeInstance a = this.getAttribute(attr);
        if (a != null) a.setBaseValue(v);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel server)) {
            // Client: only the cosmetic animations.
            tickAnimations();
            return;
        }

        // Only the lower bound is clamped. After a cultist drain the bar shows health below the
        // unchanged ritual maximum.
        this.bossBar.setProgress(Math.max(0.0f, this.getHealth() / this.getMaxHealth()));
        kitTick++;
        if (tpCooldown > 0) tpCooldown--;
        if (swapCooldown > 0) swapCooldown--;

        // Drain recompute + particle links, cached between recomputes.
        if (kitTick == 1 || kitTick % FractureConstants.SHADE_DRAIN_RECALC_TICKS == 0) recomputeDrain(server);
        // Uses the cached list, which can be up to 9 ticks old. drainFx skips members that have
        // died since.
        if (kitTick % FractureConstants.SHADE_DRAIN_FX_INTERVAL == 0) drainFx(server);

        tickReturnHome(server);
        tickTeleport(server);
        tickStrike(server);
    }

    /** Living cultists within the ritual search radius (from home). */
    private List<Mob> ritualMobs(ServerLevel server) {
        double r = FractureConstants.SHADE_DRAIN_RADIUS;
        // A 48-block cube centred on home, or on the Shade if it has no home. It is not a sphere,
        // so a corner is about 41.6 blocks away.
        AABB box = AABB.ofSize(this.homePos != null ? this.homePos : this.position(), r * 2, r * 2, r * 2);
        return server.getEntitiesOfClass(Mob.class, box,
                m -> m != this
                        && m.isAlive()
                        && m.entityTags().contains("fracture_cult"));
    }

    /** Set the ritual health once and cache the cultists for the link particles. */
    private void recomputeDrain(ServerLevel server) {
        List<Mob> nearby = ritualMobs(server);
        if (!this.drainInit) {
            // Ritual health: the levelled value plus 30% per living cultist.
            double reset = this.leveledBaseHealth * (1.0 + 0.3 * nearby.size());
            setBase(Attributes.MAX_HEALTH, reset);
            this.setHealth((float) reset);
            // Applied only once. Cultists that arrive later add nothing, and the saved flag stops
            // a reload from refilling health.
            this.drainInit = true;
        }
        this.cachedMobs = nearby;
    }

    /** A cultist died — drain 30% of the base health, never going below the levelled base. */
    public void onRitualMemberDied(ServerLevel server) {
        if (!this.isAlive()) return;
        // Always 30% of the levelled base, not of the current maximum. With a base of 47.0, each
        // death removes about 14.1.
        double drain = this.leveledBaseHealth * 0.30;
        // Floored at the base: 89.3 → 75.2 → 61.1 → 47.0, then no further change.
        float next = (float) Math.max(this.leveledBaseHealth, this.getHealth() - drain);
        // If damage has already taken health to or below the base, next is not lower, so nothing
        // changes. The Shade is not healed and no drain effect plays.
        if (next < this.getHealth()) {
            this.setHealth(next);
            onDrainHit(server);
        }
    }

    /** The effect of being drained: a siphon sound + a burst of particles on the Shade. */
    private void onDrainHit(ServerLevel server) {
        server.playSound(null, this.getX(), this.getY(), this.getZ(),
                ModSounds.SHADE_DRAIN, SoundSource.HOSTILE, 1.0f, 1.0f);
        server.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                this.getX(), this.getY() + this.getBbHeight() * 0.6, this.getZ(),
                10, 0.35, 0.4, 0.35, 0.0);
    }

    /** Cosmetic tether: sculk-soul lines drawn from each living cultist to the Shade. */
    private void drainFx(ServerLevel server) {
        if (this.cachedMobs.isEmpty()) return;
        // Always 4 particles per tether.
        int segments = Math.max(1, FractureConstants.SHADE_DRAIN_FX_POINTS);
        // The phase stays within [0, 0.25) and grows 0.02 per tick. At the 8-tick cadence: 0.16,
        // then 0.32 % 0.25 = 0.07, so the dots creep along the line.
        double phase = (kitTick * 0.02) % (1.0 / segments);
        // Tethers end at 55% of the Shade's height and start at half of each cultist's height.
        Vec3 target = this.position().add(0, this.getBbHeight() * 0.55, 0);
        for (Mob m : this.cachedMobs) {
            if (m == null || !m.isAlive()) continue;
            Vec3 from = m.position().add(0, m.getBbHeight() * 0.5, 0);
            for (int s = 0; s < segments; s++) {
                double t = (double) s / segments + phase;
                if (t > 1.0) t -= 1.0;
                double x = from.x + (target.x - from.x) * t;
                double y = from.y + (target.y - from.y) * t;
                double z = from.z + (target.z - from.z) * t;
                server.sendParticles(ParticleTypes.SCULK_SOUL, x, y, z, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Leash: after 40 ticks without a target and more than 4 blocks from home, blink back home
     * (onto a safe spot near it if one exists).
     */
    private void tickReturnHome(ServerLevel server) {
        // Any target resets the idle count, so the leash only triggers after 40 consecutive
        // target-less ticks.
        if (this.getTarget() != null) { noTargetTicks = 0; return; }
        if (this.homePos == null) return;
        noTargetTicks++;
        double leash = FractureConstants.SHADE_RETURN_DIST;
        // 40 ticks is 2 seconds. The distance is squared (leash 4 → 16) and measured in 3D, so
        // height difference counts.
        if (noTargetTicks >= FractureConstants.SHADE_RETURN_DELAY && this.distanceToSqr(this.homePos) > leash * leash) {
            // safeSpot takes (x, z, nearY) in that order. If no spot is found, it teleports
            // straight to the stored home.
            Vec3 to = safeSpot(server, this.homePos.x, this.homePos.z, this.homePos.y);
            blink(server, to != null ? to : this.homePos);
            // Reset so another return needs a further 40 idle ticks.
            noTargetTicks = 0;
        }
    }

    // ── Melee: claw strike ──

    /** Start the raised-claw pose; the strike lands {@link #ATTACK_HIT_TICK} ticks later. */
    void beginStrike() {
        // Timed in tickCount. strikeAt is not saved, so a pending strike is dropped on reload.
        strikeAt = this.tickCount + ATTACK_HIT_TICK;
        // Event 4 is intercepted in handleEntityEvent to start the claw pose on clients.
        this.level().broadcastEntityEvent(this, (byte) 4); // attack pose on the client
    }

    /** A strike is pending — the goal won't start another while this holds. */
    boolean isStriking() { return strikeAt >= 0; }

    /** Land the claw strike if the target is still in reach when it falls. */
    private void tickStrike(ServerLevel server) {
        if (strikeAt < 0 || this.tickCount < strikeAt) return;
        // Cleared before the reach check, so a strike that misses is not retried.
        strikeAt = -1;
        LivingEntity t = this.getTarget();
        // Reach is checked when the strike lands, not when it starts. A target that steps away
        // during the 8 ticks takes no damage.
        if (t != null && this.isWithinMeleeAttackRange(t)) {
            this.swingForAttack(InteractionHand.MAIN_HAND);
            this.doHurtTarget(server, t);
        }
    }

    // ── Client-side cosmetics ──

    @Override
    public void handleEntityEvent(byte id) {
        // Id 4 never reaches super, so the inherited handling of that event does not run.
        if (id == 4) startBusy(attackState, ATTACK_TICKS);
        else if (id == STATUS_ROAR) roar();
        else super.handleEntityEvent(id);
    }

    /** The roar: roar clip + sound. */
    private void roar() {
        startBusy(roarState, ROAR_TICKS);
        this.level().playLocalSound(this.getX(), this.getY(), this.getZ(), ModSounds.SHADE_ROAR,
                SoundSource.HOSTILE, 1.0f, 1.0f, false);
    }

    /** Client cosmetics: the one-shot entrance roar, spontaneous wing flaps, and the wing-clip
     *  bookkeeping. */
    private void tickAnimations() {
        // Client-only field, so the entrance roar plays once per client-side instance of the
        // entity.
        if (!roaredIn) {
            roaredIn = true;
            roar(); // entrance
        }
        // Stop the wing flap once its fade-out after a cut has finished.
        if (flapCutAt >= 0f && this.tickCount - flapCutAt >= FLAP_FADE_TICKS) {
            flapState.stop();
            flapCutAt = -1f;
        }
        // While busy, the flap countdown is frozen as well as the flap itself.
        if (busyTicks > 0) { busyTicks--; return; }
        if (--flapCountdown <= 0) {
            flapState.start(this.tickCount);
            this.level().playLocalSound(this.getX(), this.getY(), this.getZ(), ModSounds.SHADE_WING_FLAP,
                    SoundSource.HOSTILE, 1.0f, 1.0f, false);
            flapCutAt = -1f;
            // nextInt(200) gives 0–199, so the wait is 100–299 ticks.
            flapCountdown = 100 + this.random.nextInt(200); // 5–15s until the next spontaneous flap
        }
    }

    private void startBusy(AnimationState to, int ticks) {
        // The wing clip eases out instead of hard-cutting when a busy clip takes over — the blend
        // weight is driven from the cut tick in flapWeight().
        if (flapState.isStarted() && flapCutAt < 0f) flapCutAt = this.tickCount;
        // Only one busy clip plays at a time: a roar cancels an attack pose, and the reverse.
        attackState.stop();
        roarState.stop();
        to.start(this.tickCount);
        // An attack blocks flapping for 18 + 40 = 58 ticks, a roar for 80.
        busyTicks = ticks + CALM_TICKS; // no flapping while a big clip plays, plus a calm period
    }

    /** Wing-flap blend weight (client): 1 while it flaps freely, fading 1→0 over
     *  {@link #FLAP_FADE_TICKS} once an attack/roar clip cuts it. */
    public float flapWeight(float ageInTicks) {
        if (flapCutAt < 0f) return 1f;
        float age = ageInTicks - flapCutAt;
        // Two ticks after a cut: 1 − 2/4 = 0.5.
        return Mth.clamp(1f - age / FLAP_FADE_TICKS, 0f, 1f);
    }

    /** Melee goal that starts the Shade's delayed claw strike instead of hitting directly. */
    private static final class ClawAttackGoal extends MeleeAttackGoal {
        private final ShadeEntity s;
        ClawAttackGoal(ShadeEntity s) {
            // Speed modifier 1.0.
            super(s, 1.0, false); // followingTargetEvenIfNotSeen=false
            this.s = s;
        }
        @Override
        protected void checkAndPerformAttack(LivingEntity target) {
            // Only one strike can be pending at a time.
            if (s.isStriking()) return; // strike already pending
            if (this.canPerformAttack(target)) {
                // The cooldown starts at the wind-up, not when the blow lands.
                this.resetAttackCooldown();
                s.beginStrike();
            }
        }
    }

    // ── Mobility: pursuit teleports + the protector swap ────────────

    private void tickTeleport(ServerLevel server) {
        // This returns before the reposition countdown, so the behind-you blink waits until the
        // strike resolves.
        if (strikeAt >= 0) return; // never vanish mid-strike
        // Pursuit: blink away on cooldown, then two seconds later reappear behind the player.
        if (repositionTimer > 0) {
            repositionTimer--;
            // If the target is lost or is no longer a player when the timer ends, it stays where
            // it blinked.
            if (repositionTimer == 0 && this.getTarget() instanceof ServerPlayer player) {
                blinkBehind(server, player);
            }
            return;
        }
        // Starts at 60, so the first pursuit blink comes at least 3 seconds after this instance is
        // created or loaded.
        if (tpCooldown > 0) return;
        if (this.getTarget() instanceof ServerPlayer player) {
            Vec3 p = findBlinkAway(server, player);
            if (p == null) return;
            blink(server, p);
            // 70 ticks (3.5 s) of Darkness at amplifier 0, without particles but with the HUD
            // icon.
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, FractureConstants.SHADE_DARKNESS_TICKS, 0, false, false, true));
            repositionTimer = FractureConstants.SHADE_TP_REPOSITION_DELAY; // reappear-behind in two seconds
            // Both timers count at once, so the next blink-away comes 200 ticks after this one and
            // the 40-tick reappearance falls inside that window.
            tpCooldown = FractureConstants.SHADE_TP_COOLDOWN;
            return;
        }
    }

    /** Reappear two blocks behind the player (or anywhere nearby if that is blocked) and roar. */
    private void blinkBehind(ServerLevel server, ServerPlayer player) {
        Vec3 look = player.getViewVector(1.0f);
        double lx = look.x;
        double lz = look.z;
        // Uses the horizontal part of the view vector so the Shade lands behind the player, not
        // above or below.
        double len = Math.sqrt(lx * lx + lz * lz);
        if (len < 0.0001) {
            // Looking straight up or down: use the yaw instead.
            double yaw = Math.toRadians(player.getYRot());
            // Standard yaw-to-facing conversion: yaw 0 faces +z.
            lx = -Math.sin(yaw);
            lz = Math.cos(yaw);
            len = 1.0;
        }
        // Two blocks against the facing. A player facing +z gets the Shade at z − 2.
        Vec3 spot = safeSpot(server, player.getX() - lx / len * FractureConstants.SHADE_TP_BEHIND_DIST, player.getZ() - lz / len * FractureConstants.SHADE_TP_BEHIND_DIST, player.getY());
        // Falls back to a random spot 6–12 blocks away. If both searches fail, the Shade stays
        // away.
        if (spot == null) spot = findBlinkAway(server, player);
        if (spot != null) {
            blink(server, spot);
            this.setTarget(player);
            server.broadcastEntityEvent(this, STATUS_ROAR);
        }
    }

    /**
     * The protector swap: if the cultist is more than 5 blocks away, trade places with it, slow the
     * player and target them. Returns whether it happened.
     */
    public boolean tryProtectSwap(ServerLevel server, Mob cultist, ServerPlayer player) {
        if (swapCooldown > 0 || !this.isAlive() || !cultist.isAlive()) return false;
        double reach = FractureConstants.SHADE_SWAP_MIN_DIST;
        // Within 5 blocks it refuses, and no cooldown is spent.
        if (this.distanceToSqr(cultist) <= reach * reach) return false; // already close — no need
        // Both positions are captured before either teleport, so each ends up exactly on the
        // other's old spot.
        Vec3 mine = this.position();
        Vec3 theirs = cultist.position();
        blinkFx(server, mine.x, mine.y + this.getBbHeight() * 0.5, mine.z);
        blinkFx(server, theirs.x, theirs.y + cultist.getBbHeight() * 0.5, theirs.z);
        this.teleportTo(theirs.x, theirs.y, theirs.z);
        cultist.teleportTo(mine.x, mine.y, mine.z);
        this.getNavigation().stop();
        // The trade: the protector pays.
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, FractureConstants.SHADE_SLOW_TICKS, FractureConstants.SHADE_SLOW_AMP, false, true, true));
        this.setTarget(player);
        // 100 ticks (5 s) before another swap.
        swapCooldown = FractureConstants.SHADE_SWAP_COOLDOWN;
        return true;
    }

    private Vec3 findBlinkAway(ServerLevel server, LivingEntity from) {
        // Ten tries on a ring 6–12 blocks around the entity. Returns null if no try yields a
        // standing spot.
        for (int i = 0; i < 10; i++) {
            double angle = this.getRandom().nextDouble() * Math.PI * 2.0;
            double dist = 6.0 + this.getRandom().nextDouble() * 6.0;
            double tx = from.getX() + Math.cos(angle) * dist;
            double tz = from.getZ() + Math.sin(angle) * dist;
            // The height search is anchored on the entity's y, not the Shade's.
            Vec3 spot = safeSpot(server, tx, tz, from.getY());
            if (spot != null) return spot;
        }
        return null;
    }

    private void blink(ServerLevel server, Vec3 to) {
        blinkFx(server, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ());
        this.teleportTo(to.x, to.y, to.z);
        blinkFx(server, to.x, to.y + this.getBbHeight() * 0.5, to.z);
        // Stops the old path so it does not walk back toward where it was.
        this.getNavigation().stop();
    }

    private void blinkFx(ServerLevel server, double x, double y, double z) {
        server.sendParticles(ParticleTypes.PORTAL, x, y, z, 50, 0.4, 0.6, 0.4, 0.3);
        // Floors to the containing block, which also handles negative coordinates.
        BlockPos pos = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        // The tear AND the wing stir — the Shade never blinks silently.
        server.playSound(null, pos, ModSounds.SHADE_BLINK, SoundSource.HOSTILE, 1.0f, 1.0f);
        server.playSound(null, pos, ModSounds.SHADE_BLINK_WING, SoundSource.HOSTILE, 1.0f, 1.0f);
    }

    /** A two-block-tall, fluid-free standing spot over a solid floor at (x, z), searched downward
     *  from 3 above nearY. */
    private Vec3 safeSpot(ServerLevel server, double x, double z, double nearY) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Searches feet heights from nearY+3 down to nearY−5, nine levels in all. nearY 64.7 gives
        // 67 down to 59.
        int top = (int) Math.floor(nearY) + 3;
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        // Scans from the top, so the highest valid spot wins, even if it is a roof above the
        // intended height.
        for (int y = top; y >= top - 8; y--) {
            mut.set(bx, y - 1, bz);
            BlockState floor = server.getBlockState(mut);
            // The floor must be a full solid block. Slabs, leaves and glass fail this test.
            if (!floor.isRedstoneConductor(server, mut)) continue;
            mut.set(bx, y, bz);
            BlockState feet = server.getBlockState(mut);
            if (BlocksMotion.of(feet) || !feet.getFluidState().isEmpty()) continue;
            mut.set(bx, y + 1, bz);
            BlockState head = server.getBlockState(mut);
            if (BlocksMotion.of(head) || !head.getFluidState().isEmpty()) continue;
            // Centred in the block, at the top surface of the floor.
            return new Vec3(bx + 0.5, y, bz + 0.5);
        }
        return null;
    }

    // ── Persistence + boss bar ────────────────────────

    @Override
    public void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putDouble("ShadeBaseHp", this.leveledBaseHealth);
        out.putInt("ShadeDifficulty", this.difficulty);
        // Saved so a reload does not apply the ritual health again and refill the Shade.
        out.putBoolean("ShadeDrainInit", this.drainInit);
        if (this.homePos != null) {
            out.putDouble("ShadeHomeX", this.homePos.x);
            out.putDouble("ShadeHomeY", this.homePos.y);
            out.putDouble("ShadeHomeZ", this.homePos.z);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        this.leveledBaseHealth = in.getDoubleOr("ShadeBaseHp", this.leveledBaseHealth);
        this.difficulty = in.getIntOr("ShadeDifficulty", this.difficulty);
        this.drainInit = in.getBooleanOr("ShadeDrainInit", this.drainInit);
        // Home is restored only if X was saved. It is written only when set, so all three parts
        // are present together.
        if (in.read("ShadeHomeX", Codec.DOUBLE).isPresent()) {
            this.homePos = new Vec3(
                    in.getDoubleOr("ShadeHomeX", 0.0),
                    in.getDoubleOr("ShadeHomeY", 0.0),
                    in.getDoubleOr("ShadeHomeZ", 0.0));
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossBar.removePlayer(player);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Detaches viewers before removal so no player is left with a stale bar.
        this.bossBar.removeAllPlayers();
        super.remove(reason);
    }
}
