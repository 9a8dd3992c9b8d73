package com.melvinia.platform.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A FriendlyByteBuf that also carries the RegistryAccess payload codecs look registries up through.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
  private final RegistryAccess registryAccess;

  /**
   * Reads and writes pass through to buf, so its position advances with them.
   */
  public RegistryFriendlyByteBuf(ByteBuf buf, RegistryAccess registryAccess) {
    super(buf);
    this.registryAccess = registryAccess;
  }

  public RegistryAccess registryAccess() {
    return this.registryAccess;
  }
}
