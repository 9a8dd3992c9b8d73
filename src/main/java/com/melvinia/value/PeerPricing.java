/*
 * Prices gear items by comparing them with recipe-produced items whose values come from
 * GearDeconstruction. ensureIndex builds a map from a "kind|signal" key to peers sorted by signal,
 * and rebuilds it when the recipe map instance or the material registry version changes. quote
 * derives the stack's signals, prices each against its peer list and keeps the highest. Results
 * are cached per Item in QUOTES, which is cleared on every rebuild and by invalidate. Signals come
 * only from the item's own attribute modifiers, tool rules and shield durability.
 */
package com.melvinia.value;

import com.melvinia.component.ModComponents;
import com.melvinia.data.ClassMappingManager;
import com.melvinia.util.ItemTypeHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public final class PeerPricing {
    private PeerPricing() {}

    public record Peer(Item item, double signal, double price) {}
    public record Quote(double value, String kind, String signalName, double signal, String basis) {}

    /**
     * Each rebuild replaces this immutable map as a whole, so readers never see one that is half
     * built.
     */
    private static volatile Map<String, List<Peer>> peers = Map.of();
    private static volatile RecipeMap indexedRecipes = null;
    private static volatile int indexedMaterialVersion = -1;

    /**
     * Setting the version to -1 and the recipes to null makes the next ensureIndex call fail both
     * checks and rebuild.
     */
    public static void invalidate() {
        indexedRecipes = null;
        indexedMaterialVersion = -1;
        peers = Map.of();
        QUOTES.clear();
    }

    // Rebuilds the peer index when the recipe map or material registry version changed.
    @Nullable
    private static Map<String, List<Peer>> ensureIndex() {
        RecipeMap recipes = GearDeconstruction.recipes();
        if (recipes == null) return null;
        int materialVersion = MaterialRegistry.version();
        // Lock-free fast path; the same check is repeated inside the lock because another thread
        // may have rebuilt the index while this one waited.
        if (indexedRecipes == recipes && indexedMaterialVersion == materialVersion) return peers;
        synchronized (PeerPricing.class) {
            if (indexedRecipes == recipes && indexedMaterialVersion == materialVersion) return peers;
            Map<String, List<Peer>> fresh = new HashMap<>();
            for (Item produced : GearDeconstruction.producedItems()) {
                ItemStack probe = new ItemStack(produced);
                if (!GearValue.isGear(probe)) continue;
                Double value = GearDeconstruction.value(probe);
                // Writing the test as !(value > 0) also rejects NaN, not just zero and negative
                // values.
                if (value == null || !(value > 0.0)) continue;
                String kind = kindOf(probe);
                if (kind == null) continue;
                for (Signal sig : signalsFor(kind, probe)) {
                    if (!(sig.value() > 0.0)) continue;
                    fresh.computeIfAbsent(key(kind, sig.name()), k -> new ArrayList<>())
                            .add(new Peer(produced, sig.value(), value));
                }
            }
            // quoteAgainst relies on ascending order: the first peer has the lowest signal and the
            // last has the highest.
            for (List<Peer> list : fresh.values()) list.sort(Comparator.comparingDouble(Peer::signal));
            Map<String, List<Peer>> done = Map.copyOf(fresh);
            QUOTES.clear();
            peers = done;
            indexedMaterialVersion = materialVersion;
            indexedRecipes = recipes;
            return done;
        }
    }

    private static String key(String kind, String signalName) { return kind + "|" + signalName; }

    // Prices an item against produced peers of the same kind, taking the highest quote over its signals.
    @Nullable
    public static Quote quote(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        if (GearDeconstruction.recipes() == null || GearDeconstruction.registries() == null) return null;
        Map<String, List<Peer>> idx = ensureIndex();
        if (idx == null || idx.isEmpty()) return null;
        Item probeItem = stack.getItem();
        Quote cached = QUOTES.get(probeItem);
        // A ConcurrentHashMap cannot store null, so NO_QUOTE records "no price" and is turned back
        // into null here. The cache is keyed by Item, so all stacks of one item share a quote.
        if (cached != null) return cached == NO_QUOTE ? null : cached;

        String kind = kindOf(stack);
        Quote best = null;
        if (kind != null) {
            for (Signal sig : signalsFor(kind, stack)) {
                if (!(sig.value() > 0.0)) continue;
                Quote q = quoteAgainst(idx, kind, sig);
                // The comparison is strict, so on a tie the earlier signal wins; signals are
                // listed as weapon, tool, armor, then shield.
                if (q != null && (best == null || q.value() > best.value())) best = q;
            }
        }
        QUOTES.put(probeItem, best == null ? NO_QUOTE : best);
        return best;
    }

    private static final Map<Item, Quote> QUOTES = new ConcurrentHashMap<>();
    private static final Quote NO_QUOTE = new Quote(0, "", "", 0, "");

    @Nullable
    private static Quote quoteAgainst(Map<String, List<Peer>> idx, String kind, Signal sig) {
        List<Peer> peers = idx.get(key(kind, sig.name()));
        if (peers == null || peers.isEmpty()) return null;
        TuningTable t = TuningTable.NUMEN;
        // Every result is multiplied by this tax, which defaults to 0.80 when the tuning table has
        // no entry.
        double tax = t.get("fallback_tax", 0.80);
        double target = sig.value();
        Peer lo = peers.get(0);
        // Example: the lowest peer has signal 10 and price 50, the target is 5 and the exponent is
        // 1, giving 50 × 0.5 = 25, then 25 × 0.8 = 20.
        if (target < lo.signal()) {
            double value = lo.price() * Math.pow(target / lo.signal(), t.get("peer_ext_exp", 1.0));
            return new Quote(value * tax, kind, sig.name(), target,
                    "below every peer: " + name(lo.item()) + " (" + NumenSolver.two(lo.price())
                            + " @ signal " + NumenSolver.two(lo.signal()) + ") scaled by the signal ratio");
        }
        // Cheapest peer whose signal is at least the target.
        Peer best = null;
        // This takes the lowest price among all peers at or above the target, not the nearest one,
        // so a stronger but cheaper peer wins.
        for (Peer p : peers) {
            if (p.signal() >= target && (best == null || p.price() < best.price())) best = p;
        }
        if (best != null) {
            return new Quote(best.price() * tax, kind, sig.name(), target,
                    "cheapest peer at/above: " + name(best.item()) + " (" + NumenSolver.two(best.price())
                            + " @ signal " + NumenSolver.two(best.signal()) + ")");
        }
        // Target is above every peer: extrapolate.
        if (peers.size() == 1) {
            // Reached only when the target exceeds this peer's signal, so the ratio is above 1 and
            // scales the price up.
            Peer only = peers.get(0);
            double value = only.price() * Math.pow(target / only.signal(), t.get("peer_ext_exp", 1.0));
            return new Quote(value * tax, kind, sig.name(), target,
                    "single peer " + name(only.item()) + " scaled by (signal ratio)^peer_ext_exp");
        }
        // Several peers can share the top signal, so the price taken is the lowest among them.
        double topSig = peers.get(peers.size() - 1).signal();
        double top = minPriceAtOrAbove(peers, topSig);
        double preSig = Double.NaN;
        // Walks down from the top to find the next distinct, lower signal; if every peer shares
        // one signal, preSig stays NaN and the slope stays 0.
        for (int i = peers.size() - 1; i >= 0; i--) {
            if (peers.get(i).signal() < topSig) { preSig = peers.get(i).signal(); break; }
        }
        double slope = 0.0;
        if (!Double.isNaN(preSig)) {
            // Example: peers (signal 10, price 40) and (20, 100) give slope (100 − 40) / 10 = 6. A
            // target of 25 then prices at 100 + 5 × 6 = 130, and 130 × 0.8 = 104.
            slope = Math.max(0, (top - minPriceAtOrAbove(peers, preSig)) / (topSig - preSig));
        }
        double value = top + (target - topSig) * slope;
        return new Quote(value * tax, kind, sig.name(), target,
                "above every peer: top " + NumenSolver.two(top) + " @ " + NumenSolver.two(topSig)
                        + " extended by slope " + NumenSolver.two(slope) + "/signal");
    }

    /**
     * Returns Double.MAX_VALUE when no peer qualifies; the callers only pass signals taken from
     * the list itself, so at least one peer matches.
     */
    private static double minPriceAtOrAbove(List<Peer> sorted, double signal) {
        double min = Double.MAX_VALUE;
        for (Peer p : sorted) if (p.signal() >= signal && p.price() < min) min = p.price();
        return min;
    }

    @Nullable
    private static String kindOf(ItemStack stack) {
        // A class mapping name takes priority; detectKind is asked only when there is no mapping
        // or it has no name.
        ClassMappingManager.TagMapping m = ClassMappingManager.INSTANCE
                .getMapping(stack, GearDeconstruction.world());
        if (m != null && m.getName() != null) return m.getName();
        return ClassMappingManager.INSTANCE.detectKind(stack);
    }

    private static List<Signal> signalsFor(String kind, ItemStack stack) {
        // A stack can produce several signals at once, for example both weapon and armor.
        List<Signal> out = new ArrayList<>(2);
        addWeapon(out, stack);
        addTool(out, stack);
        addArmor(out, stack);
        if (stack.getItem() instanceof ShieldItem) {
            int dur = stack.getMaxDamage();
            if (dur > 0) out.add(new Signal("shield", dur));
        }
        // The fallback runs only when no specific signal applies. Knockback resistance is weighted
        // by kb_weight, as in addArmor.
        if (out.isEmpty()) {
            // Fallback: the strongest combined stat bonus the item grants in any slot.
            double power = 0.0;
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                power = Math.max(power,
                        contribution(stack, slot, Attributes.ARMOR, 0.0)
                                + contribution(stack, slot, Attributes.ARMOR_TOUGHNESS, 0.0)
                                + contribution(stack, slot, Attributes.MAX_HEALTH, 0.0)
                                + contribution(stack, slot, Attributes.ATTACK_DAMAGE, 0.0)
                                + TuningTable.NUMEN.get("kb_weight", 10.0)
                                        * contribution(stack, slot, Attributes.KNOCKBACK_RESISTANCE, 0.0));
            }
            if (power > 0.0) out.add(new Signal("grants", power));
        }
        return out;
    }

    private static void addWeapon(List<Signal> out, ItemStack stack) {
        // Bases of 1.0 for damage and 4.0 for speed. Example: modifiers of +5 damage and −2.4
        // speed give (1 + 5) × (4 − 2.4) = 9.6.
        double add = contribution(stack, EquipmentSlot.MAINHAND, Attributes.ATTACK_DAMAGE, 1.0);
        if (add <= 0) return;
        double atkSpeed = contribution(stack, EquipmentSlot.MAINHAND, Attributes.ATTACK_SPEED, 4.0);
        out.add(new Signal("weapon", Math.max(0, (1.0 + add) * (4.0 + atkSpeed))));
    }

    private static void addTool(List<Signal> out, ItemStack stack) {
        if (!ItemTypeHelper.isDigger(stack.getItem())) return;
        Tool tool = stack.getItem().components().get(DataComponents.TOOL);
        if (tool == null) return;
        double speed = 0.0;
        TagKey<Block> restricted = null;
        for (Tool.Rule rule : tool.rules()) {
            // A rule whose correctForDrops is false names the block tag the tool cannot harvest;
            // the last such rule decides the tier. Other rules add only their speed, and the
            // highest speed is kept.
            if (rule.correctForDrops().isPresent() && !rule.correctForDrops().get()) {
                restricted = rule.blocks().unwrapKey().orElse(null);
            } else if (rule.speed().isPresent()) {
                speed = Math.max(speed, rule.speed().get());
            }
        }
        int tier = harvestTier(restricted, speed);
        // Example: speed 6 with the iron restriction tag is tier 2, giving 6 × 3 = 18.
        out.add(new Signal("tool", speed * (1 + tier)));
    }

    private static void addArmor(List<Signal> out, ItemStack stack) {
        double kbW = TuningTable.NUMEN.get("kb_weight", 10.0);
        double stat = 0.0;
        // Takes the best single slot, not the sum across slots.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            double s = contribution(stack, slot, Attributes.ARMOR, 0.0)
                    + contribution(stack, slot, Attributes.ARMOR_TOUGHNESS, 0.0)
                    + kbW * contribution(stack, slot, Attributes.KNOCKBACK_RESISTANCE, 0.0);
            stat = Math.max(stat, s);
        }
        if (stat > 0.0) out.add(new Signal("armor", stat));
    }

    // Net change the item's own modifiers make to an attribute over the given base, ignoring enchantments and class data.
    private static double contribution(ItemStack stack, EquipmentSlot slot, Holder<Attribute> attr, double base) {
        ItemStack probe = stack;
        // The stack is copied before removal so the caller's stack keeps its enchantments and
        // class data.
        if (stack.has(DataComponents.ENCHANTMENTS) || stack.has(ModComponents.CLASS_DATA)) {
            probe = stack.copy();
            probe.remove(DataComponents.ENCHANTMENTS);
            probe.remove(ModComponents.CLASS_DATA);
        }
        final double[] add = {0};
        final double[] mb = {0};
        final double[] mt = {1};
        probe.forEachModifier(slot, (holder, m) -> {
            // Attributes match either by the same holder or by the same bound value.
            if (holder == attr || (holder != null && attr != null
                    && holder.isBound() && attr.isBound() && holder.value() == attr.value())) {
                switch (m.operation()) {
                    case ADD_VALUE -> add[0] += m.amount();
                    case ADD_MULTIPLIED_BASE -> mb[0] += m.amount();
                    case ADD_MULTIPLIED_TOTAL -> mt[0] *= 1.0 + m.amount();
                }
            }
        });
        // The usual order: add, then scale by the base multiplier sum, then the total multipliers.
        // Example: base 1, +2, +0.5 base and +0.1 total gives 3, then 4.5, then 4.95, so 3.95 is
        // returned.
        double v = base + add[0];
        v = v + v * mb[0];
        v = v * mt[0];
        return v - base;
    }

    private static int harvestTier(@Nullable TagKey<Block> r, double miningSpeed) {
        if (r != null) {
            if (r.equals(BlockTags.INCORRECT_FOR_WOODEN_TOOL) || r.equals(BlockTags.INCORRECT_FOR_GOLD_TOOL)) return 0;
            if (r.equals(BlockTags.INCORRECT_FOR_STONE_TOOL)) return 1;
            if (r.equals(BlockTags.INCORRECT_FOR_IRON_TOOL)) return 2;
            if (r.equals(BlockTags.INCORRECT_FOR_DIAMOND_TOOL)) return 3;
            if (r.equals(BlockTags.INCORRECT_FOR_NETHERITE_TOOL)) return 4;
        }
        // Used when there is no restriction tag or the tag is not one listed above. Example: a
        // speed of 8 with no tag gives tier 3.
        return miningSpeed >= 9 ? 4 : miningSpeed >= 8 ? 3 : miningSpeed >= 6 ? 2 : miningSpeed >= 4 ? 1 : 0;
    }

    /**
     * The registry key appears only in the human-readable basis text of a quote.
     */
    private static String name(Item i) { return BuiltInRegistries.ITEM.getKey(i).toString(); }

    private record Signal(String name, double value) {}
}
