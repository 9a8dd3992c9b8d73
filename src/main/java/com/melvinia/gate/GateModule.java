/*
 * Module entry point whose only job is handing initialisation to GateServer.
 */
package com.melvinia.gate;

import com.melvinia.gate.server.GateServer;

public final class GateModule {
    private GateModule() {
    }

    public static void init() {
        GateServer.init();
    }
}
