package com.melvinia.recipe;

import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import com.melvinia.value.TuningTable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * Sigil + Book -> Grimoire, in the crafting grid. The Grimoire inherits the
 * sigil's data.
 */
public class SigilToGrimoireRecipe extends SigilConversionRecipe {
  public static final SigilToGrimoireRecipe INSTANCE = new SigilToGrimoireRecipe();

  @Override
  protected boolean isBase(ItemStack stack) {
    return stack.is(Items.BOOK);
  }

  @Override
  protected Item resultItem() {
    return ModItems.GRIMOIRE;
  }

  /** the Book route is capped by potency ({@code grimoire_grade_cap}; 0 or below = no cap) */
  @Override protected boolean acceptsSigil(ModComponents.SigilData data) {
    // Read on every check, so a changed tuning value applies to the next match without a restart.
    double cap = TuningTable.SIGIL.get("grimoire_grade_cap", 80.0);
    // The 1e-6 slack lets a potency a rounding step above the cap pass, e.g. 80.0000004 with a cap
    // of 80.
    return cap <= 0 || data.potency() <= cap + 1e-6;
  }

  @Override
  public RecipeSerializer<SigilToGrimoireRecipe> getSerializer() {
    return ModRecipes.SIGIL_TO_GRIMOIRE;
  }
}
