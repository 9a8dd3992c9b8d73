// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.VanillaPackResources;

public class ServerPacksSource {
    public static VanillaPackResources createVanillaPackSource() {
        return new VanillaPackResources();
    }
}
