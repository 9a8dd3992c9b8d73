package com.melvinia.reveal;

import com.melvinia.block.ModBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.phys.Vec3;

/**
 * Locates the structure sites a reveal tier shows: the nearest fracture site,
 * ancient city and meteorite crater within the tier's trail radius. Results are
 * cached per player and re-sought once they get old or the player moves far enough.
 */
public final class StructureTrails {

    private StructureTrails() {}

    public static final TagKey<Structure> FRACTURE_SITES =
            TagKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("melvinia", "fracture_sites"));

    private static final TagKey<Structure> ANCIENT_CITIES =
            TagKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("melvinia", "ancient_cities"));

    private static final TagKey<Structure> METEORITE_CRATERS =
            TagKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("melvinia", "meteorite_craters"));

    /** Cached trails at least this old are re-sought. */
    private static final long CACHE_TTL_TICKS = 1200L;

    /** Cached trails younger than this are kept regardless of movement. */
    private static final long MIN_RESEARCH_TICKS = 200L;

    /** Fraction of the trail radius a player may move before the cache is dropped. */
    private static final double CACHE_MOVE_FRACTION = 0.25;

    /**
     * Floor for the move allowance: radius 400 gives 400 × 0.25 = 100, raised to 128; radius 1000
     * gives 250.
     */
    private static final double CACHE_MOVE_MIN = 128.0;

    private record Cached(
            ResourceKey<Level> dimension,
            Vec3 origin,
            long tick,
            int rings,
            // Immutable snapshot, at most one site per kind.
            List<RevealSite> sites) {}

    /**
     * Keyed by player UUID; entries leave only via forget, clearAll, forgetColumn or replacement
     * in sitesFor.
     */
    private static final Map<UUID, Cached> CACHE = new HashMap<>();

    /** Largest structure bounding box (in blocks) scanned block by block. */
    private static final long MAX_BOX_SCAN = 32L * 32L * 96L;

    /** The tier's sites around {@code player}, cached per player. */
    public static List<RevealSite> sitesFor(ServerLevel level, ServerPlayer player, RevealTier tier) {
        int rings = tier.trailRings();
        Vec3 now = player.position();
        long tick = level.getGameTime();
        Cached cached = CACHE.get(player.getUUID());
        // A fresh cache returns the same immutable list without touching the world.
        if (isFresh(cached, level, now, rings, tier, tick)) return cached.sites();

        // The search starts from the player's block position, while freshness is measured from the
        // exact position.
        List<RevealSite> sites = locateAll(level, player.blockPosition(), rings, tier);
        CACHE.put(player.getUUID(), new Cached(level.dimension(), now, tick, rings, sites));
        return sites;
    }

    /**
     * True while {@code c} was taken in the same dimension with the same ring budget,
     * less than {@link #CACHE_TTL_TICKS} ago, and either within {@link #MIN_RESEARCH_TICKS}
     * or within a fraction of the tier's trail radius of {@code now}.
     */
    private static boolean isFresh(
            Cached c, ServerLevel level, Vec3 now, int rings, RevealTier tier, long tick) {
        // A rewound game clock, with the tick before the cached one, counts as stale rather than
        // as a negative age.
        if (c == null
                || !c.dimension().equals(level.dimension())
                || c.rings() != rings
                || tick < c.tick()
                || tick - c.tick() >= CACHE_TTL_TICKS) {
            return false;
        }
        long age = tick - c.tick();
        // Within the first 200 ticks the cache holds even after a long move.
        if (age < MIN_RESEARCH_TICKS) return true;
        double moveKeep = Math.max(CACHE_MOVE_MIN, tier.trailRadius() * CACHE_MOVE_FRACTION);
        // Compared squared to skip a square root.
        return c.origin().distanceToSqr(now) < moveKeep * moveKeep;
    }

    /** Locate each kind's nearest site within {@code rings} of {@code origin}. */
    private static List<RevealSite> locateAll(ServerLevel level, BlockPos origin, int rings, RevealTier tier) {
        List<RevealSite> found = new ArrayList<>(3);

        // This order gives the list fracture, ancient city, meteorite, with any kind left out when
        // not found.
        addNearestUntaken(found, level, origin, rings, tier, FRACTURE_SITES, RevealSite.Kind.FRACTURE,
                ModBlocks.FRACTURE_CORE);
        addNearest(found, level, origin, rings, tier, ANCIENT_CITIES, RevealSite.Kind.ANCIENT_CITY);
        addNearestUntaken(found, level, origin, rings, tier, METEORITE_CRATERS, RevealSite.Kind.METEORITE, ModBlocks.METEORITE);
        return List.copyOf(found);
    }

    /**
     * Adds the nearest structure in {@code tag}, if it lies inside the tier's trail
     * radius. Only its horizontal position is used; the height is read off the
     * world-gen surface.
     */
    private static void addNearest(
            List<RevealSite> out, ServerLevel level, BlockPos origin, int rings, RevealTier tier, TagKey<Structure> tag,
            RevealSite.Kind kind) {
        // false keeps structures in already generated chunks in the search.
        BlockPos at = level.findNearestMapStructure(tag, origin, rings, false);
        // distSqr measures in three dimensions against the squared trail radius.
        if (at == null || at.distSqr(origin) > tier.trailRadiusSq()) return;
        out.add(new RevealSite(kind, onSurface(level, at)));
    }

    private static BlockPos onSurface(ServerLevel level, BlockPos at) {
        // The generator's world-gen surface height needs no loaded chunk at this column.
        int surfaceY = level.getChunkSource().getGenerator().getBaseHeight(
                at.getX(), at.getZ(), Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
        return new BlockPos(at.getX(), surfaceY, at.getZ());
    }

    /**
     * Like {@link #addNearest} over random-spread placements, but skips sites that
     * are taken or whose {@code core} block is gone, so the next site comes into view.
     */
    private static void addNearestUntaken(
            List<RevealSite> out, ServerLevel level, BlockPos origin, int rings, RevealTier tier, TagKey<Structure> tag,
            RevealSite.Kind kind, Block core) {
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        StructureManager cache = level.structureManager();
        Registry<Structure> reg = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        TakenSites taken = TakenSites.get(level);
        int originX = SectionPos.blockToSectionCoord(origin.getX());
        int originZ = SectionPos.blockToSectionCoord(origin.getZ());
        // The first tag member and placement that yields a site in range wins; later members are
        // not compared for distance.
        for (Holder<Structure> holder : reg.getTagOrEmpty(tag)) {
            List<StructurePlacement> placements = state.getPlacementsForStructure(holder);
            for (StructurePlacement placement : placements) {
                // Only random-spread placements have the spacing grid walked below; others are
                // skipped.
                if (!(placement instanceof RandomSpreadStructurePlacement spread)) continue;
                BlockPos at = locateUntaken(level, cache, state, holder, spread, originX, originZ, rings, taken, core);
                if (at != null && at.distSqr(origin) <= tier.trailRadiusSq()) {
                    out.add(new RevealSite(kind, at));
                    return;
                }
            }
        }
    }

    /**
     * Searches placement cells ring by ring around the origin chunk and returns the
     * surface position of the nearest untaken start whose core survives in the first ring
     * holding one, or {@code null}.
     * Starts whose core is gone are marked taken on the way.
     */
    private static BlockPos locateUntaken(
            ServerLevel level, StructureManager cache, ChunkGeneratorStructureState state,
            Holder<Structure> st, RandomSpreadStructurePlacement placement, int originChunkX, int originChunkZ,
            int rings, TakenSites taken, Block core) {
        int spacing = placement.spacing();
        long salt = state.getLevelSeed();
        // Ring 0 is the origin cell alone; ring r visits its 8r edge cells. Steps are placement
        // cells of spacing chunks, e.g. spacing 32 at ring 2 reaches 64 chunks out.
        for (int ring = 0; ring <= rings; ++ring) {
            BlockPos best = null;
            long bestDist = Long.MAX_VALUE;
            // Concentric order as in findNearestMapStructure: only the ring's edge cells.
            for (int dc = -ring; dc <= ring; ++dc) {
                boolean edge = dc == -ring || dc == ring;
                for (int dr = -ring; dr <= ring; ++dr) {
                    if (!edge && dr != -ring && dr != ring) continue;
                    int chunkX = originChunkX + spacing * dc;
                    int chunkZ = originChunkZ + spacing * dr;
                    ChunkPos chunk = placement.getPotentialStructureChunk(salt, chunkX, chunkZ);
                    // A cheap presence check comes first, so cells certainly without a start never
                    // load a chunk.
                    if (cache.checkStructurePresence(chunk, st.value(), placement, false)
                            == StructureCheckResult.START_NOT_PRESENT) {
                        continue;
                    }
                    // Loads or generates the chunk only up to structure starts, not full terrain.
                    ChunkAccess access = level.getChunk(chunk.x(), chunk.z(), ChunkStatus.STRUCTURE_STARTS);
                    StructureStart start = cache.getStartForStructure(st.value(), access);
                    if (start == null || !start.isValid()) continue;
                    BlockPos foot = start.getBoundingBox().getCenter();
                    // Taken keys use the bounding-box centre's x and z, the same column that mark
                    // writes below.
                    if (taken.isTaken(foot.getX(), foot.getZ())) continue;
                    if (!stoneGone(level, start, foot, core)) {
                        long dx = foot.getX() - SectionPos.sectionToBlockCoord(originChunkX, 8);
                        long dz = foot.getZ() - SectionPos.sectionToBlockCoord(originChunkZ, 8);
                        long dist = dx * dx + dz * dz;
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = foot;
                        }
                        continue;
                    }
                    // No core left: mark the column taken so the site drops out.
                    taken.mark(new BlockPos(foot.getX(), 0, foot.getZ()));
                }
            }
            if (best != null) return onSurface(level, best);
        }
        return null;
    }

    /**
     * {@code true} only when the structure's whole area is loaded and no {@code core}
     * block remains in its bounding box. Unloaded or oversized boxes count as present.
     */
    private static boolean stoneGone(ServerLevel level, StructureStart start, BlockPos foot,
            Block core) {
        // The foot column lies in this chunk; if the chunk is not loaded, the site stays shown.
        if (!level.getChunkSource().hasChunk(
                SectionPos.blockToSectionCoord(foot.getX()),
                SectionPos.blockToSectionCoord(foot.getZ()))) return false;
        BoundingBox bounds = start.getBoundingBox();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // The centre column is probed before the size cap, so even an oversized structure counts
        // as present when its core stands there.
        for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
            if (level.getBlockState(probe.set(foot.getX(), y, foot.getZ())).is(core)) return false;
        }
        // Long math keeps large spans from overflowing; the cap is 32 × 32 × 96 = 98304 blocks.
        long directCells = (long)bounds.getXSpan() * bounds.getYSpan() * bounds.getZSpan();
        if (directCells > MAX_BOX_SCAN) {
            return false;
        }
        // >> 4 turns block coordinates into chunk coordinates; any unloaded chunk in the box keeps
        // the site.
        for (int cx = bounds.minX() >> 4; cx <= bounds.maxX() >> 4; cx++) {
            for (int cz = bounds.minZ() >> 4; cz <= bounds.maxZ() >> 4; cz++) {
                if (!level.getChunkSource().hasChunk(cx, cz)) return false;
            }
        }
        for (BlockPos column : BlockPos.betweenClosed(
                bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ())) {
            if (level.getBlockState(column).is(core)) return false;
        }
        return true;
    }

    /** Drop every cached trail with a site within 16 blocks of the column. */
    static void forgetColumn(int x, int z) {
        // Square test, inclusive: a site 16 blocks off on both axes still drops the entry.
        CACHE.values().removeIf(c -> c.sites().stream().anyMatch(s ->
                Math.abs(s.pos().getX() - x) <= 16 && Math.abs(s.pos().getZ() - z) <= 16));
    }

    /** Drop one player's cached trail. */
    public static void forget(UUID playerId) {
        CACHE.remove(playerId);
    }

    /** Drop all cached trails. */
    public static void clearAll() {
        CACHE.clear();
    }
}
