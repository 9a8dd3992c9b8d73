/*
 * Adds the stats button and side panel of InventoryPanelHelper to the creative inventory, active
 * only on the tab whose type is INVENTORY. Each screen holds its own helper; init adds the button,
 * each container tick shows or hides it by tab and repositions it, and the host render method
 * draws the glows and the panel. Mouse, key and character handlers forward their events at the
 * head, together with whether the panel is showing, and pass the callback so the helper can cancel
 * vanilla handling. The helper's static active entry is set while the panel is drawn and cleared
 * when it is hidden or the screen closes.
 */
package com.melvinia.mixin.client;

import com.melvinia.screen.InventoryPanelHelper;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativeInventoryScreenMixin extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> implements InventoryPanelHelper.Host {

    /**
     * Static on the screen class, so the selected tab is shared by every creative screen instance.
     */
    @Shadow private static CreativeModeTab selectedTab;

    /**
     * Exists only to satisfy the superclass constructor so the class compiles.
     */
    private CreativeInventoryScreenMixin() { super(null, null, null); }

    @Unique
    private final InventoryPanelHelper melvinia$panelHelper = new InventoryPanelHelper();

    @Unique
    private boolean melvinia$isSurvivalTab() {
        // Null before any tab has been selected, which counts as not the survival tab.
        return selectedTab != null && selectedTab.getType() == CreativeModeTab.Type.INVENTORY;
    }

    @Unique
    private boolean melvinia$shouldShowPanel() {
        return melvinia$panelHelper.isPanelOpen() && melvinia$isSurvivalTab();
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void melvinia$addStatsButton(CallbackInfo ci) {
        melvinia$panelHelper.setButtonOffset(8, 8);
        this.addRenderableWidget(melvinia$panelHelper.createStatsButton(this.leftPos, this.topPos));
    }

    @Inject(method = "containerTick", at = @At("RETURN"))
    private void melvinia$tickPanelButton(CallbackInfo ci) {
        boolean isSurvival = melvinia$isSurvivalTab();
        melvinia$panelHelper.setButtonVisible(isSurvival);
        if (isSurvival) {
            melvinia$panelHelper.tickButton(this.leftPos, this.topPos);
        }
    }

    @Inject(method = "removed", at = @At("RETURN"))
    private void melvinia$clearActiveOnClose(CallbackInfo ci) {
        // Clears the static active entry so it does not keep pointing at a closed screen's helper.
        InventoryPanelHelper.clearActive();
    }

    @Override
    public void melvinia$renderPanel(GuiGraphicsExtractor extractor, int mouseX, int mouseY) {
        // The glows are drawn on the survival tab even while the panel itself is closed.
        if (melvinia$isSurvivalTab()) {
            melvinia$panelHelper.renderHandbookGlow(extractor);
            melvinia$panelHelper.renderPanelGlow(extractor);
        }

        if (!melvinia$shouldShowPanel()) {
            // Cleared each frame the panel is hidden, so the active entry never outlives its
            // drawing.
            InventoryPanelHelper.clearActive();
            return;
        }

        int panelX = melvinia$panelHelper.getPanelX(this.leftPos);
        int panelY = melvinia$panelHelper.getPanelY(this.topPos, this.imageHeight);

        // Set every frame with the current position, so a moved screen updates the active
        // coordinates.
        InventoryPanelHelper.setActive(melvinia$panelHelper, panelX, panelY);
        melvinia$panelHelper.drawPanel(extractor, mouseX, mouseY, panelX, panelY, this.font);
        melvinia$panelHelper.renderTooltip(extractor, mouseX, mouseY, panelX, panelY, this.font);
    }

    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void melvinia$onClickOutside(double mouseX, double mouseY, int left, int top,
                                             CallbackInfoReturnable<Boolean> cir) {
        melvinia$panelHelper.onClickOutside(melvinia$shouldShowPanel(), mouseX, mouseY,
                this.leftPos, this.topPos, this.imageHeight, cir);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void melvinia$onMouseClicked(MouseButtonEvent event, boolean handled,
                                             CallbackInfoReturnable<Boolean> cir) {
        // Only mouse button 1 goes to the helper; other buttons fall through to vanilla handling.
        if (event.button() != 1) return;
        melvinia$panelHelper.onMouseClicked(melvinia$shouldShowPanel(), event.x(), event.y(),
                this.leftPos, this.topPos, this.imageHeight, this.font, cir);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void melvinia$onKeyPressed(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        melvinia$panelHelper.onKeyPressed(melvinia$shouldShowPanel(), event.key(), cir);
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void melvinia$onCharTyped(CharacterEvent event, CallbackInfoReturnable<Boolean> cir) {
        melvinia$panelHelper.onCharTyped(melvinia$shouldShowPanel(), (char) event.codepoint(), cir);
    }
}
