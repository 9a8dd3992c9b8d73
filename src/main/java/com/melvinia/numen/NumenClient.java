package com.melvinia.numen;

import com.melvinia.numen.net.PriceListPayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayConnectionEvents;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * The client half of the pricing service — the bits that may touch client-only code.
 */
public final class NumenClient {

    private NumenClient() {
    }

    /** Register the client's side of the pricing plumbing. */
    public static void register() {
        // Only written on a client, so the common side never needs to reach for client classes.
        Recipes.clientWorld = () -> {
            Minecraft client = Minecraft.getInstance();
            return client.level;
        };
        Recipes.clientRegistries = () -> {
            ClientLevel level = Minecraft.getInstance().level;
            return level != null ? level.registryAccess() : null;
        };
        // The client's global price list. Ignored on the hosting client, which is also
        // the server and would only have its own list to hand back.
        ClientPlayNetworking.registerGlobalReceiver(PriceListPayload.ID, (payload, context) -> {
            if (context.client().getSingleplayerServer() != null) {
                return;
            }
            // A null result installs nothing, so whatever table was there stays.
            PriceTable table = PriceListPayload.accept(payload, BuiltInRegistries.ITEM.size());
            if (table != null) {
                PriceService.installSent(table);
            }
        });
        // Build state is connection-scoped. Leaving a server or integrated world returns the
        // global client to no-price state without disturbing an integrated server's own table.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> PriceService.disconnected());
    }
}
