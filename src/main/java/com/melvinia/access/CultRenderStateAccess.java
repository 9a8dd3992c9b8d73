/*
 * Declares a getter and setter for one boolean cult flag.
 */
package com.melvinia.access;

public interface CultRenderStateAccess {
    boolean melvinia$isCult();
    void melvinia$setCult(boolean v);
}
