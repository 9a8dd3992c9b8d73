package com.melvinia.transport;

import com.melvinia.block.NumenStoneBlock;
import com.melvinia.block.OchemaBlock;
import com.melvinia.block.entity.ModBlockEntities;
import com.melvinia.entity.ModEntities;
import com.melvinia.entity.RitualEntity;
import com.melvinia.platform.fabric.lookup.v1.block.BlockApiLookup;
import com.melvinia.platform.fabric.lookup.v1.entity.EntityApiLookup;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Lookups for Numen reservoir ports on block entities (keyed by side) and on entities.
 * Numen Stone and Ochema block entities are their own reservoirs; the Ritual entity is
 * wrapped in a RitualPort.
 */
public final class NumenApi {

    private NumenApi() {
    }

    public static final BlockApiLookup<NumenPort.Reservoir, @Nullable Direction> RESERVOIR =
            BlockApiLookup.get(Identifier.fromNamespaceAndPath("melvinia", "reservoir"),
                    NumenPort.Reservoir.class, Direction.class);

    /**
     * Reservoir ports on entities. The query context is Void; registration is per entity
     * type, so every instance of a registered type is a port.
     */
    public static final EntityApiLookup<NumenPort.Reservoir, Void> ENTITY_RESERVOIR =
            EntityApiLookup.get(Identifier.fromNamespaceAndPath("melvinia", "entity_reservoir"),
                    NumenPort.Reservoir.class, Void.class);

    /** The Ritual's port is anchored this high above its feet. */
    public static final double RITUAL_PORT_Y = 0.15;

    public static void init() {
        // The block entity itself is the reservoir, and the side is ignored, so every face of a
        // Numen Stone exposes the same port.
        RESERVOIR.registerForBlockEntity((ste, dir) -> ste, ModBlockEntities.NUMEN_STONE);
        RESERVOIR.registerForBlockEntity((ste, dir) -> ste, ModBlockEntities.OCHEMA);
        // The cast holds because this provider is registered only for the Ritual type. Each lookup
        // builds a new RitualPort around the entity.
        ENTITY_RESERVOIR.registerForTypes((ritual, context) -> new RitualPort((RitualEntity) ritual),
                ModEntities.RITUAL);
    }

    /**
     * Where a port entity's reservoir is anchored in space: RITUAL_PORT_Y above a Ritual's
     * feet, half the bounding-box height for any other entity, and the origin for null.
     */
    public static Vec3 portAnchor(@Nullable Entity entity) {
        if (entity == null) return Vec3.ZERO;
        if (entity instanceof RitualEntity) {
            return entity.position().add(0, RITUAL_PORT_Y, 0);
        }
        // For example, an entity 1.8 blocks tall is anchored 0.9 above its feet.
        return entity.position().add(0, entity.getBbHeight() * 0.5, 0);
    }

    /**
     * The entity's Numen reservoir, or null when the entity is null, dead, or not a port.
     */
    @Nullable
    public static NumenPort.Reservoir reservoirOf(@Nullable Entity entity) {
        // A dead entity of a registered type still yields null here.
        if (entity == null || !entity.isAlive()) return null;
        return ENTITY_RESERVOIR.find(entity, null);
    }

    /**
     * The reservoir at a node position, or null when the chunk is not fully loaded or the
     * position is not a port. The chunk check never loads the chunk.
     */
    @Nullable
    public static NumenPort.Reservoir reservoirAt(ServerLevel server, BlockPos pos) {
        // An arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1 and x =
        // 17 to chunk 1. Passing false returns null instead of loading or generating the chunk.
        if (server.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false) == null) {
            return null;
        }
        // A two-block reservoir resolves to its lower half.
        BlockPos anchor = NumenStoneBlock.lowerHalf(server, OchemaBlock.lowerHalf(server, pos));
        // No side is given, and the registered block providers ignore it anyway.
        return RESERVOIR.find(server, anchor, null);
    }
}
