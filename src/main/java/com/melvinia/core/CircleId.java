package com.melvinia.core;

import java.util.UUID;

/**
 * The opaque identity of a circle. A record, not a bare UUID, so a circle
 * is never passed where any other id was meant.
 */
public record CircleId(UUID id) {
    public CircleId {
        // Because of this check, every CircleId holds a non-null id.
        if (id == null) throw new IllegalArgumentException("a circle without a name");
    }
}
