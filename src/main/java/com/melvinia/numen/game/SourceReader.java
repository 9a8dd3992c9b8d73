package com.melvinia.numen.game;

import com.melvinia.component.ModComponents;
import com.melvinia.data.ClassManager;
import com.melvinia.data.ClassMappingManager;
import com.melvinia.data.ClassRoller;
import com.melvinia.numen.Recipes;
import com.melvinia.numen.core.Graph;
import com.melvinia.numen.core.Sources;
import com.melvinia.util.ItemTypeHelper;
import com.melvinia.value.MaterialRegistry;
import com.melvinia.value.TuningTable;
import com.melvinia.value.ValueTables;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the per-item sources out of every item in the graph: the written
 * price, the material, the expected class roll and the gear signals (weapon,
 * tool, armor, shield, granted attributes).
 *
 * <p>Items that fail to read are collected with their error instead of
 * aborting the whole read.
 *
 * <p>The class roll is random, so it is read as its EXPECTED multiplier.
 */
public final class SourceReader {

  private SourceReader() {}

  public record Read(Sources sources, List<String> unreadable) {}

  public static Read read(Graph g) {
    Sources.Builder b = new Sources.Builder(g);
    Level level = Recipes.world();

    List<String> unread = new ArrayList<>();
    for (int i = 0; i < g.items(); i++) {
      try {
        // Any runtime failure for one item, including a malformed id, lands in the unreadable list
        // with its message, so one item never stops the read.
        readOne(b, i, BuiltInRegistries.ITEM.getValue(Identifier.parse(g.id(i))), level);
      } catch (RuntimeException e) {
        unread.add(g.id(i) + " (" + e + ")");
      }
    }

    TuningTable T = TuningTable.NUMEN;
    b.dials(new Sources.Dials(
        ValueTables.materialUnitScale(),
        ValueTables.materialMaxAdditives(),
        T.get("dead_end_tax", 0.5),
        T.get("fallback_tax", 0.8),
        T.get("peer_ext_exp", 1.0),
        ValueTables.normalization()));

    // The unreadable list is copied, so the returned record cannot be changed by later adds.
    return new Read(b.build(), List.copyOf(unread));
  }

  private static void readOne(Sources.Builder b, int i, Item item, Level level) {
    ItemStack stack = new ItemStack(item);

    // The class table comes from the class mappings, the same data the game
    // rolls from.
    ClassMappingManager.TagMapping mapping = ClassMappingManager.INSTANCE.getMapping(stack, level);
    Double written = PriceFiles.of(stack);

    // The price file wins; the mapping's numen is only the fallback.
    if (written == null && mapping != null && mapping.numen != null && mapping.numen > 0) {
      written = mapping.numen;
    }

    MaterialRegistry.Material mat = MaterialRegistry.of(stack);

    Double roll = null;
    String kind = null;
    Sources.Signal[] signals = null;
    if (mapping != null) {
      roll = averageRoll(stack, mapping, level);
      kind = mapping.getName() != null ? mapping.getName() : ClassMappingManager.INSTANCE.detectKind(stack);
      signals = signals(stack);
    }

    // Only positive prices are recorded, whether they came from the price file or the mapping.
    if (written != null && written > 0) {
      b.written(i, written);
    }
    if (mat != null) {
      b.material(i, new Sources.Material(mat.name(), mat.tier(), mat.additive()));
    }
    if (mapping != null) {
      // With no usable class weight the roll is recorded as 1.0, a neutral multiplier, so a mapped
      // item still counts as a class item.
      b.classItem(i, roll != null ? roll : 1.0, kind);
      // Gear signals are recorded only for mapped items.
      b.signals(i, signals);
    }
  }

