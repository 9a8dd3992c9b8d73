package com.melvinia.rift;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

import org.jetbrains.annotations.Nullable;

/**
 * Boss pools for the Rift's two-tier boss system.
 *
 * <p><b>Tier 1 — Minibosses:</b> level bands, each with a spawn count and a pool
 * of entries to pick from.
 *
 * <p><b>Tier 2 — Final Boss:</b> one definition per level range, with stat
 * multipliers, display colors, an optional on-hit effect and an optional mount
 * with its own stat multipliers.
 */
public final class RiftBossPool {

    private RiftBossPool() {}

    // -- Boss Definition --

    /** Full define with all optional modifiers. */
    public static final class FinalBossDef {
        public final int levelMin;
        public final int levelMax;
        public final EntityType<?> type;
        public final String name;
        // Boss stat multipliers
        private double hpMult = 1.0;
        private double dmgMult = 1.0;
        private double speedMult = 1.0;
        private double knockbackRes = 0.0;
        private double armorBonus = 0.0;
        private double sizeScale = 2.0;
        private net.minecraft.ChatFormatting nameColor = net.minecraft.ChatFormatting.RED;
        private net.minecraft.world.BossEvent.BossBarColor barColor = net.minecraft.world.BossEvent.BossBarColor.PURPLE;
        // On-hit effect (null = no effect)
        private @Nullable Holder<MobEffect> hitEffect = null;
        private int hitEffectDuration = 0;
        private int hitEffectAmplifier = 0;
        private int bowPowerLevel = 0;
        // Mount fields — null means this boss has no mount
        private @Nullable EntityType<?> mountType = null;
        private double mountHpMult = 1.0;
        private double mountDmgMult = 1.0;
        private double mountSpeedMult = 1.0;
        private double mountKbRes = 0.0;
        private double mountArmorBonus = 0.0;
        private double mountSizeScale = 2.0;

        FinalBossDef(int levelMin, int levelMax, EntityType<?> type, String name) {
            this.levelMin = levelMin;
            this.levelMax = levelMax;
            this.type = type;
            this.name = name;
        }

        public FinalBossDef hp(double m) { hpMult = m; return this; }
        public FinalBossDef dmg(double m) { dmgMult = m; return this; }
        public FinalBossDef speed(double m) { speedMult = m; return this; }
        public FinalBossDef kb(double r) { knockbackRes = r; return this; }
        public FinalBossDef armor(double b) { armorBonus = b; return this; }
        public FinalBossDef size(double s) { sizeScale = s; return this; }
        public FinalBossDef color(net.minecraft.ChatFormatting c) { nameColor = c; return this; }
        public FinalBossDef bar(net.minecraft.world.BossEvent.BossBarColor c) { barColor = c; return this; }
        /**
         * Setters mutate this instance and return it for chaining, so a definition stays
         * changeable after construction.
         */
        public FinalBossDef onHit(Holder<MobEffect> eff, int dur, int amp) {
            hitEffect = eff; hitEffectDuration = dur; hitEffectAmplifier = amp; return this;
        }
        /** Set a custom bow power level. */
        public FinalBossDef bowPower(int level) { bowPowerLevel = level; return this; }
        // Mount builder methods
        public FinalBossDef mount(EntityType<?> type) { mountType = type; return this; }
        public FinalBossDef mountHp(double m) { mountHpMult = m; return this; }
        public FinalBossDef mountDmg(double m) { mountDmgMult = m; return this; }
        public FinalBossDef mountSpeed(double m) { mountSpeedMult = m; return this; }
        public FinalBossDef mountKb(double r) { mountKbRes = r; return this; }
        public FinalBossDef mountArmor(double b) { mountArmorBonus = b; return this; }
        public FinalBossDef mountSize(double s) { mountSizeScale = s; return this; }

        // Accessor methods
        public double hpMult() { return hpMult; }
        public double dmgMult() { return dmgMult; }
        public double speedMult() { return speedMult; }
        public double knockbackRes() { return knockbackRes; }
        public double armorBonus() { return armorBonus; }
        public double sizeScale() { return sizeScale; }
        public net.minecraft.ChatFormatting nameColor() { return nameColor; }
        public net.minecraft.world.BossEvent.BossBarColor barColor() { return barColor; }
        public @Nullable Holder<MobEffect> hitEffect() { return hitEffect; }
        public int hitEffectDuration() { return hitEffectDuration; }
        public int hitEffectAmplifier() { return hitEffectAmplifier; }
        public int bowPowerLevel() { return bowPowerLevel; }
        public boolean hasMount() { return mountType != null; }
        public @Nullable EntityType<?> mountType() { return mountType; }
        public double mountHpMult() { return mountHpMult; }
        public double mountDmgMult() { return mountDmgMult; }
        public double mountSpeedMult() { return mountSpeedMult; }
        public double mountKbRes() { return mountKbRes; }
        public double mountArmorBonus() { return mountArmorBonus; }
        public double mountSizeScale() { return mountSizeScale; }
    }

    private static FinalBossDef boss(int levelMin, int levelMax, EntityType<?> type, String name) {
        return new FinalBossDef(levelMin, levelMax, type, name);
    }

