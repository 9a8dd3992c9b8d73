// Stand-in for LWJGL's GL11 (shadows the jar's: there is no GL context here): the GL calls the mod makes itself do nothing, as drawing does.
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;

    public static void glClear(int mask) {}
}
