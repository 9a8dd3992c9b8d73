// Stand-in for JEI itself (not its API): drives one plugin and records what it registers.
package mezz.jei.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Plays JEI's part for one plugin: load() runs its registration steps in JEI's order and keeps what it registers. */
public class JeiRecorder implements ISubtypeRegistration, IRecipeCategoryRegistration, IRecipeRegistration,
        IRecipeCatalystRegistration, IGuiHandlerRegistration, IJeiHelpers, IGuiHelper, IJeiRuntime, IIngredientManager {
    public record Info(List<?> ingredients, List<Component> lines) {}

    /**
     * Keeps the stack for inspection but draws nothing, unlike the item-stack drawable in JEI,
     * which renders the item.
     */
    public record DrawableStack(ItemStack stack) implements IDrawable {}

    public record Slot(boolean output, int x, int y, List<ItemStack> stacks) {}

    public final Map<Item, ISubtypeInterpreter<ItemStack>> subtypes = new LinkedHashMap<>();
    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final List<Info> ingredientInfo = new ArrayList<>();
    public final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    public final List<IGlobalGuiHandler> guiHandlers = new ArrayList<>();
    public final List<Object> hidden = new ArrayList<>();
    /**
     * Draws nothing, unlike the recipe arrow in JEI, which paints an arrow image.
     */
    private static final IDrawableStatic ARROW = new IDrawableStatic() {};

    public void load(IModPlugin plugin) {
        plugin.registerItemSubtypes(this);
        plugin.registerCategories(this);
        plugin.registerRecipes(this);
        plugin.registerRecipeCatalysts(this);
        plugin.registerGuiHandlers(this);
        plugin.onRuntimeAvailable(this);
    }

    /** The slots a category lays out for one recipe. */
    public static <T> List<Slot> layout(IRecipeCategory<T> category, T recipe) {
        List<Slot> slots = new ArrayList<>();
        category.setRecipe(new IRecipeLayoutBuilder() {
            public IRecipeSlotBuilder addInputSlot(int x, int y) {
                return slot(new Slot(false, x, y, new ArrayList<>()));
            }

            public IRecipeSlotBuilder addOutputSlot(int x, int y) {
                return slot(new Slot(true, x, y, new ArrayList<>()));
            }

            private IRecipeSlotBuilder slot(Slot slot) {
                slots.add(slot);
                return new IRecipeSlotBuilder() {
                    // Ignored here, while JEI draws the standard slot background behind the slot.
                    public IRecipeSlotBuilder setStandardSlotBackground() {
                        return this;
                    }

                    public IRecipeSlotBuilder addItemStack(ItemStack stack) {
                        slot.stacks().add(stack);
                        return this;
                    }

                    public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
                        slot.stacks().addAll(stacks);
                        return this;
                    }
                };
            }
        }, recipe, new mezz.jei.api.recipe.IFocusGroup() {});
        return slots;
    }

    @Override
    public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) {
        subtypes.put(item, interpreter);
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... added) {
        categories.addAll(List.of(added));
    }

    @Override
    public <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, Component... lines) {
        addIngredientInfo(List.of(ingredient), type, lines);
    }

    @Override
    public <T> void addIngredientInfo(List<T> ingredients, IIngredientType<T> type, Component... lines) {
        ingredientInfo.add(new Info(ingredients, List.of(lines)));
    }

    @Override
    public <T> void addRecipes(RecipeType<T> type, List<T> added) {
        recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(added);
    }

    @Override
    public void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... types) {
        for (RecipeType<?> type : types) {
            catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(catalyst);
        }
    }

    @Override
    public void addGlobalGuiHandler(IGlobalGuiHandler handler) {
        guiHandlers.add(handler);
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IDrawable createDrawableItemStack(ItemStack stack) {
        return new DrawableStack(stack);
    }

    @Override
    public IDrawableStatic getRecipeArrow() {
        return ARROW;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients) {
        // Only records the ingredients and ignores the type, while JEI removes them from its
        // ingredient list.
        hidden.addAll(ingredients);
    }
}
