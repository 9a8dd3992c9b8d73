/*
 * Wires the client half of the gate sky show into the game's events. A SkyBreakPayload either
 * starts a show from its start tick or, with stop set, asks the running one to stop. SkyRenderer
 * draws after entities each frame, and SkyBreakShow.tick runs at the end of each client tick. A
 * disconnect or a resource reload releases the show outright.
 */
package com.melvinia.gate.client;

import com.melvinia.gate.net.SkyBreakPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

/** Client-side setup of the gate sky show. */
public final class GateClient {
    private GateClient() {
    }

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(SkyBreakPayload.ID,
                (payload, context) -> {
                    if (payload.stop()) {
                        // Passing false lets a ready show fade out instead of being cut; a show
                        // still preparing is released anyway.
                        SkyBreakShow.stop(false);
                    } else {
                        SkyBreakShow.start(payload.startTick());
                    }
                });

        WorldRenderEvents.AFTER_ENTITIES.register(SkyRenderer::draw);
        ClientTickEvents.END_CLIENT_TICK.register(SkyBreakShow::tick);
        // Passing true skips the fade, so the show, its sounds and its textures are released at
        // once.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> SkyBreakShow.stop(true));

        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return class_2960.method_60655("melvinia", "gate_sky");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        /* A resource reload drops a running show together
                         * with its textures. */
                        if (SkyBreakShow.current() != null) {
                            SkyBreakShow.release();
                        }
                    }
                });
    }
}
