// Stand-in for Minecraft 26.x (common side): only what the stand-in's data loaders call.
package net.minecraft.resources;

import java.util.List;
import java.util.Map;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The files data/<ns>/<dir>/<path>.json of one folder, and the id <ns>:<path> each stands for. */
public class FileToIdConverter {
    private final String prefix;

    private FileToIdConverter(String dir) { this.prefix = dir + "/"; }

    public static FileToIdConverter json(String dir) { return new FileToIdConverter(dir); }

    public Identifier fileToId(Identifier file) {
        String path = file.getPath();
        return Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(prefix.length(), path.length() - ".json".length()));
    }

    public Map<Identifier, Resource> listMatchingResources(ResourceManager resources) {
        return resources.listResources(prefix.substring(0, prefix.length() - 1), f -> f.getPath().endsWith(".json"));
    }

    public Map<Identifier, List<Resource>> listMatchingResourceStacks(ResourceManager resources) {
        return resources.listResourceStacks(prefix.substring(0, prefix.length() - 1), f -> f.getPath().endsWith(".json"));
    }
}
