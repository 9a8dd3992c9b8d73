// Stand-in for the JEI API: only what MelviNia calls.
package mezz.jei.api.recipe.category;

public interface IRecipeCategory<T> {
}
