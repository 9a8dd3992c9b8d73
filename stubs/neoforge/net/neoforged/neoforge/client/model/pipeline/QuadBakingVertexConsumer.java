// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.model.pipeline;

public class QuadBakingVertexConsumer {
}
