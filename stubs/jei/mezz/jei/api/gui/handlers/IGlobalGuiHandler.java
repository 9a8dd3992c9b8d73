// Stand-in for the JEI API: only what MelviNia calls.
package mezz.jei.api.gui.handlers;

import java.util.Collection;
import java.util.List;
import net.minecraft.client.renderer.Rect2i;

public interface IGlobalGuiHandler {
    default Collection<Rect2i> getGuiExtraAreas() {
        return List.of();
    }
}
