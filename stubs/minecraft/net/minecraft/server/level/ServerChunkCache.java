// Stand-in for Minecraft 26.x (common side): the server level's chunk source; packets go to the players that track an entity.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel serverLevel;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState = new RandomState();
    private final ChunkGeneratorStructureState generatorState;
    private final Map<Entity, TrackedEntity> entityMap = new LinkedHashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.serverLevel = level;
        this.generatorState = new ChunkGeneratorStructureState(level.getSeed(), level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET));
    }

    public ChunkGenerator getGenerator() { return generator; }
    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
    public RandomState randomState() { return randomState; }

    public void sendToTrackingPlayers(Entity entity, Packet<?> packet) {
        TrackedEntity tracked = entityMap.get(entity);
        if (tracked != null) tracked.broadcast(packet);
    }

    public void sendToTrackingPlayersAndSelf(Entity entity, Packet<?> packet) {
        sendToTrackingPlayers(entity, packet);
        if (entity instanceof ServerPlayer self) self.connection.send(packet);
    }

    /**
     * The game's entity tracking, after the level's entities ticked: each player's client is sent every entity within the
     * player's view distance (no other player: the stand-in client has no player list to make one from), then what
     * changed of it, and its removal once it is removed or out of that distance.
     */
    public void trackEntities() {
        List<ServerPlayer> players = serverLevel.players();
        Set<ServerGamePacketListenerImpl> connections = new HashSet<>();
        for (ServerPlayer p : players) if (p.connection != null) connections.add(p.connection);
        Set<Entity> live = new HashSet<>(serverLevel.getAllEntities());
        for (Entity e : live) if (!(e instanceof Player)) entityMap.computeIfAbsent(e, TrackedEntity::new);
        double range = serverLevel.getServer().getPlayerList().getViewDistance() * 16.0;
        for (Iterator<TrackedEntity> it = entityMap.values().iterator(); it.hasNext(); ) {
            TrackedEntity tracked = it.next();
            tracked.seenBy.retainAll(connections);
            if (!live.contains(tracked.entity)) {
                tracked.seenBy.forEach(c -> tracked.serverEntity.removePairing(c.player));
                it.remove();
                continue;
            }
            tracked.serverEntity.sendChanges();
            for (ServerPlayer p : players) {
                if (p.connection == null) continue;
                double dx = p.getX() - tracked.entity.getX(), dz = p.getZ() - tracked.entity.getZ();
                boolean inRange = dx * dx + dz * dz <= range * range;
                if (inRange && tracked.seenBy.add(p.connection)) tracked.serverEntity.addPairing(p);
                else if (!inRange && tracked.seenBy.remove(p.connection)) tracked.serverEntity.removePairing(p);
            }
        }
    }

    /** One entity's tracker: the connections of the players whose clients were sent it. */
    private static final class TrackedEntity {
        final Entity entity;
        final ServerEntity serverEntity;
        final Set<ServerGamePacketListenerImpl> seenBy = new LinkedHashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
            this.serverEntity = new ServerEntity(entity, this::broadcast);
        }

        void broadcast(Packet<?> packet) {
            for (ServerGamePacketListenerImpl connection : seenBy) connection.send(packet);
        }
    }
}
