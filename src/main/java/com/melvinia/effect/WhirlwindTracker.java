package com.melvinia.effect;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.entity.CombatFxEntity;
import com.melvinia.util.AoeBurst;
import com.melvinia.util.CombatConstants;
import com.melvinia.util.CreatureStrike;
import com.melvinia.util.DamageCalc;
import com.melvinia.util.MeleeEffects;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Manages the visual swirl and AoE pulse for Whirlwind.
 *
 * <p>Additional casts stack additional sword swirls. Each swirl refreshes the
 * duration of its own session and fires with 33% attack damage.
 */
public final class WhirlwindTracker {

    // ── Tuning ────────────────────────────────────────────────────────────

    private static final int    MAX_STACKS           = 3;

    /** Duration in ticks (3 seconds) per session. */
    private static final int    DURATION_TICKS        = 60;

    /** How many ticks between AoE pulses within one whirlwind. */
    private static final int    PULSE_INTERVAL        = 20;

    /** Number of sword displays per session. */
    private static final int    SWORD_COUNT           = 3;

    /** Orbit radius in blocks. */
    private static final double ORBIT_RADIUS          = 1.6;

    /** Height above the entity's feet. */
    private static final double ORBIT_HEIGHT          = 1.0;

    /** Radians per tick. */
    private static final double ANGULAR_SPEED         = 0.30;

    /** Pulse radius in blocks. */
    private static final double AOE_RADIUS            = 3.5;

    /** Fraction of the player attack damage dealt per pulse tick. */
    private static final float  DAMAGE_FACTOR         = 1.0F;

    /** Interpolation duration for teleportation (rotation). */
    private static final int    TELEPORT_DURATION     = 3;

    /** Scale of each sword display. */
    private static final float  SWORD_SCALE           = 0.9F;

    /**
     * Phase offset (radians) between successive sessions, so refresh swirls
     * do not render perfectly on top of each other.
     */
    private static final double SESSION_PHASE_STEP    = 0.6981317007977318; // 40 ° apart
    /**
     * One third, applied as a multiplier of (1/3 − 1) = −2/3 on each scaled attribute's total.
     * Attack damage 9 becomes 3 during a pulse, and 1.5 double hit becomes 0.5.
     */
    private static final double WHIRLWIND_POWER       = 0.3333333333333333;

    // ── Whirlwind Power modifier ──────────────────────────────────────────
    /** Negative modifier applied to offensive stats while pulse data is computed. */
    private static final Identifier POWER_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("melvinia", "whirlwind_power");

    /** Offensive attributes scaled down by {@link #WHIRLWIND_POWER} during a pulse. */
    private static final List<Holder<Attribute>> POWER_SCALED_ATTRS = List.of(
            Attributes.ATTACK_DAMAGE,
            ModAttributes.LIFE_ON_HIT,
            ModAttributes.BLEED_ON_HIT,
            ModAttributes.LIFE_ON_EXECUTE,
            ModAttributes.BONUS_XP,
            ModAttributes.SPELLSURGE,
            ModAttributes.BACKSTAB_DAMAGE,
            ModAttributes.DOUBLE_HIT
    );

    // ── State ─────────────────────────────────────────────────────────────

    private static final long STALE_THRESHOLD_MS = 10000L;
    /**
     * Both intervals are wall-clock milliseconds. Sessions themselves are timed in the owner's
     * ticks.
     */
    private static final long CLEANUP_INTERVAL_MS = 10000L;

    /** Per-entity list of stacked whirlwind sessions. */
    private static final Map<UUID, List<Session>> SESSIONS =
            new ConcurrentHashMap<>();

    /** Timestamp of the last periodic cleanup. */
    private static final AtomicLong lastCleanupTime = new AtomicLong(0);

    /** Tag applied to every sword display spawned by this tracker. */
    public static final String DISPLAY_TAG = "melvinia_whirlwind";

