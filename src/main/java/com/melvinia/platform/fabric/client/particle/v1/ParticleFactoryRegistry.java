package com.melvinia.platform.fabric.client.particle.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry}.
 *
 * <p>Registrations are kept in order and handed to NeoForge by NeoClientBridge.
 */
public final class ParticleFactoryRegistry {

	private static final ParticleFactoryRegistry INSTANCE = new ParticleFactoryRegistry();

	private final List<Entry> entries = new ArrayList<>();

	private ParticleFactoryRegistry() {}

	public static ParticleFactoryRegistry getInstance() {
		return INSTANCE;
	}

	/** A factory that needs the type's sprite set. */
	public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleFactory<T> factory) {
		entries.add(new Entry(type, true, factory));
	}

	public List<Entry> entries() {
		return entries;
	}

	@FunctionalInterface
	public interface PendingParticleFactory<T extends ParticleOptions> {
		ParticleProvider<T> create(SpriteSet sprites);
	}

	/** factory is a PendingParticleFactory when sprites is true, else a ParticleProvider. */
	public record Entry(ParticleType<?> type, boolean sprites, Object factory) {}
}
