/*
 * Distinguishes the client environment from the server environment.
 */
package com.melvinia.platform.fabric.base;

public enum EnvType {
    CLIENT,
    SERVER
}
