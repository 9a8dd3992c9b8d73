// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

// The creative inventory; its own seven hooked methods are declared here (mixin targets). The registered tabs sit
// around the image (26 x 32 each): the category tabs in a row above it from its left edge, the survival inventory's
// tab below its right edge. A click on a tab selects it; the last selected tab is kept for the next opening.
public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;
    private final EffectsInInventory effects = new EffectsInInventory();

    public CreativeModeInventoryScreen(Player player) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
        imageHeight = 136;
        imageWidth = 195;
    }

    public static CreativeModeTab selectedTab() { return selectedTab; }

    @Override
    protected void init() {
        super.init();
        selectTab(selectedTab != null ? selectedTab : BuiltInRegistries.CREATIVE_MODE_TAB.stream()
                .filter(t -> t.getType() == CreativeModeTab.Type.CATEGORY).findFirst().orElse(null));
    }

    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
    }

    private CreativeModeTab tabAt(double mouseX, double mouseY) {
        int column = 0;
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            boolean inventory = tab.getType() == CreativeModeTab.Type.INVENTORY;
            int x = inventory ? leftPos + imageWidth - 26 : leftPos + 27 * column++;
            int y = inventory ? topPos + imageHeight : topPos - 32;
            if (mouseX >= x && mouseX < x + 26 && mouseY >= y && mouseY < y + 32) return tab;
        }
        return null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        effects.extractRenderState(graphics, leftPos + imageWidth + 2, topPos);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        CreativeModeTab tab = event.button() == 1 ? tabAt(event.x(), event.y()) : null;
        if (tab == null) return super.mouseReleased(event);
        selectTab(tab);
        return true;
    }

    @Override
    protected void containerTick() {}

    @Override
    public void removed() {
        super.removed();
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        return super.hasClickedOutside(mouseX, mouseY, left, top);
    }

    // A press on a tab waits for its release (mouseReleased selects it).
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 1 && tabAt(event.x(), event.y()) != null) return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return super.charTyped(event);
    }

    // The creative item list: 45 picker slots over the player's inventory.
    public static class ItemPickerMenu extends AbstractContainerMenu {

        public ItemPickerMenu(Player player) {
            super(null, 0);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

        @Override
        public boolean stillValid(Player player) { return player.hasInfiniteMaterials(); }
    }
}
