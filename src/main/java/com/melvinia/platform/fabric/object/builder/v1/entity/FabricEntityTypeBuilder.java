/*
 * Wraps the vanilla EntityType.Builder so its settings can be chained. Each setter forwards to the
 * wrapped builder and returns this, and build turns a path into a melvinia-namespaced key for the
 * finished type.
 */
package com.melvinia.platform.fabric.object.builder.v1.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Fabric-style entity type builder for types in the melvinia namespace. */
public final class FabricEntityTypeBuilder<T extends Entity> {
    private final EntityType.Builder<T> builder;

    private FabricEntityTypeBuilder(EntityType.Builder<T> builder) {
        this.builder = builder;
    }

    public static <T extends Entity> FabricEntityTypeBuilder<T> create(MobCategory category, EntityType.EntityFactory<T> factory) {
        return new FabricEntityTypeBuilder<>(EntityType.Builder.of(factory, category));
    }

    public FabricEntityTypeBuilder<T> dimensions(EntityDimensions dimensions) {
        // Only the width and height are passed on, so any other part of the dimensions value is
        // not carried over.
        builder.sized(dimensions.width(), dimensions.height());
        return this;
    }

    /**
     * Converts blocks to chunks and rounds up: 48 blocks gives (48 + 15) / 16 = 3, 50 gives 4, and
     * 0 gives 0.
     */
    public FabricEntityTypeBuilder<T> trackRangeBlocks(int blocks) {
        builder.clientTrackingRange((blocks + 15) / 16);
        return this;
    }

    public FabricEntityTypeBuilder<T> trackedUpdateRate(int ticks) {
        builder.updateInterval(ticks);
        return this;
    }

    public FabricEntityTypeBuilder<T> fireImmune() {
        builder.fireImmune();
        return this;
    }

    public FabricEntityTypeBuilder<T> disableSaving() {
        builder.noSave();
        return this;
    }

    public EntityType<T> build(String path) {
        // The namespace is always melvinia, so the path must not carry its own namespace.
        Identifier id = Identifier.fromNamespaceAndPath("melvinia", path);
        // This creates the registry key and the type but does not register the type.
        return builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id));
    }
}
