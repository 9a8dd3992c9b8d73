// Stand-in for the JEI API: only what MelviNia calls.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient, Recipe
}
