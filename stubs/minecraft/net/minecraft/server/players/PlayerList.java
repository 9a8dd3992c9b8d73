// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * The logged-in players: login reads what the player was saved with (playerdata/<uuid>.dat in the world folder), puts
 * it into its level and posts the login hook; a player leaving is saved there.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final int viewDistance = 10; // chunks: the clients track the entities this near their player

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public int getViewDistance() { return viewDistance; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** The player must already be made for (and in) its level; its connection is linked by the loader. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        players.add(player);
        player.level().addNewPlayer(player);
        sendTime(player);
        CommonHooks.onPlayerLoggedIn(player);
    }

    /** The player's level clock, for its client. */
    public void sendTime(ServerPlayer player) {
        if (player.connection != null)
            player.connection.send(new ClientboundSetTimePacket(player.level().getGameTime(), player.level().getDayTime()));
    }

    /** After a data reload: every player is sent the new data. */
    public void reloadResources() {
        CommonHooks.onDatapackSync(this, null);
    }

    public void remove(ServerPlayer player) {
        CommonHooks.onPlayerLoggedOut(player);
        save(player);
        player.level().removeEntityNow(player);
        players.remove(player);
    }

    /** The server's stop: every player's connection is closed (the player is saved and removed as it leaves). */
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) player.connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    /** Reads the player's file into it, when it has one (not on its first visit). */
    private void load(ServerPlayer player) {
        Path file = playerFile(player);
        if (!Files.exists(file)) return;
        try {
            player.load(TagValueInput.create(server.registryAccess(), NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save(ServerPlayer player) {
        TagValueOutput out = TagValueOutput.createWithoutContext();
        player.saveWithoutId(out);
        try {
            Files.createDirectories(playerFile(player).getParent());
            NbtIo.writeCompressed(out.buildResult(), playerFile(player));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path playerFile(ServerPlayer player) {
        return server.getWorldFolder().resolve("playerdata").resolve(player.getUUID() + ".dat");
    }

    /**
     * As the game respawns (keepAllPlayerData: not a death): the old body leaves, a new one for the same player
     * takes over its id and connection (the client keeps its player), gets what carries over, and joins at the
     * level's origin (no respawn points here).
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(old);
        ServerLevel level = old.level();
        old.remove(reason);
        level.removeEntityNow(old);
        ServerPlayer fresh = new ServerPlayer(server, level, old.getName().getString());
        fresh.setId(old.getId());
        fresh.setUUID(old.getUUID());
        fresh.connection = old.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        fresh.restoreFrom(old, keepAllPlayerData);
        CommonHooks.onPlayerClone(fresh, old, !keepAllPlayerData);
        level.addNewPlayer(fresh);
        players.add(fresh);
        return fresh;
    }

}
