// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.CommonHooks;

/** The logged-in players: login puts the player into its level and posts the login hook. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** The player must already be made for (and in) its level; its connection is linked by the loader. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addNewPlayer(player);
        CommonHooks.onPlayerLoggedIn(player);
    }

    public void remove(ServerPlayer player) {
        CommonHooks.onPlayerLoggedOut(player);
        player.level().removeEntityNow(player);
        players.remove(player);
    }
    public void removeAll() { for (ServerPlayer p : List.copyOf(players)) remove(p); }

}
