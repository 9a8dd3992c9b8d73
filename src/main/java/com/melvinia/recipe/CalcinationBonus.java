package com.melvinia.recipe;

import com.melvinia.data.DataTable;
import com.melvinia.data.TableCodecs;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Athanor calcination-bonus table ({@code athanor/calcination_bonus.json}): maps an input item id
 * to a {@code min..max} bonus range. A file that fails to decode leaves the previous table in place.
 */
public final class CalcinationBonus implements SimpleSynchronousResourceReloadListener {
  public static final CalcinationBonus INSTANCE = new CalcinationBonus();

  private CalcinationBonus() {}

  /** a bonus range: {@code min..max} */
  public record Bonus(int min, int max) {
    /** the high end of the range */
    public int mostPossible() {
      // Tolerates data written high-to-low, e.g. Bonus(5, 2) gives 5.
      return Math.max(min, max);
    }
  }

  private static final String FILE = "athanor/calcination_bonus.json";
  /**
   * Replaced whole on each reload, never mutated, so readers on other threads see either the old
   * map or the new one.
   */
  private static volatile Map<String, Bonus> table = Map.of();

  /** the configured bonus range for an input item, or null when it has none */
  public static Bonus forInput(ItemStack input) {
    // An empty stack or an empty table gives null without a registry lookup.
    if (input.isEmpty() || table.isEmpty()) return null;
    return table.get(BuiltInRegistries.ITEM.getKey(input.getItem()).toString());
  }

  /** roll one bonus draw for a bonus entry (zero for an absent one) */
  public static int roll(Bonus bonus, RandomSource random) {
    if (bonus == null) return 0;
    // Inclusive range in either order. For min 2 and max 5, lo is 2 and nextInt(4) gives 0..3, so
    // the result is 2..5. The bound is always at least 1.
    int lo = Math.min(bonus.min(), bonus.max());
    return lo + random.nextInt(Math.max(bonus.min(), bonus.max()) - lo + 1);
  }

  @Override
  public Identifier getFabricId() {
    return Identifier.fromNamespaceAndPath("melvinia", "calcination_bonus");
  }

  @Override
  public void onResourceManagerReload(ResourceManager manager) {
    // start from the current table; only a successful decode replaces it
    Map<String, Bonus> next = new HashMap<>(table);
    String src = DataTable.readFile(manager, FILE, false);
    // A missing or empty file keeps the previous table.
    if (!src.isEmpty()) {
      DataTable.decodeFile(FILE, src, TableCodecs::decodeCalcination, "athanor/calcination_bonus")
          .ifPresent(decoded -> {
            // A successful decode replaces the table outright rather than merging into it.
            next.clear();
            next.putAll(decoded);
          });
    }
    // Map.copyOf makes the published map immutable.
    table = Map.copyOf(next);
  }
}
