/*
 * Resolves structure templates in three steps: an in-memory cache, then a gzip-compressed NBT file
 * on the classpath under /data/<namespace>/structure/<path>.nbt, and otherwise the inherited
 * lookup, whose resource manager holds only the vanilla server data pack. create() assembles that
 * manager over a level-storage access opened in a temporary directory, which it closes and deletes
 * before returning. getOrCreate turns any miss into an exception instead of producing an empty
 * template.
 */
package com.melvinia.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * A {@link StructureTemplateManager} that reads structure NBT from the classpath and
 * caches what it loads. Ids not found there fall through to a manager backed only by
 * the vanilla data pack.
 */
public final class ClasspathTemplates extends StructureTemplateManager {

    /**
     * Stores only templates parsed from the classpath; results from the inherited lookup and
     * failed reads are never stored, so they are redone on each call.
     */
    private final Map<Identifier, StructureTemplate> cache = new HashMap<>();

    private ClasspathTemplates(net.minecraft.server.packs.resources.ResourceManager rm,
                               LevelStorageSource.LevelStorageAccess access) {
        super(rm, access, DataFixers.getDataFixer(), BuiltInRegistries.BLOCK);
    }

    /** Build over a vanilla-only resource manager, bound to a throwaway temp-dir access. */
    public static ClasspathTemplates create() throws IOException {
        // The directory exists only to open a storage access for the constructor; it is closed and
        // removed below, with close errors ignored.
        Path tmp = Files.createTempDirectory("melvinia-tpl");
        LevelStorageSource.LevelStorageAccess access = LevelStorageSource.createDefault(tmp).createAccess("t");
        FallbackResourceManager rm = new FallbackResourceManager(PackType.SERVER_DATA, "minecraft");
        rm.push(ServerPacksSource.createVanillaPackSource().fullResources());
        ClasspathTemplates v = new ClasspathTemplates(rm, access);
        try {
            access.close();
        } catch (Exception ignored) {
        }
        deleteTree(tmp);
        return v;
    }

    private static void deleteTree(Path p) {
        try (Stream<Path> w = Files.walk(p)) {
            // Reverse path order deletes children before their parent directory, since a non-empty
            // directory cannot be deleted.
            w.sorted(java.util.Comparator.reverseOrder()).forEach(f -> {
                try {
                    Files.deleteIfExists(f);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public Optional<StructureTemplate> get(Identifier id) {
        StructureTemplate hit = cache.get(id);
        if (hit != null) return Optional.of(hit);
        // For example, id minecraft:village/plains/a maps to
        // /data/minecraft/structure/village/plains/a.nbt.
        String fp = "/data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = ClasspathTemplates.class.getResourceAsStream(fp)) {
            if (in == null) return super.get(id); // not on the classpath — defer to the stock stack
            // The stream is read fully into memory first, and the NBT read uses no size limit.
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(in.readAllBytes()),
                    NbtAccounter.unlimitedHeap());
            StructureTemplate t = new StructureTemplate();
            t.load(BuiltInRegistries.BLOCK, tag);
            cache.put(id, t);
            return Optional.of(t);
        } catch (Exception e) {
            // A present but unreadable file yields empty here without falling back to the
            // inherited lookup.
            return Optional.empty();
        }
    }

    @Override
    public StructureTemplate getOrCreate(Identifier id) {
        // Callers get an IllegalStateException naming the id when neither source supplies the
        // template.
        return get(id).orElseThrow(() -> new IllegalStateException(
                "structure template missing from the game jar: " + id));
    }
}
