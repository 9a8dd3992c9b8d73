// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

/** The files of a stack of packs; a later pack's file hides an earlier pack's file with the same id. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    Set<String> getNamespaces();

    /** Every pack's copy of the file, lowest pack first. */
    List<Resource> getResourceStack(Identifier id);

    /** Files under &lt;type&gt;/&lt;any namespace&gt;/&lt;path&gt;/ whose id passes the filter, sorted by id. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter);

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }
}
