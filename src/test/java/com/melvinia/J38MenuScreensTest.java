/*
 * Opens each of the mod's menu blocks on the client and checks the screen that appears. One button
 * press or shift-click per screen checks that the server's block entity or menu changed. open
 * places each block at its own x, 6 blocks past the previous one, and be reads the block entity at
 * the position open used last, so be is only valid after an open call. The Scribe's Desk is first
 * refused to an uninitiated player and then opened after Initiation.grant. Its tabs switch both
 * screen and server menu between desk and shelf.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.*;
import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import com.melvinia.occult.Initiation;
import com.melvinia.screen.*;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** J38: each menu block opens its screen on the client, and the screen's clicks reach the server's menu. */
class J38MenuScreensTest extends GameTest {
    /**
     * Counts the blocks opened so far. Each open call uses the count and then raises it.
     */
    private static int next;

    /** Places the block (with its other parts, as placing does), right-clicks it and lets both sides run. */
    private static Screen open(Block block, int up) {
        // For example, the third call (next 2) places its block at x 380012.
        BlockPos pos = new BlockPos(380_000 + 6 * next++, 64, 0);
        // Stands the player centred on x, two blocks off the block along z.
        game.player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        game.level.setBlockAndUpdate(pos, block.defaultBlockState());
        // setBlockAndUpdate alone skips placement logic, so setPlacedBy runs here. That is what
        // lets up 1 reach the Athanor's reserve part.
        block.setPlacedBy(game.level, pos, game.level.getBlockState(pos), game.player, new ItemStack(block));
        // up picks which block above the placed one is right-clicked.
        Ui.use(game.player, pos.above(up));
        game.tick(2);
        // May be null when the block opens nothing, as it is for the desk before initiation.
        return Ui.mc().gui.screen();
    }

    private static <T> T be(Class<T> type) {
        // Recomputes the position from next-1, the block the last open call placed.
        return type.cast(game.level.getBlockEntity(new BlockPos(380_000 + 6 * (next - 1), 64, 0)));
    }

    private static void close() {
        // The key press goes to the client screen; the assertion then needs the server's open menu
        // to be the inventory menu again.
        Ui.key(41);
        game.tick(2);
        assertSame(game.player.inventoryMenu, game.player.containerMenu, "Escape closes the menu on the server");
    }

