/*
 * Lets a crafting grid move a sigil's data onto a Warp Gem that has none. SigilConversionRecipe
 * performs the matching and copying, while this class supplies the base item, the result item and
 * a potency window.
 */
package com.melvinia.recipe;

import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import com.melvinia.item.WarpGemItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * Sigil + unattuned Warp Gem -> Warp Gem carrying the sigil's data.
 */
public class SigilToWarpGemRecipe extends SigilConversionRecipe {
  public static final SigilToWarpGemRecipe INSTANCE = new SigilToWarpGemRecipe();

  /** only sigils whose potency lies in {@link WarpGemItem#sigilWindow()} qualify */
  @Override protected boolean acceptsSigil(ModComponents.SigilData data) {
    double[] w = WarpGemItem.sigilWindow();
    // The 1e-6 slack on each end lets a potency that sits on a window edge pass despite
    // floating-point rounding. For example, a window of [20, 40] accepts 19.9999995.
    return data.potency() >= w[0] - 1e-6 && data.potency() <= w[1] + 1e-6;
  }

  @Override
  protected boolean isBase(ItemStack stack) {
    // A gem that already holds SIGIL_DATA is not accepted as a base, so an attuned gem cannot be
    // overwritten.
    return stack.is(ModItems.WARP_GEM) && !stack.has(ModComponents.SIGIL_DATA);
  }

  @Override
  protected Item resultItem() {
    return ModItems.WARP_GEM;
  }

  @Override
  public RecipeSerializer<SigilToWarpGemRecipe> getSerializer() {
    return ModRecipes.SIGIL_TO_WARP_GEM;
  }
}
