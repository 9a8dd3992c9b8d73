package com.melvinia.client;

import com.melvinia.access.PanelHostAccess;
import com.melvinia.screen.InventoryPanelHelper;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Client-side event handler for the magic panel.
 *
 * <p>After a screen implementing {@link PanelHostAccess} has rendered, this
 * draws the glow (at {@link #GLOW_Z}) and, if requested, the panel and its
 * tooltip (at {@link #PAGE_Z}). Tooltips from other sources whose position
 * lies inside the active panel are cancelled; the
 * {@link InventoryPanelHelper#drawingOwnTooltip} flag shields the panel's
 * own tooltip draw call.</p>
 */
@EventBusSubscriber(modid = "melvinia", value = Dist.CLIENT)
public final class PanelOverlay {

    /**
     * PAGE_Z above GLOW_Z puts the panel and its tooltip in front of the glow.
     */
    private static final int PAGE_Z = 355;
    private static final int GLOW_Z = 260;

    private PanelOverlay() {}

    /**
     * LOWEST priority makes this run after other Post handlers, so the overlay lands over what
     * they draw.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenRendered(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof PanelHostAccess host)) return;
        InventoryPanelHelper helper = host.melvinia$panelHelper();
        if (helper == null) return;

        if (host.melvinia$wantsGlow()) {
            event.getGuiGraphics().pose().pushPose();
            event.getGuiGraphics().pose().translate(0, 0, GLOW_Z);
            // Depth test on, so the Z offset above decides overlap with the screen.
            RenderSystem.enableDepthTest();
            helper.renderHandbookGlow(event.getGuiGraphics());
            helper.renderPanelGlow(event.getGuiGraphics());
            event.getGuiGraphics().pose().popPose();
        }

        // Glow is drawn independently, so a host can ask for glow without the panel.
        if (!host.melvinia$wantsPanel()) return;

        int x = host.melvinia$panelX();
        int y = host.melvinia$panelY();
        int mouseX = event.getMouseX();
        int mouseY = event.getMouseY();
        Font font = Minecraft.getInstance().font;

        event.getGuiGraphics().pose().pushPose();
        event.getGuiGraphics().pose().translate(0, 0, PAGE_Z);
        RenderSystem.enableDepthTest();
        helper.drawPanel(event.getGuiGraphics(), mouseX, mouseY, x, y, font);
        // We're painting our own tooltip. Set the flag so the
        // RenderTooltipEvent.Pre handler below doesn't cancel it.
        InventoryPanelHelper.drawingOwnTooltip = true;
        // finally clears the flag even if drawing throws; left set, the tooltip filter below would
        // stop suppressing anything.
        try {
            helper.renderTooltip(event.getGuiGraphics(), mouseX, mouseY, x, y, font);
        } finally {
            InventoryPanelHelper.drawingOwnTooltip = false;
        }
        event.getGuiGraphics().pose().popPose();
    }

    /**
     * Suppress tooltips whose position lies inside the active panel body.
     *
     * <p>The panel's own tooltip is shielded via the
     * {@link InventoryPanelHelper#drawingOwnTooltip} flag set by
     * {@link #onScreenRendered}.</p>
     */
    @SubscribeEvent
    public static void onTooltip(RenderTooltipEvent.Pre event) {
        // Must run before the area check, since the panel's own tooltip also lies inside the
        // panel.
        if (InventoryPanelHelper.drawingOwnTooltip) return;
        if (InventoryPanelHelper.isPointInActivePanel(event.getX(), event.getY())) {
            event.setCanceled(true);
        }
    }

}
