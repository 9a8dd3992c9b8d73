package com.melvinia.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melvinia.MelviNia;
import com.melvinia.config.SettingsManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

/**
 * The running version, and a once-per-session check for a newer release on the chosen platform.
 */
public final class UpdateChecker {
    private UpdateChecker() {}

    /** Public API base of each platform; the setting updateCheck.api replaces it when not empty. */
    private static final String MODRINTH_API = "https://api.modrinth.com";
    private static final String CURSEFORGE_API = "https://api.curseforge.com";
    /** The versions query of each platform for the project named by the mod id, appended to the API base. */
    private static final String MODRINTH_QUERY = "/v2/project/" + MelviNia.MOD_ID + "/version";
    private static final String CURSEFORGE_QUERY = "/v1/mods/search?gameId=432&slug=" + MelviNia.MOD_ID;

    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");

    private static boolean checked;

    /** The version of the running mod, as its container declares it. */
    public static String currentVersion() {
        return ModList.get().getModContainerById(MelviNia.MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("0.0.0");
    }

    /** Asks the platform off the client thread; the player is told on the client thread. */
    public static void checkOnce() {
        if (checked || !SettingsManager.isUpdateCheckEnabled()) return;
        checked = true;
        boolean modrinth = "modrinth".equals(SettingsManager.getUpdatePlatform());
        String api = SettingsManager.getUpdateApi().isEmpty()
                ? (modrinth ? MODRINTH_API : CURSEFORGE_API) : SettingsManager.getUpdateApi();
        HttpRequest request = HttpRequest.newBuilder(URI.create(api + (modrinth ? MODRINTH_QUERY : CURSEFORGE_QUERY)))
                .timeout(Duration.ofSeconds(10)).GET().build();
        HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    String latest = latest(response.statusCode() == 200 ? response.body() : null, modrinth);
                    if (latest != null) Minecraft.getInstance().execute(() -> tell(latest));
                })
                .exceptionally(e -> {
                    MelviNia.LOGGER.warn("Update check failed: {}", e.toString());
                    return null;
                });
    }

    /** Modrinth lists versions newest first; CurseForge's search names the newest file of the project. */
    private static String latest(String body, boolean modrinth) {
        if (body == null) return null;
        JsonElement root = JsonParser.parseString(body);
        JsonElement newest = modrinth
                ? root.getAsJsonArray().get(0).getAsJsonObject().get("version_number")
                : root.getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject()
                        .getAsJsonArray("latestFiles").get(0).getAsJsonObject().get("displayName");
        Matcher m = VERSION.matcher(newest.getAsString());
        return m.find() ? m.group() : null;
    }

    private static void tell(String latest) {
        String current = currentVersion();
        Minecraft mc = Minecraft.getInstance();
        if (!newer(latest, current) || mc.player == null) return;
        // "daily" tells at most once per date; "always" on every session's check.
        String today = LocalDate.now().toString();
        if ("daily".equals(SettingsManager.getUpdateNotifyMode())) {
            if (today.equals(SettingsManager.getUpdateNotifyLastDate())) return;
            SettingsManager.setUpdateNotifyLastDate(today);
            SettingsManager.save();
        }
        mc.player.sendSystemMessage(Component.literal(SettingsManager.getUpdateMessage()
                .replace("{latest}", latest).replace("{current}", current)));
    }

    /** Compares dotted numbers part by part; a missing part counts as 0. */
    private static boolean newer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? parse(a[i]) : 0;
            long y = i < b.length ? parse(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static long parse(String part) {
        Matcher m = VERSION.matcher(part);
        return m.find() ? Long.parseLong(m.group()) : 0;
    }
}
