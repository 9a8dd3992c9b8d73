// Stand-in for Minecraft 26.x (common side): templates from data/<ns>/structure/<path>.nbt of the resource manager.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.datafixers.DataFixer;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelStorageSource;

public class StructureTemplateManager {
    private final ResourceManager resources;
    private final HolderGetter<Block> blocks;
    private final Map<Identifier, Optional<StructureTemplate>> loaded = new HashMap<>();

    /**
     * Storage and fixer go unused, unlike Minecraft, which reads generated templates from storage
     * and data-fixes them.
     */
    public StructureTemplateManager(ResourceManager resources, LevelStorageSource.LevelStorageAccess storage, DataFixer fixer, HolderGetter<Block> blocks) {
        this.resources = resources;
        this.blocks = blocks;
    }

    public Optional<StructureTemplate> get(Identifier id) {
        return loaded.computeIfAbsent(id, i -> {
            Identifier file = Identifier.fromNamespaceAndPath(i.getNamespace(), "structure/" + i.getPath() + ".nbt");
            return resources.getResource(file).flatMap(r -> {
                try (InputStream in = r.open()) {
                    CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
                    StructureTemplate t = new StructureTemplate();
                    t.load(blocks, tag);
                    return Optional.of(t);
                } catch (Exception e) {
                    return Optional.empty();
                }
            });
        });
    }

    /**
     * Unlike Minecraft, the new template is not cached, so get still finds none.
     */
    public StructureTemplate getOrCreate(Identifier id) { return get(id).orElseGet(StructureTemplate::new); }
}
