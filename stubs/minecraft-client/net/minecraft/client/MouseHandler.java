// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

// The pointer in window pixels; buttons and scrolling reach the open screen in GUI units.
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos;
    private MouseButtonInfo pressed;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    private double guiX() { return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth(); }
    private double guiY() { return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight(); }

    public void onMove(long window, double x, double y) {
        double oldX = guiX(), oldY = guiY();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen != null && pressed != null)
            screen.mouseDragged(new MouseButtonEvent(guiX(), guiY(), pressed), guiX() - oldX, guiY() - oldY);
    }

    // action 1 press, 0 release
    public void onButton(long window, MouseButtonInfo info, int action) {
        Screen screen = minecraft.gui.screen();
        pressed = action == 1 ? info : null;
        if (screen == null) return;
        MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), info);
        if (action == 1) screen.mouseClicked(event, false);
        else screen.mouseReleased(event);
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.gui.screen();
        // The offsets reach the screen exactly as given. Minecraft's handler first scales them by
        // the scroll sensitivity option and rounds them when discrete scrolling is on.
        if (screen != null) screen.mouseScrolled(guiX(), guiY(), xOffset, yOffset);
    }
}
