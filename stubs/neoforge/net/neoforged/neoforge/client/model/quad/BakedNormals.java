// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.model.quad;

/** Per-vertex packed normals of a baked quad; UNSPECIFIED lets the renderer work them out from the face. */
public record BakedNormals(int normal0, int normal1, int normal2, int normal3) {
    public static final BakedNormals UNSPECIFIED = new BakedNormals(0, 0, 0, 0);
}
