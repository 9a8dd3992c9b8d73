/*
 * Builds stream codecs by pairing a buffer writer with the matching reader through StreamCodec.of.
 * Each constant reads back exactly what it writes, so encode and decode must use the same codec.
 * collection adds a var-int count before the entries and decodes into a collection made by the
 * given factory. list() wraps collection as a CodecOperation that turns an entry codec into an
 * ArrayList codec.
 */
package com.melvinia.platform.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Stream codecs for primitive and common Minecraft types over FriendlyByteBuf.
 */
public final class ByteBufCodecs {
  public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);

  /**
   * writeByte takes an int, so the boxed Byte is unboxed and widened. The byte read back is boxed
   * again.
   */
  public static final StreamCodec<FriendlyByteBuf, Byte> BYTE = StreamCodec.of((buf, value) -> buf.writeByte(value), FriendlyByteBuf::readByte);

  /**
   * INT always takes four bytes. VAR_INT below takes fewer bytes for small values and suits counts
   * and ids.
   */
  public static final StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);

  public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);

  public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::m_130103_, FriendlyByteBuf::m_130258_);

  public static final StreamCodec<FriendlyByteBuf, Float> FLOAT = StreamCodec.of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);

  public static final StreamCodec<FriendlyByteBuf, Double> DOUBLE = StreamCodec.of(FriendlyByteBuf::writeDouble, FriendlyByteBuf::readDouble);

  public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, value) -> buf.m_130070_(value), buf -> buf.m_130277_());

  // an absent tag decodes as an empty one
  public static final StreamCodec<FriendlyByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(FriendlyByteBuf::m_130079_, buf -> {
    CompoundTag tag = buf.m_130260_();
    return tag == null ? new CompoundTag() : tag;
  });

  // empty stacks allowed
  public static final StreamCodec<FriendlyByteBuf, ItemStack> OPTIONAL_ITEM_STACK = StreamCodec.of((buf, stack) -> buf.m_130055_(stack), FriendlyByteBuf::m_130267_);

  // non-empty stacks only: empties are rejected on both encode and decode
  public static final StreamCodec<FriendlyByteBuf, ItemStack> ITEM_STACK = StreamCodec.of((buf, stack) -> {
    // Checking before writing means a rejected stack leaves nothing half-written in the buffer.
    if (stack.m_41619_()) throw new IllegalArgumentException("Empty ItemStack not allowed");
    buf.m_130055_(stack);
  }, buf -> {
    ItemStack stack = buf.m_130267_();
    // On decode, the stack's bytes have already been consumed when the check fails.
    if (stack.m_41619_()) throw new IllegalArgumentException("Empty ItemStack not allowed");
    return stack;
  });

  public static final StreamCodec<FriendlyByteBuf, BlockPos> BLOCK_POS = StreamCodec.of(FriendlyByteBuf::m_130064_, FriendlyByteBuf::m_130135_);

  public static final StreamCodec<FriendlyByteBuf, ResourceLocation> RESOURCE_LOCATION = StreamCodec.of(FriendlyByteBuf::m_130085_, FriendlyByteBuf::m_130281_);

  // var-int length prefix followed by the entries
  public static <B extends FriendlyByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> entryCodec) {
    return StreamCodec.of((buf, value) -> {
      buf.m_130130_(value.size());
      for (V entry : value) {
        entryCodec.encode(buf, entry);
      }
    }, buf -> {
      int n = buf.m_130242_();
      // Capping the initial capacity by the readable bytes keeps a huge declared count from
      // allocating a huge collection up front. For example, n = 1000000 with 20 readable bytes
      // gives capacity 20. The loop still tries to decode all n entries.
      C result = factory.apply(Math.min(n, buf.readableBytes()));
      for (int i = 0; i < n; i++) {
        result.add(entryCodec.decode(buf));
      }
      return result;
    });
  }

  /**
   * The resulting codec decodes into an ArrayList sized by the capped count above.
   */
  public static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
    return codec -> collection(ArrayList::new, codec);
  }

  private ByteBufCodecs() {
  }
}
