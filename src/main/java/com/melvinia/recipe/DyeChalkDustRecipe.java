/*
 * Turns exactly three chalk dust plus one non-white dye into three dust of that dye's color, in
 * any grid shape. dyeIn performs the whole check and is shared by matches and assemble, so the two
 * cannot disagree about a grid.
 */
package com.melvinia.recipe;

import com.melvinia.block.ChalkDustBlock;
import com.melvinia.block.ModBlocks;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Shapeless: three dust plus one non-white dye becomes three dust of that color.
 */
public class DyeChalkDustRecipe extends CustomRecipe {
  private static final int DUST = 3;
  public static final DyeChalkDustRecipe INSTANCE = new DyeChalkDustRecipe();

  private static DyeColor dyeIn(CraftingInput input) {
    DyeColor color = null;
    int dust = 0;
    for (ItemStack s : input.items()) {
      if (s.isEmpty()) continue;
      if (s.is(ModBlocks.CHALK_DUST.asItem())) {
        dust++;
      } else if (color == null && s.get(DataComponents.DYE) instanceof DyeColor dye && dye != DyeColor.WHITE) {
        color = dye;
      } else {
        return null;  // a second dye, white dye, or a non-dye item: no recipe
      }
    }
    // For example, three dust plus a red dye gives RED. Two or four dust, or no dye at all, gives
    // null.
    return dust == DUST ? color : null;
  }

  @Override
  public boolean matches(CraftingInput input, Level level) {
    return dyeIn(input) != null;
  }

  @Override
  public ItemStack assemble(CraftingInput input) {
    DyeColor color = dyeIn(input);
    if (color == null) return ItemStack.EMPTY;
    // The output is a fresh stack whose color comes only from the dye, so dust that is already
    // colored can be recolored.
    return ChalkDustBlock.dyed(new ItemStack(ModBlocks.CHALK_DUST, DUST), color);
  }

  @Override
  public RecipeSerializer<DyeChalkDustRecipe> getSerializer() {
    return ModRecipes.DYE_CHALK_DUST;
  }
}
