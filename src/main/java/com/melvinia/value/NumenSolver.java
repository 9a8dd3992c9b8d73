/*
 * Assigns a numeric price to every registered item, or refuses it with a reason, and keeps the
 * result as one shared ledger. entryFor calls solve lazily when there is no ledger, or when the
 * recipe set (compared by identity) or the material registry version has changed. solve runs up to
 * 16 passes of solveOnce. Each pass seeds a basis, then repeats rounds that price unpriced items
 * downward from a producing recipe or upward as the residual of a consumer recipe. A dependency
 * map built during a pass lets solve promote upward-priced items that an independent recipe can
 * also make, so later passes price them downward instead.
 */
package com.melvinia.value;

import com.melvinia.data.ClassMappingManager;
import com.melvinia.util.KnownRecipes;
import com.melvinia.util.RecipeView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** The Numen solver: anchors, Gear and Materials form the basis; recipes then
 *  derive the rest downward (sum of parts over output count) and upward
 *  (residual share of a priced consumer recipe), round by round until
 *  nothing new is priced. Whatever stays unpriced is refused with a reason. */
public final class NumenSolver {

    /**
     * Caps the derivation rounds of one pass; the counter starts at 3 because rounds 0 to 2 belong
     * to the basis, so at most 509 derivation rounds run.
     */
    private static final int MAX_ROUNDS = 512;

    /** How an entry was priced. */
    public enum Status { ANCHOR, GEAR, MATERIAL, DERIVED, REFUSED }

    /**
     * @param taxed      price including the dead-end tax, used for derivation
     * @param full       the same price without the tax
     * @param rank       derivation depth; anchors 0, gear 1, materials 2
     * @param round      the round in which the entry was settled
     * @param demand     whether the entry may price its inputs upward as a
     *                   consumer recipe's output
     * @param route      how the price was formed
     * @param reason     why no price exists, for refused entries
     * @param blockers   unpriceable inputs that kept a refused entry unpriced
     * @param families   groups the price draws its basis from
     */
    public record Entry(Status status, double taxed, double full, int rank, int round, boolean demand, String route,
                        @Nullable String reason, List<String> blockers, Set<String> families) {
        /**
         * Every status except REFUSED counts as priced, so cheapestKnown and tryUp skip refused
         * entries just as they skip missing ones.
         */
        public boolean priced() {
            return status != Status.REFUSED;
        }

        @Nullable
        public String reason() {
            // Null for every priced entry; only refused entries carry a reason.
            return reason;
        }
    }

    /**
     * Holds the frozen entry map of the final pass, the round at which that pass stopped, the
     * total time across all passes, and the 1-based number of the last pass.
     */
    public record Ledger(Map<Item, Entry> entries, int rounds, long elapsedMs, int passes,
                         Supplier<List<String>> mintSource) {
        /** Value-creating recipes, computed only when asked for. */
        public List<String> mints() {
            // The supplier is called on every invocation, so each call re-scans the recipes
            // against the frozen entries.
            return mintSource.get();
        }
    }

    /**
     * Volatile so that threads reading outside the lock in entryFor see the most recently
     * published ledger.
     */
    private static volatile Ledger last;
    /** The recipe set the ledger was solved for, compared by identity so a
     *  recipe reload is noticed. */
    private static volatile Object solvedRecipes;
    /**
     * Starts at -1; the first call solves anyway because last is still null.
     */
    private static volatile int solvedMaterialVersion = -1;

    private NumenSolver() {
    }

    /** Multiplier for recipes that are neither denominations nor in the gear lane. */
    public static double deadEndTax() {
        // Read from the tuning table on every call, with 0.5 passed as the fallback, so a changed
        // tuning value takes effect at the next derivation.
        return TuningTable.NUMEN.get("dead_end_tax", 0.5);
    }

    @Nullable
    public static Ledger last() {
        return last;
    }

    /**
     * Clearing the ledger alone is enough to make the next entryFor solve again; the recorded
     * recipe set and material version are left as they are.
     */
    public static void invalidate() {
        last = null;
    }

