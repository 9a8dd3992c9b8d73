package com.melvinia.client.book;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * An {@code EditBox} whose text is drawn without a shadow.
 */
public class PaperTextField extends EditBox {
    public PaperTextField(Font font, int x, int y, int width, int height, Component label) {
        super(font, x, y, width, height, label);
        // Set once at construction; a later call to setTextShadow overrides it.
        setTextShadow(false);
    }
}
