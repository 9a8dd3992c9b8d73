// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/**
 * Layer locations for the four vanilla models this stub knows, each with the default-namespace
 * model name and layer "main".
 */
public final class ModelLayers {
    public static final ModelLayerLocation BLAZE = main("blaze");
    public static final ModelLayerLocation MINECART = main("minecart");
    public static final ModelLayerLocation PHANTOM = main("phantom");
    public static final ModelLayerLocation PLAYER = main("player");

    private ModelLayers() {}

    private static ModelLayerLocation main(String name) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(name), "main");
    }
}
