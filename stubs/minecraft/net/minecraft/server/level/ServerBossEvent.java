// Stand-in for Minecraft 26.x (common side): a boss bar; nothing is sent to clients, so its players are not kept.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) { super(id, name, color, overlay); }

    public void addPlayer(ServerPlayer player) {}
    public void removePlayer(ServerPlayer player) {}
    public void removeAllPlayers() {}
}
