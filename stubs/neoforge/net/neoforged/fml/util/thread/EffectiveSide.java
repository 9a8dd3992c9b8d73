// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.fml.util.thread;

import net.neoforged.fml.LogicalSide;

public final class EffectiveSide {
    private EffectiveSide() {}

    // As in FML, decided by the thread: the server's thread is named "Server thread".
    public static LogicalSide get() {
        return Thread.currentThread().getName().startsWith("Server thread") ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }
}