  /**
   * The expected class multiplier for one item.
   *
   * <p>Each mapped class that exists and has a positive weight contributes
   * {@code 1 + expected affix total / 50}, weighted by its entry weight.
   * Returns null when the mapping has no classes or no usable weight.
   */
  static Double averageRoll(ItemStack stack, ClassMappingManager.TagMapping mapping, Level level) {
    if (mapping.classes == null || mapping.classes.isEmpty()) return null;

    boolean isWeapon = ClassRoller.usesWeaponPool(stack, level);

    double wTotal = 0;
    double expected = 0;
    for (ClassMappingManager.ClassEntry entry : mapping.classes) {
      ClassManager.ClassDef def = ClassManager.INSTANCE.getClass(entry.classId());
      if (def == null) continue;
      // Negative weights count as zero and, like classes missing from the class manager, are
      // skipped. Example: one class with weight 1 and an expected total of 100 gives 1 + 100/50 =
      // 3.0.
      double w = Math.max(0, entry.getWeight());
      if (w <= 0) continue;

      wTotal += w;
      // 50 per affix point, so this is 1 + total/50.
      expected += w * (1.0 + expectedAffixTotal(def, isWeapon, mapping.excludeAttributes) / 50.0);
    }
    if (wTotal <= 0) return null;

    return expected / wTotal;
  }

  /**
   * Expected total magnitude of a class's affix rolls.
   *
   * <p>The negative count per roll count is modelled as a chain of per-roll
   * negative chances, capped by the class's max negatives and the negative
   * pool size.
   *
   * <p>Built over the class's own pools for the item's pool kind. 0 for a
   * class with nothing positive to roll.
   */
  static double expectedAffixTotal(
      ClassManager.ClassDef def, boolean isWeapon, java.util.Set<String> excluded) {
    int pos = poolSize(def.getPositivePool(isWeapon), excluded);
    int neg = poolSize(def.getNegativePool(isWeapon), excluded);
    if (pos == 0) return 0;

    double[] dist = affixCountDistribution(def); // dist[count]
    // Roll counts above the positive pool size are folded into the pool size.
    double[] clamped = new double[Math.max(dist.length, pos + 1)];
    for (int c = 0; c < dist.length; c++) {
      // Example: pos 2 with dist {0, 0.2, 0.5, 0.3} gives clamped {0, 0.2, 0.8}.
      clamped[Math.min(c, pos)] += dist[c];
    }

    int maxNegs = def.maxNegativeAffixes != null
        ? def.maxNegativeAffixes
        : ClassRoller.defaultMaxNegatives();

    double expected = 0;
    for (int count = 1; count < clamped.length; count++) {
      if (clamped[count] <= 0) continue;
      // The negative count can exceed neither maxNegs, nor the roll count, nor the negative pool
      // size.
      int negs = Math.max(0, Math.min(Math.min(maxNegs, count), neg));
      // Distribution of the negative count, capped at `negs`.
      double[] k = new double[negs + 1];
      // k[j] is the chance of j negatives so far. The last slot absorbs, so k always sums to 1.
      k[0] = 1;
      for (int roll = 0; roll < count; roll++) {
        // The class's own negative chance, else the default per-roll chance.
        double q = def.negativeAffixChance != null
            ? def.negativeAffixChance
            : ClassRoller.defaultNegativeChance(roll);
        double[] next = new double[negs + 1];
        for (int j = 0; j <= negs; j++) {
          if (k[j] == 0) continue;
          if (j == negs) {
            next[j] += k[j]; // Cap reached: no more negatives.
          } else {
            next[j] += k[j] * (1 - q);
            next[j + 1] += k[j] * q;
          }
        }
        k = next;
      }
      double eNegs = 0;
      for (int j = 0; j <= negs; j++) eNegs += j * k[j];
      // Each roll is worth 50, and a negative roll removes its 50. Example: count 2, a cap of 1
      // and q 0.5 give k {0.25, 0.75}, so eNegs is 0.75 and the term is clamped[2] * 62.5.
      expected += clamped[count] * (50.0 * count - 50.0 * eNegs);
    }
    return expected;
  }

  /** Pool size without the excluded attributes. */
  private static int poolSize(List<ClassManager.ClassAttribute> list, java.util.Set<String> excluded) {
    if (list == null) return 0;
    if (excluded == null || excluded.isEmpty()) return list.size();
    int kept = 0;
    for (ClassManager.ClassAttribute a : list) {
      // Exclusions are matched by the attribute name from ClassRoller.
      if (!excluded.contains(ClassRoller.attributeName(a))) kept++;
    }
    return kept;
  }

