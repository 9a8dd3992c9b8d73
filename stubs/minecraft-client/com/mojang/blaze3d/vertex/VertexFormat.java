// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(String name, List<String> elements) {
    public int getVertexSize() { return elements.size() * 4; }
}
