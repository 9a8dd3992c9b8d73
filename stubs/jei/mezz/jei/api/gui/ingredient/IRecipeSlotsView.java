// Stand-in for the JEI API: only what MelviNia calls.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
