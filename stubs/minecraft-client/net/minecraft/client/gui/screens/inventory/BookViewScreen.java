// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

public class BookViewScreen extends Screen {

    /**
     * The book is ignored here, so no pages show, unlike the game's screen.
     */
    public BookViewScreen(BookAccess book) {
        super(Component.translatable("book.view.title"));
    }

    public record BookAccess(List<Component> pages) {
        public static BookAccess fromItem(ItemStack stack) {
            WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            return content == null ? null : new BookAccess(content.pages().stream().map(Filterable::raw).toList());
        }
    }
}