    /** The ledger for one item — solved on demand, once per recipe set. */
    @Nullable
    public static Entry entryFor(Item item) {
        // Without a world there are no recipes to solve against, so no ledger is built and null is
        // returned.
        Level level = GearDeconstruction.world();
        if (level == null) {
            return null;
        }
        Ledger current = last;
        // Unlocked check first, repeated under the class lock so that only one thread re-solves
        // when several notice at once that the ledger is stale.
        if (current == null || solvedRecipes != KnownRecipes.of(level) || solvedMaterialVersion != MaterialRegistry.version()) {
            synchronized (NumenSolver.class) {
                if (last == null || solvedRecipes != KnownRecipes.of(level) || solvedMaterialVersion != MaterialRegistry.version()) {
                    solve(level);
                }
            }
        }
        // Re-read after a possible solve, because solve replaces the ledger rather than updating
        // the local copy.
        current = last;
        return current == null ? null : current.entries().get(item);
    }

    public static Ledger solve(Level level) {
        // The version is captured before solving, so a material change made while solving leaves
        // the recorded version stale and forces another solve on the next lookup.
        int materialsAt = MaterialRegistry.version();
        long startedAt = System.currentTimeMillis();
        Set<Item> promoted = new HashSet<>();
        Ledger out = null;
        // At most 16 passes run; promoted only grows, and the loop stops early on the first pass
        // that promotes nothing.
        for (int pass = 0; pass < 16; pass++) {
            // A fresh dependency map for each pass; solveOnce fills it, and the promotion check
            // below reads it.
            Map<Item, Set<Item>> deps = new HashMap<>();
            out = solveOnce(level, promoted, pass + 1, deps);
            // Demand-priced items that some independent recipe (one not
            // depending on the item itself) can also price are promoted:
            // the next pass no longer prices them upward.
            RegistryAccess cAccess = level.registryAccess();
            // Denominations are recomputed from the current recipe set, so recipes that convert
            // between denominations never count as independent producers.
            Set<Recipe<?>> cDenoms = LaneValue.denominationSnapshot(KnownRecipes.of(level));
            List<Item> promote = new ArrayList<>();
            for (Map.Entry<Item, Entry> entry : out.entries().entrySet()) {
                // Only upward-priced entries are DERIVED with demand set, so this selects items
                // priced as residuals that have not yet been promoted.
                if (entry.getValue().status() == Status.DERIVED && entry.getValue().demand()
                        && !promoted.contains(entry.getKey())
                        && hasIndependentProducer(entry.getKey(), out.entries(), deps, cDenoms, cAccess)) {
                    promote.add(entry.getKey());
                }
            }
            if (promote.isEmpty()) {
                break;
            }
            promoted.addAll(promote);
        }
        if (out != null) {
            // Rebuilt so that elapsedMs covers every pass, not only the last solveOnce call.
            out = new Ledger(out.entries(), out.rounds(), System.currentTimeMillis() - startedAt, out.passes(), out.mintSource());
        }
        // The ledger is published before the recipe set and version are recorded.
        last = out;
        solvedRecipes = KnownRecipes.of(level);
        solvedMaterialVersion = materialsAt;
        return out;
    }

