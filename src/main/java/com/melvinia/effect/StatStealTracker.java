package com.melvinia.effect;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.entity.CombatFxEntity;
import com.melvinia.particle.ModParticles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Stat Steal — true transfer. Hitting a mob instantly takes raw points of 6 core stats out of the
 * target and gives them to the attacker (added flat, transient modifiers).
 * Up to 10 stacks, tracked for the attacker (+stolen) and the target (-stolen). Every 2s without a hit
 * each side decays one stack, removing a proportional slice of its stolen stats. Bounded by what the
 * target actually has.
 */
public final class StatStealTracker {

    private StatStealTracker() {}

    private static final int MAX_STACKS = 10;
    private static final int DECAY_INTERVAL = 40; // 2s

    /** Order matches the arrays below. */
    private static final Holder<Attribute>[] ATTRS =
            new Holder[]{Attributes.ATTACK_DAMAGE, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS,
                    Attributes.ATTACK_SPEED, Attributes.MOVEMENT_SPEED, Attributes.SCALE};
    /** Raw points stolen per 1.0 of Stat Steal magnitude. */
    private static final double[] RAW_FACTOR = {1.0, 1.0, 1.0, 0.1, 0.0025, 0.025};
    /** Modifier ids, one per attribute. */
    private static final Identifier[] MOD_ID = {id("attack"), id("armor"), id("toughness"),
            id("attack_speed"), id("speed"), id("scale")};
    /** Debuff modifier ids, one per attribute, kept apart from the buff ids. */
    private static final Identifier[] DEBUFF_MOD_ID = {id("debuff_attack"), id("debuff_armor"), id("debuff_toughness"),
            id("debuff_attack_speed"), id("debuff_speed"), id("debuff_scale")};
    /**
     * Index of SCALE in ATTRS; it must move with ATTRS if the order changes.
     */
    private static final int SCALE_INDEX = 5;
    // Scale cannot be stolen below 0.25 total.
    private static final double SCALE_FLOOR = 0.25;
    private static Identifier id(String s) { return Identifier.fromNamespaceAndPath("melvinia", "statsteal_" + s); }

    private static final class Steal {
        int stacks = 0;
        int ticksSinceHit = 0;
        float magnitude = 0;
        /**
         * Raw points held per attribute, in ATTRS order; modifiers are rebuilt from these totals.
         */
        final double[] pools = new double[ATTRS.length];
    }

    /**
     * Keyed by dimension, then by entity UUID.
     */
    private static final Map<ResourceKey<Level>, Map<UUID, Steal>> BUFFS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<UUID, Steal>> DEBUFFS = new HashMap<>();

    public static void steal(ServerLevel level, LivingEntity attacker, LivingEntity target) {
        AttributeInstance sConv = attacker.getAttribute(ModAttributes.STAT_STEAL);
        float mag = sConv != null ? (float) sConv.getValue() : 0f;
        // A missing attribute or a non-positive magnitude steals nothing and adds no stack.
        if (mag <= 0f) return;

        Steal st = BUFFS.computeIfAbsent(level.dimension(), k -> new HashMap<>())
                .computeIfAbsent(attacker.getUUID(), k -> new Steal());

        Steal tg = DEBUFFS.computeIfAbsent(level.dimension(), k -> new HashMap<>())
                .computeIfAbsent(target.getUUID(), k -> new Steal());

        // Steal up to (mag * rate * 10 stacks - already held). Each stat stays clamped to the target's
        // CURRENT amount, so repeated hits keep taking whatever is left until it bottoms out.
        double stealFraction = 0;
        for (int i = 0; i < ATTRS.length; i++) {
            double raw = mag * RAW_FACTOR[i];
            // Caps the attacker's pool at 10 hits' worth. Example: mag 2 on attack damage gives
            // raw 2.0 and a cap of 20.0, so a pool at 19.0 can take only 1.0 more.
            double maxAdd = MAX_STACKS * mag * RAW_FACTOR[i] - st.pools[i];
            AttributeInstance ti = target.getAttribute(ATTRS[i]);
            double floor = (i == SCALE_INDEX) ? SCALE_FLOOR : 0.0;
            // The current value already includes earlier debuffs, so a target can't be taken below
            // 0, or below 0.25 for scale. A target without the attribute gives nothing.
            double avail = ti != null ? ti.getValue() - floor : 0;
            // Negative room, such as a target already under the floor, clamps to 0.
            double add = Math.max(0, Math.min(raw, Math.min(maxAdd, avail)));
            if (add > 0) {
                st.pools[i] += add;
                tg.pools[i] += add;
                // The sum is only tested against zero; the 1e-9 guards the division.
                stealFraction += add / Math.max(1e-9, raw);
            }
        }

        // Attacker (Buffs)
        st.magnitude = mag;
        // Stacks rise even when nothing was stolen.
        st.stacks = Math.min(st.stacks + 1, MAX_STACKS);
        st.ticksSinceHit = 0; // hit resets the 2s decay
        apply(attacker, st, 1);

        // Target (Debuffs)
        tg.magnitude = mag;
        tg.stacks = Math.min(tg.stacks + 1, MAX_STACKS);
        tg.ticksSinceHit = 0;
        apply(target, tg, -1);

        syncEffect(attacker, st.stacks);

        // Only a successful steal plays the siphon.
        if (stealFraction <= 0) return;
        // Skip the siphon when the two entities overlap.
        if (target.distanceToSqr(attacker) > 0.25) {
            CombatFxEntity.siphon(level, target, attacker);
        }
    }

