// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/** One pack's files under data/ and assets/. */
public interface PackResources extends AutoCloseable {
    /** null when the pack does not have the file. */
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    /** Every file under &lt;type&gt;/&lt;namespace&gt;/&lt;path&gt;/, with its id namespace:path/... */
    void listResources(PackType type, String namespace, String path, BiConsumer<Identifier, IoSupplier<InputStream>> output);

    Set<String> getNamespaces(PackType type);

    PackLocationInfo location();

    default String packId() {
        return location().id();
    }

    @Override
    default void close() {
    }
}