    /** Does a non-denomination producing recipe price completely from known
     *  entries without any input that is, or depends on, the item itself? */
    private static boolean hasIndependentProducer(Item item, Map<Item, Entry> entries, Map<Item, Set<Item>> deps,
                                                  Set<Recipe<?>> denominations, RegistryAccess access) {
        // A recipe qualifies only when it is not a denomination, really yields this item, has
        // every non-empty ingredient priced, prices at least one ingredient, and uses no input
        // that is this item or depends on it.
        for (Recipe<?> recipe : GearDeconstruction.producerRecipes(item)) {
            if (denominations.contains(recipe)) {
                continue;
            }
            ItemStack result = RecipeView.result(recipe, access);
            if (result == null || result.isEmpty() || result.getItem() != item) {
                continue;
            }
            List<Ingredient> ings = GearDeconstruction.recipeIngredients(recipe);
            if (ings == null || ings.isEmpty()) {
                continue;
            }
            boolean complete = true;
            boolean priced = false;
            boolean touches = false;
            for (Ingredient ing : ings) {
                if (ing == null || ing.isEmpty()) {
                    continue;
                }
                // Only the cheapest priced alternative of each ingredient is checked; a dearer
                // alternative that avoids the item is not considered.
                Known k = cheapestKnown(ing, entries);
                if (k == null) {
                    complete = false;
                    break;
                }
                priced = true;
                Set<Item> d = deps.get(k.item());
                // Upward-priced items list themselves in their own dependencies, so any input
                // priced through this item's residual shows up here.
                if (k.item() == item || (d != null && d.contains(item))) {
                    touches = true;
                    break;
                }
            }
            if (complete && priced && !touches) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prices are never revised once set: each item keeps the first entry it receives, and later
     * rounds only fill gaps.
     */
    private static Ledger solveOnce(Level level, Set<Item> promoted, int pass, Map<Item, Set<Item>> deps) {
        long startedAt = System.currentTimeMillis();
        RegistryAccess access = level.registryAccess();
        // The gear lane and the denominations decide which downward recipes escape the dead-end
        // tax.
        Set<Item> gearLane = LaneValue.gearLaneSnapshot(KnownRecipes.of(level));
        Set<Recipe<?>> denominations = LaneValue.denominationSnapshot(KnownRecipes.of(level));
        List<Item> items = new ArrayList<>();
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            Item item = BuiltInRegistries.ITEM.getValue(id);
            if (item != Items.AIR) {
                items.add(item);
            }
        }
        // Sorting by registry id makes every run visit the items, and so build the entries and
        // blockers, in the same order.
        items.sort(Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item).toString()));

        Map<Item, Entry> entries = new LinkedHashMap<>();

        // Basis floor: anchors, Gear, Materials.
        for (Item item : items) {
            ItemStack stack = new ItemStack(item);
            // The same multiplier is applied to each of the three basis prices below.
            double shareAdjust = Appraiser.expectedMultiplier(stack);

            // Operator-declared numen anchors the item.
            Double anchor = ClassMappingManager.INSTANCE.declaredNumen(stack);
            // A declared anchor takes precedence over a gear appraisal, which in turn takes
            // precedence over a material share; zero or negative declarations are ignored.
            if (anchor != null && anchor > 0.0) {
                double price = anchor * shareAdjust;
                entries.put(item, new Entry(Status.ANCHOR, price, price, 0, 0, true, "declared", null, List.of(), Set.of()));
                continue;
            }

            OptionalDouble gearPrice = GearValue.appraise(stack);
            if (gearPrice.isPresent()) {
                double price = gearPrice.getAsDouble() * shareAdjust;
                GearDeconstruction.Composition comp = GearDeconstruction.composition(stack);
                Map<String, ?> seen = comp == null ? null : comp.seen();
                // The groups named in the gear composition become the families this price draws
                // its basis from.
                Set<String> groups = seen == null ? Set.of() : Set.copyOf(seen.keySet());
                entries.put(item, new Entry(Status.GEAR, price, price, 1, 1, true,
                        "gear formula", null, List.of(), groups));
                continue;
            }

            if (MaterialRegistry.isMaterial(stack)) {
                Double materialPrice = MaterialReconstruction.unitValue(stack);
                // A material without a unit value stays unpriced here and is left for the rounds
                // to derive or refuse.
                if (materialPrice != null) {
                    double price = materialPrice * shareAdjust;
                    MaterialRegistry.Material m = MaterialRegistry.of(stack);
                    entries.put(item, new Entry(Status.MATERIAL, price, price, 2, 2, true,
                            "material share", null, List.of(), m == null ? Set.of() : Set.of(m.name())));
                }
            }
        }

