/*
 * Draws the Athanor reserve menu over the vanilla dispenser background, whose 3x3 grid matches the
 * handler's nine reserve slots. The background is centred on the screen and the title is centred
 * over it.
 */
package com.melvinia.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Athanor's reserve: its nine reserve fuel slots in a 3x3 grid over the player inventory,
 * laid out like a dispenser.
 */
public class AthanorReserveScreen extends AbstractContainerScreen<AthanorReserveScreenHandler> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/gui/container/dispenser.png");

    public AthanorReserveScreen(AthanorReserveScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // Centres the title in the image: a 60-pixel title in a 176-wide image starts at (176 -
        // 60) / 2 = 58.
        titleLabelX = (imageWidth - font.width(title)) / 2;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphicsExtractor, int i, int j, float f) {
        super.extractBackground(guiGraphicsExtractor, i, j, f);
        // Integer halving centres the image, rounding any odd leftover pixel to the left or top.
        int left = (width - imageWidth) / 2;
        int top = (height - imageHeight) / 2;
        // Copies an imageWidth by imageHeight region from the texture's top-left corner, with the
        // texture treated as a 256 by 256 sheet.
        guiGraphicsExtractor.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, left, top, 0.0F, 0.0F, imageWidth,
                imageHeight, 256, 256);
    }
}
