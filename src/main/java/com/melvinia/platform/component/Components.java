/*
 * Components are stored as entries in the stack's tag. get finds the entry by the type's key and
 * decodes it with the type's codec, or reuses a value the shared DECODED cache already holds for
 * that exact tag. setRaw encodes the value, stores it and seeds the cache with the value it was
 * given. remove deletes the key and drops the stack's tag once it is empty. getOrDefault and
 * update are built on get and set.
 */
package com.melvinia.platform.component;

import com.google.common.collect.MapMaker;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes data components as entries of the stack's NBT tag, keyed by the component id and encoded with the
 * component's codec.
 */
public final class Components {
  public static final Object REGISTRY = new Object();

  // Decoded-value cache keyed by identity of the NBT tag, holding the component type with the value: re-reading the same tag for the same type skips decoding and the entry dies with the tag.
  private static final Map<Tag, Object> DECODED = new MapMaker().weakKeys().concurrencyLevel(4).makeMap();

  /**
   * Returns null in four cases: the stack is empty, it has no tag, the key is absent, or the codec
   * rejects the stored tag. A decode failure therefore reads the same as an absent component.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public static <T> T get(ItemStack stack, DataComponentType<T> type) {
    if (stack.m_41619_()) return null;
    CompoundTag tag = stack.m_41783_();
    if (tag == null) return null;
    Tag raw = tag.m_128423_(type.key());
    if (raw == null) return null;
    Object cached = DECODED.get(raw);
    // The cache is keyed only by the tag, so the stored type must be this same instance before its
    // value is reused. Otherwise a tag last decoded by another type would hand back a value of the
    // wrong class.
    if (cached != null && ((Map.Entry<?, ?>) cached).getKey() == type) return ((T) ((Map.Entry<?, ?>) cached).getValue());
    Optional<T> decoded = type.codec().parse(NbtOps.f_128958_, raw).result();
    // Failed decodes are not cached, so a malformed tag is parsed again on every call.
    if (decoded.isEmpty()) return null;
    DECODED.put(raw, Map.entry(type, decoded.get()));
    return decoded.get();
  }

  /**
   * The fallback is also returned when the stored tag fails to decode.
   */
  public static <T> T getOrDefault(ItemStack stack, DataComponentType<? extends T> type, T fallback) {
    T value = get(stack, ((DataComponentType<T>) type));
    return value != null ? value : fallback;
  }

  /**
   * Checks only that the key is present, so this can be true while get returns null for a value
   * that does not decode.
   */
  public static boolean has(ItemStack stack, DataComponentType<?> type) {
    if (stack.m_41619_()) return false;
    CompoundTag tag = stack.m_41783_();
    return tag != null && tag.m_128441_(type.key());
  }

  @Nullable
  public static <T> T set(ItemStack stack, DataComponentType<? super T> type, @Nullable T value) {
    return setRaw(stack, type, value);
  }

  @SuppressWarnings("unchecked")
  @Nullable
  private static <T> T setRaw(ItemStack stack, DataComponentType<?> type, @Nullable Object value) {
    if (stack.m_41619_()) return null;
    // The previous value is read before anything is written or removed, so callers get what was
    // replaced.
    T previous = ((T) get(stack, type));
    if (value == null) {
      remove(stack, type);
      return previous;
    }
    DataResult<Tag> encoded = ((Codec<Object>) type.codec()).encodeStart(NbtOps.f_128958_, value);
    // An encode failure throws before the tag is touched, so the stack keeps its old value.
    Tag raw = encoded.result().orElseThrow(() -> new IllegalStateException("Component " + type.id() + " cannot be written: " + encoded.error().map(Object::toString).orElse("?")));
    stack.m_41784_().m_128365_(type.key(), raw);
    // Seeding the cache with the caller's object means the next get returns that same instance
    // without decoding the tag just written.
    DECODED.put(raw, Map.entry(type, value));
    return previous;
  }

  @Nullable
  public static <T> T remove(ItemStack stack, DataComponentType<? extends T> type) {
    if (stack.m_41619_()) return null;
    T previous = get(stack, ((DataComponentType<T>) type));
    CompoundTag tag = stack.m_41783_();
    if (tag != null) {
      tag.m_128473_(type.key());
      // A tag left empty is cleared, so a stack whose last component is removed ends up with no
      // tag rather than an empty one.
      if (tag.m_128456_()) stack.m_41751_(null);
    }
    return previous;
  }

  @Nullable
  public static <T> T update(ItemStack stack, DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
    // A missing or undecodable value is replaced by fallback before updater runs. An updater that
    // returns null removes the component. The return value is the previous component, not the new
    // one.
    T current = get(stack, type);
    return set(stack, type, updater.apply(current != null ? current : fallback));
  }

  private Components() {}
}
