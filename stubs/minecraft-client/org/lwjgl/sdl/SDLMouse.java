// Stand-in for LWJGL's SDLMouse (shadows the jar's: there is no SDL here): a warp moves the pointer as SDL's motion event would.
package org.lwjgl.sdl;

import net.minecraft.client.Minecraft;

public class SDLMouse {
    public static void SDL_WarpMouseInWindow(long window, float x, float y) {
        Minecraft.getInstance().mouseHandler.onMove(window, x, y);
    }
}
