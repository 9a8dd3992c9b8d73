// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A holder by key, resolved from its registry (in BuiltInRegistries.REGISTRY) once the entry is registered. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceKey<R> key;
    private Holder.Reference<R> holder;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceKey<R> key) {
        this.registryKey = registryKey;
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return new DeferredHolder<>(registryKey, ResourceKey.create(registryKey, id));
    }

    @SuppressWarnings("unchecked")
    private Optional<Holder.Reference<R>> resolve() {
        if (holder == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.getValue(registryKey.identifier());
            holder = registry == null ? null : registry.get(key.identifier()).orElse(null);
        }
        return Optional.ofNullable(holder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) value();
    }

    @Override
    public R value() {
        return resolve().orElseThrow(() -> new IllegalStateException("Registry object not present: " + key)).value();
    }

    @Override
    public boolean isBound() {
        return resolve().map(Holder::isBound).orElse(false);
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        return resolve().map(h -> h.is(tag)).orElse(false);
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
