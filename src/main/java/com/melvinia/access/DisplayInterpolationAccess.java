/*
 * Declares a single setter that takes an int duration and returns nothing.
 */
package com.melvinia.access;

public interface DisplayInterpolationAccess {
    void melvinia$setPosRotInterpolationDuration(int duration);
}