    @Test
    void eachMenuOpensItsScreenAndItsClicksReachTheServer() {
        var inv = game.player.getInventory();
        inv.clearContent();
        game.player.closeContainer();

        assertInstanceOf(OchemaScreen.class, open(ModBlocks.OCHEMA, 0));
        assertTrue(Ui.shown().contains("OCHEMA"));
        close();

        assertInstanceOf(InfusionTableScreen.class, open(ModBlocks.INFUSION_TABLE, 0));
        // The diamond is set straight into the server's block entity; the Empower click must then
        // take it out of the gem slot.
        be(InfusionTableBlockEntity.class).setItem(InfusionTableBlockEntity.GEM_SLOT, new ItemStack(Items.DIAMOND));
        game.tick(2);
        Ui.click(Ui.widget("Empower"));
        game.tick(2);
        assertTrue(be(InfusionTableBlockEntity.class).getItem(InfusionTableBlockEntity.GEM_SLOT).isEmpty(), "Empower sent button 0");
        close();

        assertInstanceOf(ArcaneAnvilScreen.class, open(ModBlocks.ARCANE_ANVIL, 0));
        assertTrue(Ui.shown().contains("Insert a class item"));
        close();

        inv.setItem(0, new ItemStack(ModItems.LESSER_ASTRAL_SHARD, 4));
        assertInstanceOf(AthanorScreen.class, open(ModBlocks.ATHANOR, 0));
        // The last nine menu slots are the hotbar, so the first of them holds the shards from
        // inventory slot 0.
        int hotbar = game.player.containerMenu.slots.size() - 9;
        Ui.slot(hotbar, true);
        game.tick(2);
        assertEquals(ModItems.LESSER_ASTRAL_SHARD, be(AthanorBlockEntity.class).getItem(1).getItem(), "a shift-click moves the shard to the fuel slot");
        close();

        inv.setItem(0, new ItemStack(ModItems.LESSER_ASTRAL_SHARD, 4));
        // up 1 right-clicks the block above the Athanor, which opens the reserve screen.
        assertInstanceOf(AthanorReserveScreen.class, open(ModBlocks.ATHANOR, 1));
        Ui.slot(game.player.containerMenu.slots.size() - 9, true);
        game.tick(2);
        assertTrue(inv.getItem(0).isEmpty(), "the reserve took the shard");
        close();

        ItemStack classed = new ItemStack(Items.IRON_SWORD);
        // Sets the class data by hand, so the sword already counts as a class item when the crate
        // is opened.
        classed.set(ModComponents.CLASS_DATA, new ModComponents.ClassData("warrior", "Warrior", 0xAA0000, false, "", "", List.of(), List.of(), "unknown", false));
        inv.setItem(0, classed);
        assertInstanceOf(ArmoryCrateScreen.class, open(ModBlocks.ARMORY_CRATE, 0));
        assertTrue(Ui.shown().contains("Armory Crate"));
        Ui.slot(game.player.containerMenu.slots.size() - 9, true); // the refusal of other items: J37
        game.tick(2);
        assertEquals(Items.IRON_SWORD, be(ArmoryCrateBlockEntity.class).getItem(0).getItem());
        close();

        var altar = (RiftAltarScreen) open(ModBlocks.RIFT_ALTAR, 0);
        Ui.frame();
        // Clicks at a fixed offset from the screen's corner. Lightning starts on, so one click
        // turns it off.
        Ui.click(altar.getGuiLeft() + 165, altar.getGuiTop() + 22, 1);
        game.tick(2);
        assertFalse(be(RiftAltarBlockEntity.class).isCosmeticLightningEnabled(), "the lightning box (on by default) sent button 4");
        close();

        assertInstanceOf(InscriptionTableScreen.class, open(ModBlocks.INSCRIPTION_TABLE, 0));
        // The glyph goes straight into the table; Empty must move it back into the player's
        // inventory.
        be(InscriptionTableBlockEntity.class).setItem(0, new ItemStack(ModItems.GLYPH_LIFE));
        game.tick(2);
        Ui.frame();
        Ui.click(Ui.widget("Empty"));
        game.tick(2);
        assertTrue(be(InscriptionTableBlockEntity.class).getItem(0).isEmpty(), "Empty sent AutoFillSigilPayload(__none__)");
        assertTrue(inv.contains(new ItemStack(ModItems.GLYPH_LIFE)));
        close();

        ((com.melvinia.access.PlayerDataAccessor) game.player).melvinia$setPossessed(false); // not yet initiated
        // No screen opens, and the overlay shows the refusal text instead.
        assertNull(open(ModBlocks.SCRIBES_DESK, 0), "not initiated: no desk");
        assertEquals("You are not initiated.", game.player.getOverlayMessages().getLast().getString());
        Initiation.grant(game.player);
        // Right-clicks the desk already placed at the last position; no new block is placed.
        Ui.use(game.player, new BlockPos(380_000 + 6 * (next - 1), 64, 0));
        game.tick(2);
        var desk = (ScribesDeskScreen) Ui.mc().gui.screen();
        Ui.click(desk.getGuiLeft() + 180, desk.getGuiTop() + 17, 1); // the Shelf tab beside the desk
        game.tick(2);
        // assertInstanceOf returns the screen already cast, which gives the Desk tab's position.
        var shelf = assertInstanceOf(ScribesShelfScreen.class, Ui.mc().gui.screen(), "OpenShelfPayload switched to the shelf");
        assertInstanceOf(ScribesShelfScreenHandler.class, game.player.containerMenu);
        Ui.click(shelf.getGuiLeft() - 11, shelf.getGuiTop() + 17, 1); // the Desk tab
        game.tick(2);
        assertInstanceOf(ScribesDeskScreen.class, Ui.mc().gui.screen(), "OpenDeskPayload switched back");
        assertInstanceOf(ScribesDeskScreenHandler.class, game.player.containerMenu);
        close();
    }
}
