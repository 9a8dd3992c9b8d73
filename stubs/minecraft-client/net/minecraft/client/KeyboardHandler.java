// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

// Keys reach the open screen, or else the key bindings. Actions: 0 release, 1 press, 2 repeat.
public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";
    private boolean shift, control;

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public void keyPress(long window, int action, KeyEvent event) {
        if (event.key() == 225 || event.key() == 229) shift = action != 0;
        if (event.key() == 224 || event.key() == 228) control = action != 0;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            // Releases never reach the screen here, and while a screen is open key bindings get
            // nothing. Minecraft's handler passes releases to the screen's keyReleased.
            if (action != 0) screen.keyPressed(event);
            return;
        }
        for (KeyMapping key : KeyMapping.ALL) if (key.matches(event)) key.setDown(action != 0);
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(event);
    }

    public boolean isShiftDown() { return shift; }
    public boolean isControlDown() { return control; }
    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text; }
}
