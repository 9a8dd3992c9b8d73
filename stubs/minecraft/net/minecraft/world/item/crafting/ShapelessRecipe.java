// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    public static final MapCodec<ShapelessRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Recipe.CommonInfo.MAP_CODEC.forGetter(r -> r.commonInfo),
            CraftingBookInfo.MAP_CODEC.forGetter(r -> r.bookInfo),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result),
            Ingredient.CODEC.listOf().fieldOf("ingredients").forGetter(r -> r.ingredients)
    ).apply(i, ShapelessRecipe::new));

    final Recipe.CommonInfo commonInfo;
    final CraftingBookInfo bookInfo;
    final ItemStackTemplate result;
    final List<Ingredient> ingredients;

    public ShapelessRecipe(Recipe.CommonInfo commonInfo, CraftingBookInfo bookInfo, ItemStackTemplate result, List<Ingredient> ingredients) {
        this.commonInfo = commonInfo;
        this.bookInfo = bookInfo;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public RecipeSerializer<ShapelessRecipe> getSerializer() {
        return RecipeSerializers.SHAPELESS_RECIPE;
    }

    /** Every ingredient takes a distinct non-empty stack and no stack is left over. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Each ingredient takes the first remaining stack it accepts, with no backtracking. Take
        // the ingredients any plank and then oak plank, and the stacks oak and then birch: the
        // first ingredient takes oak, the second finds nothing, and the result is false. Minecraft
        // matches this case.
        List<ItemStack> left = new ArrayList<>(input.items().stream().filter(s -> !s.isEmpty()).toList());
        if (left.size() != ingredients.size()) return false;
        for (Ingredient ing : ingredients) {
            int found = -1;
            for (int i = 0; i < left.size() && found < 0; i++) if (ing.test(left.get(i))) found = i;
            if (found < 0) return false;
            left.remove(found);
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.create();
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients);
    }

    @Override
    public List<RecipeDisplay> display() {
        return List.of(new RecipeDisplay.Simple(ingredients.stream().map(Ingredient::display).toList(),
                new SlotDisplay.ItemStackSlotDisplay(result)));
    }
}
