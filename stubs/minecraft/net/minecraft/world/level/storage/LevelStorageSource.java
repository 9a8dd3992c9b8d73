// Stand-in for Minecraft 26.x (common side): a directory of saves; nothing is written here.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    private final Path base;

    private LevelStorageSource(Path base) { this.base = base; }

    public static LevelStorageSource createDefault(Path base) { return new LevelStorageSource(base); }

    public LevelStorageAccess createAccess(String name) { return new LevelStorageAccess(base.resolve(name)); }

    public static class LevelStorageAccess implements AutoCloseable {

        LevelStorageAccess(Path dir) { }

        @Override public void close() {}
    }
}
