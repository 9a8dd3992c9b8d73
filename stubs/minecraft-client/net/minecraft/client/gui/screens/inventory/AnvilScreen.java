// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;

// The anvil: a name field (focused) whose every change renames in the menu here and on the server, and the cost line.
public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> {
    private static final Component TOO_EXPENSIVE = Component.translatable("container.repair.expensive");

    public AnvilScreen(AnvilMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        EditBox name = new EditBox(font, leftPos + 62, topPos + 24, 103, 12, Component.translatable("container.repair"));
        name.setMaxLength(50);
        name.setResponder(this::onNameChanged);
        addRenderableWidget(name);
        setFocused(name);
    }

    private void onNameChanged(String text) {
        if (menu.setItemName(text)) minecraft.player.connection.send(new ServerboundRenameItemPacket(text));
    }

    // Costs of 40 and more read "Too Expensive" outside creative (AnvilCostMixin changes the 40).
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        int cost = menu.getCost();
        if (cost <= 0) return;
        Component line = cost >= 40 && !minecraft.player.hasInfiniteMaterials()
                ? TOO_EXPENSIVE : Component.translatable("container.repair.cost", cost);
        graphics.text(font, line, imageWidth - 8 - font.width(line) - 2, 69, 0xFF80FF20, true);
    }
}
