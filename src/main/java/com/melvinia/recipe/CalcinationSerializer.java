/*
 * Converts calcination recipes between their JSON data-file form and the byte form sent over the
 * network. The map codec reads six named fields, fills defaults for the optional ones, and builds
 * the recipe through its constructor. The stream codec hands off to a paired write and read that
 * must handle the same fields in the same order.
 */
package com.melvinia.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;

public class CalcinationSerializer implements RecipeSerializer<CalcinationRecipe> {


    /**
     * A missing group becomes an empty string, category becomes MISC, experience becomes 0.0 and
     * cookingtime becomes 200. The ingredient must be non-empty, and the result is required. The
     * field order inside group must match the constructor's parameter order used in apply.
     */
    private static final MapCodec<CalcinationRecipe> CODEC = RecordCodecBuilder.mapCodec(recipe ->
            recipe.group(
                    Codec.STRING.optionalFieldOf("group", "").forGetter(CalcinationRecipe::rawGroup),
                    CookingBookCategory.CODEC.fieldOf("category").orElse(CookingBookCategory.MISC).forGetter(AbstractCookingRecipe::category),
                    Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(CalcinationRecipe::rawIngredient),
                    ItemStack.STRICT_CODEC.fieldOf("result").forGetter(CalcinationRecipe::rawResult),
                    Codec.FLOAT.fieldOf("experience").orElse(0.0F).forGetter(AbstractCookingRecipe::getExperience),
                    Codec.INT.fieldOf("cookingtime").orElse(200).forGetter(AbstractCookingRecipe::getCookingTime)
            ).apply(recipe, CalcinationRecipe::new));

    private static final StreamCodec<RegistryFriendlyByteBuf, CalcinationRecipe> PACKET_CODEC = StreamCodec.of(
            (buf, recipe) -> CalcinationSerializer.write(buf, recipe), buf -> CalcinationSerializer.read(buf));

    /**
     * The write order must match read exactly, or the fields after the first mismatch decode as
     * garbage. The cooking time is a var-int, so 200 takes two bytes.
     */
    private static void write(RegistryFriendlyByteBuf buf, CalcinationRecipe recipe) {
        buf.writeUtf(recipe.rawGroup());
        buf.writeEnum(recipe.category());
        Ingredient.CONTENTS_STREAM_CODEC.encode(buf, recipe.rawIngredient());
        ItemStack.STREAM_CODEC.encode(buf, recipe.rawResult());
        buf.writeFloat(recipe.getExperience());
        buf.writeVarInt(recipe.getCookingTime());
    }

    /**
     * The category is read back by its enum index, so both sides need the same CookingBookCategory
     * constants.
     */
    private static CalcinationRecipe read(RegistryFriendlyByteBuf buf) {
        String group = buf.readUtf();
        CookingBookCategory category = (CookingBookCategory)buf.readEnum(CookingBookCategory.class);
        Ingredient ingredient = (Ingredient)Ingredient.CONTENTS_STREAM_CODEC.decode(buf);
        ItemStack resultItem = (ItemStack)ItemStack.STREAM_CODEC.decode(buf);
        float experience = buf.readFloat();
        int cookingTime = buf.readVarInt();
        return new CalcinationRecipe(group, category, ingredient, resultItem, experience, cookingTime);
    }
    @Override
    public MapCodec<CalcinationRecipe> codec() {
        return CODEC;
    }

    /**
     * Recipes sent to clients use this byte form, not the JSON codec.
     */
    @Override
    public StreamCodec<RegistryFriendlyByteBuf, CalcinationRecipe> streamCodec() {
        return PACKET_CODEC;
    }
}
