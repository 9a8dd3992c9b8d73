package com.melvinia.client.book;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.world.item.ItemStack;

/**
 * Opens the guide book and other book screens.
 */
public final class BookOpener {
    private BookOpener() {}

    /** Open the guide. */
    public static void guidebook() {
        Minecraft minecraft = Minecraft.getInstance();
        // The screen open now is handed to the guide; no Kind is passed here, unlike
        // modpackTutorial.
        minecraft.gui.setScreen(new GuideBookScreen(minecraft.gui.screen()));
    }

    /** Open the guide as the modpack's handbook. */
    public static void modpackTutorial() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(new GuideBookScreen(minecraft.gui.screen(), GuideBookScreen.Kind.PACK));
    }

    /** Read a vanilla written book or book and quill. */
    public static void written(ItemStack bookItem) {
        // Shows the item's book in the stock vanilla viewer; nothing is recorded in BookMemory.
        Minecraft.getInstance().gui.setScreen(
                new BookViewScreen(BookViewScreen.BookAccess.fromItem(bookItem)));
    }
}
