// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * The registry implementation: entries in registration order (their ids), intrusive holders,
 * tags bound by {@link #bindTags}. With a default key, unknown lookups answer the default entry
 * (as vanilla's defaulted registries for items, blocks and entity types do).
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> intrusive = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey == null ? null : Identifier.parse(defaultKey);
    }

    /**
     * Unlike the game, there is no frozen state. Also, a value without an intrusive holder gets a
     * new reference even in a registry that uses intrusive holders, where the game throws.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> key, T value) {
        if (byLocation.containsKey(key.identifier())) throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + this.key);
        Holder.Reference<T> ref = intrusive.remove(value);
        if (ref == null) ref = new Holder.Reference<>(key, value);
        ref.key = key;
        ref.value = value;
        byId.add(ref);
        byLocation.put(key.identifier(), ref);
        byValue.put(value, ref);
        toId.put(value, byId.size() - 1);
        return ref;
    }

    /** Replaces every tag of this registry (each holder's tag set included). */
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        byId.forEach(r -> r.tags = new java.util.HashSet<>());
        intrusive.values().forEach(r -> r.tags = new java.util.HashSet<>());
        tags.values().forEach(n -> n.contents = List.of());
        newTags.forEach((tag, members) -> {
            tags.computeIfAbsent(tag, HolderSet.Named::new).contents = List.copyOf(members);
            for (Holder<T> h : members) if (h instanceof Holder.Reference<T> r) r.tags.add(tag);
        });
    }

    /** The tag's set as a built-in entry (a tool's rule) names it before tags load; binding fills it. */
    public synchronized HolderSet.Named<T> getOrCreateTagForRegistration(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, HolderSet.Named::new);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    private Holder.Reference<T> def() {
        return defaultKey == null ? null : byLocation.get(defaultKey);
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key.identifier() : defaultKey;
    }

    @Override
    public int getId(T value) {
        Integer id = toId.get(value);
        if (id == null) return def() != null ? toId.get(def().value) : -1;
        return id;
    }

    @Override
    public T byId(int id) {
        if (id >= 0 && id < byId.size()) return byId.get(id).value;
        Holder.Reference<T> d = def();
        return d == null ? null : d.value;
    }

    @Override
    public int size() {
        return byId.size();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        if (r == null) r = def();
        return r == null ? null : r.value;
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r == null ? Optional.empty() : Optional.of(r.value);
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Set<Identifier> keySet() {
        // This is a mutable copy, where the game returns a read-only view of the keys.
        return new LinkedHashSet<>(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.stream().map(r -> new AbstractMap.SimpleImmutableEntry<>(r.key, r.value)).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        // Falling back to an unregistered intrusive holder differs from the game, which wraps any
        // value not yet registered as a direct holder.
        if (r == null) r = intrusive.get(value);
        return r != null ? r : Holder.direct(value);
    }

    /**
     * Any registry hands out intrusive holders here. The game throws unless the registry was built
     * for them, and also once it is frozen.
     */
    @Override
    public synchronized Holder.Reference<T> createIntrusiveHolder(T value) {
        return intrusive.computeIfAbsent(value, v -> new Holder.Reference<>(null, v));
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        HolderSet.Named<T> n = tags.get(tag);
        return n == null ? List.of() : n.contents;
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return new ArrayList<>(byId).stream();
    }

    @Override
    public Stream<HolderSet.Named<T>> listTags() {
        return new ArrayList<>(tags.values()).stream();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
