// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.packs.repository;

/** Where a pack comes from; compared by identity. */
public interface PackSource {
    PackSource DEFAULT = () -> true;
    PackSource BUILT_IN = () -> true;
    PackSource WORLD = () -> true;

    boolean shouldAddAutomatically();
}
