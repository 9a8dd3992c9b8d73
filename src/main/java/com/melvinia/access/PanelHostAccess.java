package com.melvinia.access;

import com.melvinia.screen.InventoryPanelHelper;

/**
 * Duck interface for screens that host the shared {@link InventoryPanelHelper}.
 * Implementations supply the helper, whether the glow and panel should be
 * drawn, and the panel origin coordinates.
 */
public interface PanelHostAccess {
    /**
     * May return null; the overlay then skips this screen entirely, glow included.
     */
    InventoryPanelHelper melvinia$panelHelper();
    boolean melvinia$wantsPanel();
    boolean melvinia$wantsGlow();
    int melvinia$panelX();
    int melvinia$panelY();
}
