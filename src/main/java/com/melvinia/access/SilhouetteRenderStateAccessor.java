/*
 * Declares an ARGB silhouette tint that a render state can store and return as a packed int.
 */
package com.melvinia.access;

public interface SilhouetteRenderStateAccessor {
    void melvinia$setSilhouetteTint(int argb);

    int melvinia$getSilhouetteTint();
}
