/*
 * Exercises SettingsManager against the real settings.json in the config folder. Each test keeps
 * the file's text and the values it touches, writes its own JSON, calls init to read it and checks
 * the result. Its finally block then writes the old text back, runs init again and reapplies the
 * kept values through their setters, so later tests in the same JVM see the starting state. The
 * first test drives the config screen and reads the file after one click. The second checks what
 * init and the setters make of out-of-range, misspelled and wrongly typed values.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvinia.config.SettingsManager;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;

/**
 * J03: settings.json is read at the start; the mods list's config button opens the settings, a click saves them.
 * The game cannot start twice, so a hand-edited file is read again through SettingsManager.init, the start's own step.
 */
class J03SettingsTest extends GameTest {
    /**
     * The same path GameTest.newWorld pointed at the update server before the start.
     */
    static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("melvinia/settings.json");

    @Test
    void theModsListButtonEditsAndSavesTheSettings() throws Exception {
        // Proves the start read the file: the api value is the update server's url that newWorld
        // placed there.
        assertEquals(updates.url(), SettingsManager.getUpdateApi(), "the start read settings.json");
        // The file text and three live values are kept for the finally block. The click changes
        // tooltipDecimals, and init rewrites the notify mode and the platform.
        String before = Files.readString(FILE);
        int decimals = SettingsManager.getTooltipDecimals();
        String mode = SettingsManager.getUpdateNotifyMode(), platform = SettingsManager.getUpdatePlatform();
        var container = ModList.get().getModContainerById("melvinia").orElseThrow();
        try {
            // The operator's hand edit: a notify mode and a platform that do not exist.
            JsonObject root = JsonParser.parseString(before).getAsJsonObject();
            // Weekly and a padded Steam are names init does not accept; the saved file below shows
            // what they become.
            root.getAsJsonObject("updateCheck").addProperty("notifyMode", "Weekly");
            root.getAsJsonObject("updateCheck").addProperty("platform", " Steam ");
            // Replaces the whole display object, so tooltipDecimals starts at 0 and the click to 3
            // is a visible change.
            root.add("display", JsonParser.parseString("{\"tooltipDecimals\": 0}"));
            Files.writeString(FILE, root.toString());
            // Rereads the edited file, so the screen built next shows these values.
            SettingsManager.init();

            // The screen is built with a null parent.
            var screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null);
            game.minecraft.gui.setScreen(screen);
            // The frame's strings are joined with | so that a failed check prints all of them.
            String shown = String.join("|", Ui.frame());
            assertTrue(shown.contains("How many digits each screen shows") && shown.contains("New version available"), shown);
            Ui.clickBeside("Item tooltip", "3"); // three decimals in item tooltips

            // No save call comes between the click and this read, so the click alone must have
            // written the file.
            JsonObject saved = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            assertEquals(3, saved.getAsJsonObject("display").get("tooltipDecimals").getAsInt(), "the click was saved");
            // Weekly comes back as daily and Steam as curseforge, so the save wrote the normalised
            // values, not the hand edit; the api keeps the server's url.
            assertEquals("daily", saved.getAsJsonObject("updateCheck").get("notifyMode").getAsString());
            assertEquals("curseforge", saved.getAsJsonObject("updateCheck").get("platform").getAsString());
            assertEquals(updates.url(), saved.getAsJsonObject("updateCheck").get("api").getAsString());
        } finally {
            // The file goes back before init so that init reads the original text. The setters
            // then restore values the edited read had replaced.
            game.minecraft.gui.setScreen(null);
            Files.writeString(FILE, before);
            SettingsManager.init();
            SettingsManager.setTooltipDecimals(decimals);
            SettingsManager.setUpdateNotifyMode(mode);
            SettingsManager.setUpdatePlatform(platform);
        }
    }

    /** What init makes of stored values: numbers clamped to their ranges, names normalised, old default text replaced. */
    @Test
    void storedValuesAreClampedAndNormalised() throws Exception {
        String before = Files.readString(FILE);
        // Eight settings are kept by position, and the finally block restores them by the same
        // indices, so both lists must stay in the same order.
        int[] kept = {SettingsManager.getTooltipDecimals(), SettingsManager.getAnvilDecimals(), SettingsManager.getPanelNudgeX(),
                SettingsManager.getHandbookNudgeY(), SettingsManager.getAuraDistance(), SettingsManager.getAuraMarkers(),
                SettingsManager.getMobBarHeight(), SettingsManager.getInscriptionHintOpacity()};
        String mode = SettingsManager.getUpdateNotifyMode(), platform = SettingsManager.getUpdatePlatform();
        try {
            // The api is filled with the server's url so the update check stays pointed at it
            // while the other fields are tried.
            Files.writeString(FILE, """
                    {"updateCheck": {"notifyMode": "ALWAYS", "platform": " Modrinth ", "api": "%s",
                      "message": "§6[Infused Power] §av{latest}§f is out! §7(you have v{current}) §fNew features & bug fixes. §bUpdate: {url}"},
                     "display": {"tooltipDecimals": 9, "anvilDecimals": -2},
                     "buttons": {"panelNudgeX": 200, "handbookNudgeY": -81},
                     "look": {"auraDistance": 5, "auraMarkers": 999, "mobBarHeight": -50},
                     "blocks": {"inscriptionHintOpacity": 150}}""".formatted(updates.url()));
            SettingsManager.init();
            // ALWAYS is lowercased, and the padded Modrinth is trimmed and lowercased.
            assertEquals("always", SettingsManager.getUpdateNotifyMode());
            assertEquals("modrinth", SettingsManager.getUpdatePlatform());
            // Text that still holds {url} counts as the old default and is swapped out.
            assertFalse(SettingsManager.getUpdateMessage().contains("{url}"), "the legacy default message is replaced");
            // Each out-of-range value is moved to its nearer bound: tooltipDecimals 9 to 3,
            // anvilDecimals -2 to 0, panelNudgeX 200 to 80, handbookNudgeY -81 to -80,
            // auraDistance 5 to 16, auraMarkers 999 to 256, mobBarHeight -50 to -10, opacity 150
            // to 100.
            assertEquals(3, SettingsManager.getTooltipDecimals());
            assertEquals(0, SettingsManager.getAnvilDecimals());
            assertEquals(80, SettingsManager.getPanelNudgeX());
            assertEquals(-80, SettingsManager.getHandbookNudgeY());
            assertEquals(16, SettingsManager.getAuraDistance());
            assertEquals(256, SettingsManager.getAuraMarkers());
            assertEquals(-10, SettingsManager.getMobBarHeight());
            assertEquals(100, SettingsManager.getInscriptionHintOpacity());
            // The panel's steppers do not clamp: the setters do.
            SettingsManager.setAuraDistance(98);
            // 98 is stored as 96.
            assertEquals(96, SettingsManager.getAuraDistance());
            SettingsManager.setUpdateNotifyMode(null);
            // A null mode falls back to daily.
            assertEquals("daily", SettingsManager.getUpdateNotifyMode());
            // A value of the wrong type ends the read there: what came before it stays, the rest keeps its value.
            Files.writeString(FILE, "{\"display\": {\"tooltipDecimals\": 2, \"sigilTail\": {\"x\": 1}, \"anvilDecimals\": 1}}");
            SettingsManager.init();
            // tooltipDecimals 2 comes before the object-valued sigilTail and is taken.
            // anvilDecimals 1 comes after it and is not, so anvilDecimals keeps the 0 from the
            // earlier init.
            assertEquals(2, SettingsManager.getTooltipDecimals());
            assertEquals(0, SettingsManager.getAnvilDecimals());
        } finally {
            // Same order as the first test: restore the file, run init, then use the setters,
            // because auraDistance and the notify mode were also changed through setters.
            Files.writeString(FILE, before);
            SettingsManager.init();
            SettingsManager.setTooltipDecimals(kept[0]);
            SettingsManager.setAnvilDecimals(kept[1]);
            SettingsManager.setPanelNudgeX(kept[2]);
            SettingsManager.setHandbookNudgeY(kept[3]);
            SettingsManager.setAuraDistance(kept[4]);
            SettingsManager.setAuraMarkers(kept[5]);
            SettingsManager.setMobBarHeight(kept[6]);
            SettingsManager.setInscriptionHintOpacity(kept[7]);
            SettingsManager.setUpdateNotifyMode(mode);
            SettingsManager.setUpdatePlatform(platform);
        }
    }
}
