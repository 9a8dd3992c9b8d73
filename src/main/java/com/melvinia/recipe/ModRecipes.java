/*
 * Registers the recipe serializers, the calcination recipe type and its book category in the game
 * registries through static field initialisers. Because of this, registration happens when the
 * class is first initialised, and register() exists only to trigger that. Five serializers wrap a
 * singleton recipe with unit codecs because those recipes carry no data of their own.
 * CALCINATION_SERIALIZER instead uses the real codecs of CalcinationRecipe. The recipe classes
 * hand these fields back from getSerializer, getType and recipeBookCategory.
 */
package com.melvinia.recipe;

import com.melvinia.platform.Reg;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

/** Custom recipe serializers, the calcination recipe type and its recipe-book category. */
public class ModRecipes {
  /**
   * MapCodec.unit and StreamCodec.unit always yield INSTANCE. As a result, a recipe JSON needs
   * only its type id, and the network form writes no recipe body.
   */
  public static final RecipeSerializer<SigilToWarpGemRecipe> SIGIL_TO_WARP_GEM = Reg.register(
      BuiltInRegistries.RECIPE_SERIALIZER,
      Identifier.fromNamespaceAndPath("melvinia", "sigil_to_warp_gem"),
      new RecipeSerializer<>(
          MapCodec.unit(SigilToWarpGemRecipe.INSTANCE),
          StreamCodec.unit(SigilToWarpGemRecipe.INSTANCE)));

  /**
   * Each serializer id must be unique in the serializer registry. The calcination serializer may
   * share "calcination" with the recipe type only because they live in different registries.
   */
  public static final RecipeSerializer<SigilToGrimoireRecipe> SIGIL_TO_GRIMOIRE = Reg.register(
      BuiltInRegistries.RECIPE_SERIALIZER,
      Identifier.fromNamespaceAndPath("melvinia", "sigil_to_grimoire"),
      new RecipeSerializer<>(
          MapCodec.unit(SigilToGrimoireRecipe.INSTANCE),
          StreamCodec.unit(SigilToGrimoireRecipe.INSTANCE)));

  /** Blank Grimoire + 8 glyphs -> an unset Grimoire */
  public static final RecipeSerializer<AwakenGrimoireRecipe> AWAKEN_GRIMOIRE = Reg.register(
      BuiltInRegistries.RECIPE_SERIALIZER,
      Identifier.fromNamespaceAndPath("melvinia", "awaken_grimoire"),
      new RecipeSerializer<>(
          MapCodec.unit(AwakenGrimoireRecipe.INSTANCE),
          StreamCodec.unit(AwakenGrimoireRecipe.INSTANCE)));

  /** dye + 3 dust -> 3 dust of that color */
  public static final RecipeSerializer<DyeChalkDustRecipe> DYE_CHALK_DUST = Reg.register(
      BuiltInRegistries.RECIPE_SERIALIZER,
      Identifier.fromNamespaceAndPath("melvinia", "dye_chalk_dust"),
      new RecipeSerializer<>(
          MapCodec.unit(DyeChalkDustRecipe.INSTANCE),
          StreamCodec.unit(DyeChalkDustRecipe.INSTANCE)));

  /** 3 matching dust -> a stick */
  public static final RecipeSerializer<ChalkFromDustRecipe> CHALK_FROM_DUST = Reg.register(
      BuiltInRegistries.RECIPE_SERIALIZER,
      Identifier.fromNamespaceAndPath("melvinia", "chalk_from_dust"),
      new RecipeSerializer<>(
          MapCodec.unit(ChalkFromDustRecipe.INSTANCE),
          StreamCodec.unit(ChalkFromDustRecipe.INSTANCE)));

  /** the Athanor calcination recipe type */
  public static final RecipeType<CalcinationRecipe> CALCINATION_TYPE = Reg.register(
      BuiltInRegistries.RECIPE_TYPE,
      Identifier.fromNamespaceAndPath("melvinia", "calcination"),
      new RecipeType<CalcinationRecipe>() {
        // A RecipeType here is just an anonymous marker object, and this override is its only
        // content.
        @Override
        public String toString() {
          // Returns the same namespaced id as the registration key, so printed values show the
          // registered name.
          return "melvinia:calcination";
        }
      });

  /** serializer over the codecs of {@link CalcinationRecipe} */
  public static final RecipeSerializer<CalcinationRecipe> CALCINATION_SERIALIZER = Reg.register(
      BuiltInRegistries.RECIPE_SERIALIZER,
      Identifier.fromNamespaceAndPath("melvinia", "calcination"),
      new RecipeSerializer<>(CalcinationRecipe.MAP_CODEC, CalcinationRecipe.STREAM_CODEC));

  /** recipe-book category for {@link #CALCINATION_TYPE} */
  public static final RecipeBookCategory CALCINATION_BOOK = Reg.register(
      BuiltInRegistries.RECIPE_BOOK_CATEGORY,
      Identifier.fromNamespaceAndPath("melvinia", "calcination"),
      new RecipeBookCategory());

  /** class-load side effect anchor: referencing this registers everything above */
  public static void register() {}
}
