// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    // One JVM runs the integrated game, so the client is always present.
    public static Dist getDist() {
        return Dist.CLIENT;
    }
}
