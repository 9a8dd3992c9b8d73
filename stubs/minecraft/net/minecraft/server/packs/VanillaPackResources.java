// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.packs;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

/** The game's own data pack; the stand-in ships no vanilla data, so it is empty. */
public class VanillaPackResources extends PathPackResources {
    public VanillaPackResources() {
        super(new PackLocationInfo("vanilla", Component.literal("Minecraft"), PackSource.BUILT_IN), null);
    }

    public PackResources fullResources() {
        return this;
    }
}
