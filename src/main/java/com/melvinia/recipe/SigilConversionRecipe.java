package com.melvinia.recipe;

import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.level.Level;

/**
 * shared shape for "charged sigil + base item -> result item": the result
 * inherits the sigil's SigilData.
 */
public abstract class SigilConversionRecipe extends CustomRecipe {
  /** true for the item this recipe consumes whole (on top of the sigil) */
  protected abstract boolean isBase(ItemStack stack);

  protected abstract Item resultItem();

  /**
   * A sigil without SIGIL_DATA is uncharged and never counts.
   */
  private boolean isChargedSigil(ItemStack s) {
    if (!s.is(ModItems.SIGIL)) return false;
    var data = s.get(ModComponents.SIGIL_DATA);
    return data != null && acceptsSigil(data);
  }

  /** subclasses may gate on the sigil's data; default accepts any charged sigil */
  protected boolean acceptsSigil(ModComponents.SigilData data) { return true; }

  @Override
  public boolean matches(CraftingInput input, Level level) {
    // At most one sigil and one base. A second of either falls through to rejection. The sigil
    // test runs first, so a stack passing both counts as the sigil.
    boolean sigil = false, base = false;
    for (ItemStack s : input.items()) {
      if (s.isEmpty()) continue;
      if (!sigil && isChargedSigil(s)) { sigil = true; continue; }
      if (!base && isBase(s)) { base = true; continue; }
      return false;  // anything else in the grid: no recipe
    }
    return sigil && base;
  }

  @Override
  public ItemStack assemble(CraftingInput input) {
    for (ItemStack s : input.items()) {
      // Takes the first charged sigil and doesn't recheck the base. It relies on matches having
      // accepted the grid.
      if (isChargedSigil(s)) {
        ItemStack out = new ItemStack(resultItem());
        // The result carries the sigil's data component unchanged.
        out.set(ModComponents.SIGIL_DATA, s.get(ModComponents.SIGIL_DATA));
        return out;
      }
    }
    return ItemStack.EMPTY;
  }
}
