// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    /**
     * Elements are names only, and VertexFormat counts four bytes for each, so this format's size
     * is 8, while Minecraft's is 16 because Position alone takes twelve bytes.
     */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", List.of("Position", "Color"));
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", List.of("Position", "UV0"));
    public static final VertexFormat POSITION_TEX_COLOR =
            new VertexFormat("position_tex_color", List.of("Position", "UV0", "Color"));
    public static final VertexFormat ENTITY = new VertexFormat("entity",
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    public static final VertexFormat BLOCK = new VertexFormat("block", List.of("Position", "Color", "UV0", "UV2", "Normal"));
    public static final VertexFormat POSITION_COLOR_NORMAL_LINE_WIDTH = new VertexFormat("lines",
            List.of("Position", "Color", "Normal", "LineWidth"));

    private DefaultVertexFormat() {}
}
