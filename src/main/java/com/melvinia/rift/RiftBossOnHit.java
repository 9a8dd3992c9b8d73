package com.melvinia.rift;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks "on-hit" effects of Rift boss mobs by entity UUID.
 * The stored {@link OnHitData} holds which {@link MobEffect} to apply,
 * for how long, and at what amplifier.
 *
 * These registrations are transient (in-memory only).
 */
public final class RiftBossOnHit {

    private RiftBossOnHit() {}

    /** Immutable triple: which effect, how long, and at which strength. */
    public record OnHitData(Holder<MobEffect> effect, int durationTicks, int amplifier) {}

    /**
     * Static and shared by every challenge, so clearAll drops registrations from all of them.
     * ConcurrentHashMap rejects null keys and values.
     */
    private static final Map<UUID, OnHitData> ACTIVE = new ConcurrentHashMap<>();

    /** Register an on-hit effect for a boss mob UUID. */
    public static void register(UUID entityUUID, Holder<MobEffect> effect, int durationTicks, int amplifier) {
        // Registering an already tracked UUID replaces its previous effect.
        ACTIVE.put(entityUUID, new OnHitData(effect, durationTicks, amplifier));
    }

    /** Remove a boss mob's on-hit effect. */
    public static void unregister(UUID entityUUID) {
        ACTIVE.remove(entityUUID);
    }

    /** Get on-hit data for a boss mob, or {@code null} if none registered. */
    @Nullable
    public static OnHitData get(UUID entityUUID) {
        return ACTIVE.get(entityUUID);
    }

    /** Whether any boss mobs are currently registered with on-hit effects. */
    public static boolean hasAny() {
        return !ACTIVE.isEmpty();
    }

    /** Clear all tracked boss mobs. */
    public static void clearAll() {
        ACTIVE.clear();
    }
}
