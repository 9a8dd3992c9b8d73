// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.packs;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

/** The game's own data pack: empty, as the stand-in's vanilla data (stubs/minecraft/data) is read from the classpath with the mod's. */
public class VanillaPackResources extends PathPackResources {
    public VanillaPackResources() {
        super(new PackLocationInfo("vanilla", Component.literal("Minecraft"), PackSource.BUILT_IN), null);
    }

    public PackResources fullResources() {
        return this;
    }
}
