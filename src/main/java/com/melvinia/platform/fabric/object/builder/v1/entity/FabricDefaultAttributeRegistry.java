/*
 * Collects attribute-builder suppliers for each living-entity type in one static map, which other
 * code reads back through entries() and applies.
 */
package com.melvinia.platform.fabric.object.builder.v1.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/** Loader-neutral registry of living-entity default attribute suppliers. */
public final class FabricDefaultAttributeRegistry {
    private FabricDefaultAttributeRegistry() {
    }

    /**
     * The LinkedHashMap keeps registration order; registering the same type again replaces its
     * supplier but keeps its original position.
     */
    private static final Map<EntityType<? extends LivingEntity>, Supplier<AttributeSupplier.Builder>> ENTRIES =
            new LinkedHashMap<>();

    public static void register(EntityType<? extends LivingEntity> type, Supplier<AttributeSupplier.Builder> builder) {
        ENTRIES.put(type, builder);
    }

    public static Map<EntityType<? extends LivingEntity>, Supplier<AttributeSupplier.Builder>> entries() {
        return ENTRIES;
    }
}
