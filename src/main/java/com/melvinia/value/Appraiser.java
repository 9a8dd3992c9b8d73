package com.melvinia.value;

import com.melvinia.MelviNia;
import com.melvinia.component.ModComponents;
import com.melvinia.data.ClassManager;
import com.melvinia.data.ClassMappingManager;
import com.melvinia.data.ClassRoller;

import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The appraisal ladder: what one item is worth, from whichever system can
 * say so. First rung that answers wins —
 *
 * <ol>
 *   <li><b>Declaration</b> — a declared Numen value from the class mapping;</li>
 *   <li><b>Gear</b> — gear pricing via {@link GearValue#appraise};</li>
 *   <li><b>Material reconstruction</b> — the unit value from
 *       {@link MaterialReconstruction#unitValue};</li>
 *   <li><b>Value lane</b> — {@link NumenSolver}'s taxed price;</li>
 *   <li><b>No guess</b> — bare {@link OptionalDouble#empty()}; the
 *       caller decides.</li>
 * </ol>
 */
public final class Appraiser {

    private Appraiser() {}

    /**
     * {@link MobValue}'s appraisal scaled by {@link ValueTables#mobScale()}
     * and normalized. No Numen floor is applied.
     */
    public static java.util.OptionalDouble appraiseMob(EntityType<?> type) {
        java.util.OptionalDouble mood = com.melvinia.value.MobValue.appraise(type);
        return mood.isPresent() ? normalize(java.util.OptionalDouble.of(mood.getAsDouble() * com.melvinia.value.ValueTables.mobScale())) : mood;
    }

    /**
     * What one item is worth, walking the full ladder.
     *
     * <p>The {@link MinecraftServer} parameter is unused.
     */
    public static OptionalDouble appraiseItem(ItemStack stack, MinecraftServer server) {
        return appraise(stack).value();
    }

    /**
     * The Numen value of THIS individual item: its appraised value times
     * its {@link #affixMultiplier}, clamped to the floor.
     */
    public static OptionalDouble numen(ItemStack stack) {
        // The server argument is never read, so null is passed.
        OptionalDouble resolved = appraiseItem(stack, null);
        if (resolved.isEmpty()) return OptionalDouble.empty();
        return OptionalDouble.of(floored(resolved.getAsDouble() * affixMultiplier(stack)));
    }

    /**
     * The <i>expected</i> Numen value: appraised value times
     * {@link #expectedMultiplier}, clamped to the floor.
     */
    public static OptionalDouble expectedNumen(ItemStack stack) {
        OptionalDouble resolved = appraiseItem(stack, null);
        if (resolved.isEmpty()) return OptionalDouble.empty();
        return OptionalDouble.of(floored(resolved.getAsDouble() * expectedMultiplier(stack)));
    }

    /**
     * The Numen to SUMMON this item: its unit value times the
     * {@link #expectedMultiplier}. Differs from {@link #expectedNumen}
     * only on the {@link Rung#LANE} rung, where the larger of the
     * solver's full and taxed prices is charged.
     */
    public static OptionalDouble expectedSummonNumen(ItemStack stack) {
        var appraisal = appraise(stack);
        if (appraisal.value().isEmpty()) return OptionalDouble.empty();
        double base = appraisal.value().getAsDouble();
        if (appraisal.rung() == Rung.LANE) {
            NumenSolver.Entry entry = NumenSolver.entryFor(stack.getItem());
            if (entry != null && entry.priced()) {
                // Charging the larger of full and taxed means summoning never costs less than
                // either lane price. Like the LANE rung, these raw prices are not normalized.
                base = Math.max(entry.full(), entry.taxed());
            }
        }
        return OptionalDouble.of(floored(base * expectedMultiplier(stack)));
    }

    /** The rolled ("as is") affix multiplier. */
    public static double affixMultiplier(ItemStack stack) {
        ModComponents.ClassData data = stack.get(ModComponents.CLASS_DATA);
        if (data != null) {
            // Rolled class data wins, so a rolled item is priced on its actual affixes, not the
            // mapping's expectation.
            return rollMultiplier(affixTotal(data));
        }
        // No rolled class data: quote the expected multiplier.
        return expectedMultiplier(stack);
    }

    /** A roll's multiplier from its affix total. */
    public static double rollMultiplier(double affixTotal) {
        // The affix total is in percent, and every 50 adds 1.0 to the multiplier: a total of 25
        // gives 1.5, and -50 gives 0.
        return 1.0 + affixTotal / 50.0;
    }

    /** The Numen floor, from the tuning table. */
    public static double numenFloor() {
        // 1.0 is passed as the fallback for the floor.
        return com.melvinia.value.TuningTable.NUMEN.get("numen_floor", 1.0);
    }

    /** Clamps a value to at least the Numen floor. */
    public static double floored(double resolvedValue) {
        return Math.max(numenFloor(), resolvedValue);
    }

    /**
     * Sum of affix contributions in percent: a positive affix adds its
     * rolled percentage, a negative one its rolled percentage minus 100%.
     */
    public static double affixTotal(ModComponents.ClassData data) {
        double total = 0;
        for (ModComponents.AttributeModifierData mod : data.modifiers()) {
            double pct = mod.rollPercent();
            // A positive roll of 0.3 adds 30, while a negative roll of 0.3 adds (0.3 - 1) * 100 =
            // -70.
            total += mod.isNegative() ? (pct - 1.0) * 100.0 : pct * 100.0;
        }
        return total;
    }

    /**
     * The <i>expected</i> affix multiplier from the item's class mapping,
     * or {@code 1.0} when no mapping applies.
     */
    public static double expectedMultiplier(ItemStack stack) {
        Double mapped = mappingMultiplier(stack);
        if (mapped != null) return mapped;
        return 1.0;
    }

    /**
     * The class-weighted mean expected multiplier of the item's mapping,
     * or null when no mapping carries usable classes.
     */
    private static Double mappingMultiplier(ItemStack stack) {
        var mapping = com.melvinia.data.ClassMappingManager.INSTANCE.getMapping(stack, null);
        if (mapping == null || mapping.classes == null || mapping.classes.isEmpty()) return null;
        // This flag selects whether the weapon or non-weapon positive and negative pools are
        // sized.
        boolean component = com.melvinia.data.ClassRoller.usesWeaponPool(stack, null);
        double weightSum = 0;
        double total = 0;
        for (var entry : mapping.classes) {
            var def = com.melvinia.data.ClassManager.INSTANCE.getClass(entry.classId());
            if (def == null) continue;
            // Unknown classes and classes with non-positive weight add nothing to either sum, so
            // they never dilute the mean.
            double weight = Math.max(0, entry.getWeight());
            if (weight <= 0) continue;
            weightSum += weight;
            total += weight * rollMultiplier(
                    expectedAffixTotal(def, component, mapping.excludeAttributes));
        }
        if (weightSum <= 0) return null;
        // Weights 3 and 1 with multipliers 2.0 and 1.0 give (6 + 1) / 4 = 1.75.
        return total / weightSum;
    }

    /**
     * Expected affix total for one class: the affix-count distribution
     * weighting the expected sum for each count, with negatives subtracted.
     */
    static double expectedAffixTotal(ClassManager.ClassDef def, boolean component,
                                     Set<String> exclude) {
        int pos = poolSize(def.getPositivePool(component), exclude);
        int neg = poolSize(def.getNegativePool(component), exclude);
        if (pos == 0) return 0;   // no positive affixes to roll
        double[] counts = affixCountDistribution(def);
        // The array is at least pos + 1 long, so the clamped index below always fits.
        double[] dist = new double[Math.max(counts.length, pos + 1)];
        for (int c = 0; c < counts.length; c++) {
            // With pos = 2, the probability of rolling 3 or 4 affixes is folded into index 2.
            dist[Math.min(c, pos)] += counts[c];   // counts above the pool size clamp to it
        }
        int declaredMax = def.maxNegativeAffixes != null
                ? def.maxNegativeAffixes : ClassRoller.defaultMaxNegatives();
        double expected = 0;
        // Index 0 (no affixes) adds nothing, so the loop starts at 1.
        for (int c = 1; c < dist.length; c++) {
            if (dist[c] <= 0) continue;
            // Negatives are capped by the declared maximum, by the slot count c and by the size of
            // the negative pool.
            int maxNeg = Math.max(0, Math.min(Math.min(declaredMax, c), neg));
            // Distribution of negative counts: each slot may turn negative
            // while the negative cap has not been reached.
            double[] dp = new double[maxNeg + 1];
            dp[0] = 1;
            // dp[j] is the probability of j negatives after i slots. Once the cap is reached, the
            // remaining slots stay positive. Without a class chance, the default chance may vary
            // with the slot index i.
            for (int i = 0; i < c; i++) {
                double p = def.negativeAffixChance != null
                        ? def.negativeAffixChance : ClassRoller.defaultNegativeChance(i);
                double[] next = new double[maxNeg + 1];
                for (int j = 0; j <= maxNeg; j++) {
                    if (dp[j] == 0) continue;
                    if (j == maxNeg) {
                        next[j] += dp[j];
                    } else {
                        next[j] += dp[j] * (1 - p);
                        next[j + 1] += dp[j] * p;
                    }
                }
                dp = next;
            }
            double expectedNegatives = 0;
            for (int j = 0; j <= maxNeg; j++) expectedNegatives += j * dp[j];
            // Each slot counts 50 unless it turned negative. For c = 3 with 0.5 expected
            // negatives, this adds dist[c] * 125.
            expected += dist[c] * (50.0 * c - 50.0 * expectedNegatives);
        }
        return expected;
    }

    private static int poolSize(List<ClassManager.ClassAttribute> pool, Set<String> exclude) {
        if (pool == null) return 0;
        if (exclude == null || exclude.isEmpty()) return pool.size();
        int n = 0;
        for (ClassManager.ClassAttribute attr : pool) {
            // Exclusions are matched by attribute name.
            if (!exclude.contains(ClassRoller.attributeName(attr))) n++;
        }
        return n;
    }

    /**
     * The affix count distribution — index i is the probability of i
     * rolled affixes. An explicit count range is uniform; otherwise the
     * count weights apply.
     */
    private static double[] affixCountDistribution(ClassManager.ClassDef def) {
        if (def.hasCustomAffixCounts()) {
            int lo = Math.max(0, def.minPositiveAffixes);
            int hi = Math.max(lo, def.maxPositiveAffixes);
            // The array is never empty. Each count from lo to hi gets equal weight: lo = 1 and hi
            // = 3 gives 1/3 at indices 1, 2 and 3.
            double[] dist = new double[Math.max(1, hi + 1)];
            double p = 1.0 / (hi - lo + 1);
            for (int c = lo; c <= hi; c++) dist[c] = p;
            return dist;
        }
        int[] weights = def.hasCustomAffixWeights()
                ? def.affixCountWeights : ClassRoller.defaultAffixCountWeights();
        double total = 0;
        for (int w : weights) if (w > 0) total += w;
        double[] dist = new double[weights.length + 1];
        if (total <= 0) {   // no positive weight — assume one affix
            // With an empty weight array, dist has length 1, so all mass falls on index 0 (zero
            // affixes).
            dist[Math.min(1, dist.length - 1)] = 1.0;
            return dist;
        }
        for (int i = 0; i < weights.length; i++) {
            // weights[i] is the weight for i + 1 affixes, so index 0 stays 0. Weights {3, 1} give
            // {0, 0.75, 0.25}.
            if (weights[i] > 0) dist[i + 1] = weights[i] / total;
        }
        return dist;
    }

    /** Which rung answered. */
    public enum Rung { DECLARED, GEAR, MATERIAL, LANE, REFUSED }

    /** One appraisal: the value (empty on refusal) and the rung that set it. */
    public record Appraisal(Rung rung, OptionalDouble value) {}

    /** The full ladder, one item. */
    public static Appraisal appraise(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return new Appraisal(Rung.REFUSED, OptionalDouble.empty());
        }
        // 1. Declaration.
        java.lang.Double declared = ClassMappingManager.INSTANCE.declaredNumen(stack);
        // A missing, zero or negative declaration falls through to gear pricing.
        if (declared != null && declared > 0) {
            warnIfDeclaredAboveCraftCost(stack, declared);
            return new Appraisal(Rung.DECLARED, normalize(OptionalDouble.of(declared)));
        }
        // 2. Gear pricing.
        OptionalDouble gear = GearValue.appraise(stack);
        if (gear.isPresent()) {
            return new Appraisal(Rung.GEAR, normalize(gear));
        }
        // 3. Material reconstruction.
        java.lang.Double reconstructed = MaterialReconstruction.unitValue(stack);
        if (reconstructed != null) {
            return new Appraisal(Rung.MATERIAL, normalize(OptionalDouble.of(reconstructed)));
        }
        // 4. Value lane — the solver's taxed price, not normalized.
        NumenSolver.Entry lane = NumenSolver.entryFor(stack.getItem());
        if (lane != null && lane.priced()) {
            // This is the only rung returned without normalize, so its scale differs from the
            // other rungs.
            return new Appraisal(Rung.LANE, OptionalDouble.of(lane.taxed()));
        }
        // 5. Nothing speaks.
        return new Appraisal(Rung.REFUSED, OptionalDouble.empty());
    }

    /**
     * Scales a rung's value by {@link ValueTables#normalization()}. The
     * lane rung is not normalized.
     */
    private static OptionalDouble normalize(OptionalDouble value) {
        return value.isPresent()
                ? OptionalDouble.of(value.getAsDouble() * ValueTables.normalization())
                : value;
    }

    /** Declared-above-craft items already warned about. */
    private static final java.util.Set<Item> DECLARED_WARNED =
            ConcurrentHashMap.newKeySet();

    /**
     * Logs once per item when its declared value exceeds its craft cost.
     * A log line, not a throw.
     */
    private static void warnIfDeclaredAboveCraftCost(ItemStack stack, double declared) {
        java.lang.Double craft = GearDeconstruction.value(stack);
        if (craft == null || declared <= craft) return;
        // Set.add returns false once the item is present, so each item logs at most once, even
        // across threads.
        if (DECLARED_WARNED.add(stack.getItem())) {
            MelviNia.LOGGER.warn(
                    "[numen] {} has a value of {} Numen but can be crafted for {}; summoning its parts, " +
                            "crafting it and draining it gains Numen",
                    stack.getItem(), declared, craft);
        }
    }
}
