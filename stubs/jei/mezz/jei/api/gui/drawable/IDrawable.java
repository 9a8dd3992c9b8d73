// Stand-in for the JEI API: only what MelviNia calls.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface IDrawable {
    // Drawing does nothing in the stand-in.
    default void draw(GuiGraphicsExtractor graphics, int x, int y) {}
}
