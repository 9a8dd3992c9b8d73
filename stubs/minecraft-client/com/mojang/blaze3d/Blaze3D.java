// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class Blaze3D {
    // Links that would have opened in a browser, in order.
    public static final List<URI> OPENED = new ArrayList<>();

    private Blaze3D() {}

    public static void openUri(URI uri) { OPENED.add(uri); }
}
