// Stand-in for Minecraft 26.x (common side): the furnace's recipe (its result is what the furnace and Smelter's Touch give).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

public class SmeltingRecipe extends AbstractCookingRecipe {
    public static final MapCodec<SmeltingRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Recipe.CommonInfo.MAP_CODEC.forGetter(r -> r.commonInfo),
            CookingBookInfo.MAP_CODEC.forGetter(r -> r.bookInfo),
            Ingredient.CODEC.fieldOf("ingredient").forGetter(SingleItemRecipe::input),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(SingleItemRecipe::result),
            Codec.FLOAT.optionalFieldOf("experience", 0F).forGetter(AbstractCookingRecipe::experience),
            Codec.INT.optionalFieldOf("cookingtime", 200).forGetter(AbstractCookingRecipe::cookingTime)
    ).apply(i, SmeltingRecipe::new));

    public SmeltingRecipe(Recipe.CommonInfo commonInfo, CookingBookInfo bookInfo, Ingredient input, ItemStackTemplate result, float experience,
            int cookingTime) {
        super(commonInfo, bookInfo, input, result, experience, cookingTime);
    }

    @Override public RecipeSerializer<SmeltingRecipe> getSerializer() { return RecipeSerializers.SMELTING_RECIPE; }
    @Override public RecipeType<AbstractCookingRecipe> getType() { return RecipeType.SMELTING; }
    @Override public RecipeBookCategory recipeBookCategory() { return RecipeBookCategories.FURNACE; }
    /**
     * Here the furnace icon is air, where Minecraft's smelting recipe gives the furnace item.
     */
    @Override protected Item furnaceIcon() { return Items.AIR; }
}
