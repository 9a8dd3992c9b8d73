// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** CLIENTBOUND when the client received the payload. */
    PacketFlow flow();

    /** The receiving client's player, or the server player that sent the payload. */
    Player player();
}
