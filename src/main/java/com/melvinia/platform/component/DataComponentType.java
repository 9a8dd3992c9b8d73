package com.melvinia.platform.component;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

/**
 * A data component type: the codec its values are stored with, and the id it is bound to, which doubles as its NBT key.
 */
public final class DataComponentType<T> {
  public static <T> Builder<T> builder() {
    return new Builder<>();
  }

  private final Codec<T> codec;
  private ResourceLocation id;
  private String key;

  private DataComponentType(Codec<T> codec) {
    this.codec = codec;
  }

  public Codec<T> codec() {
    return codec;
  }

  public ResourceLocation id() {
    return id;
  }

  // the flat tag key items store this component under; assigned by bind
  String key() {
    return key;
  }

  /**
   * One-shot: a second bind throws. id() and key() stay null until bound. The key is the id's
   * string form, e.g. melvinia:charge.
   */
  public DataComponentType<T> bind(ResourceLocation id) {
    if (this.id != null) throw new IllegalStateException("Component " + this.id + " registered twice");
    this.id = id;
    this.key = id.toString();
    return this;
  }

  @Override
  public String toString() {
    return "DataComponentType[" + id + "]";
  }

  public static final class Builder<T> {
    private Codec<T> codec;

    public Builder<T> persistent(Codec<T> codec) {
      this.codec = codec;
      return this;
    }

    // no-op: the value lives in the stack's NBT, which is synced along with the stack
    public Builder<T> networkSynchronized(Object streamCodec) {
      return this;
    }

    /**
     * Has no effect and returns the same builder.
     */
    public Builder<T> cacheEncoding() {
      return this;
    }

    /**
     * persistent must have been called: without a codec the value cannot be written to NBT.
     */
    public DataComponentType<T> build() {
      if (codec == null) throw new IllegalStateException("A component needs a codec on 1.20.1: it lives in NBT");
      return new DataComponentType<>(codec);
    }
  }
}