  /**
   * The positive affix-count distribution: uniform over the class's custom
   * min/max when it has one, else proportional to the (custom or default)
   * count weights, where weight index c is count c + 1. With no positive
   * weight the count is 1.
   */
  private static double[] affixCountDistribution(ClassManager.ClassDef def) {
    if (def.hasCustomAffixCounts()) {
      int min = Math.max(0, def.minPositiveAffixes);
      // A max below min is raised to min. Example: min 1 and max 3 give {0, 1/3, 1/3, 1/3}.
      int max = Math.max(min, def.maxPositiveAffixes);
      double[] dist = new double[Math.max(1, max + 1)];
      double chance = 1.0 / (max - min + 1);
      for (int c = min; c <= max; c++) {
        dist[c] = chance;
      }
      return dist;
    }

    int[] weights = def.hasCustomAffixWeights()
        ? def.affixCountWeights
        : ClassRoller.defaultAffixCountWeights();
    double total = 0;
    for (int w : weights) {
      if (w > 0) {
        total += w;
      }
    }
    double[] dist = new double[weights.length + 1];
    if (total <= 0) {
      // Even with an empty weight array dist has one slot, so the min keeps this index in range.
      dist[Math.min(1, dist.length - 1)] = 1.0;
      return dist;
    }
    for (int c = 0; c < weights.length; c++) {
      if (weights[c] > 0) {
        // Example: weights {3, 1} give dist[1] = 0.75 and dist[2] = 0.25. Weights of zero or less
        // stay at 0.
        dist[c + 1] = weights[c] / total;
      }
    }
    return dist;
  }

  static Sources.Signal[] signals(ItemStack stack) {
    List<Sources.Signal> signals = new ArrayList<>(2);

    addWeapon(signals, stack);
    addTool(signals, stack);
    addArmor(signals, stack);
    if (stack.getItem() instanceof net.minecraft.world.item.ShieldItem) {
      // A shield is read by its durability.
      int durability = stack.getMaxDamage();
      if (durability > 0) {
        signals.add(new Sources.Signal("shield", durability));
      }
    }
    // The grants signal is used only when the weapon, tool, armor and shield checks found nothing.
    if (signals.isEmpty()) {
      // No direct signal: what it GRANTS, taken from the best slot.
      TuningTable T = TuningTable.NUMEN;
      double kb = T.get("kb_weight", 10.0);
      double grants = 0;
      for (EquipmentSlot slot : EquipmentSlot.values()) {
        double s =
            contribution(stack, slot, Attributes.ARMOR, 0)
                + contribution(stack, slot, Attributes.ARMOR_TOUGHNESS, 0)
                + contribution(stack, slot, Attributes.MAX_HEALTH, 0)
                + contribution(stack, slot, Attributes.ATTACK_DAMAGE, 0)
                + kb * contribution(stack, slot, Attributes.KNOCKBACK_RESISTANCE, 0);
        grants = Math.max(grants, s);
      }
      if (grants > 0) {
        signals.add(new Sources.Signal("grants", grants));
      }
    }
    return signals.toArray(new Sources.Signal[0]);
  }

  // -- scoring, each keeping its own id -------------------------------------
  //
  // Weapon signal: (1 + attack damage) x (4 + attack speed), where damage and
  // speed are the item's own contribution on the main hand over the base
  // values of 1 and 4.
  private static void addWeapon(List<Sources.Signal> out, ItemStack stack) {
    double damage = contribution(stack, EquipmentSlot.MAINHAND, Attributes.ATTACK_DAMAGE, 1);
    // contribution is measured over the base of 1, so the formula adds the base back. Example: a
    // contribution of 6 and a speed of -2.4 give 7 * 1.6 = 11.2.
    if (damage <= 0) {
      return;
    }
    double speed = contribution(stack, EquipmentSlot.MAINHAND, Attributes.ATTACK_SPEED, 4);
    double dps = Math.max(0, (1 + damage) * (4 + speed));
    out.add(new Sources.Signal("weapon", dps));
  }

