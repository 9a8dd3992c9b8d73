// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.vertex;

public record VertexSorting(String name) {
    public static final VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting("distance_to_origin");
    public static final VertexSorting ORTHOGRAPHIC_Z = new VertexSorting("orthographic_z");
}
