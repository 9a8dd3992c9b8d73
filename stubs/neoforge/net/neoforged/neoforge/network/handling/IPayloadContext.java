// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** CLIENTBOUND when the client received the payload. */
    PacketFlow flow();

    /** The receiving client's player, or the server player that sent the payload. */
    Player player();

    /** Runs the task on the game thread, where the stand-in already handles payloads. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
