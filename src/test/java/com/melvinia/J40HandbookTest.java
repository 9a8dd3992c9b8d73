/*
 * Drives the client and server of a running game through three cases. The first uses the guide
 * items, pages the inventory's handbook and drops a classed sword on its dissolution slot. The
 * second checks the server's cap of three dissolution uses a day. The third reloads the book from
 * an extra pack that holds a bad image id. The game is ticked after each change so the other side
 * sees it, and handbook clicks are offsets from the origin InventoryPanelHelper.activeArea()
 * reports, so the handbook must be open first.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.book.BookData;
import com.melvinia.book.BookLoader;
import com.melvinia.client.book.GuideBookScreen;
import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import com.melvinia.network.DissolutionUsePayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.screen.InventoryPanelHelper;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J40: the guide book opens from its item; the inventory's handbook shows attributes, classes and the dissolution preview. */
class J40HandbookTest extends GameTest {
    /**
     * This class's own x coordinate; the other classes here use 420_000 and 430_000, so their
     * setups stand far apart.
     */
    static final int X = 400_000;

    /** A right click in the air with the stack: the client uses it and tells the server, which uses it too. */
    static void useHeld(ItemStack stack, boolean sneak) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Both sides' players get the flag, since each side runs the use; in these tests a
        // sneaking use of a guide unlocks a handbook page and a plain one opens the book screen.
        game.player.setShiftKeyDown(sneak);
        game.clientPlayer.setShiftKeyDown(sneak);
        game.tick(1); // the inventory reaches the client
        Ui.mc().gameMode.useItem(game.clientPlayer, InteractionHand.MAIN_HAND);
        game.tick(2);
        // Cleared on both sides so later steps don't act while sneaking.
        game.player.setShiftKeyDown(false);
        game.clientPlayer.setShiftKeyDown(false);
    }

    /**
     * An iron sword with a fixed Warrior class and no modifiers, giving the class browser a known
     * name and the dissolution slot a classed item to take.
     */
    static ItemStack classed() {
        ItemStack s = new ItemStack(Items.IRON_SWORD);
        s.set(ModComponents.CLASS_DATA, new ModComponents.ClassData("warrior", "Warrior", 0xAA0000, false, "", "", List.of(), List.of(), "unknown", false));
        return s;
    }

    @Test
    void guideBookAndInventoryHandbook() {
        NumenTest.reset(new BlockPos(X, 64, 0));
        useHeld(new ItemStack(ModItems.STARTER_GUIDE), false);
        assertInstanceOf(GuideBookScreen.class, Ui.mc().gui.screen());
        assertTrue(Ui.frame().containsAll(List.of("Path", "Knowledge", "First Steps", "Initiation")));
        // The click is offset from the screen's centre: for a 400 by 300 screen it lands at (251,
        // 53).
        Ui.click(Ui.mc().gui.screen().width / 2 + 3 + 48, Ui.mc().gui.screen().height / 2 - 90 - 7, 1); // the Knowledge tab
        assertTrue(Ui.frame().contains("Basics"), "the Knowledge tab lists the categories");
        Ui.clickText("Basics");
        Ui.clickText("Glyphs and");
        List<String> spread = Ui.frame();
        // The raw translation key of air in the frame would mean a recipe page drew an empty
        // stack's name in place of its title.
        assertTrue(spread.contains("Warp Gem") && !spread.contains("block.minecraft.air"), "special recipes' pages wear their titles");
        Ui.key(79); // the next spread
        spread = Ui.frame();
        assertTrue(spread.contains("Grimoire") && !spread.contains("block.minecraft.air"));
        // Closes the book so the next uses start with no screen open.
        Ui.key(41);

        // These sneaking uses unlock the class list and the dissolution preview, the handbook's
        // pages two and three below.
        useHeld(new ItemStack(ModItems.ATTRIBUTE_GUIDE), true);
        useHeld(new ItemStack(ModItems.ARCANE_CAULDRON_GUIDE), true);
        // The classed sword goes to slot 9, the slot Ui.slot(9, false) picks from later; one tick
        // carries it to the client.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.player.getInventory().setItem(9, classed());
        game.tick(1);

        Ui.mc().gui.setScreen(new InventoryScreen(game.clientPlayer)); // what the inventory key does
        Ui.click(Ui.widget("\u2726"));
        assertTrue(Ui.frame().containsAll(List.of("Critical Rate", "1/3")), "the handbook opens on the attributes");
        // The handbook's origin as {x, y}; with an origin of (100, 40) the forward arrow click
        // below lands at (225, 205).
        int[] book = InventoryPanelHelper.activeArea();
        Ui.click(book[0] + 125, book[1] + 165, 1); // the forward arrow
        assertTrue(Ui.frame().containsAll(List.of("Class List", "Warrior", "2/3")), "the class browser, unlocked by the guide");
        Ui.click(book[0] + 125, book[1] + 165, 1);
        // The bracketed count is the uses left today: 3 before any, 2 after the drop below.
        assertTrue(Ui.frame().contains("Resets at dawn (3/3)"), "the dissolution preview, unlocked by the tome");
        Ui.slot(9, false); // picks up the classed sword
        Ui.click(book[0] + 74, book[1] + 49, 1); // and drops it on the preview's slot
        game.tick(2);
        // The server's own count, read through the accessor the player implements: one use after
        // one drop.
        assertEquals(1, ((PlayerDataAccessor) game.player).melvinia$getDissolutionUsesToday(), "DissolutionUsePayload counted on the server");
        assertTrue(Ui.frame().contains("Resets at dawn (2/3)"));
        Ui.key(41);
    }

    @Test
    void dissolutionAllowsThreeUsesADay() {
        NumenTest.reset(new BlockPos(X, 64, 0));
        useHeld(new ItemStack(ModItems.ARCANE_CAULDRON_GUIDE), true); // unlocked (a second time only tells so)
        var data = (PlayerDataAccessor) game.player;
        // A day is 24000 ticks, so 960100 is day 40 plus 100 ticks, the day the server must
        // record.
        game.level.getLevelData().setDayTime(24000L * 40 + 100);
        game.tick(20); // the client's clock follows
        // Sent straight from the client, past the handbook's own check, so only the server's cap
        // stops the fourth.
        for (int i = 0; i < 4; i++) ClientPlayNetworking.send(new DissolutionUsePayload()); // a client that does not count
        game.tick(2);
        assertEquals(3, data.melvinia$getDissolutionUsesToday(), "the fourth use of the day is refused");
        assertEquals(40, data.melvinia$getDissolutionLastDay());

        // The handbook's own slot refuses too, without asking the server.
        game.player.getInventory().setItem(9, classed());
        game.tick(1);
        Ui.mc().gui.setScreen(new InventoryScreen(game.clientPlayer));
        Ui.click(Ui.widget("\u2726"));
        Ui.frame();
        int[] book = InventoryPanelHelper.activeArea();
        Ui.click(book[0] + 125, book[1] + 165, 1);
        Ui.click(book[0] + 125, book[1] + 165, 1);
        // Three uses spent, none left, so the preview reads 0/3.
        assertTrue(Ui.frame().contains("Resets at dawn (0/3)"), Ui.frame().toString());
        Ui.slot(9, false);
        Ui.click(book[0] + 74, book[1] + 49, 1);
        game.tick(2);
        // The drop was refused on the client, so the server's count stayed put.
        assertEquals(3, data.melvinia$getDissolutionUsesToday());
        Ui.key(41);

        // Day 41 plus 100 ticks: the stored day no longer matches, so the next use starts a new
        // count.
        game.level.getLevelData().setDayTime(24000L * 41 + 100); // dawn came
        game.tick(20);
        ClientPlayNetworking.send(new DissolutionUsePayload());
        game.tick(2);
        assertEquals(1, data.melvinia$getDissolutionUsesToday(), "a new day starts the count again");
        assertEquals(41, data.melvinia$getDissolutionLastDay());
    }

    /** A pack's entry with an image id the game refuses (an upper-case letter): that image is left out, the book still loads. */
    @Test
    void anImageIdTheGameRefusesLeavesOutOnlyThatImage() throws Exception {
        // The game's own resources, kept to reload the book from them when the test ends.
        ResourceManager assets = game.minecraft.getResourceManager();
        Path pack = Files.createTempDirectory("j40pack");
        // The entry's id comes from the file name alone, melvinia:j40_pictures, though the file
        // sits under basics.
        Path file = Files.createDirectories(pack.resolve("assets/melvinia/book/entries/basics")).resolve("j40_pictures.json");
        // Two images: the first has an upper-case letter, the second is the same path in lower
        // case.
        Files.writeString(file, "{\"category\": \"melvinia:basics\", \"pages\": [{\"type\": \"image\", "
                + "\"images\": [\"melvinia:textures/gui/Map.png\", \"melvinia:textures/gui/map.png\"]}]}");
        // The classpath packs with the temporary pack pushed on top, so the book sees its usual
        // entries plus this one.
        var withPack = MultiPackResourceManager.fromClasspath(PackType.CLIENT_RESOURCES);
        withPack.push(new PathPackResources(new PackLocationInfo("j40", Component.literal("j40"), PackSource.DEFAULT), pack));
        try {
            BookLoader.INSTANCE.onResourceManagerReload(withPack);
            BookData.Entry entry = BookLoader.book().entries().get(Identifier.fromNamespaceAndPath("melvinia", "j40_pictures"));
            assertNotNull(entry, "the reload went through");
            // Only the lower-case id is left in the page's image list.
            assertEquals(List.of(Identifier.fromNamespaceAndPath("melvinia", "textures/gui/map.png")),
                    ((BookData.ImagePage) entry.pages().getFirst()).images());
            assertTrue(BookLoader.book().entries().size() > 1, "the other entries stay");
        } finally {
            // Reloads from the game's resources so later tests see the usual book without the
            // extra entry.
            BookLoader.INSTANCE.onResourceManagerReload(assets);
        }
    }
}
