package com.melvinia.platform.fabric.screenhandler.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

/** A {@link net.minecraft.world.inventory.MenuType} whose client side menu is built from opening data decoded with the given codec. */
public class ExtendedScreenHandlerType<H extends AbstractContainerMenu, D> extends MenuType<H> {

    private final StreamCodec<? super RegistryFriendlyByteBuf, D> codec;

    public ExtendedScreenHandlerType(ExtendedFactory<H, D> factory, StreamCodec<? super RegistryFriendlyByteBuf, D> codec) {
        // The client-side factory decodes the opening data before building the menu, so the
        // server's encode must write exactly what this codec reads. Feature flags are fixed to the
        // vanilla set.
        super((IContainerFactory<H>) (syncId, inventory, buf) -> factory.create(syncId, inventory, codec.decode(buf)), FeatureFlags.VANILLA_SET);
        // Kept for encode, the server-side half of the same codec.
        this.codec = codec;
    }

    /** Encodes opening data with this type's codec; the caller is trusted to pass data of type D. */
    @SuppressWarnings("unchecked")
    void encode(RegistryFriendlyByteBuf buf, Object data) {
        ((StreamCodec<RegistryFriendlyByteBuf, Object>) codec).encode(buf, data);
    }

    /** Builds the menu from the sync id, the player's inventory and the decoded opening data. */
    @FunctionalInterface
    public interface ExtendedFactory<H extends AbstractContainerMenu, D> {
        H create(int syncId, Inventory inventory, D data);
    }
}
