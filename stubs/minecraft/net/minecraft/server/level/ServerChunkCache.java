// Stand-in for Minecraft 26.x (common side): the server level's chunk source; packets go to the level's players.
package net.minecraft.server.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel serverLevel;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState = new RandomState();
    private final ChunkGeneratorStructureState generatorState;

    public ServerChunkCache(ServerLevel level) {
        this.serverLevel = level;
        this.generatorState = new ChunkGeneratorStructureState(level.getSeed(), level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET));
    }

    public ChunkGenerator getGenerator() { return generator; }
    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
    public RandomState randomState() { return randomState; }

    /** Every player of the level tracks every entity. */
    public void sendToTrackingPlayersAndSelf(Entity entity, Packet<?> packet) {
        for (ServerPlayer p : serverLevel.players()) if (p != entity) p.connection.send(packet);
        if (entity instanceof ServerPlayer self) self.connection.send(packet);
    }
}
