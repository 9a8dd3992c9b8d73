/*
 * Adds a stats button, a panel toggle button and a side panel to the player inventory screen. One
 * InventoryPanelHelper per screen holds all of their state, drawing and input. While the panel is
 * drawn and shown, the helper is registered as the static active panel; it is cleared when the
 * panel is hidden, covered by the recipe book, or the screen is removed. Mouse, key and character
 * overrides create a throwaway cancellable CallbackInfoReturnable and let the helper cancel it
 * with a result. If the helper does not cancel it, they fall back to the superclass.
 */
package com.melvinia.mixin.client;

import com.melvinia.screen.InventoryPanelHelper;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.InventoryMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin extends AbstractRecipeBookScreen<InventoryMenu> implements InventoryPanelHelper.Host {
    /**
     * Exists only so the class compiles against its superclass constructor; Mixin does not run
     * this body, so the nulls are never used.
     */
    private InventoryScreenMixin() {
        super(null, null, null, null);
    }

    @Unique
    private final InventoryPanelHelper melvinia$panelHelper = new InventoryPanelHelper();

    /**
     * Runs at the tail of init, after leftPos and topPos have been computed for the current
     * layout.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void melvinia$addStatsButton(CallbackInfo ci) {
        addRenderableWidget(melvinia$panelHelper.createStatsButton(leftPos, topPos));
        addRenderableWidget(melvinia$panelHelper.createPanelButton(leftPos, topPos));
    }

    @Inject(method = "containerTick", at = @At("RETURN"))
    private void melvinia$tickPanelButton(CallbackInfo ci) {
        // Passes the current screen position on every tick, so the button follows layout changes
        // after init.
        melvinia$panelHelper.tickButton(leftPos, topPos);
    }

    @Override
    public void removed() {
        super.removed();
        // Clearing the static active panel on close keeps it from pointing at a helper whose
        // screen is gone.
        InventoryPanelHelper.clearActive();
    }

    @Unique
    private boolean melvinia$shouldShowPanel() {
        // The panel is shown only when opened and while the recipe book is hidden; the book takes
        // priority.
        return melvinia$panelHelper.isPanelOpen() && !((RecipeBookScreenAccessor) this).melvinia$recipeBook().isVisible();
    }

    @Override
    public void melvinia$renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Both glows are drawn before the visibility check, so they appear even when the panel
        // itself is hidden.
        melvinia$panelHelper.renderHandbookGlow(graphics);
        melvinia$panelHelper.renderPanelGlow(graphics);

        if (!melvinia$shouldShowPanel()) {
            InventoryPanelHelper.clearActive();
            return;
        }

        int panelX = melvinia$panelHelper.getPanelX(leftPos);
        int panelY = melvinia$panelHelper.getPanelY(topPos, imageHeight);

        // Re-registered every frame with the freshly computed position; it stays set until a
        // hidden frame or screen removal clears it.
        InventoryPanelHelper.setActive(melvinia$panelHelper, panelX, panelY);

        melvinia$panelHelper.drawPanel(graphics, mouseX, mouseY, panelX, panelY, font);
        melvinia$panelHelper.renderTooltip(graphics, mouseX, mouseY, panelX, panelY, font);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop) {
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("hasClickedOutside", true);
        // The helper cancels cir to decide the result itself. Otherwise the vanilla outside-click
        // test applies.
        melvinia$panelHelper.onClickOutside(melvinia$shouldShowPanel(), mouseX, mouseY, leftPos, topPos, imageHeight, cir);
        return cir.isCancelled() ? cir.getReturnValue() : super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent mouseButtonEvent, boolean bl) {
        // Only right clicks (button 1) are offered to the helper; every other button goes straight
        // to the superclass.
        if (mouseButtonEvent.button() == 1) {
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("mouseClicked", true);
            melvinia$panelHelper.onMouseClicked(melvinia$shouldShowPanel(), mouseButtonEvent.x(), mouseButtonEvent.y(), leftPos, topPos, imageHeight, font, cir);
            if (cir.isCancelled()) return cir.getReturnValue();
        }
        return super.mouseClicked(mouseButtonEvent, bl);
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("keyPressed", true);
        melvinia$panelHelper.onKeyPressed(melvinia$shouldShowPanel(), keyEvent.key(), cir);
        return cir.isCancelled() ? cir.getReturnValue() : super.keyPressed(keyEvent);
    }

    @Override
    public boolean charTyped(CharacterEvent characterEvent) {
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("charTyped", true);
        melvinia$panelHelper.onCharTyped(melvinia$shouldShowPanel(), (char) characterEvent.codepoint(), cir);
        return cir.isCancelled() ? cir.getReturnValue() : super.charTyped(characterEvent);
    }
}