    private WhirlwindTracker() {}

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * Returns true if the given entity is one of the internal visual sword
     * displays spawned by {@link WhirlwindTracker}.
     */
    public static boolean isTrackedDisplay(Entity entity) {
        // Linear scan by identity over every session of every entity, so the cost grows with the
        // number of active swirls.
        for (List<Session> sessions : SESSIONS.values()) {
            for (Session session : sessions) {
                for (Display.ItemDisplay sword : session.swords) {
                    if (sword == entity) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Start or refresh a Whirlwind session for the given entity.
     * <p>If the entity already has the maximum number of sessions, the oldest
     * session is refreshed instead of adding a fourth swirl.
     */
    public static void start(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel sl)) return;

        // The owner's own tick counter is the session clock. Start ticks are only comparable
        // within one entity.
        int now = entity.tickCount;
        List<Session> sessions = SESSIONS.computeIfAbsent(entity.getUUID(),
                id -> new ArrayList<>());

        // At the cap the oldest swirl is restarted instead of adding one. Its swords keep
        // orbiting, because position depends on the current tick, not on start tick, but its pulse
        // schedule and expiry start over.
        if (sessions.size() >= MAX_STACKS) {
            Session oldest = sessions.get(0);
            for (Session other : sessions) {
                if (other.startTick < oldest.startTick) {
                    oldest = other;
                }
            }
            oldest.startTick = now;
            oldest.lastUpdateTime = System.currentTimeMillis();
            return;
        }

        // Stagger this new swirl from existing ones.
        double phaseOffset = 0;
        for (int k = 0; k <= sessions.size(); k++) {
            final double candidate = k * SESSION_PHASE_STEP;
            if (sessions.stream().noneMatch(other -> other.phaseOffset == candidate)) {
                phaseOffset = candidate;
                break;
            }
        }

        // The displays must not share the held stack. Each display also gets its own copy below.
        ItemStack weapon = entity.getMainHandItem().copy();
        if (weapon.isEmpty()) {
            weapon = new ItemStack(Items.NETHERITE_SWORD);
        }

        Transformation baseTrans = new Transformation(
                new Vector3f(0, 0, 0),
                new Quaternionf(),
                new Vector3f(SWORD_SCALE, SWORD_SCALE, SWORD_SCALE),
                new Quaternionf()
        );

        Display.ItemDisplay[] swords = new Display.ItemDisplay[SWORD_COUNT];
        for (int i = 0; i < SWORD_COUNT; i++) {
            Display.ItemDisplay display = EntityTypes.ITEM_DISPLAY.create(
                    sl, EntitySpawnReason.TRIGGERED);
            // A failed create leaves a null slot. Every later loop over swords skips nulls.
            if (display == null) continue;

            display.setItemStack(weapon.copy());
            display.setItemTransform(ItemDisplayContext.FIXED);
            display.setBillboardConstraints(Display.BillboardConstraints.FIXED);
            display.setTransformation(baseTrans);
            display.setPosRotInterpolationDuration(TELEPORT_DURATION);
            display.addTag(DISPLAY_TAG);

            positionSword(display, entity, now, i, phaseOffset);
            swords[i] = display;
        }

        // The session is registered before the swords are spawned. A sword that fails to be added
        // stays in the array and is still moved and later discarded.
        Session session = new Session(swords, now, phaseOffset, sl);
        sessions.add(session);

        for (Display.ItemDisplay s : swords) {
            // The trail is attached only to displays that actually entered the world.
            if (s != null && sl.addFreshEntity(s)) {
                CombatFxEntity.whirlTrail(sl, s);
            }
        }
    }

    /**
     * Advances the entity's Whirlwind sessions.
     * Moves all sword displays and fires the AoE pulse when due.
     */
    public static void tick(LivingEntity entity) {
        periodicCleanup();

        List<Session> sessions = SESSIONS.get(entity.getUUID());
        if (sessions == null || sessions.isEmpty()) {
            return;
        }

        int now = entity.tickCount;
        // Outside a server level the owner is treated as dead, so all its sessions are torn down.
        boolean dead = !entity.isAlive() || !(entity.level() instanceof ServerLevel);

        Iterator<Session> iter = sessions.iterator();
        while (iter.hasNext()) {
            Session session = iter.next();

            // Swords were spawned in the session's level. Once the owner changes dimension, they
            // are discarded rather than moved across.
            if (dead || entity.level() != session.world) {
                removeSwords(session);
                iter.remove();
                continue;
            }

            // Refreshing this keeps a live session out of the stale sweep in periodicCleanup.
            session.lastUpdateTime = System.currentTimeMillis();
            int elapsed = now - session.startTick;

            // Move swords.
            for (int i = 0; i < session.swords.length; i++) {
                Display.ItemDisplay sword = session.swords[i];
                if (sword != null && !sword.isRemoved()) {
                    positionSword(sword, entity, now, i, session.phaseOffset);
                }
            }

            // Pulse every PULSE_INTERVAL ticks (first pulse is AT elapsed = PULSE_INTERVAL).
            if (elapsed > 0 && elapsed % PULSE_INTERVAL == 0) {
                pulse((ServerLevel) entity.level(), entity);
                entity.level().playSound(null,
                        entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.PLAYER_ATTACK_SWEEP,
                        entity.getSoundSource(), 0.8F, 0.75F);
            }

            // Remove when expired.
            if (elapsed >= DURATION_TICKS) {
                removeSwords(session);
                iter.remove();
            }
        }

        if (sessions.isEmpty()) {
            // Dropping the empty list lets the next start create a fresh one with phase offset 0.
            SESSIONS.remove(entity.getUUID());
        }
    }

    // ── Positioning ───────────────────────────────────────────────────────

    private static void positionSword(Display.ItemDisplay sword,
                                      LivingEntity entity,
                                      int now,
                                      int index,
                                      double phaseOffset) {
        // The three swords sit 120° apart. At 0.3 rad/tick, about 0.95 turns per second at 20
        // ticks/s.
        double angle = now * ANGULAR_SPEED
                + index * (2.0 * Math.PI / SWORD_COUNT)
                + phaseOffset;
        double x = entity.getX() + ORBIT_RADIUS * Math.cos(angle);
        double z = entity.getZ() + ORBIT_RADIUS * Math.sin(angle);

        // Face tangentially (around the orbit).
        float yaw = (float) (Math.toDegrees(angle) + 90.0);

        sword.snapTo(x, entity.getY() + ORBIT_HEIGHT, z, yaw, 0);
    }

    // ── Damage pulse ──────────────────────────────────────────────────────

    private static void pulse(ServerLevel level, LivingEntity attacker) {
        // Returning before the scale is applied means there is nothing to strip.
        if (!attacker.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)) return;

        applyPowerScale(attacker);
        try {
            float baseDmg = (float) attacker.getAttributeValue(Attributes.ATTACK_DAMAGE) * DAMAGE_FACTOR;
            // This return is inside the try, so the finally still removes the power scale.
            if (baseDmg <= 0f) return;

            DamageSource source = attacker instanceof Player p
                    ? p.damageSources().playerAttack(p)
                    : attacker.damageSources().mobAttack(attacker);

            final int tick = attacker.tickCount;
            AoeBurst.forEachTarget(level, attacker, AOE_RADIUS, false, target -> {
                // Extra hits are rolled per target, from the already scaled double-hit value.
                int hits = 1 + rollExtraHits(attacker);
                // Stops once the target dies, so no hits land on a corpse.
                for (int h = 0; h < hits && target.isAlive(); h++) {
                    // Rolled per hit so multi-hit AoE hits crit independently.
                    double critRate = attacker.getAttributeValue(ModAttributes.CRITICAL_RATE);
                    boolean isCrit = critRate > CombatConstants.EPSILON
                            && ThreadLocalRandom.current().nextDouble() < critRate;
                    int critExtra = 0;
                    float critDamageBonus = 1.0F;
                    if (isCrit) {
                        // Crit damage of 0.5 gives 2.0×. The max keeps a negative bonus from
                        // making a crit weaker than a normal hit.
                        critDamageBonus = Math.max(1.0F,
                                CombatConstants.BASE_CRIT_MULTIPLIER + (float) attacker.getAttributeValue(ModAttributes.CRITICAL_DAMAGE));
                        // Super-crit only matters on an actual crit. It returns "super-crits after
                        // the initial crit", so roll it after marking this AoE hit as critical.
                        critExtra = DamageCalc.rollSuperCritProcs(
                                attacker.getAttributeValue(ModAttributes.SUPER_CRIT));
                        critDamageBonus *= DamageCalc.superCritFactor(critExtra);
                    }
                    float finalDmg = baseDmg
                            * DamageCalc.computeBaseMultiplier(attacker, target)
                            * critDamageBonus;

                    // Captured so execute effects fire only for the hit that took a living target
                    // to death.
                    float healthBefore = target.getHealth();
                    final float dmg = finalDmg;
                    CreatureStrike.alreadyRaised(() -> DamageCalc.dealBypassingImmunity(target, source, dmg));

                    // Sword slash streak for each extra hit in this target burst.
                    if (h > 0) {
                        // The first extra hit uses streak index 0.
                        CombatFxEntity.slash(level, target, attacker, h - 1);
                    }

                    if (isCrit) {
                        level.getChunkSource().sendToTrackingPlayersAndSelf(target,
                                new ClientboundAnimatePacket(target, ClientboundAnimatePacket.CRITICAL_HIT));
                        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                                SoundEvents.PLAYER_ATTACK_CRIT,
                                attacker.getSoundSource(), 1f, 1f);
                        if (critExtra > 0) {
                            MeleeEffects.superCritFeedback(level, attacker, target, critExtra);
                        }
                    }
                    MeleeEffects.applyOnHitEffects(attacker, target);
                    MeleeEffects.applySpellsurge(attacker, target, tick, isCrit, critExtra);
                    if (healthBefore > 0f && !target.isAlive()) {
                        MeleeEffects.applyOnExecuteEffects(attacker, target);
                    }
                }
            });
        } finally {
            // Always strip the scale, even if an exception was thrown.
            removePowerScale(attacker);
        }
    }

