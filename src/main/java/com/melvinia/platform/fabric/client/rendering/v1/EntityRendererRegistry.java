package com.melvinia.platform.fabric.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry}.
 *
 * <p>Consumers call {@link #register}; registrations are kept in insertion order and exposed
 * through {@link #entries()}.
 */
public final class EntityRendererRegistry {

	private EntityRendererRegistry() {}

	private static final Map<EntityType<?>, EntityRendererProvider<?>> ENTRIES = new LinkedHashMap<>();

	/**
	 * Registers an entity renderer factory keyed by entity type.
	 */
	public static <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> factory) {
		// The generic bound ties the factory's entity type to the key's type, which the wildcard
		// map cannot enforce. A repeated type keeps its first position.
		ENTRIES.put(type, factory);
	}

	public static Map<EntityType<?>, EntityRendererProvider<?>> entries() {
		return ENTRIES;
	}
}
