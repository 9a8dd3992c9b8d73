/*
 * Holds a registry entry by registry and key, looking up the registry's reference the first time a
 * method needs it and caching it. Questions about the key alone (id or key match, predicate,
 * unwrap, key, kind) are answered without touching the registry. Value, bound state, tags and
 * owner checks go through the cached reference. Equality and hash use only the key.
 */
package com.melvinia.platform;

import com.mojang.datafixers.util.Either;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A {@link Holder} that resolves to a registry entry lazily, on first use.
 */
final class LateHolder<T> implements Holder<T> {

    private final Registry<T> registry;
    private final ResourceKey<T> key;
    /**
     * Volatile so a reference cached by one thread is seen by others; two threads may both look it
     * up, and the later write wins.
     */
    private volatile Holder.Reference<T> bound;

    LateHolder(final Registry<T> registry, final ResourceKey<T> key) {
        this.registry = registry;
        this.key = key;
    }

    private Holder.Reference<T> bound() {
        Holder.Reference<T> result = this.bound;
        if (result == null) {
            // If this lookup throws, nothing is cached and the next call tries again.
            result = this.registry.m_246971_(this.key);
            this.bound = result;
        }
        return result;
    }

    @Override
    public T m_203334_() {
        return this.bound().m_203334_();
    }

    @Override
    public boolean m_203633_() {
        // The registry check runs first and short-circuits, so bound() is only reached when the
        // registry reports the key.
        return this.registry.m_142003_(this.key) && this.bound().m_203633_();
    }

    @Override
    public boolean m_203373_(final ResourceLocation id) {
        return this.key.m_135782_().equals(id);
    }

    @Override
    public boolean m_203565_(final ResourceKey<T> key) {
        // The identity check is a fast path before equals.
        return this.key == key || this.key.equals(key);
    }

    @Override
    public boolean m_203425_(final Predicate<ResourceKey<T>> predicate) {
        return predicate.test(this.key);
    }

    @Override
    public boolean m_203656_(final TagKey<T> tag) {
        return this.bound().m_203656_(tag);
    }

    @Override
    public Stream<TagKey<T>> m_203616_() {
        return this.bound().m_203616_();
    }

    @Override
    public Either<ResourceKey<T>, T> m_203439_() {
        // Always the key side, never the value, so unwrapping never forces a lookup.
        return Either.left(this.key);
    }

    @Override
    public Optional<ResourceKey<T>> m_203543_() {
        return Optional.of(this.key);
    }

    @Override
    public Kind m_203376_() {
        return Kind.REFERENCE;
    }

    @Override
    public boolean m_203401_(final HolderOwner<T> owner) {
        return this.bound().m_203401_(owner);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof LateHolder<?> other) {
            return this.key.equals(other.key);
        }
        if (obj instanceof Holder<?> holder) {
            // A non-late holder is equal when it reports the same key; a holder without a key is
            // never equal.
            return holder.m_203543_().map(this.key::equals).orElse(false);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return "LateHolder{" + this.key + '}';
    }
}
