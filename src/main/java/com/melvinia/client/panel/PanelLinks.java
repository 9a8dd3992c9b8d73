/*
 * Holds constant strings for the panel: six out-link addresses and a safety notice split into two
 * lines. The class keeps no state and has no behaviour beyond these values.
 */
package com.melvinia.client.panel;

/**
 * The panel's out-links and its two-line safety notice.
 */
public final class PanelLinks {
    /**
     * Private, so the class is never instantiated and serves only as a holder of constants.
     */
    private PanelLinks() {}

    public static final String MODRINTH   = "https://modrinth.com/mod/example-mod";
    public static final String CURSEFORGE = "https://www.curseforge.com/minecraft/mc-mods/example-mod";
    public static final String ISSUES     = "https://github.com/example-dev/example-issues/issues/";
    public static final String DISCORD    = "https://discord.com/invite/EXAMPLE";
    public static final String X_DEV      = "https://x.com/example_dev";
    public static final String X_ARTIST   = "https://x.com/example_artist";

    /** The safety notice, in two lines. */
    public static final String SAFETY_LINE_1 = "Official mod only on Modrinth and CurseForge.";
    public static final String SAFETY_LINE_2 = "Verify links. This notice always appears in the real mod.";
}
