// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

/** Template + base + addition: the base becomes the result item and keeps its components. */
public class SmithingTransformRecipe implements Recipe<CraftingInput> {
    public static final MapCodec<SmithingTransformRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Recipe.CommonInfo.MAP_CODEC.forGetter(r -> r.commonInfo),
            Ingredient.CODEC.optionalFieldOf("template").forGetter(r -> r.template),
            Ingredient.CODEC.fieldOf("base").forGetter(r -> r.base),
            Ingredient.CODEC.optionalFieldOf("addition").forGetter(r -> r.addition),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result)
    ).apply(i, SmithingTransformRecipe::new));

    final Recipe.CommonInfo commonInfo;
    final Optional<Ingredient> template;
    final Ingredient base;
    final Optional<Ingredient> addition;
    final ItemStackTemplate result;

    public SmithingTransformRecipe(Recipe.CommonInfo commonInfo, Optional<Ingredient> template, Ingredient base, Optional<Ingredient> addition,
            ItemStackTemplate result) {
        this.commonInfo = commonInfo;
        this.template = template;
        this.base = base;
        this.addition = addition;
        this.result = result;
    }

    public Optional<Ingredient> templateIngredient() {
        return template;
    }

    public Ingredient baseIngredient() {
        return base;
    }

    public Optional<Ingredient> additionIngredient() {
        return addition;
    }

    // Input slots: 0 template, 1 base, 2 addition.
    @Override
    public boolean matches(CraftingInput input, Level level) {
        return input.size() >= 3 && template.map(t -> t.test(input.getItem(0))).orElse(input.getItem(0).isEmpty())
                && base.test(input.getItem(1)) && addition.map(a -> a.test(input.getItem(2))).orElse(input.getItem(2).isEmpty());
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        ItemStack out = result.create();
        // Here the base's components are laid over the result's, so the base's components win.
        // Minecraft copies the base into the result item and then applies the result's components
        // on top, so the result's components win.
        out.applyComponents(input.getItem(1).getComponentsPatch());
        return out;
    }

    @Override
    public RecipeSerializer<SmithingTransformRecipe> getSerializer() {
        return RecipeSerializers.SMITHING_TRANSFORM;
    }

    @Override
    public RecipeType<SmithingTransformRecipe> getType() {
        return RecipeType.SMITHING;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(List.of(base));
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.SMITHING;
    }
}