  private static void addTool(List<Sources.Signal> out, ItemStack stack) {
    if (!ItemTypeHelper.isDigger(stack.getItem())) {
      return;
    }
    net.minecraft.world.item.component.Tool tool =
        stack.getItem().components().get(net.minecraft.core.component.DataComponents.TOOL);
    if (tool == null) {
      return;
    }

    double speed = 0;
    TagKey<Block> limit = null;
    for (Tool.Rule rule : tool.rules()) {
      // A rule that marks blocks as not correct for drops sets the tier limit, and a later such
      // rule replaces it. Speed rules keep their maximum.
      if (rule.correctForDrops().isPresent() && !rule.correctForDrops().get()) {
        limit = rule.blocks().unwrapKey().orElse(null);
      } else if (rule.speed().isPresent()) {
        speed = Math.max(speed, rule.speed().get());
      }
    }
    int tier = harvestTier(limit, speed);
    // The signal is the digging speed times the tiers it reaches:
    // speed * (1 + tier). Durability is not part of it.
    out.add(new Sources.Signal("tool", speed * (1 + tier)));
  }

  private static void addArmor(List<Sources.Signal> out, ItemStack stack) {
    TuningTable T = TuningTable.NUMEN;
    double kb = T.get("kb_weight", 10.0);
    double soak = 0;
    // Best slot (max), not a sum over slots.
    for (EquipmentSlot slot : EquipmentSlot.values()) {
      double value =
          contribution(stack, slot, Attributes.ARMOR, 0)
              + contribution(stack, slot, Attributes.ARMOR_TOUGHNESS, 0)
              + kb * contribution(stack, slot, Attributes.KNOCKBACK_RESISTANCE, 0);
      soak = Math.max(soak, value);
    }
    if (soak > 0) {
      out.add(new com.melvinia.numen.core.Sources.Signal("armor", soak));
    }
  }

  /**
   * The item's OWN contribution to one attribute on one slot, over the given
   * base value.
   *
   * <p>Enchantments and class data are stripped first, so the item is read
   * bare.
   */
  private static double contribution(
      ItemStack stack, EquipmentSlot slot, Holder<Attribute> attribute, double base) {
    ItemStack effective = stack;
    // The copy is made only when something must be stripped, so the caller's stack is never
    // modified.
    if (stack.has(DataComponents.ENCHANTMENTS) || stack.has(ModComponents.CLASS_DATA)) {
      effective = stack.copy();
      effective.remove(DataComponents.ENCHANTMENTS);
      effective.remove(ModComponents.CLASS_DATA);
    }
    double[] added = {0}, baseMul = {0}, totalMul = {1};
    effective.forEachModifier(
        slot,
        (modifierAttribute, modifier) -> {
          // Holders match either by identity or, when both are bound, by the same attribute value.
          if (modifierAttribute == attribute
              || (modifierAttribute != null && attribute != null
                  && modifierAttribute.isBound() && attribute.isBound()
                  && modifierAttribute.value() == attribute.value())) {
            switch (modifier.operation()) {
              case ADD_VALUE -> added[0] += modifier.amount();
              case ADD_MULTIPLIED_BASE -> baseMul[0] += modifier.amount();
              case ADD_MULTIPLIED_TOTAL -> totalMul[0] *= 1 + modifier.amount();
            }
          }
        });
    double afterBase = base + added[0];
    // Example: base 1, add 5, base multiplier 0.5 and a total multiplier of 0.2 give (6 + 3) * 1.2
    // = 10.8, returned as 9.8.
    double after = (afterBase + afterBase * baseMul[0]) * totalMul[0];
    return after - base;
  }

  private static int harvestTier(@Nullable TagKey<Block> limit, double speed) {
    if (limit != null) {
      // Gold is tiered with wood. A limit tag not listed here falls through to the speed
      // thresholds.
      if (limit.equals(net.minecraft.tags.BlockTags.INCORRECT_FOR_WOODEN_TOOL)
          || limit.equals(net.minecraft.tags.BlockTags.INCORRECT_FOR_GOLD_TOOL)) return 0;
      if (limit.equals(net.minecraft.tags.BlockTags.INCORRECT_FOR_STONE_TOOL)) return 1;
      if (limit.equals(net.minecraft.tags.BlockTags.INCORRECT_FOR_IRON_TOOL)) return 2;
      if (limit.equals(net.minecraft.tags.BlockTags.INCORRECT_FOR_DIAMOND_TOOL)) return 3;
      if (limit.equals(net.minecraft.tags.BlockTags.INCORRECT_FOR_NETHERITE_TOOL)) return 4;
    }
    return speed >= 9 ? 4 : speed >= 8 ? 3 : speed >= 6 ? 2 : speed >= 4 ? 1 : 0;
  }
}
