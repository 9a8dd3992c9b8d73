package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.block.ModBlocks;
import com.melvinia.client.panel.SubjectPanelScreen;
import com.melvinia.entity.RitualEntity;
import com.melvinia.panel.PanelServer;
import com.melvinia.practice.PlayerPracticeData;
import com.melvinia.practice.PracticeEngine;
import com.melvinia.screen.TableOfPracticeScreen;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J39: the subject panel opens from its payload and follows refreshes; the Table of Practice screen sends its offers. */
class J39PanelScreensTest extends GameTest {
    static final int X = 390_000;

    private static List<String> panelFrame() {
        assertInstanceOf(SubjectPanelScreen.class, Ui.mc().gui.screen());
        return Ui.frame();
    }

    /** A circle laid by a ritual sigil on a stone floor at (x, 64, 0); an empty-handed click on it opens its panel. */
    static RitualEntity ritualPanel(int x) {
        BlockPos centre = J23RitualsTest.floor(x, 6);
        game.player.teleportTo(x + 0.5, 65, 3.5);
        Rifts.use(game.player, centre, J23RitualsTest.sigil("mob", "minecraft:zombie", 1));
        RitualEntity ritual = J23RitualsTest.ritualAt(centre);
        game.player.interactOn(ritual, InteractionHand.MAIN_HAND);
        game.tick(2);
        return ritual;
    }

    /** Where the panel's last frame drew its parts (a field of the screen's own layout). */
    static Object drawn(String name) throws ReflectiveOperationException {
        panelFrame();
        var field = SubjectPanelScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Ui.mc().gui.screen());
    }

    static void clickCapField() throws ReflectiveOperationException {
        int[] cap = (int[]) drawn("capFieldR");
        Ui.click(cap[0] + 5, cap[1] + 5, 1);
    }

    /** Clicks the bank cap's field, types, presses Enter, waits for refreshes; the cap the panel then shows. */
    static String typeCap(String typed) throws ReflectiveOperationException {
        clickCapField();
        Ui.type(typed.replace("\b", ""));
        if (typed.endsWith("\b")) Ui.key(42);
        Ui.key(40);
        game.tick(50);
        List<String> shown = panelFrame();
        return shown.get(shown.indexOf("÷10") + 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void panelsOpenRefreshAndSendTheirClicks() throws ReflectiveOperationException {
        game.player.getInventory().clearContent();
        game.player.closeContainer();
        Ui.mc().gui.setScreen(null);
        game.tick(2); // a panel left open is closed on both sides first

        // A ritual's panel (a stone's: J22): the typed bank cap goes back as a BankCapPayload; closing sends ClosedPayload.
        RitualEntity ritual = ritualPanel(X + 20);
        assertTrue(String.join("", panelFrame()).contains("THE BANK"));
        assertTrue(PanelServer.isViewing(game.player, ritual.getUUID()));
        assertEquals("10", typeCap("5"), "the server took the cap, clamped to 10, and refreshed it");
        Ui.key(41);
        game.tick(2);
        assertFalse(PanelServer.isViewing(game.player, ritual.getUUID()), "closing told the server");

        // A pick: a click on ring 1's bead in the ring strip goes back as a PickPayload; the next refresh follows it.
        game.player.interactOn(J22NumenPanelTest.ritual(X + 80), InteractionHand.MAIN_HAND); // two rings
        game.tick(2);
        Ui.clickText("SETUP");
        assertTrue(Ui.shown().contains("RING 2,"), "the setup page starts on the outer ring");
        int[] bead = ((List<int[]>) drawn("stripRects")).stream().filter(r -> r[5] == 0 && r[4] == 0).findFirst().orElseThrow();
        Ui.click(bead[0] + 4, bead[1] + 4, 1);
        game.tick(10);
        assertTrue(Ui.shown().contains("RING 1,"), "the server took the pick and the refreshed setup follows it");
        Ui.key(41);
        game.tick(2);

        // The Table of Practice: OpenPracticePayload opens it on the synced nodes; an offer goes back.
        var practice = ((PlayerDataAccessor) game.player).melvinia$getPracticeData();
        var saved = new PlayerPracticeData(); // the shared player's studies, given back at the end
        saved.copyFrom(practice);
        practice.clear(); // fresh studies
        try {
            tableOfPractice();
        } finally {
            practice.copyFrom(saved);
        }
    }

    private static void tableOfPractice() {
        PracticeEngine.discoverMob(game.player, EntityTypes.ZOMBIE); // as a sunstone scan would
        BlockPos table = new BlockPos(X + 40, 64, 0);
        game.level.setBlockAndUpdate(table, ModBlocks.TABLE_OF_PRACTICE.defaultBlockState());
        game.player.teleportTo(X + 40.5, 64, 2.5);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ROTTEN_FLESH, 2));
        Ui.use(game.player, table);
        game.tick(2);
        var screen = assertInstanceOf(TableOfPracticeScreen.class, Ui.mc().gui.screen());
        assertTrue(Ui.frame().contains("The Walking"));
        Ui.click(30, 50, 1); // the first node's tile
        List<String> card = Ui.frame();
        assertTrue(card.containsAll(List.of("The Walking Dead", "Open to study", "Insight 0 / 10", "x2")), card.toString());
        Ui.click(screen.width - 168 - 8 + 156 - 24 + 10, 34 + 6 + 3 * 12 + 4, 1); // "All" on the rotten flesh line
        game.tick(2);
        assertTrue(game.player.getMainHandItem().isEmpty(), "the offer took the flesh");
        assertTrue(Ui.frame().contains("Insight 4 / 10"), "the sync after the offer redrew the card (2 insight a flesh)");
        Ui.key(41);
    }

    @Test
    void theBankCapIsTypedWithinItsLimits() throws ReflectiveOperationException {
        game.player.getInventory().clearContent();
        Ui.mc().gui.setScreen(null);
        game.tick(2); // a panel left open is closed on both sides first
        RitualEntity ritual = ritualPanel(X + 60);
        assertEquals("100", typeCap(""), "Enter on an empty field sends nothing");
        assertEquals("1000000", typeCap("99999999"), "seven digits at most, capped at a million");
        assertEquals("250", typeCap("2500\b"), "Backspace drops the last digit");
        assertEquals("10", typeCap("3"));
        panelFrame();
        Ui.clickText("÷10");
        game.tick(50);
        List<String> shown = panelFrame();
        assertEquals("10", shown.get(shown.indexOf("÷10") + 1), "a tenth, but never below 10");
        clickCapField();
        Ui.key(41);
        assertInstanceOf(SubjectPanelScreen.class, Ui.mc().gui.screen(), "Escape while typing only stops the typing");
        Ui.key(41);
        assertNull(Ui.mc().gui.screen());
        game.tick(2);
        assertFalse(PanelServer.isViewing(game.player, ritual.getUUID()));
    }
}
