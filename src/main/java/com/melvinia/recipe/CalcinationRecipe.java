/*
 * Defines the Athanor's own cooking recipe. It is decoded from data-pack JSON by MAP_CODEC and
 * sent to clients by STREAM_CODEC, and both codecs build instances through the six-argument
 * constructor. The overrides return the serializer, type and recipe-book category registered in
 * ModRecipes, and the ingredient, result, experience and cooking time are held by
 * AbstractCookingRecipe.
 */
package com.melvinia.recipe;

import com.melvinia.block.ModBlocks;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleItemRecipe;

/**
 * Athanor calcination: a cooking recipe of its own type, with the same shape as vanilla smelting
 * (ingredient, result, experience, cooking time).
 */
public class CalcinationRecipe extends AbstractCookingRecipe {
  /**
   * The common and book info map codecs read their keys from the same JSON object as the other
   * fields. When experience is absent it defaults to 0, and a missing cookingtime defaults to 200,
   * as vanilla smelting does. The order of the group must match the constructor's parameters,
   * because apply passes them through positionally.
   */
  public static final MapCodec<CalcinationRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
      Recipe.CommonInfo.MAP_CODEC.forGetter(r -> r.commonInfo),
      AbstractCookingRecipe.CookingBookInfo.MAP_CODEC.forGetter(r -> r.bookInfo),
      Ingredient.CODEC.fieldOf("ingredient").forGetter(SingleItemRecipe::input),
      ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result()),
      Codec.FLOAT.optionalFieldOf("experience", 0F).forGetter(AbstractCookingRecipe::experience),
      Codec.INT.optionalFieldOf("cookingtime", 200).forGetter(AbstractCookingRecipe::cookingTime)
  ).apply(inst, CalcinationRecipe::new));

  /**
   * Reuses the vanilla cooking network layout, so the constructor must keep the same six-argument
   * shape that cookingStreamCodec expects.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, CalcinationRecipe> STREAM_CODEC = cookingStreamCodec(CalcinationRecipe::new);

  /**
   * The parameter order matches both codec groups. Reordering it would silently swap decoded
   * values of the same type.
   */
  public CalcinationRecipe(Recipe.CommonInfo commonInfo, AbstractCookingRecipe.CookingBookInfo bookInfo, Ingredient ingredient, ItemStackTemplate result, float experience, int cookingTime) {
    super(commonInfo, bookInfo, ingredient, result, experience, cookingTime);
  }

  @Override
  public RecipeSerializer<CalcinationRecipe> getSerializer() {
    return ModRecipes.CALCINATION_SERIALIZER;
  }

  @Override
  public RecipeType<CalcinationRecipe> getType() {
    return ModRecipes.CALCINATION_TYPE;
  }

  @Override
  public RecipeBookCategory recipeBookCategory() {
    return ModRecipes.CALCINATION_BOOK;
  }

  @Override
  protected Item furnaceIcon() {
    // The Athanor block's item is used as the station icon for these recipes.
    return ModBlocks.ATHANOR.asItem();
  }
}