    // -- Final Boss Pool ----------------------------------------------------

    /** Installed final-boss pool, sorted by minimum level. */
    private static volatile List<FinalBossDef> finalBosses = List.of();

    /** Installs the final-boss pool, sorted by minimum level. */
    static void installFinal(List<FinalBossDef> defs) {
        List<FinalBossDef> sorted = new ArrayList<>(defs);
        // List.sort is stable. Overlapping bands therefore resolve to the lowest levelMin, and
        // input order breaks ties.
        sorted.sort(java.util.Comparator.comparingInt(d -> d.levelMin));
        // copyOf makes the installed list unmodifiable and throws on null elements.
        finalBosses = List.copyOf(sorted);
    }

    /**
     * Returned for any level outside every band, whatever its own 1..178 range says. It uses
     * double health, size 1.5, and defaults for the rest.
     */
    private static final FinalBossDef FALLBACK =
            boss(1, 178, EntityTypes.ZOMBIE, "Rift Guardian")
                    .hp(2.0).size(1.5);

    /** Final boss for the given challenge level. Falls back to a guardian when not in any band. */
    public static FinalBossDef getFinalBoss(int level) {
        for (FinalBossDef d : finalBosses) {
            if (level >= d.levelMin && level <= d.levelMax) return d;
        }
        return FALLBACK;
    }

    // -- Miniboss Pool ---------------------------------------------------

    /** A single miniboss entry in a band's pool. */
    public record WaveBossEntry(
            EntityType<?> entityType,
            String name,
            int minLevel) {}

    /** Miniboss definition for a single level band. */
    public record MinibossBand(
            int levelMin,
            int levelMax,
            int count,
            List<WaveBossEntry> pool) {}

    /** Installed miniboss bands, sorted by minimum level. */
    private static volatile List<MinibossBand> minibosses = List.of();

    /** Installs the miniboss bands, sorted by minimum level. */
    static void installMinibosses(List<MinibossBand> bands) {
        List<MinibossBand> sorted = new ArrayList<>(bands);
        sorted.sort(java.util.Comparator.comparingInt(MinibossBand::levelMin));
        minibosses = List.copyOf(sorted);
    }

    /** Level where miniboss system first activates: lowest start of a band with a positive count, or 150. */
    public static int waveBossStartLevel() {
        int min = Integer.MAX_VALUE;
        for (MinibossBand b : minibosses) {
            if (b.count() > 0) min = Math.min(min, b.levelMin());
        }
        // Bands with a count of zero or less are ignored. If no band has a positive count, the
        // start level is 150.
        return min == Integer.MAX_VALUE ? 150 : min;
    }

    /** Find the miniboss band for the given level. Returns null if no bosses at this level. */
    private static MinibossBand bandFor(int level) {
        for (MinibossBand b : minibosses) {
            // First match in sorted order wins for overlapping bands. Levels in gaps between bands
            // get no minibosses.
            if (level >= b.levelMin() && level <= b.levelMax()) return b;
        }
        return null;
    }

    /** Number of miniboss to spawn at the given level. */
    public static int getWaveBossCount(int level) {
        MinibossBand b = bandFor(level);
        // Clamps a negative configured count to zero.
        return b == null ? 0 : Math.max(0, b.count());
    }

    /**
     * Calculate stat multipliers for a miniboss from the ratio of value to
     * reference, expressed in units of {@link RiftConstants#waveBossStatUnit()}.
     * Returns {@link RiftAmplifier.Amplification#NONE} unless both are positive.
     */
    public static RiftAmplifier.Amplification calculateWaveBossStats(int value, int reference) {
        if (reference > 0 && value > 0) {
            // Example: value 300 and reference 100 give a ratio of 3. With a unit of 0.5 that is 6
            // units, so hp = 1 + 6 × hpPerUnit.
            double units = (double) value / reference / RiftConstants.waveBossStatUnit();
            double hpMult = 1.0 + units * RiftConstants.waveBossHpPerUnit();
            double dmgMult = 1.0 + units * RiftConstants.waveBossDmgPerUnit();
            // The floor of 1.0 keeps minibosses from ever dropping below base stats, even with
            // negative per-unit values.
            return new RiftAmplifier.Amplification(Math.max(1.0, hpMult), Math.max(1.0, dmgMult));
        }
        return RiftAmplifier.Amplification.NONE;
    }

    /**
     * Select miniboss mobs for a challenge. Returns a shuffled list of boss
     * entries from the pool. If count exceeds pool size, entries repeat.
     */
    public static List<WaveBossEntry> selectWaveBosses(int count, int level) {
        if (count <= 0) return List.of();
        MinibossBand b = bandFor(level);
        // An unknown level or an empty pool yields no minibosses, regardless of count.
        if (b == null || b.pool().isEmpty()) return List.of();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        List<WaveBossEntry> shuffled = new ArrayList<>(b.pool());
        Collections.shuffle(shuffled, rng);
        List<WaveBossEntry> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Cycles through the shuffled order. A pool of 3 and count 7 gives A B C A B C A. A
            // count no larger than the pool yields distinct entries.
            result.add(shuffled.get(i % shuffled.size()));
        }
        return List.copyOf(result);
    }
}
