/*
 * Declares a boolean cult flag that a render state can be read and written through.
 */
package com.melvinia.access;

public interface CultRenderStateAccessor {
    boolean melvinia$isCult();

    void melvinia$setCult(boolean isCult);
}
