/*
 * Declares a getter and setter for a boolean empowered-shear flag.
 */
package com.melvinia.access;

public interface ShearableAccess {
    boolean melvinia$isEmpoweredShear();
    void    melvinia$setEmpoweredShear(boolean ready);
}
