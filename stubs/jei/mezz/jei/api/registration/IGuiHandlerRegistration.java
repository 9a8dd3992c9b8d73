// Stand-in for the JEI API: only what MelviNia calls.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGlobalGuiHandler;

public interface IGuiHandlerRegistration {
    void addGlobalGuiHandler(IGlobalGuiHandler handler);
}
