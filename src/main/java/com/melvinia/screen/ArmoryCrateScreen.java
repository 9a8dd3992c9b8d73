/*
 * Draws the Armory Crate's window by centring the vanilla shulker box panel texture on the screen;
 * the slots come from ArmoryCrateScreenHandler, whose three crate rows and player inventory match
 * that panel's layout.
 */
package com.melvinia.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Armory Crate: three rows of class-item slots over the player inventory, laid out like a
 * shulker box.
 */
public class ArmoryCrateScreen extends AbstractContainerScreen<ArmoryCrateScreenHandler> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/gui/container/shulker_box.png");

    public ArmoryCrateScreen(ArmoryCrateScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphicsExtractor, int i, int j, float f) {
        super.extractBackground(guiGraphicsExtractor, i, j, f);
        // Centres the panel: with a width of 320 and an imageWidth of 176, left is (320 - 176) / 2
        // = 72.
        int left = (width - imageWidth) / 2;
        int top = (height - imageHeight) / 2;
        // The sheet is 256 by 256, so the top-left imageWidth by imageHeight region is drawn at
        // one texel per pixel.
        guiGraphicsExtractor.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, left, top, 0.0F, 0.0F, imageWidth,
                imageHeight, 256, 256);
    }
}
