/*
 * Plugs the mod into Mod Menu by handing it MelviNiaPanelScreen::settings as the factory for the
 * mod's config screen.
 */
package com.melvinia.compat;

import com.melvinia.client.panel.MelviNiaPanelScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ModMenuCompat implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return MelviNiaPanelScreen::settings;
    }
}
