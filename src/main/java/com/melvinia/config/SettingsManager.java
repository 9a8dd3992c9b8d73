/*
 * Holds all client settings as static fields and persists them as pretty-printed JSON in the
 * config directory. init() must run first: it loads the file when present, or otherwise creates
 * the folder and writes the initializer defaults. load() reads nine optional groups (updateCheck,
 * display, buttons, whatsNew, backdrop, sounds, look, blocks, firstJoin) key by key, passing
 * numbers through the same clamp helpers the setters use. Setters change memory only; nothing
 * reaches disk until save() rewrites every group from the current fields.
 */
package com.melvinia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.melvinia.MelviNia;
import com.melvinia.platform.fabric.loader.FabricLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SettingsManager {

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("melvinia").resolve("settings.json");

    /**
     * With HTML escaping disabled, characters such as & in the update messages are written as they
     * are instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Kept as literal text with its § codes and {latest}/{current} placeholders; nothing in this
     * class fills them in.
     */
    private static final String DEFAULT_UPDATE_MSG =
            "§av{latest}§f is out! §7(you have v{current}) §fNew features & bug fixes.";
    /**
     * A stored message equal to this exact text is replaced by DEFAULT_UPDATE_MSG on load; any
     * other text, even one differing by a single character, is kept as stored.
     */
    private static final String LEGACY_UPDATE_MSG_0979 =
            "§6[Infused Power] §av{latest}§f is out! §7(you have v{current}) "
            + "§fNew features & bug fixes. §bUpdate: {url}";

    private static boolean updateCheckEnabled = true;
    private static String updateMessage = DEFAULT_UPDATE_MSG;

    /** Update check notification mode: "always" or "daily" (once per day). */
    private static String updateNotifyMode = "always";
    /** Last notification date for "daily" mode; empty if none. */
    private static String updateNotifyLastDate = "";

    /** The platform to check for in the update notification: "curseforge" or "modrinth". */
    private static String updatePlatform = "curseforge";

    /** Address the update check asks; empty means the chosen platform's public API. */
    private static String updateApi = "";

    /**
     * Shared default for the four decimal settings, each held in 0..3 by clampDecimals.
     */
    private static final int DECIMALS_DEFAULT = 1;
    private static int tooltipDecimals = DECIMALS_DEFAULT;

    /** Whether the sigil tail is shown. */
    private static boolean sigilTailShown = true;

    private static int infusionDecimals = DECIMALS_DEFAULT;

    private static int handbookDecimals = DECIMALS_DEFAULT;

    private static int anvilDecimals = DECIMALS_DEFAULT;

    /** Handbook button offset, clamped to -80..80. */
    private static int handbookNudgeX = 0;
    /**
     * Same -80..80 clamp as the X offset.
     */
    private static int handbookNudgeY = 0;

    /** Panel button offset, clamped to -80..80. */
    private static int panelNudgeX = 0;
    /**
     * Same -80..80 clamp as the X offset.
     */
    private static int panelNudgeY = 0;
    private static boolean panelButtonVisible = true;
    private static boolean handbookButtonVisible = true;

    /**
     * Default opacity in percent, held in 0..100 by clampPercent.
     */
    private static final int INSCRIPTION_HINT_OPACITY_DEFAULT = 12;
    private static int inscriptionHintOpacity = INSCRIPTION_HINT_OPACITY_DEFAULT;

    /**
     * Example: 150 becomes 100 and -5 becomes 0.
     */
    private static int clampPercent(final int v) { return Math.max(0, Math.min(100, v)); }

    private static boolean whatsNewAutoOpen = false;

    private static boolean sigilDiscoverySound = false;

    private static boolean backdropEnabled = true;
    private static boolean maelstromEnabled = true;

    /** Backdrop seed text; trimmed, empty if unset. */
    private static String backdropSeed = "";

    private static boolean sciFiStyle = false;
    /** Clamped to 16..96. */
    private static int auraDistance = 64;
    /** Clamped to 16..256. */
    private static int auraMarkers = 96;

    /** Whether the mob bar is shown. */
    private static boolean mobBarShown = true;

    /**
     * Held in -10..20 by clampMobBarHeight; the default 0 lies inside that range.
     */
    private static int mobBarHeight = 0;

    /** The last "What's New" entry the player has seen; empty if none. */
    private static String whatsNewLastSeen = "";

    /** Whether a guidebook is given on first join. */
    private static boolean guidebookOnFirstJoin = true;

    private SettingsManager() {}

    /**
     * Example: 5 becomes 3 and -1 becomes 0.
     */
    private static int clampDecimals(final int v) { return Math.max(0, Math.min(3, v)); }
    /**
     * Example: 120 becomes 80 and -100 becomes -80.
     */
    private static int clampNudge(final int v)   { return Math.max(-80, Math.min(80, v)); }

    /**
     * Only "always" in any letter case survives; null and every other text become "daily", so
     * "ALWAYS" gives "always" and "weekly" gives "daily", even though the field itself starts as
     * "always".
     */
    private static String normalizeMode(final String value) {
        return value == null ? "daily"
                : value.toLowerCase().equals("always") ? "always" : "daily";
    }

    /**
     * A malformed file or a value of the wrong type makes load throw partway through; fields
     * assigned before that point keep the file's values, the rest keep their defaults, and the
     * file is not rewritten.
     */
    public static void init() {
        try {
            if (Files.exists(FILE)) {
                load();
            } else {
                // The folder is created here because write() does not create it.
                Files.createDirectories(FILE.getParent());
                writeDefaults();
            }
        } catch (final Exception e) {
            MelviNia.LOGGER.error(
                    "settings.json could not be read; the default settings are used", e);
        }
    }

    private static void load() throws IOException {
        final String json = Files.readString(FILE, StandardCharsets.UTF_8);
        // Gson returns null for an empty document, which the next line turns into an early return
        // with all defaults kept.
        final JsonObject root = GSON.fromJson(json, JsonObject.class);
        if (root == null) return;

        // A group that is missing or is not a JSON object is skipped whole, and its fields keep
        // their current values.
        if (root.has("updateCheck") && root.get("updateCheck").isJsonObject()) {
            final JsonObject uc = root.getAsJsonObject("updateCheck");
            if (uc.has("enabled"))     updateCheckEnabled = uc.get("enabled").getAsBoolean();
            if (uc.has("message")) {
                final String stored = uc.get("message").getAsString();
                // Only an exact match is replaced; a customized message is kept unchanged.
                updateMessage = LEGACY_UPDATE_MSG_0979.equals(stored)
                        ? DEFAULT_UPDATE_MSG  // the legacy default message is replaced by the current default
                        : stored;
            }
            // Passed through normalizeMode, so an unknown stored mode becomes "daily".
            if (uc.has("notifyMode"))
                updateNotifyMode = normalizeMode(uc.get("notifyMode").getAsString());
            if (uc.has("lastDate"))
                updateNotifyLastDate = uc.get("lastDate").getAsString();
            // Passed through normalizePlatform, so any value other than "modrinth" becomes
            // "curseforge".
            if (uc.has("platform"))
                updatePlatform = normalizePlatform(uc.get("platform").getAsString());
            // Read as stored, with no trimming or checking.
            if (uc.has("api"))         updateApi = uc.get("api").getAsString();
        }
        if (root.has("display") && root.get("display").isJsonObject()) {
            final JsonObject d = root.getAsJsonObject("display");
            // Clamped on load as well as in the setter, so a hand-edited 7 is read as 3.
            if (d.has("tooltipDecimals")) tooltipDecimals = clampDecimals(d.get("tooltipDecimals").getAsInt());
            if (d.has("sigilTail")) sigilTailShown = d.get("sigilTail").getAsBoolean();
            if (d.has("infusionDecimals")) infusionDecimals = clampDecimals(d.get("infusionDecimals").getAsInt());
            if (d.has("handbookDecimals")) handbookDecimals = clampDecimals(d.get("handbookDecimals").getAsInt());
            if (d.has("anvilDecimals")) anvilDecimals = clampDecimals(d.get("anvilDecimals").getAsInt());
        }
        if (root.has("buttons") && root.get("buttons").isJsonObject()) {
            final JsonObject b = root.getAsJsonObject("buttons");
            // Hand-edited offsets are clamped too, so 200 is read as 80.
            if (b.has("handbookNudgeX")) handbookNudgeX = clampNudge(b.get("handbookNudgeX").getAsInt());
            if (b.has("handbookNudgeY")) handbookNudgeY = clampNudge(b.get("handbookNudgeY").getAsInt());
            if (b.has("panelNudgeX"))    panelNudgeX    = clampNudge(b.get("panelNudgeX").getAsInt());
            if (b.has("panelNudgeY"))    panelNudgeY    = clampNudge(b.get("panelNudgeY").getAsInt());
            if (b.has("panelButtonVisible"))    panelButtonVisible    = b.get("panelButtonVisible").getAsBoolean();
            if (b.has("handbookButtonVisible")) handbookButtonVisible = b.get("handbookButtonVisible").getAsBoolean();
        }
        if (root.has("whatsNew") && root.get("whatsNew").isJsonObject()) {
            final JsonObject w = root.getAsJsonObject("whatsNew");
            if (w.has("autoOpen")) whatsNewAutoOpen = w.get("autoOpen").getAsBoolean();
            if (w.has("lastSeen")) whatsNewLastSeen = w.get("lastSeen").getAsString();
        }
        if (root.has("backdrop") && root.get("backdrop").isJsonObject()) {
            final JsonObject bd = root.getAsJsonObject("backdrop");
            if (bd.has("enabled")) backdropEnabled = bd.get("enabled").getAsBoolean();
            // Read as stored, whereas setBackdropSeed trims its input.
            if (bd.has("seed"))    backdropSeed = bd.get("seed").getAsString();
            if (bd.has("maelstrom")) maelstromEnabled = bd.get("maelstrom").getAsBoolean();
        }
        if (root.has("sounds") && root.get("sounds").isJsonObject()) {
            final JsonObject s = root.getAsJsonObject("sounds");
            if (s.has("sigilDiscovery")) sigilDiscoverySound = s.get("sigilDiscovery").getAsBoolean();
        }
        if (root.has("look") && root.get("look").isJsonObject()) {
            final JsonObject lk = root.getAsJsonObject("look");
            if (lk.has("sciFi"))    sciFiStyle        = lk.get("sciFi").getAsBoolean();
            // Example: a stored distance of 200 becomes 96 and a marker count of 8 becomes 16.
            if (lk.has("auraDistance")) auraDistance  = clampAuraDistance(lk.get("auraDistance").getAsInt());
            if (lk.has("auraMarkers"))  auraMarkers   = clampAuraMarkers(lk.get("auraMarkers").getAsInt());
            if (lk.has("mobBar"))       mobBarShown   = lk.get("mobBar").getAsBoolean();
            // Example: 30 becomes 20 and -15 becomes -10.
            if (lk.has("mobBarHeight")) mobBarHeight  = clampMobBarHeight(lk.get("mobBarHeight").getAsInt());
        }
        if (root.has("blocks") && root.get("blocks").isJsonObject()) {
            final JsonObject bl = root.getAsJsonObject("blocks");
            if (bl.has("inscriptionHintOpacity"))
                inscriptionHintOpacity = clampPercent(bl.get("inscriptionHintOpacity").getAsInt());
        }
        if (root.has("firstJoin") && root.get("firstJoin").isJsonObject()) {
            final JsonObject fj = root.getAsJsonObject("firstJoin");
            if (fj.has("giveGuidebook")) guidebookOnFirstJoin = fj.get("giveGuidebook").getAsBoolean();
        }
    }

    /**
     * Writes every key of every group, so after the first save the file lists all settings, even
     * those it lacked before; the caller must make sure the folder exists.
     */
    private static void write() throws IOException {
        final JsonObject root = new JsonObject();
        final JsonObject uc = new JsonObject();
        uc.addProperty("enabled", updateCheckEnabled);
        uc.addProperty("message", updateMessage);
        uc.addProperty("notifyMode", updateNotifyMode);
        uc.addProperty("lastDate", updateNotifyLastDate);
        uc.addProperty("platform", updatePlatform);
        uc.addProperty("api", updateApi);
        root.add("updateCheck", uc);

        final JsonObject d = new JsonObject();
        d.addProperty("tooltipDecimals", tooltipDecimals);
        d.addProperty("sigilTail", sigilTailShown);
        d.addProperty("infusionDecimals", infusionDecimals);
        d.addProperty("handbookDecimals", handbookDecimals);
        d.addProperty("anvilDecimals", anvilDecimals);
        root.add("display", d);

        final JsonObject b = new JsonObject();
        b.addProperty("handbookNudgeX", handbookNudgeX);
        b.addProperty("handbookNudgeY", handbookNudgeY);
        b.addProperty("panelNudgeX", panelNudgeX);
        b.addProperty("panelNudgeY", panelNudgeY);
        b.addProperty("panelButtonVisible", panelButtonVisible);
        b.addProperty("handbookButtonVisible", handbookButtonVisible);
        root.add("buttons", b);

        final JsonObject w = new JsonObject();
        w.addProperty("autoOpen", whatsNewAutoOpen);
        w.addProperty("lastSeen", whatsNewLastSeen);
        root.add("whatsNew", w);

        final JsonObject bd = new JsonObject();
        bd.addProperty("enabled", backdropEnabled);
        bd.addProperty("seed", backdropSeed);
        bd.addProperty("maelstrom", maelstromEnabled);
        root.add("backdrop", bd);

        final JsonObject snd = new JsonObject();
        snd.addProperty("sigilDiscovery", sigilDiscoverySound);
        root.add("sounds", snd);

        final JsonObject lk = new JsonObject();
        lk.addProperty("sciFi", sciFiStyle);
        lk.addProperty("auraDistance", auraDistance);
        lk.addProperty("auraMarkers", auraMarkers);
        lk.addProperty("mobBar", mobBarShown);
        lk.addProperty("mobBarHeight", mobBarHeight);
        root.add("look", lk);

        final JsonObject bl = new JsonObject();
        bl.addProperty("inscriptionHintOpacity", inscriptionHintOpacity);
        root.add("blocks", bl);

        final JsonObject fj = new JsonObject();
        fj.addProperty("giveGuidebook", guidebookOnFirstJoin);
        root.add("firstJoin", fj);

        // Replaces the whole file with the newly built JSON in a single write.
        Files.writeString(FILE, GSON.toJson(root), StandardCharsets.UTF_8);
    }

    /** Writes the file with all default values. */
    private static void writeDefaults() throws IOException {
        // Reuses write(): init only calls this before any load, when every field still holds its
        // initializer value.
        write();
    }

    /** Writes the current settings to disk. */
    public static void save() {
        try {
            // Recreates the folder in case it no longer exists; a failure is logged and the
            // in-memory values stay unchanged.
            Files.createDirectories(FILE.getParent());
            write();
        } catch (final IOException e) {
            MelviNia.LOGGER.error("settings.json could not be saved", e);
        }
    }

    public static boolean isUpdateCheckEnabled() { return updateCheckEnabled; }
    public static boolean isGuidebookOnFirstJoin() { return guidebookOnFirstJoin; }
    public static String getUpdateMessage()      { return updateMessage; }

    /** The platform to check for: {@code "curseforge"} or {@code "modrinth"}. */
    public static String getUpdatePlatform() { return updatePlatform; }
    public static void setUpdatePlatform(final String value) {
        // Normalized like the loaded value, so callers can pass any case or surrounding spaces.
        updatePlatform = normalizePlatform(value);
    }
    public static String getUpdateApi() { return updateApi; }
    private static String normalizePlatform(final String value) {
        // Trims and ignores case, so " Modrinth " gives "modrinth" while null, "" or any other
        // text gives "curseforge".
        return "modrinth".equalsIgnoreCase(value == null ? "" : value.trim())
                ? "modrinth" : "curseforge";
    }

    public static int getTooltipDecimals() { return tooltipDecimals; }

    public static boolean isSigilTailShown() { return sigilTailShown; }
    public static void setSigilTailShown(final boolean value) { sigilTailShown = value; }

    public static int getInfusionDecimals() { return infusionDecimals; }

    public static int getHandbookDecimals() { return handbookDecimals; }

    public static int getAnvilDecimals() { return anvilDecimals; }

    // setters clamp to the allowed range; persisting is done via save()
    public static void setTooltipDecimals(final int v) { tooltipDecimals = clampDecimals(v); }
    public static void setInfusionDecimals(final int v) { infusionDecimals = clampDecimals(v); }
    public static void setHandbookDecimals(final int v) { handbookDecimals = clampDecimals(v); }
    public static void setAnvilDecimals(final int v) { anvilDecimals = clampDecimals(v); }

    public static boolean isWhatsNewAutoOpen() { return whatsNewAutoOpen; }
    public static void setWhatsNewAutoOpen(final boolean on) { whatsNewAutoOpen = on; }

    /**
     * Distance is held in 16..96 and the marker count in 16..256; for example 300 markers become
     * 256.
     */
    private static int clampAuraDistance(final int v) { return Math.max(16, Math.min(96, v)); }
    private static int clampAuraMarkers(final int v)  { return Math.max(16, Math.min(256, v)); }

    public static int getAuraDistance() { return auraDistance; }
    public static void setAuraDistance(final int v) { auraDistance = clampAuraDistance(v); }
    public static int getAuraMarkers() { return auraMarkers; }
    public static void setAuraMarkers(final int v) { auraMarkers = clampAuraMarkers(v); }

    /**
     * Example: -12 becomes -10 and 25 becomes 20.
     */
    private static int clampMobBarHeight(final int v) { return Math.max(-10, Math.min(20, v)); }

    public static boolean isMobBarShown() { return mobBarShown; }
    public static void setMobBarShown(final boolean b) { mobBarShown = b; }
    public static int getMobBarHeight() { return mobBarHeight; }
    public static void setMobBarHeight(final int v) { mobBarHeight = clampMobBarHeight(v); }

    public static boolean isSciFiStyle() { return sciFiStyle; }
    public static void setSciFiStyle(final boolean on) { sciFiStyle = on; }

    public static boolean isBackdropEnabled() { return backdropEnabled; }
    public static void setBackdropEnabled(final boolean on) { backdropEnabled = on; }
    public static boolean isMaelstromEnabled() { return maelstromEnabled; }
    public static void setMaelstromEnabled(final boolean on) { maelstromEnabled = on; }
    public static String getBackdropSeed() { return backdropSeed; }
    public static void setBackdropSeed(final String value) {
        // Null becomes the empty string and surrounding spaces are removed, so " abc " is stored
        // as "abc".
        backdropSeed = value == null ? "" : value.trim();
    }
    public static boolean isSigilDiscoverySound() { return sigilDiscoverySound; }
    public static void setSigilDiscoverySound(final boolean on) { sigilDiscoverySound = on; }

    public static String getWhatsNewLastSeen() { return whatsNewLastSeen; }
    public static void setWhatsNewLastSeen(final String value) {
        // Null is stored as the empty string, matching the field's "none seen" value.
        whatsNewLastSeen = value == null ? "" : value;
    }

    public static String getUpdateNotifyMode() { return updateNotifyMode; }
    public static void setUpdateNotifyMode(final String value) {
        // Uses the same normalization as load, so setting null gives "daily".
        updateNotifyMode = normalizeMode(value);
    }
    public static String getUpdateNotifyLastDate() { return updateNotifyLastDate; }
    public static void setUpdateNotifyLastDate(final String value) {
        // Null is stored as the empty string, which marks that no notification date is known.
        updateNotifyLastDate = value == null ? "" : value;
    }

    public static int getHandbookNudgeX() { return handbookNudgeX; }
    public static int getHandbookNudgeY() { return handbookNudgeY; }
    /**
     * Both offsets are clamped to -80..80, so 95 is stored as 80.
     */
    public static void setHandbookNudgeX(final int v) { handbookNudgeX = clampNudge(v); }
    public static void setHandbookNudgeY(final int v) { handbookNudgeY = clampNudge(v); }

    public static int getPanelNudgeX() { return panelNudgeX; }
    public static int getPanelNudgeY() { return panelNudgeY; }
    /**
     * Clamped to -80..80 like the handbook offsets.
     */
    public static void setPanelNudgeX(final int v) { panelNudgeX = clampNudge(v); }
    public static void setPanelNudgeY(final int v) { panelNudgeY = clampNudge(v); }
    public static boolean isPanelButtonVisible() { return panelButtonVisible; }
    public static void setPanelButtonVisible(final boolean v) { panelButtonVisible = v; }
    public static boolean isHandbookButtonVisible() { return handbookButtonVisible; }
    public static void setHandbookButtonVisible(final boolean v) { handbookButtonVisible = v; }

    /** Inscription hint opacity in percent (0-100). */
    public static int getInscriptionHintOpacity() { return inscriptionHintOpacity; }
    public static void setInscriptionHintOpacity(final int v) {
        // Clamped to 0..100, so -20 is stored as 0.
        inscriptionHintOpacity = clampPercent(v);
    }
}
