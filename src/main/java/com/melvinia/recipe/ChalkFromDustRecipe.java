package com.melvinia.recipe;

import com.melvinia.block.ChalkDustBlock;
import com.melvinia.block.ModBlocks;
import com.melvinia.item.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Three matching dust compresses back into one stick.
 */
public class ChalkFromDustRecipe extends CustomRecipe {
  private static final int DUST_PER_STICK = 3;
  public static final ChalkFromDustRecipe INSTANCE = new ChalkFromDustRecipe();

  private static boolean isDust(ItemStack s) {
    return s.is(ModBlocks.CHALK_DUST.asItem());
  }

  /** the shared dust color of the grid, or null when it is not three matching dust */
  private static DyeColor sharedColor(CraftingInput input) {
    DyeColor color = null;
    int dust = 0;
    for (ItemStack s : input.items()) {
      if (s.isEmpty()) continue;
      // Any non-dust item anywhere rejects the grid.
      if (!isDust(s)) return null;
      DyeColor c = ChalkDustBlock.colorOf(s);
      if (color == null) color = c;
      else if (color != c) return null;  // mixed colors are a dye job, not a stick
      dust++;
    }
    // Exactly three dust. Two or four give no stick even if the colors match.
    return dust == DUST_PER_STICK ? color : null;
  }

  @Override
  public boolean matches(CraftingInput input, Level level) {
    // a single row or a single column of three
    if (!(input.width() == DUST_PER_STICK && input.height() == 1) && !(input.width() == 1 && input.height() == DUST_PER_STICK)) return false;
    return sharedColor(input) != null;
  }

  @Override
  public ItemStack assemble(CraftingInput input) {
    DyeColor color = sharedColor(input);
    if (color == null) return ItemStack.EMPTY;
    ItemStack out = new ItemStack(ModItems.CHALK);
    // White sticks carry no dyed-color component. The mask keeps only the 24-bit RGB and drops any
    // alpha byte.
    if (color != DyeColor.WHITE) out.set(DataComponents.DYED_COLOR, new DyedItemColor(color.getTextureDiffuseColor() & 0x00FFFFFF));
    return out;
  }

  @Override
  public RecipeSerializer<ChalkFromDustRecipe> getSerializer() {
    return ModRecipes.CHALK_FROM_DUST;
  }
}
