/*
 * Checks the update notice sent to chat at join, the Settings switch saved to settings.json, and
 * the hub panel opening by itself once after an update. Both tests share SettingsManager state and
 * the version the updates helper serves, so the order annotation runs the notice test first, and
 * the second test restores what it changes in a finally block. A rejoin replays the client's login
 * on the same connection to run the join-time work again; checkAgainst also clears the checker's
 * once-a-session flag by reflection so each call queries again.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.client.panel.MelviNiaPanelScreen;
import com.melvinia.config.SettingsManager;
import com.melvinia.update.UpdateChecker;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J41: the update check at join, the hub panel's tabs and settings, and its auto-open after an update. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class J41HubPanelTest extends GameTest {
    /**
     * The client's system messages as plain text, where the update notice is looked for.
     */
    static List<String> chat() { return game.clientPlayer.getSystemMessages().stream().map(Component::getString).toList(); }

    /** The client joins again (the same connection, level and player), as after a reconnect. */
    static void rejoin() {
        var mc = Ui.mc();
        // Replays the login with the current objects, which runs the game's join steps, the update
        // check among them.
        mc.login(mc.getConnection(), mc.level, mc.player, mc.gameMode);
        game.tick(1);
    }

    static String settingsFile() throws Exception {
        return Files.readString(J03SettingsTest.FILE);
    }

    @Test
    @Order(1)
    void updateNoticeSettingsTabsAndAutoOpen() throws Exception {
        // Waits in real time as well as in ticks, up to 200 rounds of 25 ms, until the 0.9.94
        // notice reaches chat.
        for (int i = 0; i < 200 && chat().stream().noneMatch(m -> m.contains("0.9.94")); i++) {
            Thread.sleep(25);
            game.tick(1);
        }
        assertTrue(chat().contains("§av0.9.94§f is out! §7(you have v0.9.93) §fNew features & bug fixes."), chat().toString());
        // The helper records each request path it serves; with no platform chosen the CurseForge
        // search is queried.
        assertTrue(updates.queries().contains("/v1/mods/search?gameId=432&slug=melvinia"), "CurseForge is the default platform");

        // The mods list's Config button opens the Settings tab; its switch is saved to settings.json.
        SettingsManager.setWhatsNewAutoOpen(false);
        // With auto-open off and 0.9.92 last seen, only the switch decides whether the next join
        // opens the panel.
        SettingsManager.setWhatsNewLastSeen("0.9.92"); // the player last saw the panel of 0.9.92
        var mod = ModList.get().getModContainerById("melvinia").orElseThrow();
        Ui.mc().gui.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null));
        // Clicking the OFF beside the label turns the switch on, and it is written to the file at
        // once.
        Ui.clickBeside("Open this panel after an update", "OFF");
        assertTrue(SettingsManager.isWhatsNewAutoOpen());
        assertTrue(settingsFile().contains("\"autoOpen\": true"), settingsFile());
        Ui.key(41);
        assertNull(Ui.mc().gui.screen());

        // Joining after the update opens the panel on its news, once.
        rejoin();
        assertInstanceOf(MelviNiaPanelScreen.class, Ui.mc().gui.screen(), "auto-opened on the first idle tick");
        assertTrue(Ui.frame().contains("Version 0.9.93"), "the news of this version");
        // Opening records this version as seen, which is why the second rejoin below opens
        // nothing.
        assertEquals(UpdateChecker.currentVersion(), SettingsManager.getWhatsNewLastSeen());
        assertTrue(settingsFile().contains("\"lastSeen\": \"0.9.93\""));
        Ui.clickText("CHANGELOG");
        assertTrue(Ui.frame().containsAll(List.of("[+] V0.9.93", "Polish and Fixes", "[+] V0.9.80")), "the release history");
        Ui.clickText("SETTINGS");
        assertTrue(Ui.frame().contains("Open this panel after an update"));
        Ui.key(41);
        rejoin();
        assertNull(Ui.mc().gui.screen(), "seen: no second auto-open");
    }

    /** A fresh session's check (the once-a-session flag cleared, as a restart would) answered with this version. */
    static List<String> checkAgainst(String version) throws Exception {
        updates.setVersion(version);
        // The static checked field holds the once-a-session flag; setting it false lets the same
        // JVM run the check again.
        var checked = UpdateChecker.class.getDeclaredField("checked");
        checked.setAccessible(true);
        checked.set(null, false);
        game.clientPlayer.getSystemMessages().clear();
        // Requests so far, so the wait below ends once a new one arrives, or after about 2 s.
        int asked = updates.queries().size();
        rejoin(); // the join runs the check
        for (int i = 0; i < 200 && updates.queries().size() == asked; i++) Thread.sleep(10);
        // Then up to 40 ticks, 25 ms apart, for a notice; an empty list back means none came
        // within about 1 s.
        for (int i = 0; i < 40 && chat().isEmpty(); i++) {
            Thread.sleep(25);
            game.tick(1);
        }
        return chat();
    }

    @Test
    @Order(2)
    void updateCheckComparesVersionsByNumberAndHonoursTheNotifyMode() throws Exception {
        Ui.mc().gui.setScreen(null);
        // This version counts as seen, so the rejoins inside checkAgainst do not auto-open the
        // panel.
        SettingsManager.setWhatsNewLastSeen(UpdateChecker.currentVersion());
        try {
            SettingsManager.setUpdateNotifyMode("always");
            assertEquals(List.of(), checkAgainst("0.9.93"), "the same version");
            // Compared part by part as numbers: 0.9.9 against 0.9.93 is 9 against 93, so older,
            // not newer.
            assertEquals(List.of(), checkAgainst("0.9.9"), "older: 9 < 93 part by part");
            assertEquals(List.of("§av0.10.0§f is out! §7(you have v0.9.93) §fNew features & bug fixes."), checkAgainst("0.10.0"));
            assertEquals(1, checkAgainst("Infused Power v0.9.100-beta").size(), "the number is read out of the release name");
            assertEquals(1, checkAgainst("0.9.94").size(), "always: every session");

            SettingsManager.setUpdateNotifyMode("daily");
            // An empty last date lets the first daily check notify; it then stores today's date,
            // which silences the next one.
            SettingsManager.setUpdateNotifyLastDate("");
            assertEquals(1, checkAgainst("0.9.94").size());
            assertEquals(java.time.LocalDate.now().toString(), SettingsManager.getUpdateNotifyLastDate());
            assertEquals(List.of(), checkAgainst("0.9.94"), "daily: once a date");

            SettingsManager.setUpdateNotifyMode("always");
            SettingsManager.setUpdatePlatform("modrinth");
            assertEquals(1, checkAgainst("0.9.95").size());
            // With Modrinth chosen the request goes to its version list in place of the CurseForge
            // search.
            assertEquals("/v2/project/melvinia/version", updates.queries().getLast());
        } finally {
            // Puts back the always mode, the CurseForge platform, the empty date and the served
            // 0.9.94, then saves them to the file.
            SettingsManager.setUpdateNotifyMode("always");
            SettingsManager.setUpdatePlatform("curseforge");
            SettingsManager.setUpdateNotifyLastDate("");
            SettingsManager.save();
            updates.setVersion("0.9.94");
        }
    }
}
