// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/** A boss bar; nothing shows it, so its name, progress and visibility are not kept. */
public abstract class BossEvent {
    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {}

    public void setProgress(float progress) { }
    public void setVisible(boolean visible) { }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
