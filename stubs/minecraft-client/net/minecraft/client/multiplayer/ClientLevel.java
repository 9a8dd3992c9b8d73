// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

// The client's copy of a level: its blocks, block entities and entities, plus the particles shown in it.
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ParticleEngine particles;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registryAccess, LevelData levelData,
            ParticleEngine particles) {
        super(dimension, type, registryAccess, levelData, true);
        this.particles = particles;
    }

    // The client's clock runs on with its own ticks (the server's time packets only correct it).
    public void tick() {
        levelData.setGameTime(levelData.getGameTime() + 1);
        levelData.setDayTime(levelData.getDayTime() + 1);
        tickEntities();
        particles.tick();
    }

    // Each block within 16 of (x, y, z) gets its animate tick (its particles and sounds); the game picks random ones.
    public void animateTick(int x, int y, int z) {
        List<BlockPos> near = new ArrayList<>();
        for (LevelChunk c : getChunks())
            if (Math.abs(c.getPos().getMiddleBlockX() - x) <= 24 && Math.abs(c.getPos().getMiddleBlockZ() - z) <= 24)
                c.findBlocks(s -> true, (pos, s) -> {
                    if (Math.abs(pos.getX() - x) <= 16 && Math.abs(pos.getY() - y) <= 16 && Math.abs(pos.getZ() - z) <= 16) near.add(pos);
                });
        for (BlockPos pos : near) {
            BlockState state = getBlockState(pos);
            state.getBlock().animateTick(state, this, pos, getRandom());
        }
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    // An entity the server no longer sends: marked removed, it leaves at the next tick.
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity == null) return;
        entity.setRemoved(reason);
        entity.onClientRemoval();
    }

    public List<BlockEntity> blockEntitiesForRendering() {
        List<BlockEntity> out = new ArrayList<>();
        for (LevelChunk c : getChunks()) out.addAll(c.getBlockEntities().values());
        return out;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.createParticle(particle, this, x, y, z, dx, dy, dz);
    }

    @Override
    public void addParticle(ParticleOptions particle, boolean force, boolean always, double x, double y, double z, double dx,
            double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }
}
