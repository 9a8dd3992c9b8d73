package com.melvinia.platform.net;

import net.minecraft.resources.ResourceLocation;

/**
 * A network payload; its Type's id selects the codec and receivers in PayloadTypeRegistry.
 */
public interface CustomPacketPayload {
  Type<? extends CustomPacketPayload> type();

  /**
   * Record equality means Types with equal ids select the same codec and receiver.
   */
  record Type<T extends CustomPacketPayload>(ResourceLocation id) {
  }
}
