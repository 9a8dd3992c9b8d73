package com.melvinia.entity;

import com.melvinia.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A fragile fleeing creature, not a boss: it runs when it spots a player or is struck, drops loot
 * with every health step it loses, and when its run is over channels a teleport and escapes.
 * Killed, it drops the loot it has not paid out yet.
 */
public class KobalosEntity extends PathfinderMob {

    public static final int IDLE        = 0;
    public static final int ALARM       = 1;
    public static final int FLEE        = 2;
    /** The last beat before the teleport channel starts. */
    public static final int CHANNEL_START = 3;
    public static final int CHANNEL     = 4;
    /** Short hold before the entity vanishes. */
    public static final int ESCAPE      = 5;
    /** Brief stun after being hit. */
    public static final int STUN        = 6;
    /** Stands confused and does not move for a while. */
    public static final int CONFUSED    = 7;

    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.defineId(KobalosEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> SPRINTING = SynchedEntityData.defineId(KobalosEntity.class, EntityDataSerializers.BOOLEAN);
    /** Ticks into the current state - synced so a tracking client can animate from the right frame. */
    private static final EntityDataAccessor<Integer> STATE_TICKS = SynchedEntityData.defineId(KobalosEntity.class, EntityDataSerializers.INT);

    /**
     * Server counter; STATE_TICKS only copies it at sync points.
     */
    private int stateTicks;

    // runtime counters (server-side)
    private int fleeTicks;
    private int fleeGoal;
    private int sprintTicks;
    private int sprintCooldown;
    /** After a stun: sprint immediately as soon as flee resumes. */
    private boolean dashAfterStun;
    private int stunCooldown;
    private int confuseCountdown;
    private int confuseTicks;
    /** Drop steps of max health already paid. */
    private int dropsGiven;
    /** Survival clock for the idle despawn. */
    private int idleTicks;
    /** Spawned naturally; only natural spawns yield to another kobalos. */
    private boolean natural;

    /** Client-side animation state. */
    public Object clientAnim;

    /** Client tick count at which the current state began. */
    public int stateStartAge;

    public KobalosEntity(EntityType<? extends KobalosEntity> type, Level level) {
        super(type, level);
        this.xpReward = KobalosTuning.xp();
    }

    public static AttributeSupplier.Builder createKobalosAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 45.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, (byte) 0);
        builder.define(SPRINTING, false);
        builder.define(STATE_TICKS, 0);
    }

    public boolean sprinting() {
        return entityData.get(SPRINTING);
    }

    private double fleeSpeedNow() {
        return sprinting() ? KobalosTuning.sprintSpeed() : KobalosTuning.fleeSpeed();
    }

    private void startDash() {
        int min = KobalosTuning.sprintTicksMin();
        // Inclusive range from min to max; if max is below min the result is always min. Example:
        // 20 and 40 give 20..40.
        sprintTicks = min + random.nextInt(Math.max(min, KobalosTuning.sprintTicksMax()) - min + 1);
        int cmin = KobalosTuning.sprintCooldownMin();
        sprintCooldown = cmin + random.nextInt(Math.max(cmin, KobalosTuning.sprintCooldownMax()) - cmin + 1);
        dashAfterStun = false;
        entityData.set(SPRINTING, true);
        // Changes the speed of the current path without repathing.
        getNavigation().setSpeedModifier(fleeSpeedNow());
        playSound(ModSounds.KOBALOS_LAUGH, 1.0f, 1.0f);
    }

    private void endDash() {
        sprintTicks = 0;
        if (sprinting()) {
            entityData.set(SPRINTING, false);
        }
        // The current path continues at plain flee speed.
        getNavigation().setSpeedModifier(fleeSpeedNow());
    }

    public int state() {
        return entityData.get(STATE);
    }

    public boolean isCasting() {
        int s = state();
        return s == CHANNEL_START || s == CHANNEL;
    }

    // ---------------------------------------------------------------- casting

    /** No knockback while casting; the damage itself still applies. */
    @Override
    public void knockback(double strength, double x, double z, DamageSource damageSource, float resistance, boolean resistTime) {
        // Damage still applies; only the push is dropped.
        if (isCasting()) {
            return;
        }
        super.knockback(strength, x, z, damageSource, resistance, resistTime);
    }

    /** Cannot be pushed by other entities while casting. */
    @Override
    public boolean isPushable() {
        return !isCasting() && super.isPushable();
    }

    // ---------------------------------------------------------------- state sync

    /** Last state seen on the client, to detect state changes. */
    private int clientState = -1;
    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) {
        return new ClientboundAddEntityPacket(this, entity, stateTicks);
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // The add packet carries stateTicks as its data, so a client that starts tracking
        // mid-state starts its animation clock at the right offset. Negative data is treated as 0.
        this.stateStartAge = this.tickCount - Math.max(0, packet.getData());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (!level().isClientSide()) return;
        if (STATE.equals(accessor)) {
            int s = state();
            // tickCount is 0 while the entity is being created on the client, so the initial data
            // does not overwrite the offset set in recreateFromPacket.
            if (this.tickCount > 0 && s != this.clientState) {
                this.stateStartAge = this.tickCount;
            }
            this.clientState = s;
        } else if (STATE_TICKS.equals(accessor) && this.tickCount > 0) {
            this.stateStartAge = this.tickCount - Math.max(0, entityData.get(STATE_TICKS));
        }
    }

    // ---------------------------------------------------------------- state machine

    private void enter(int newState) {
        int old = state();
        // Re-entering the current state neither resets stateTicks nor replays entry effects.
        if (old == newState) return;
        entityData.set(STATE, (byte) newState);
        stateTicks = 0;
        getNavigation().stop();
        // Entering FLEE keeps a dash alive; every other state ends it.
        if (newState != FLEE && sprinting()) {
            endDash();
        }
        // On a client only the state and its tick counter change; sounds and counters are
        // server-side.
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        // Resetting the synced copy lets clients restart the new state's animation at frame 0.
        entityData.set(STATE_TICKS, 0);
        switch (newState) {
            case ALARM -> {
                // fresh flee counters for this sighting
                startRunning();
                playSound(ModSounds.KOBALOS_SPOT, 1.0f, 1.0f);
            }
            case FLEE -> {
                // coming straight from idle (hit before spotting) skips the alarm, so set up the run here
                if (old == IDLE) {
                    startRunning();
                }
            }
            case CHANNEL_START -> sl.playSound(null, blockPosition(), SoundEvents.PORTAL_TRIGGER, SoundSource.NEUTRAL, 0.35f, 1.9f);
            case ESCAPE -> sl.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 0.8f, 1.6f);
            case STUN -> {
                dashAfterStun = true;
                // stunCooldown only counts down in FLEE, not during STUN. So after the stun ends,
                // the full stunTicks plus immunity ticks of flight pass before the next stun.
                stunCooldown = KobalosTuning.stunTicks() + KobalosTuning.stunImmunityTicks();
                setDeltaMovement(getDeltaMovement().multiply(0.3, 1.0, 0.3));
            }
            case CONFUSED -> {
                int min = KobalosTuning.confuseMinTicks();
                confuseTicks = min + random.nextInt(Math.max(min, KobalosTuning.confuseMaxTicks()) - min + 1);
                playSound(ModSounds.KOBALOS_CONFUSED, 0.9f, 1.0f);
            }
            default -> { }
        }
    }

    /** Resets the flee counters and rolls how long this run lasts before the channel. */
    private void startRunning() {
        fleeTicks = 0;
        sprintTicks = 0;
        // The first dash comes no sooner than 20 ticks into the flight.
        sprintCooldown = 20;
        stunCooldown = 0;
        rollConfuse();
        // At least one tick, so a fresh run never ends at once.
        int min = Math.max(1, KobalosTuning.fleeMinTicks());
        fleeGoal = min + random.nextInt(Math.max(min, KobalosTuning.fleeMaxTicks()) - min + 1);
    }

    /** Rolls the ticks until the next confusion. */
    private void rollConfuse() {
        int min = KobalosTuning.confuseAfterMinTicks();
        confuseCountdown = min + random.nextInt(Math.max(min, KobalosTuning.confuseAfterMaxTicks()) - min + 1);
    }

    /** Marks this kobalos as naturally spawned. */
    public void markNatural() {
        this.natural = true;
    }

    /**
     * A natural kobalos yields when another living kobalos exists that is already active or has a
     * smaller UUID, so only one of them stays around.
     */
    private boolean yieldsToAnother(ServerLevel sl) {
        if (!this.natural) return false;
        List<? extends KobalosEntity> others = sl.getEntities(ModEntities.KOBALOS, k -> k != this && k.isAlive());
        for (KobalosEntity k : others) {
            // UUIDs give a total order, so among several idle kobalos exactly one, the smallest,
            // is never yielded by. Any non-idle one makes a natural kobalos yield.
            if (k.state() != IDLE || k.getUUID().compareTo(this.getUUID()) < 0) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- health economy

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        ServerLevel sl = level.getLevel();
        // starting health scales with the world's kobalos factor
        double hp = KobalosTuning.baseHealth() * KobalosState.of(sl).factor();
        // The negated test also sends NaN to the cap. The result is at least 1 and at least
        // minHealth. Example: base 45 with factor 2 gives 90.
        if (!(hp < 1.0E9)) hp = 1.0E9;           // also catches Infinity
        hp = Math.max(1.0, Math.max(KobalosTuning.minHealth(), hp));
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
        setHealth((float) hp);
        // Vanilla despawning does not remove it; it leaves only by yielding, its lifetime, escape
        // or death.
        setPersistenceRequired();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    // ---------------------------------------------------------------- goals

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new FleeGoal(this));
        this.goalSelector.addGoal(2, new IdleWanderGoal(this));
        this.goalSelector.addGoal(3, new IdleLookGoal(this));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    /** Runs while state == FLEE: repaths away from the nearest player every 8 ticks or when the path ends. */
    private static final class FleeGoal extends Goal {
        private final KobalosEntity kobalos;
        private int repath;

        FleeGoal(KobalosEntity kobalos) {
            this.kobalos = kobalos;
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return kobalos.state() == FLEE;
        }

        @Override
        public boolean canContinueToUse() {
            return kobalos.state() == FLEE;
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            kobalos.getNavigation().stop();
        }

        @Override
        public void tick() {
            // start() sets repath to 0, so the first tick paths at once. After that it waits 8
            // ticks unless the current path has finished.
            if (--repath > 0 && !kobalos.getNavigation().isDone()) {
                return;
            }
            repath = 8;

            Player nearest = kobalos.level().getNearestPlayer(kobalos.getX(), kobalos.getY(), kobalos.getZ(), 48.0, false);
            Vec3 hunter = nearest != null ? nearest.position() : kobalos.position();

            Path path = kobalos.wayAway(hunter);
            if (path != null && kobalos.getNavigation().moveTo(path, kobalos.fleeSpeedNow())) {
                return;
            }
            // no fan path worked: fall back to random positions away from the hunter
            Vec3 pos = DefaultRandomPos.getPosAway(kobalos, 20, 8, hunter);
            if (pos == null) pos = DefaultRandomPos.getPosAway(kobalos, 10, 5, hunter);
            if (pos == null) pos = LandRandomPos.getPos(kobalos, 8, 4);
            if (pos != null) {
                kobalos.getNavigation().moveTo(pos.x, pos.y, pos.z, kobalos.fleeSpeedNow());
            }
        }
    }

    /** Angle offsets in degrees from "directly away", alternating left and right. */
    private static final int[] FAN = {0, 25, -25, 50, -50, 75, -75, 105, -105};

    /**
     * Picks the best flee path among rays 18 blocks long fanned around "directly away" from the
     * hunter. A path's end point scores by its distance to the hunter, minus a small penalty for
     * the ray's deviation.
     */
    private Path wayAway(Vec3 hunter) {
        double abx = getX() - hunter.x;
        double abz = getZ() - hunter.z;
        // Away angle in the x/z plane. When standing on the hunter, as when no player is near and
        // the hunter is its own position, a random direction is used.
        double a = Math.hypot(abx, abz) < 1e-3 ? random.nextDouble() * Math.PI * 2 : Math.atan2(abz, abx);

        Path best = null;
        double bestScore = -Double.MAX_VALUE;
        for (int deviation : FAN) {
            double ang = a + Math.toRadians(deviation);
            // The target may be unreachable and the path partial, so it is scored by its real end
            // node, not by the target.
            Path path = getNavigation().createPath(getX() + Math.cos(ang) * 18, getY(), getZ() + Math.sin(ang) * 18, 0);
            if (path == null || path.getNodeCount() < 2) continue;
            Node end = path.getEndNode();
            if (end == null) continue;
            // Each degree of deviation costs 0.06 blocks. Example: an end 17 blocks from the
            // hunter at 50 degrees scores 14, so a fanned ray only wins when it ends clearly
            // farther away than the straight one.
            double score = Math.hypot(end.x + 0.5 - hunter.x, end.z + 0.5 - hunter.z) - Math.abs(deviation) * 0.06;
            if (score > bestScore) {
                bestScore = score;
                best = path;
            }
        }
        return best;
    }

    /** Wanders only while idle. */
    private static final class IdleWanderGoal extends WaterAvoidingRandomStrollGoal {
        private final KobalosEntity kobalos;

        IdleWanderGoal(KobalosEntity kobalos) {
            super(kobalos, KobalosTuning.wanderSpeed());
            this.kobalos = kobalos;
        }

        @Override
        public boolean canUse() {
            return kobalos.state() == IDLE && super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            return kobalos.state() == IDLE && super.canContinueToUse();
        }
    }

    /** Looks at nearby players only while idle. */
    private static final class IdleLookGoal extends LookAtPlayerGoal {
        private final KobalosEntity kobalos;

        IdleLookGoal(KobalosEntity kobalos) {
            super(kobalos, Player.class, 8.0F);
            this.kobalos = kobalos;
        }

        @Override
        public boolean canUse() {
            return kobalos.state() == IDLE && super.canUse();
        }
    }

    // ---------------------------------------------------------------- tick

    @Override
    public void tick() {
        super.tick();
        // client dust trail while sprinting - cosmetic, no AI authority
        if (level().isClientSide() && sprinting() && tickCount % 2 == 0) {
            level().addParticle(ParticleTypes.CLOUD,
                    getX() + (random.nextDouble() - 0.5) * 0.4,
                    getY() + 0.05,
                    getZ() + (random.nextDouble() - 0.5) * 0.4,
                    0.0, 0.03, 0.0);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel sl) {
        super.customServerAiStep(sl);
        stateTicks++;

        // sync the state ticks every tick while casting or escaping, otherwise every 10 ticks
        // outside idle
        if (isCasting() || state() == ESCAPE || stateTicks % 10 == 0 && state() != IDLE) {
            entityData.set(STATE_TICKS, stateTicks);
        }
        // record nearby players once a second
        if (tickCount % 20 == 0) {
            noteMeeting(sl);
        }
        // a caster stays put: drop horizontal velocity
        if (isCasting()) {
            Vec3 v = getDeltaMovement();
            if (v.x != 0.0 || v.z != 0.0) {
                setDeltaMovement(0.0, v.y, 0.0);
            }
        }

        Player nearest = sl.getNearestPlayer(getX(), getY(), getZ(), 48.0, false);
        // With no player within 48, the distance is MAX_VALUE so distance triggers never fire.
        final double nd = nearest == null ? Double.MAX_VALUE : nearest.distanceTo(this);

        switch (state()) {
            case IDLE -> {
                idleTicks++;
                if (nearest != null && nd <= KobalosTuning.alarmDistance() && hasLineOfSight(nearest)) {
                    enter(ALARM);
                } else if (tickCount % 100 == 0 && yieldsToAnother(sl)) {
                    // silent discard - no particles, no drops
                    discard();
                } else if (idleTicks >= KobalosTuning.lifetimeTicks() && nearest == null) {
                    // lifetime over with no player nearby: vanish and record the time
                    sl.sendParticles(ParticleTypes.PORTAL, getX(), getY() + 0.6, getZ(), 12, 0.3, 0.5, 0.3, 0.3);
                    KobalosState.of(sl).spawned(sl.getGameTime());
                    discard();
                }
            }
            case ALARM -> {
                // stand still and watch the player until the alarm ends
                getNavigation().stop();
                if (nearest != null) {
                    getLookControl().setLookAt(nearest, 40.0f, 40.0f);
                }
                if (stateTicks >= KobalosTuning.alarmTicks()) {
                    enter(FLEE);
                }
            }
            case FLEE -> {
                fleeTicks++;
                if (stunCooldown > 0) stunCooldown--;
                if (confuseCountdown > 0) confuseCountdown--;
                // Order matters. The end of the run beats everything, a running dash finishes
                // before confusion can start, and the dash cooldown only counts while neither
                // happens. confuseCountdown also counts down during a dash, so confusion can
                // follow right after one.
                if (fleeTicks >= fleeGoal) {
                    // run over: start the teleport channel
                    enter(CHANNEL_START);
                } else if (sprintTicks > 0) {
                    if (--sprintTicks == 0) {
                        endDash();
                    }
                } else if (confuseCountdown <= 0) {
                    // confusion only starts between dashes
                    enter(CONFUSED);
                } else if (sprintCooldown > 0) {
                    sprintCooldown--;
                } else if (dashAfterStun || nd < KobalosTuning.sprintTriggerDistance()) {
                    startDash();
                }
            }
            case CHANNEL_START -> {
                getNavigation().stop();
                // Fixed 12-tick lead-in before the configurable channel.
                if (stateTicks >= 12) {
                    enter(CHANNEL);
                }
            }
            case CHANNEL -> {
                getNavigation().stop();
                if (stateTicks >= KobalosTuning.channelTicks()) {
                    enter(ESCAPE);
                }
            }
            case ESCAPE -> {
                getNavigation().stop();
                if (stateTicks >= KobalosTuning.escapeTicks()) {
                    escape(sl);
                }
            }
            case STUN -> {
                // after the stun, flee again with a dash unless the run is over
                fleeTicks++;
                getNavigation().stop();
                if (stateTicks >= KobalosTuning.stunTicks()) {
                    if (fleeTicks >= fleeGoal) {
                        enter(CHANNEL_START);
                    } else {
                        enter(FLEE);
                        // enter(FLEE) from STUN does not call startRunning, so the run's counters
                        // carry on. The dash starts after enter because enter stops navigation.
                        startDash();
                    }
                }
            }
            case CONFUSED -> {
                // the flee clock keeps running while confused
                fleeTicks++;
                getNavigation().stop();
                if (fleeTicks >= fleeGoal) {
                    enter(CHANNEL_START);
                } else if (stateTicks >= confuseTicks) {
                    enter(FLEE);
                    // Schedules the next confusion; entering FLEE from here does not reset the
                    // run.
                    rollConfuse();
                }
            }
            default -> { }
        }
    }

    /** Records a meeting for every non-spectator player within meet distance. */
    private void noteMeeting(ServerLevel sl) {
        KobalosState state = null;
        double r = KobalosTuning.meetDistance();
        // Squared distances avoid a square root. The world state is fetched only when some player
        // matches.
        for (ServerPlayer p : sl.getPlayers(candidate -> !candidate.isSpectator() && candidate.distanceToSqr(this) <= r * r)) {
            if (state == null) {
                state = KobalosState.of(sl);
            }
            state.met(p.getUUID(), sl.getGameTime());
        }
    }

    private void escape(ServerLevel sl) {
        // the disappearance itself: particles, sound and bookkeeping
        sl.sendParticles(ParticleTypes.PORTAL, getX(), getY() + 0.6, getZ(), 30, 0.3, 0.5, 0.3, 0.4);
        sl.playSound(null, blockPosition(), SoundEvents.PORTAL_TRAVEL, SoundSource.NEUTRAL, 0.08f, 2.0f);
        KobalosState.of(sl).escaped();
        KobalosState.of(sl).spawned(sl.getGameTime());
        discard();
    }

    // ---------------------------------------------------------------- damage reactions

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage that bypasses invulnerability is never reduced.
        boolean casting = isCasting() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (casting) {
            // damage is reduced by a fixed percentage while casting
            amount *= (float) Math.max(0.0, 1.0 - KobalosTuning.castDamageReductionPercent() / 100.0);
        }
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && casting) {
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, getX(), getY() + 0.8, getZ(), 10, 0.4, 0.4, 0.4, 0.08);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.NEUTRAL, 0.9f, 1.5f);
        }
        if (hurt && isAlive()) {
            // A hit from IDLE or ALARM enters FLEE through startRunning, which zeroes sprintTicks
            // and stunCooldown, so the stun check below also passes and the first hit ends in STUN
            // on the same call. A hit while CONFUSED starts a dash, so it never stuns.
            if (state() == IDLE || state() == ALARM) {
                enter(FLEE);
            } else if (state() == CONFUSED) {
                // a hit ends the confusion with a dash
                enter(FLEE);
                startDash();
            }
            // A hit while fleeing or stunned postpones the next confusion.
            if (state() == FLEE || state() == STUN) {
                rollConfuse();
            }
            // stun: only outside any sprint window, behind its own cooldown.
            // a sprint already in progress keeps running.
            if (state() == FLEE && sprintTicks == 0 && stunCooldown <= 0) {
                enter(STUN);
            }
            if (source.getEntity() instanceof ServerPlayer sp) {
                KobalosState.of(level).met(sp.getUUID(), level.getGameTime());
            }
            payPinata(level);
        }
        return hurt;
    }

    /** Number of health steps that pay a drop: 100 / step percent, at least 1. The epsilon
     *  absorbs floating-point error. */
    private static int stepsInTotal() {
        // Example: a step of 30% gives floor(3.33) = 3 steps. A step above 100% still gives one.
        return Math.max(1, (int) Math.floor(100.0 / KobalosTuning.dropStepPercent() + 1e-9));
    }

    /** Pays one loot throw for each newly crossed health step. */
    private void payPinata(ServerLevel level) {
        // Health is clamped at 0 so overkill does not count past 100% lost.
        double lost = (getMaxHealth() - Math.max(0.0F, getHealth())) / getMaxHealth() * 100.0;
        // One hit can cross several steps; the loop pays each of them. Example: max 45, health 30,
        // step 10% gives 33.3% lost and 3 earned. dropsGiven is saved, so a reload does not pay
        // the same steps again.
        int earned = Math.min(stepsInTotal(), (int) Math.floor(lost / KobalosTuning.dropStepPercent() + 1e-9));
        while (dropsGiven < earned) {
            dropsGiven++;
            throwLoot(level, rolls(level, KobalosTuning.rollsPerDrop()), false);
        }
    }

    /** The loot level is the world's kobalos death count. */
    private static int lootLevel(ServerLevel level) {
        return KobalosState.of(level).deaths();
    }

    /**
     * Loot rolls for one source: the band's rolls shared by weight among all step drops and the
     * death drop, rounded randomly and capped at 1000.
     */
    private int rolls(ServerLevel level, double perSource) {
        KobalosLoot.Band band = KobalosLoot.bandFor(lootLevel(level));
        if (band == null) return 0; // no band for this level: no loot
        // Steps and death share the band's rolls by weight. Example: band 60, 10 steps at 1 roll
        // each and 5 on death gives total 15, so each step gets 4 and the death gets 20, which
        // adds up to 60 over a full kill.
        double total = stepsInTotal() * KobalosTuning.rollsPerDrop() + KobalosTuning.rollsOnDeath();
        double exact = total > 0.0
                ? band.rolls() * perSource / total
                : band.rolls() / (stepsInTotal() + 1.0);  // no weights: split evenly among steps and death
        // Returns 0 for a missing band, a zero share or NaN.
        if (!(exact > 0.0)) return 0;                     // also catches NaN
        if (!(exact < 1000.0)) return 1000;               // also catches Infinity
        int floor = (int) Math.floor(exact);
        // Random rounding keeps the expected value exact: 4.4 gives 5 with 40% chance and 4
        // otherwise.
        return floor + (random.nextDouble() < exact - floor ? 1 : 0);
    }

    /** Throws rolled loot items; the death throw scatters wider and is louder. */
    private void throwLoot(ServerLevel level, int rolls, boolean death) {
        for (ItemStack stack : KobalosLoot.roll(random, lootLevel(level), rolls, level)) {
            ItemEntity item = new ItemEntity(level, getX(), getY() + 0.9, getZ(), stack);
            item.setDeltaMovement(
                    (random.nextDouble() - 0.5) * (death ? 0.32 : 0.22),
                    0.25 + random.nextDouble() * (death ? 0.22 : 0.14),
                    (random.nextDouble() - 0.5) * (death ? 0.32 : 0.22));
            item.setPickUpDelay(death ? 15 : 10);
            level.addFreshEntity(item);
        }
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 0.9, getZ(), death ? 18 : 7, 0.3, 0.3, 0.3, 0.02);
        level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL,
                death ? 1.2f : 0.8f, death ? 0.9f : 1.3f + random.nextFloat() * 0.3f);
    }

    @Override
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerHit) {
        // on death: pay every step not yet paid plus the death rolls, capped at 1000
        int stepDrops = Math.max(0, stepsInTotal() - dropsGiven);
        dropsGiven = stepsInTotal();
        // rolls() is called once for all unpaid steps and the result is multiplied, so the random
        // rounding is shared by them. The sum is built in long so it cannot overflow before the
        // cap.
        throwLoot(level, (int) Math.min(1000L,
                rolls(level, KobalosTuning.rollsOnDeath())
                        + (long) stepDrops * rolls(level, KobalosTuning.rollsPerDrop())), true);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // count the death in the world state
        if (level() instanceof ServerLevel sl) {
            KobalosState.of(sl).died();
        }
    }

    // ---------------------------------------------------------------- sound

    // no ambient sound
    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.KOBALOS_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.KOBALOS_DEATH;
    }

    @Override
    public float getVoicePitch() {
        // A fixed pitch replaces the usual random variation of mob voices.
        return 1.0f;
    }

    // ---------------------------------------------------------------- persistence

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putByte("State", (byte) state());
        output.putInt("StateTicks", stateTicks);
        output.putInt("FleeTicks", fleeTicks);
        output.putInt("FleeGoal", fleeGoal);
        output.putInt("SprintTicks", sprintTicks);
        output.putInt("SprintCooldown", sprintCooldown);
        output.putInt("StunCooldown", stunCooldown);
        output.putInt("ConfuseCountdown", confuseCountdown);
        output.putInt("ConfuseTicks", confuseTicks);
        output.putInt("DropsGiven", dropsGiven);
        output.putInt("IdleTicks", idleTicks);
        output.putBoolean("Natural", natural);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // The state is set directly instead of through enter(), so loading replays no entry sounds
        // or counter rolls.
        entityData.set(STATE, input.getByteOr("State", (byte) IDLE));
        stateTicks = input.getIntOr("StateTicks", 0);
        entityData.set(STATE_TICKS, stateTicks);
        fleeTicks = input.getIntOr("FleeTicks", 0);
        fleeGoal = input.getIntOr("FleeGoal", 0);
        sprintTicks = input.getIntOr("SprintTicks", 0);
        sprintCooldown = input.getIntOr("SprintCooldown", 0);
        stunCooldown = input.getIntOr("StunCooldown", 0);
        confuseCountdown = input.getIntOr("ConfuseCountdown", 0);
        confuseTicks = input.getIntOr("ConfuseTicks", 0);
        // The sprint flag is not saved; it is derived from the remaining dash ticks.
        entityData.set(SPRINTING, sprintTicks > 0);
        dropsGiven = input.getIntOr("DropsGiven", 0);
        idleTicks = input.getIntOr("IdleTicks", 0);
        natural = input.getBooleanOr("Natural", false);
    }
}
