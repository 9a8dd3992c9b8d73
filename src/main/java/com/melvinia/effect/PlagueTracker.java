package com.melvinia.effect;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.entity.PlagueAuraEntity;
import com.melvinia.particle.ModParticles;
import com.melvinia.util.Allies;
import com.melvinia.util.DamageCalc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side ledger of who is carrying the Plague, plus the pulse that makes it spread.
 *
 * <p>State is keyed by dimension and victim UUID. Each carrier wears a {@link PlagueAuraEntity}
 * that follows it while it stays infected.
 *
 * <p>Tick loop ({@link #tick}):
 * <ol>
 *   <li>drop carriers whose entity is gone / dead / past their 10s timeline, discarding their aura;</li>
 *   <li>every {@link #PULSE_INTERVAL} ticks, deal {@code tickDamage} via {@link DamageCalc#dealBypassingImmunity},
 *       then roll {@code spreadChance} and, on success, hit and infect the nearest entity within
 *       {@link #SPREAD_RADIUS} with the same source and tickDamage. New infections are deferred until
 *       after the scan so the map isn't mutated mid-iteration.</li>
 * </ol>
 * A re-infect refreshes spawnTime but keeps the original tickDamage and chance.
 */
public final class PlagueTracker {

    /** 10s timeline. */
    public static final int DURATION_TICKS = 200;
    /** Tick-damage pulse interval, ticks. */
    public static final int PULSE_INTERVAL = 40;

    /** Spread search radius, blocks. */
    private static final double SPREAD_RADIUS = 3.0;
    /** Per-tick magic damage = sourceCredit × this. */
    private static final float DAMAGE_FACTOR = 0.34f;

    private PlagueTracker() {}

    /**
     * tickDamage, spreadChance and sourceId are fixed at first infection; only spawnTime and aura
     * change afterwards.
     */
    private static class Plague {
        final UUID sourceId; // credited source
        final float tickDamage; // resolved per-tick magic damage
        final float spreadChance; // resolved spread-on-pulse chance, rolled each pulse
        long spawnTime;
        PlagueAuraEntity aura; // the aura riding this body

        Plague(UUID sourceId, float tickDamage, float spreadChance, long spawnTime, PlagueAuraEntity aura) {
            this.sourceId = sourceId; this.tickDamage = tickDamage;
            this.spreadChance = spreadChance; this.spawnTime = spawnTime;
            this.aura = aura;
        }
    }

    /**
     * Unsynchronised HashMaps, so all access must stay on one thread. Keyed per dimension so
     * tick(level) walks only that level's carriers.
     */
    private static final Map<ResourceKey<Level>, Map<UUID, Plague>> INFECTED = new HashMap<>();

    /** Apply / refresh the Plague on {@code victim} from {@code source}. Base tickDamage = {@code sourceCredit} × {@link #DAMAGE_FACTOR};
     *  the spread chance resolves from the source's {@code plague} attribute. */
    public static void infect(ServerLevel level, LivingEntity source, LivingEntity victim, float sourceCredit) {
        float tickDamage = sourceCredit * DAMAGE_FACTOR;
        // Zero or negative credit infects nothing and keeps non-positive damage out of the map.
        // Example: credit 10 gives 3.4 per pulse.
        if (tickDamage <= 0) return;
        AttributeInstance a = source.getAttribute(ModAttributes.PLAGUE);
        // Without a plague attribute the chance is 0 and the plague never spreads; 1.0 or more
        // spreads on every pulse.
        float spread = a != null ? (float) a.getValue() : 0f;
        infectInternal(level, source.getUUID(), victim, tickDamage, spread);
    }

    private static void infectInternal(ServerLevel level, UUID sourceId, LivingEntity victim, float tickDamage, float spreadChance) {
        Map<UUID, Plague> map = INFECTED.computeIfAbsent(level.dimension(), d -> new HashMap<>());
        Plague existing = map.get(victim.getUUID());
        // The first infector also keeps the credit, so a later, stronger source can't take over a
        // running plague.
        if (existing != null) {
            // Re-infect: refresh the timeline, keep the existing aura if it is still there.
            existing.spawnTime = level.getGameTime();
            if (existing.aura != null && !existing.aura.isRemoved()) existing.aura.refreshLifetime();
            else existing.aura = PlagueAuraEntity.spawn(level, victim); // a missing/removed aura gets remade
            return;
        }
        PlagueAuraEntity aura = PlagueAuraEntity.spawn(level, victim);
        // spawnTime is this tick, so the first pulse comes PULSE_INTERVAL ticks later.
        map.put(victim.getUUID(), new Plague(sourceId, tickDamage, spreadChance, level.getGameTime(), aura));
    }

    /** Tick the Plague through this dimension. */
    public static void tick(ServerLevel level) {
        Map<UUID, Plague> map = INFECTED.get(level.dimension());
        if (map == null || map.isEmpty()) return;
        long now = level.getGameTime();
        List<Runnable> deferred = new ArrayList<>();
        Iterator<Map.Entry<UUID, Plague>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Plague> e = it.next();
            Plague p = e.getValue();
            Entity en = level.getEntity(e.getKey());
            LivingEntity victim = en instanceof LivingEntity le ? le : null;
            // Example: infected at tick 1000, dropped at 1200; pulses at 1040, 1080, 1120 and
            // 1160, so at most four without a re-infect.
            if (victim == null || !victim.isAlive() || (now - p.spawnTime) >= DURATION_TICKS) {
                // Discarding here keeps the aura from outliving its carrier.
                if (p.aura != null) p.aura.discard();
                it.remove();
                continue;
            }
            // The aura follows its carrier.
            if (p.aura != null) p.aura.setPos(victim.getX(), victim.getY(), victim.getZ());
            // Pulse on every PULSE_INTERVAL boundary after infection, never on the infecting tick itself.
            long elapsed = now - p.spawnTime;
            if (elapsed > 0 && elapsed % PULSE_INTERVAL == 0) {
                pulse(level, victim, p, map, deferred);
            }
        }
        // Runs only after iteration ends, since infectInternal may put into this same map and
        // would break the iterator. New carriers first tick next time.
        for (Runnable r : deferred) r.run();
    }

    /** One pulse: the tick-damage lands, then the spread rolls; a success damages the nearest entity in radius
     *  and queues its infection. Does nothing if the source is no longer a living entity. */
    private static void pulse(ServerLevel level, LivingEntity victim, Plague p, Map<UUID, Plague> map, List<Runnable> deferred) {
        Entity srcEntity = level.getEntity(p.sourceId);
        LivingEntity src = srcEntity instanceof LivingEntity le ? le : null;
        // No living source means no damage and no spread, but the entry keeps its timeline until
        // it lapses.
        if (src == null) return;

        // Generic magic damage, not attributed to the source entity.
        DamageCalc.dealBypassingImmunity(victim, victim.damageSources().magic(), p.tickDamage);

        // nextFloat is in [0, 1), so spreadChance 0.25 passes on roughly one pulse in four.
        if (ThreadLocalRandom.current().nextFloat() >= p.spreadChance) return;

        // Prefer an un-infected neighbour; only reinfect an already-carrying entity when nothing is clean left.
        LivingEntity target = nearest(level, src, victim, map, true);
        if (target == null) target = nearest(level, src, victim, map, false);
        if (target == null) return;

        final LivingEntity spreadTarget = target;
        // The spread target takes one hit at once, then its own pulses after the deferred
        // infection lands.
        DamageCalc.dealBypassingImmunity(spreadTarget, spreadTarget.damageSources().magic(), p.tickDamage);
        // The new carrier inherits this plague's source, damage and chance, not fresh values.
        deferred.add(() -> infectInternal(level, p.sourceId, spreadTarget, p.tickDamage, p.spreadChance));
        spawnTransfer(level, victim, spreadTarget);
    }

    /** Nearest attackable LivingEntity in radius. {@code skipInfected} = only un-infected ones. */
    private static LivingEntity nearest(ServerLevel level, LivingEntity source, LivingEntity victim, Map<UUID, Plague> map, boolean skipInfected) {
        // The box is grown around the hitbox, but the check below measures between positions, so
        // some entities inside the box still fall out.
        AABB box = victim.getBoundingBox().inflate(SPREAD_RADIUS);
        Vec3 vp = victim.position();
        LivingEntity best = null;
        // Starting at radius squared (9.0) with a strict compare means an entity exactly 3 blocks
        // away is never picked.
        double bestD = SPREAD_RADIUS * SPREAD_RADIUS;
        for (LivingEntity c : level.getEntitiesOfClass(LivingEntity.class, box, le -> true)) {
            // The source is never a target, even when it stands right beside the victim.
            if (c == source || c == victim) continue;
            if (skipInfected && map.containsKey(c.getUUID())) continue;
            if (!c.isAlive() || !c.isAttackable()) continue;
            if (Allies.effectSpares(source, c)) continue; // don't spread onto our own side
            double d = c.position().distanceToSqr(vp);
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    /** Visible plague-fog stream from {@code victim} toward {@code target} using {@link ModParticles#PLAGUE_FOG}. */
    private static void spawnTransfer(ServerLevel level, LivingEntity victim, LivingEntity target) {
        // 0.6 of hitbox height; for a 1.8-tall entity that is 1.08 blocks above its position.
        Vec3 from = victim.position().add(0, victim.getBbHeight() * 0.6, 0);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.6, 0);
        // Eight points at t = 0, 1/7 … 1, so both ends get a puff.
        int steps = 7;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            level.sendParticles(ModParticles.PLAGUE_FOG,
                from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t,
                1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /** Full wipe of all carriers. */
    public static void clearAll() { INFECTED.clear(); }
}
