// Stand-in for the JEI API: only what MelviNia calls.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
