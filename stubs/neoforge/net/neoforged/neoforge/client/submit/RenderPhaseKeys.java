// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.submit;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

public final class RenderPhaseKeys {
    private RenderPhaseKeys() {}

    public static final RenderPhaseKey<SubmitNode> SOLID = new RenderPhaseKey<>("solid");
    public static final RenderPhaseKey<SubmitNode> AFTER_TERRAIN = new RenderPhaseKey<>("after_terrain");
    public static final RenderPhaseKey<SubmitNode> TRANSLUCENT_CUSTOM_GEOMETRY = new RenderPhaseKey<>("translucent_custom_geometry");
}
