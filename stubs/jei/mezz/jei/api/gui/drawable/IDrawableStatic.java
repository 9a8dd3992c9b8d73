// Stand-in for the JEI API: only what MelviNia calls.
package mezz.jei.api.gui.drawable;

public interface IDrawableStatic extends IDrawable {
}
