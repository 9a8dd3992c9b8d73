package com.melvinia.entity.minion;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Minion contract shared by owned mobs so {@link SummonManager} can manage them per owner and pool.
 */
public interface ManagedMinion {

    /** Owning player UUID, or {@code null} when ownership has not been assigned. */
    @Nullable
    UUID summonOwner();

    /** Owner-summon class for this minion. */
    SummonManager.Pool summonPool();
}