    /** Shows the stack count on a player's effect icon; non-players are skipped. */
    private static void syncEffect(LivingEntity st, int stacks) {
        if (!(st instanceof Player player)) return;
        if (stacks <= 0) {
            player.removeEffect(ModEffects.STAT_STEAL);
            return;
        }
        // The 42-tick duration outlasts the 40-tick decay step, and each hit or decay step
        // refreshes it. Particles are hidden and the icon is shown.
        player.addEffect(new MobEffectInstance(ModEffects.STAT_STEAL, 42, Math.min(stacks, MAX_STACKS) - 1, false, false, true));
    }

    private static void apply(LivingEntity holder, Steal st, double modifierSign) {
        Identifier[] ids = modifierSign > 0 ? MOD_ID : DEBUFF_MOD_ID;
        for (int i = 0; i < ATTRS.length; i++) {
            AttributeInstance inst = holder.getAttribute(ATTRS[i]);
            if (inst == null) continue;
            // The old modifier is removed first because the same id can't be added twice.
            inst.removeModifier(ids[i]);
            double amt = modifierSign * st.pools[i];
            if (amt != 0) {
                inst.addTransientModifier(new AttributeModifier(ids[i], amt, AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    public static void tick(ServerLevel level) {
        // Restored NBT stacks are applied once the player is present and alive in this level.
        if (!PENDING.isEmpty()) {
            Iterator<Map.Entry<UUID, Steal>> it = PENDING.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                var entity = level.getEntity(entry.getKey());
                if (entity instanceof Player p && p.isAlive()) {
                    BUFFS.computeIfAbsent(level.dimension(), k -> new HashMap<>()).put(entry.getKey(), entry.getValue());
                    apply(p, entry.getValue(), 1);
                    syncEffect(p, entry.getValue().stacks);
                    it.remove();
                }
            }
        }
        decay(level, BUFFS.get(level.dimension()), 1);
        decay(level, DEBUFFS.get(level.dimension()), -1);
    }

    private static void decay(ServerLevel level, Map<UUID, Steal> map, double modifierSign) {
        if (map == null || map.isEmpty()) return;
        Iterator<Map.Entry<UUID, Steal>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Steal st = entry.getValue();

            var entity = level.getEntity(entry.getKey());
            LivingEntity living = entity instanceof LivingEntity le ? le : null;

            if (living != null && living.isAlive()) {
                // Buff sparkles only at full stacks, every 10 ticks.
                if (modifierSign > 0 && st.stacks >= MAX_STACKS && (st.ticksSinceHit % 10 == 0)) {
                    RandomSource rng = level.getRandom();
                    double cx = living.getX() + (rng.nextDouble() - 0.5) * 0.7;
                    double cy = living.getY(0.2 + rng.nextDouble() * 0.6);
                    double cz = living.getZ() + (rng.nextDouble() - 0.5) * 0.7;
                    level.sendParticles(ModParticles.ESSENCE, cx, cy, cz, 0, 0.0, 0.08, 0.0, 1.0);
                }

                st.ticksSinceHit++;
                // Each 40 ticks without a hit drops one stack.
                if (st.ticksSinceHit >= DECAY_INTERVAL) {
                    st.ticksSinceHit = 0;
                    int prev = st.stacks;
                    st.stacks--;
                    if (st.stacks <= 0) {
                        for (int i = 0; i < st.pools.length; i++) st.pools[i] = 0;
                        apply(living, st, modifierSign);
                        if (modifierSign > 0) syncEffect(living, 0);
                        it.remove();
                        continue;
                    }
                    // Scaling by stacks/prev removes equal slices: from 10 stacks, 10→9 keeps 0.9
                    // of the pool and 9→8 keeps 8/9 of that, which is 0.8 of the original.
                    double frac = (double) st.stacks / prev; // shed this stack's proportional slice
                    for (int i = 0; i < st.pools.length; i++) st.pools[i] *= frac;
                    apply(living, st, modifierSign);
                    if (modifierSign > 0) syncEffect(living, st.stacks);
                }
            } else if (living == null) {
                // Not a living entity in this level; it may be a player elsewhere.
                var player = level.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null && player.isAlive()) {
                    // It's valid but in another dimension. Move it.
                    if (player.level() != level) {
                        // The entry moves to the player's current dimension and is decayed by that
                        // level's tick; modifiers stay on the player.
                        var targetMap = (modifierSign > 0 ? BUFFS : DEBUFFS)
                                .computeIfAbsent(player.level().dimension(), k -> new HashMap<>());
                        targetMap.put(entry.getKey(), st);
                        it.remove();
                    }
                } else {
                    // Removed or entity dead. Safely drop so it doesn't leak memory.
                    it.remove();
                }
            } else {
                // Entity is dead. Drop it.
                it.remove();
            }
        }
    }

    public static void clearAll() { 
        BUFFS.clear(); 
        DEBUFFS.clear();
        PENDING.clear();
    }

    // === Attacker bonuses persist through player NBT ===
    private static final String NBT_KEY = "melvinia_stat_steal";
    /**
     * Player UUID to stacks read from NBT, held until tick finds the player.
     */
    private static final Map<UUID, Steal> PENDING = new HashMap<>();

    public static void writeNbt(Player player, CompoundTag tag) {
        if (!(player instanceof ServerPlayer sp)) return;
        // Only the entry in the player's current dimension is saved; no entry or zero stacks
        // writes no key.
        Steal st = BUFFS.get(sp.level().dimension()) == null ? null : BUFFS.get(sp.level().dimension()).get(sp.getUUID());
        if (st == null || st.stacks <= 0) return;
        CompoundTag t = new CompoundTag();
        t.putInt("stacks", st.stacks);
        t.putInt("ticks", st.ticksSinceHit);
        t.putFloat("mag", st.magnitude);
        // Keys p0 to p5 follow ATTRS order, so reordering ATTRS changes what saved pools mean.
        for (int i = 0; i < st.pools.length; i++) t.putDouble("p" + i, st.pools[i]);
        tag.put(NBT_KEY, t);
    }

    public static void readNbt(Player player, CompoundTag tag) {
        if (!(player instanceof ServerPlayer) || !tag.contains(NBT_KEY)) return;
        CompoundTag t = tag.getCompoundOrEmpty(NBT_KEY);
        Steal st = new Steal();
        // Stacks are clamped to MAX_STACKS and missing fields read as 0; pools are restored as
        // saved.
        st.stacks = Math.min(t.getIntOr("stacks", 0), MAX_STACKS);
        st.ticksSinceHit = t.getIntOr("ticks", 0);
        st.magnitude = t.getFloatOr("mag", 0f);
        for (int i = 0; i < st.pools.length; i++) st.pools[i] = t.getDoubleOr("p" + i, 0.0);
        if (st.stacks > 0) PENDING.put(player.getUUID(), st);
    }
}
