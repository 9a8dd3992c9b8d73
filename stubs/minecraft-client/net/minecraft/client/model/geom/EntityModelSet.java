// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

// Layer definitions by location (RegisterLayerDefinitions fills it); vanilla layers are empty meshes here.
public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new HashMap<>();

    public EntityModelSet() {
        for (ModelLayerLocation vanilla : new ModelLayerLocation[] {ModelLayers.BLAZE, ModelLayers.MINECART, ModelLayers.PHANTOM,
                ModelLayers.PLAYER})
            register(vanilla, () -> LayerDefinition.create(new MeshDefinition(), 64, 64));
    }

    public void register(ModelLayerLocation location, Supplier<LayerDefinition> definition) { layers.put(location, definition); }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        Supplier<LayerDefinition> definition = layers.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.get().bakeRoot();
    }
}