    // ── Power scale helpers ───────────────────────────────────────────────

    private static void applyPowerScale(LivingEntity attacker) {
        double delta = WHIRLWIND_POWER - 1.0;
        for (var ref : POWER_SCALED_ATTRS) {
            var inst = attacker.getAttribute(ref);
            // Skips attributes the owner lacks. It also skips any that already carry the modifier,
            // so the scale never stacks and the same id is never added twice.
            if (inst == null || inst.getModifier(POWER_MODIFIER_ID) != null) continue;
            inst.addTransientModifier(new AttributeModifier(
                    POWER_MODIFIER_ID, delta, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Removes by id, so it is harmless for attributes the modifier was never added to.
     */
    private static void removePowerScale(LivingEntity attacker) {
        for (var ref : POWER_SCALED_ATTRS) {
            var inst = attacker.getAttribute(ref);
            if (inst != null) inst.removeModifier(POWER_MODIFIER_ID);
        }
    }

    private static int rollExtraHits(LivingEntity attacker) {
        double val = attacker.getAttributeValue(ModAttributes.DOUBLE_HIT);
        if (val <= CombatConstants.EPSILON) return 0;
        // 1.4 gives one guaranteed extra hit, plus a 40% chance of a second.
        int flat = (int) val;
        double frac = val - flat;
        if (frac > CombatConstants.EPSILON && ThreadLocalRandom.current().nextDouble() < frac) flat++;
        return flat;
    }

    // ── Cleanup ───────────────────────────────────────────────────────────

    private static void removeSwords(Session session) {
        for (Display.ItemDisplay sword : session.swords) {
            if (sword != null && !sword.isRemoved()) {
                sword.discard();
            }
        }
    }

    /**
     * Periodic cleanup that runs at most once every {@link #CLEANUP_INTERVAL_MS}.
     * Discards swords from sessions whose last update exceeded
     * {@link #STALE_THRESHOLD_MS}.
     */
    private static void periodicCleanup() {
        // Runs at most once per interval across all callers. The compare-and-set lets only one
        // caller that saw the old timestamp do the sweep.
        long now = System.currentTimeMillis();
        long last = lastCleanupTime.get();
        if (now - last < CLEANUP_INTERVAL_MS) {
            return;
        }
        if (!lastCleanupTime.compareAndSet(last, now)) {
            return;
        }

        Iterator<Map.Entry<UUID, List<Session>>> entries = SESSIONS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<UUID, List<Session>> entry = entries.next();
            List<Session> sessions = entry.getValue();
            sessions.removeIf(session -> {
                // A session whose owner has not ticked it for over 10 s, for instance because the
                // owner is unloaded, loses its swords here.
                if (now - session.lastUpdateTime > STALE_THRESHOLD_MS) {
                    removeSwords(session);
                    return true;
                }
                return false;
            });
            if (sessions.isEmpty()) {
                entries.remove();
            }
        }
    }

    /** Discards all sword displays and forgets every session. */
    public static void clearAll() {
        for (List<Session> sessions : SESSIONS.values()) {
            for (Session session : sessions) {
                removeSwords(session);
            }
        }
        SESSIONS.clear();
        // Resetting to 0 makes the next tick's cleanup check pass at once.
        lastCleanupTime.set(0);
    }

    // ── Data ──────────────────────────────────────────────────────────────

    private static final class Session {
        final Display.ItemDisplay[] swords;
        final double phaseOffset;
        final ServerLevel world;
        /**
         * Mutable only so a refresh at the stack cap can restart the swirl.
         */
        int startTick;
        long lastUpdateTime;

        Session(Display.ItemDisplay[] swords, int startTick, double phaseOffset, ServerLevel world) {
            this.swords = swords;
            this.startTick = startTick;
            this.phaseOffset = phaseOffset;
            this.world = world;
            this.lastUpdateTime = System.currentTimeMillis();
        }
    }
}
