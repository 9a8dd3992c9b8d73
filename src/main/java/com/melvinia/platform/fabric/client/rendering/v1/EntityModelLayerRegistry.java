package com.melvinia.platform.fabric.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry}.
 *
 * <p>Consumers call {@link #registerModelLayer}; registrations are kept in insertion order and
 * exposed through {@link #entries()}.
 */
public final class EntityModelLayerRegistry {

    private EntityModelLayerRegistry() {}

    /** Supplies the layer definition for a model layer. */
    @FunctionalInterface
    public interface TexturedModelDataProvider {
        LayerDefinition createModelData();
    }

    private static final Map<ModelLayerLocation, TexturedModelDataProvider> ENTRIES = new LinkedHashMap<>();

    public static void registerModelLayer(ModelLayerLocation layer, TexturedModelDataProvider provider) {
        // Registering a layer again replaces its provider but keeps its first position, since
        // LinkedHashMap does not reorder keys on re-insert.
        ENTRIES.put(layer, provider);
    }

    public static Map<ModelLayerLocation, TexturedModelDataProvider> entries() {
        // Returns the live map, not a copy, so changes by callers alter the registry itself.
        return ENTRIES;
    }
}
