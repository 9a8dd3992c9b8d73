// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A stack of packs (pushed lowest first), for one namespace or (null) all of them. */
public class FallbackResourceManager implements ResourceManager {
    protected final PackType type;
    private final String namespace;
    protected final List<PackResources> packs = new ArrayList<>();

    public FallbackResourceManager(PackType type, String namespace) {
        this.type = type;
        this.namespace = namespace;
    }

    public void push(PackResources pack) {
        packs.add(pack);
    }

    private boolean covers(String ns) {
        // A null namespace covers every namespace, which the game's class does not do because it
        // holds exactly one.
        return namespace == null || namespace.equals(ns);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        if (!covers(id.getNamespace())) return Optional.empty();
        // Unlike the game, no pack's filter hides the packs below it, and resources get no .mcmeta
        // metadata.
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> s = packs.get(i).getResource(type, id);
            if (s != null) return Optional.of(new Resource(packs.get(i), s));
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> out = new ArrayList<>();
        if (!covers(id.getNamespace())) return out;
        for (PackResources p : packs) {
            IoSupplier<InputStream> s = p.getResource(type, id);
            if (s != null) out.add(new Resource(p, s));
        }
        return out;
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> out = new LinkedHashSet<>();
        for (PackResources p : packs) for (String ns : p.getNamespaces(type)) if (covers(ns)) out.add(ns);
        return out;
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> out.put(id, stack.getLast()));
        return out;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> out = new TreeMap<>();
        for (PackResources p : packs) {
            for (String ns : p.getNamespaces(type)) {
                if (!covers(ns)) continue;
                p.listResources(type, ns, path, (id, s) -> {
                    if (filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(p, s));
                });
            }
        }
        return out;
    }
}