        // Each round tries downward pricing first; upward pricing only for
        // items that are not promoted. Discoveries land together at the end
        // of the round.
        int round;
        for (round = 3; round < MAX_ROUNDS; round++) {
            // Collecting finds separately means items priced in this round cannot price others
            // until the next round, so the result does not depend on item order within a round.
            Map<Item, Entry> discoveries = new LinkedHashMap<>();
            Map<Item, Set<Item>> discoveredDeps = new HashMap<>();
            for (Item item : items) {
                if (entries.containsKey(item)) {
                    continue;
                }
                Result down = tryDown(item, entries, deps, gearLane, denominations, access, round);
                if (down != null) {
                    discoveries.put(item, down.entry());
                    discoveredDeps.put(item, down.deps());
                    continue;
                }
                // Promoted items are only ever priced downward, and wait until a producing recipe
                // becomes complete.
                if (promoted.contains(item)) {
                    continue;
                }
                Result up = tryUp(item, entries, deps, denominations, access, round);
                if (up != null) {
                    discoveries.put(item, up.entry());
                    discoveredDeps.put(item, up.deps());
                }
            }
            // A round that finds nothing means no later round could either, since entries have not
            // changed.
            if (discoveries.isEmpty()) {
                break;
            }
            entries.putAll(discoveries);
            // Dependencies are merged together with the entries, so the next round sees the
            // dependency sets of everything just priced.
            deps.putAll(discoveredDeps);
        }

        // Everything still unpriced is refused, with the reason and the
        // first few unpriceable inputs.
        for (Item item : items) {
            if (entries.containsKey(item)) {
                continue;
            }
            LinkedHashSet<String> blockers = new LinkedHashSet<>();
            boolean produced = false;
            // Every producing recipe is inspected, not only the cheapest one, to collect the
            // inputs that kept any of them incomplete.
            for (Recipe<?> recipe : GearDeconstruction.producerRecipes(item)) {
                ItemStack result = RecipeView.result(recipe, access);
                if (result == null || result.isEmpty() || result.getItem() != item) {
                    continue;
                }
                produced = true;
                for (Ingredient ing : GearDeconstruction.recipeIngredients(recipe)) {
                    if (ing == null || ing.isEmpty() || cheapestKnown(ing, entries) != null) {
                        continue;
                    }
                    // At most six blockers are kept, each named after the first listed option of
                    // the unpriced ingredient.
                    if (blockers.size() < 6) {
                        ItemStack[] opt = RecipeView.items(ing);
                        if (opt.length > 0) {
                            blockers.add(name(opt[0].getItem()));
                        }
                    }
                }
            }
            // A recipe that actually yields the item decides between the two reasons, even if it
            // has no unpriced inputs to list.
            String reason = produced
                    ? "every producing recipe has an unpriceable input"
                    : "nothing priceable makes it, and nothing demand-priced wants it";
            // Refused entries carry NaN prices and rank -1, and record the round at which
            // derivation stopped.
            entries.put(item, new Entry(Status.REFUSED, Double.NaN, Double.NaN, -1, round, false, "",
                    reason, List.copyOf(blockers), Set.of()));
        }

