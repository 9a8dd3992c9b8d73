package com.melvinia.platform.fabric.lookup.v1.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Cross-loader entity API lookup. {@code EntityApiLookup.get(id, apiClass, ContextClass)} returns a
 * lookup keyed by entity type; providers resolve an API for an entity instance.
 */
public final class EntityApiLookup<A, C> {
    /**
     * One lookup exists per id and is shared by every caller, from any thread.
     */
    private static final Map<Identifier, EntityApiLookup<?, ?>> LOOKUPS = new ConcurrentHashMap<>();

    private final Map<EntityType<?>, EntityApiProvider<A, C>> providers = new ConcurrentHashMap<>();

    private EntityApiLookup() {
    }

    @SuppressWarnings("unchecked")
    public static <A, C> EntityApiLookup<A, C> get(Identifier id, Class<A> apiClass, Class<C> contextClass) {
        // The id alone selects the lookup. The class arguments are neither stored nor checked.
        return (EntityApiLookup<A, C>) LOOKUPS.computeIfAbsent(id, key -> new EntityApiLookup<A, C>());
    }

    /** Registers a provider for the given entity types. */
    public void registerForTypes(EntityApiProvider<A, C> provider, EntityType<?>... types) {
        for (EntityType<?> type : types) {
            // A later registration for the same type replaces the earlier provider.
            providers.put(type, provider);
        }
    }

    /** Finds the API for {@code entity}, or {@code null} if none is registered. */
    @Nullable
    public A find(Entity entity, C context) {
        // Matching is on the exact entity type, so each type needs its own registration.
        EntityApiProvider<A, C> provider = providers.get(entity.getType());
        return provider == null ? null : provider.find(entity, context);
    }

    /** Resolves an API for an entity. */
    @FunctionalInterface
    public interface EntityApiProvider<A, C> {
        @Nullable
        A find(Entity entity, C context);
    }
}
