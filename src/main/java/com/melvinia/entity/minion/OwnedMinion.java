package com.melvinia.entity.minion;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A minion that can report its owner's UUID and resolve the owning
 * LivingEntity instance.
 */
public interface OwnedMinion {

    /**
     * Null when no owner UUID is recorded for this minion.
     */
    @Nullable
    UUID getMinionOwnerUuid();

    /**
     * Nullable; callers must handle an owner that does not resolve to an entity.
     */
    @Nullable
    LivingEntity getMinionOwner();
}