        long elapsed = System.currentTimeMillis() - startedAt;
        // Frozen once, so the lazily computed mint list reads exactly the
        // numbers of this ledger.
        Map<Item, Entry> snapshot = Map.copyOf(entries);
        return new Ledger(snapshot, round, elapsed, pass,
                () -> valueCreatingRecipes(snapshot, access, denominations));
    }

    /**
     * Pairs a new entry with the items its price depends on, to be stored in deps.
     */
    private record Result(Entry entry, Set<Item> deps) {
    }

    /** Downward: the cheapest complete producing recipe sets this item's
     *  price, as the sum of its parts over the output count. */
    @Nullable
    private static Result tryDown(Item item, Map<Item, Entry> entries, Map<Item, Set<Item>> deps,
                                  Set<Item> gearLane, Set<Recipe<?>> denominations, RegistryAccess access, int round) {
        // best stays null until a complete recipe is found, and sawRecipe is set in the same step,
        // so the unboxing at the contradiction check never sees null.
        Double best = null;
        double bestFull = 0.0;
        int bestRank = 0;
        String bestNote = null;
        Set<Item> bestDeps = null;
        Set<String> bestGroups = null;
        boolean sawRecipe = false;
        for (Recipe<?> recipe : GearDeconstruction.producerRecipes(item)) {
            ItemStack result = RecipeView.result(recipe, access);
            // Recipes that list this item as a producer but yield something else, or nothing, are
            // skipped.
            if (result == null || result.isEmpty() || result.getItem() != item) {
                continue;
            }
            List<Ingredient> ings = GearDeconstruction.recipeIngredients(recipe);
            if (ings == null || ings.isEmpty()) {
                continue;
            }
            double sum = 0.0;
            double fullSum = 0.0;
            int rank = 0;
            boolean complete = true;
            boolean priced = false;
            StringBuilder parts = new StringBuilder();
            Set<Item> mergedDeps = new HashSet<>();
            Set<String> groups = new HashSet<>();
            for (Ingredient ing : ings) {
                if (ing == null || ing.isEmpty()) {
                    continue;
                }
                // One ingredient with no priced alternative makes the whole recipe incomplete, and
                // the remaining ingredients are not examined.
                Known k = cheapestKnown(ing, entries);
                if (k == null) {
                    complete = false;
                    break;
                }
                sum += k.taxed;
                fullSum += k.full;
                // Rank is the deepest input rank; one is added when the recipe wins, so the result
                // sits one level above its deepest part.
                rank = Math.max(rank, k.rank);
                priced = true;
                Set<Item> d = deps.get(k.item);
                if (d != null) {
                    mergedDeps.addAll(d);
                }
                Entry partEntry = entries.get(k.item);
                if (partEntry != null) {
                    groups.addAll(partEntry.families());
                }
                // Parts stop being appended once the note reaches 150 characters, though the last
                // appended part may push it past that.
                if (parts.length() < 150) {
                    if (!parts.isEmpty()) {
                        parts.append(" + ");
                    }
                    parts.append(shortName(k.id)).append(' ').append(two(k.taxed));
                }
            }
            if (!complete || !priced) {
                continue;
            }
            sawRecipe = true;
            // Keeps the divisor at least 1.
            int count = Math.max(1, result.getCount());
            boolean denomination = denominations.contains(recipe);
            boolean gearIntegration = gearLane.contains(item);
            // Example: parts taxed at 2.0 and 3.0 with four outputs and a tax of 0.5 give 5.0 / 4
            // x 0.5 = 0.625, while the full price is 1.25; denomination and gear-lane recipes use
            // a factor of 1.0.
            double divided = sum / count * ((denomination || gearIntegration) ? 1.0 : deadEndTax());
            double dividedFull = fullSum / count;
            // Strictly cheaper recipes win, so the first recipe seen among equals is kept, and a
            // NaN result never replaces an earlier one.
            if (best != null && !(divided < best)) {
                continue;
            }
            best = divided;
            bestFull = dividedFull;
            bestRank = rank + 1;
            bestDeps = mergedDeps;
            bestGroups = groups;
            // Where the number came from.
            bestNote = "parts[" + parts + "] = " + two(sum) + " /" + count
                    + (denomination ? ", denomination (lossless)" : gearIntegration ? ", gear lane (untaxed)" : " x" + deadEndTax() + " (dead end)")
                    + " -> " + two(divided);
        }
        if (!sawRecipe) {
            return null;
        }
        // Zero, negative and NaN results all fail this test; the returned refusal is stored like a
        // discovery, so the item settles as refused and is not tried again.
        if (!(best > 0.0)) {
            // A complete recipe pricing to nothing is a contradiction, not a price.
            return new Result(new Entry(Status.REFUSED, Double.NaN, Double.NaN, -1, round, false, "",
                    "cheapest producing recipe priced to " + best + ", a contradiction", List.of(), Set.of()), Set.of());
        }
        // Downward entries are not demand-priced, so they can never serve as outputs for upward
        // pricing.
        return new Result(new Entry(Status.DERIVED, best, bestFull, bestRank, round,
                false, bestNote, null, List.of(), bestGroups == null ? Set.of() : Set.copyOf(bestGroups)), bestDeps == null ? Set.of() : bestDeps);
    }

    /** Upward: residual share of a consumer recipe whose output is
     *  demand-priced — the output's value minus the other ingredients, over
     *  the number of ingredients this item fills. Only positive residuals
     *  price, and the highest one wins. */
    @Nullable
    private static Result tryUp(Item item, Map<Item, Entry> entries, Map<Item, Set<Item>> deps,
                                Set<Recipe<?>> denominations, RegistryAccess access, int round) {
        Double best = null;
        double bestFull = 0.0;
        int bestRank = 0;
        String bestNote = null;
        Set<Item> bestDeps = null;
        Set<String> bestGroups = null;
        // A single-item stack of this item, tested against each ingredient to count the slots it
        // can fill.
        ItemStack self = new ItemStack(item);
        for (Recipe<?> recipe : GearDeconstruction.consumerRecipes(item)) {
            ItemStack result = RecipeView.result(recipe, access);
            // Recipes that give back the item itself are skipped, so an item cannot price itself.
            if (result == null || result.isEmpty() || result.getItem() == item) {
                continue;
            }
            Entry resultEntry = entries.get(result.getItem());
            // The output must already be priced and demand-priced: anchors, gear, materials or
            // another upward entry.
            if (resultEntry == null || !resultEntry.priced() || !resultEntry.demand()) {
                continue;
            }
            List<Ingredient> ings = GearDeconstruction.recipeIngredients(recipe);
            if (ings == null || ings.isEmpty()) {
                continue;
            }
            double othersSum = 0.0;
            int matched = 0;
            double othersFull = 0.0;
            // Rank starts from the output's rank, because the share depends on the output's price.
            int rank = resultEntry.rank();
            boolean complete = true;
            StringBuilder others = new StringBuilder();
            Set<Item> mergedDeps = new HashSet<>();
            Set<String> groups = new HashSet<>(resultEntry.families());
            // The output's dependencies are inherited, so anything that depends on the output also
            // counts as depending on this item.
            Set<Item> outputDeps = deps.get(result.getItem());
            if (outputDeps != null) {
                mergedDeps.addAll(outputDeps);
            }
            for (Ingredient ing : ings) {
                if (ing == null || ing.isEmpty()) {
                    continue;
                }
                // Any slot this item can fill counts as its own, even if a cheaper priced
                // alternative could fill that slot.
                if (ing.test(self)) {
                    matched++;
                    continue;
                }
                Known k = cheapestKnown(ing, entries);
                if (k == null) {
                    complete = false;
                    break;
                }
                othersSum += k.taxed;
                othersFull += k.full;
                rank = Math.max(rank, k.rank);
                Set<Item> d = deps.get(k.item);
                if (d != null) {
                    mergedDeps.addAll(d);
                }
                Entry partEntry = entries.get(k.item);
                if (partEntry != null) {
                    groups.addAll(partEntry.families());
                }
                if (others.length() < 150) {
                    if (!others.isEmpty()) {
                        others.append(" + ");
                    }
                    others.append(shortName(k.id)).append(' ').append(two(k.taxed));
                }
            }
            if (!complete || matched == 0) {
                continue;
            }
            // Example: an output taxed at 10.0 with a count of 2, other inputs of 3.0 and 3.0, and
            // two matched slots give (20.0 - 6.0) / 2 = 7.0.
            double share = (resultEntry.taxed() * result.getCount() - othersSum) / matched;
            double shareFull = (resultEntry.full() * result.getCount() - othersFull) / matched;
            // Only positive shares count, and a later recipe replaces the current best only when
            // strictly higher; a NaN share is rejected.
            if (!(share > 0.0) || (best != null && !(share > best))) {
                continue;
            }
            best = share;
            bestFull = shareFull;
            bestRank = rank + 1;
            bestDeps = mergedDeps;
            bestGroups = groups;
            bestNote = "residual: " + shortName(name(result.getItem())) + " " + two(resultEntry.taxed())
                    + " x" + result.getCount() + (others.isEmpty() ? "" : " [" + others + "]") + " /" + matched + " -> " + two(share);
        }
        if (best == null) {
            return null;
        }
        // The item joins its own dependencies, so recipes that reach it are
        // recognised as dependent later.
        Set<Item> entryDeps = new HashSet<>();
        if (bestDeps != null) {
            entryDeps.addAll(bestDeps);
        }
        // Adding the item itself is what hasIndependentProducer checks to spot producers whose
        // inputs come back to this item.
        entryDeps.add(item);
        return new Result(new Entry(Status.DERIVED, best, bestFull, bestRank, round, true, bestNote, null, List.of(),
                bestGroups == null ? Set.of() : Set.copyOf(bestGroups)), entryDeps);
    }

    /**
     * The chosen alternative of an ingredient: its taxed and full prices, its rank, its registry
     * id, and the item used to look up deps and families.
     */
    private record Known(double taxed, double full, int rank, String id, Item item) {
    }
    /** The cheapest priced alternative of an ingredient, ties broken by item
     *  id, so an unpriced member of a tag does not refuse the whole
     *  ingredient. */
    @Nullable
    private static Known cheapestKnown(Ingredient ingredient, Map<Item, Entry> entries) {
        Known best = null;
        String bestId = null;
        // Unpriced and refused alternatives are skipped; if none is priced, null is returned and
        // the caller treats the ingredient as unpriceable.
        for (ItemStack option : RecipeView.items(ingredient)) {
            Entry e = entries.get(option.getItem());
            if (e == null || !e.priced()) {
                continue;
            }
            String id = name(option.getItem());
            // Equal taxed prices go to the lexicographically smaller id, so the choice does not
            // depend on the order of the options.
            if (best == null || e.taxed() < best.taxed() || (e.taxed() == best.taxed() && id.compareTo(bestId) < 0)) {
                best = new Known(e.taxed(), e.full(), e.rank(), id, option.getItem());
                bestId = id;
            }
        }
        return best;
    }

    private static String name(net.minecraft.world.item.Item item) {
        // The full registry key, namespace included, in the form namespace:path.
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    private static String shortName(String id) {
        // Only the minecraft namespace is stripped, to keep notes short; ids from other namespaces
        // stay whole.
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    static String two(double v) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is, so notes
        // read the same on every machine.
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** Observation only: non-denomination recipes whose priced output
     *  (full price times count) exceeds the full price of their inputs.
     *  Lists at most 64, then a count of the rest. */
    private static List<String> valueCreatingRecipes(Map<Item, Entry> entries, RegistryAccess access,
                                                     Set<Recipe<?>> denominations) {
        List<String> out = new ArrayList<>();
        int more = 0;
        // Materials and derived entries are checked, including upward-derived ones, whose prices
        // come from consumers rather than producers.
        for (Item item : GearDeconstruction.producedItems()) {
            Entry output = entries.get(item);
            if (output == null || !output.priced()
                    || output.status() == Status.GEAR || output.status() == Status.ANCHOR) {
                // Gear and anchor prices are not derived from recipes.
                continue;
            }
            for (Recipe<?> recipe : GearDeconstruction.producerRecipes(item)) {
                if (denominations.contains(recipe)) {
                    continue;
                }
                ItemStack result = RecipeView.result(recipe, access);
                if (result == null || result.isEmpty() || result.getItem() != item) {
                    continue;
                }
                double inputs = 0.0;
                boolean complete = true;
                int priced = 0;
                for (Ingredient ing : GearDeconstruction.recipeIngredients(recipe)) {
                    if (ing == null || ing.isEmpty()) {
                        continue;
                    }
                    Known k = cheapestKnown(ing, entries);
                    if (k == null) {
                        complete = false;
                        break;
                    }
                    // Inputs use full prices, so the dead-end tax cannot by itself make a recipe
                    // look value-creating.
                    inputs += k.full;
                    priced++;
                }
                // Only recipes with every input priced count.
                if (!complete || priced == 0) {
                    continue;
                }
                // Full, untaxed prices on both sides.
                double crafted = output.full() * Math.max(1, result.getCount());
                // The 0.01 margin ignores rounding noise. Example: an output with a full price of
                // 1.0 and a count of 4 gives 4.0, and inputs of 3.5 report +0.50.
                if (crafted > inputs + 0.01) {
                    more++;
                    if (out.size() < 64) {
                        out.add(name(item) + " +" + two(crafted - inputs) + " (crafted " + two(crafted) + " from " + two(inputs) + ")");
                    }
                }
            }
        }
        // more counts every value-creating recipe found, listed or not; with 70 found, 64 are
        // listed and this line reports the other 6.
        if (more > out.size()) {
            out.add("(and " + (more - out.size()) + " more, not listed)");
        }
        return out;
    }
}
