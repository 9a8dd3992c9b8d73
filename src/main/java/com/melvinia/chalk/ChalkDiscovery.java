package com.melvinia.chalk;

import com.melvinia.block.ChalkDustBlock;
import com.melvinia.block.entity.MarkBlockEntity;
import com.melvinia.entity.RitualEntity;
import com.melvinia.value.ValueTables;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Walks the chalk marks around ritual stones to find the cluster of stones
 * they connect, and builds that cluster's roster.
 */
public final class ChalkDiscovery {
    private ChalkDiscovery() {}

    /** The discovered roster plus the chunk keys whose changes invalidate it. */
    public record Found(Roster roster, long[] watch) {}

    /** The four horizontal directions walked between marks. */
    private static final Direction[] HORIZONTALS = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * Builds the cluster that the chalk connects to {@code origin}. Marks are
     * flooded from each stone, every stone that attaches to a found mark joins,
     * and the result is judged. When the flood runs into a chunk that is not
     * loaded, the first such position is passed on and the verdict is
     * incomplete. The returned watch lists the chunks whose changes make the
     * answer stale.
     */
    public static Found discover(Level level, RitualEntity origin) {
        // The flood stops once the network cap is passed; such a web is judged illegal anyway.
        int maxNetwork = ValueTables.chalkMaxNetwork();
        // Shared by every stone's pass, so a mark found from one stone is never seeded or flooded
        // again from another.
        Set<BlockPos> marks = new HashSet<>();
        // Insertion order keeps discovery order, with the origin first.
        Map<UUID, RitualEntity> members = new LinkedHashMap<>();
        ArrayDeque<RitualEntity> seats = new ArrayDeque<>();
        Set<Long> watch = new HashSet<>();
        // Only the first unloaded position reached is kept (see pick); later ones are dropped.
        BlockPos edge = null;
        seats.add(origin);
        // Stones found by the last entity search and the box searched;
        // the search is repeated only when a larger box is needed.
        List<RitualEntity> pool = null;
        AABB seen = null;
        while (!seats.isEmpty()) {
            RitualEntity seat = seats.poll();
            // A stone can be queued several times, once for each mark it attaches to, before it is
            // polled. Repeat polls are skipped here.
            if (members.putIfAbsent(seat.getUUID(), seat) != null) continue;
            List<BlockPos> seeds = new ArrayList<>();
            // For example, an operating radius of 2.3 gives ceil 3 plus 1, so ring 4: a 9 by 9
            // column around the stone.
            int topRing = (int) Math.ceil(seat.operatingRadius()) + 1;
            BlockPos near = seat.blockPosition();
            // Watch the chunks around this stone's reach
            watchBox(watch, near, topRing);
            for (int dx = -topRing; dx <= topRing; dx++)
                for (int dz = -topRing; dz <= topRing; dz++)
                    for (int dy = -1; dy <= (int) Math.ceil(4.0); dy++) {
                        BlockPos at = near.offset(dx, dy, dz);
                        // Only marks in loaded chunks that this stone attaches to seed the flood
                        if (level.hasChunkAt(at) && seat.attaches(at)
                                && ChalkDustBlock.isMark(level.getBlockState(at))
                                && marks.add(at.immutable()))
                            seeds.add(at.immutable());
                    }
            // Flood along connected marks; a neighbour in an unloaded chunk marks the edge
            ArrayDeque<BlockPos> frontier = new ArrayDeque<>(seeds);
            // The cap is checked only before each poll, and a poll can add up to four marks. A
            // flood stopped here therefore always leaves more than maxNetwork marks, which the
            // judge rejects.
            while (!frontier.isEmpty() && marks.size() <= maxNetwork) {
                BlockPos at = frontier.poll();
                for (Direction side : HORIZONTALS) {
                    BlockPos next = at.relative(side);
                    // Unloaded neighbours are never read; the web beyond them is unknown, so the
                    // verdict must become incomplete.
                    if (!level.hasChunkAt(next)) { edge = pick(edge, next); continue; }
                    // A null step means no chalk connection on that side. Otherwise it is the
                    // vertical offset of the connected mark.
                    Integer rise = ChalkDustBlock.step(level, at, side);
                    if (rise == null) continue;
                    BlockPos neighbor = next.above(rise);
                    // Flooded marks join the seeds too, so stones attaching anywhere along the
                    // chalk are found, not only stones near this one.
                    if (marks.add(neighbor.immutable())) {
                        seeds.add(neighbor.immutable());
                        frontier.add(neighbor.immutable());
                        // Watch the chunks around each newly found mark
                        watchAround(watch, neighbor);
                    }
                }
            }
            // Look for further stones around all marks found so far; the entity
            // search is repeated only when this box is not inside the last one.
            AABB reach = boundsOf(marks, near).inflate(8.5);
            // The cached pool is reused when the new box lies inside the old one. Extra stones in
            // it are filtered by attaches below.
            if (pool == null || seen == null || !contains(seen, reach)) {
                seen = reach;
                pool = level.getEntitiesOfClass(RitualEntity.class, reach,
                        e -> e.isAlive() && !e.isRemoved());
            }
            // Only this round's seeds are tested. Marks from earlier rounds were already tested
            // against a pool covering them.
            for (BlockPos mark : seeds)
                for (RitualEntity stone : pool)
                    if (!members.containsKey(stone.getUUID()) && stone.attaches(mark))
                        seats.add(stone);
        }
        // Watch each member's own chunk
        for (RitualEntity member : members.values()) watch.add(ChalkWeb.key(member.blockPosition()));
        // Watch every chunk covered by the last entity search box
        if (seen != null) {
            // Floor before the shift so negative coordinates round down. For example, -0.5 floors
            // to -1, which is chunk -1.
            int minCx = (int) Math.floor(seen.minX) >> 4, maxCx = (int) Math.floor(seen.maxX) >> 4;
            int minCz = (int) Math.floor(seen.minZ) >> 4, maxCz = (int) Math.floor(seen.maxZ) >> 4;
            for (int cx = minCx; cx <= maxCx; cx++)
                for (int cz = minCz; cz <= maxCz; cz++) watch.add(ChunkPos.pack(cx, cz));
        }
        Roster roster = build(level, members, marks, edge);
        // The set's iteration order is arbitrary; ChalkIndex stores each generation at the same
        // index as its key.
        long[] keys = new long[watch.size()];
        int n = 0;
        for (long k : watch) keys[n++] = k;
        return new Found(roster, keys);
    }

    private static Roster build(Level level, Map<UUID, RitualEntity> members,
                                Set<BlockPos> marks, BlockPos edgeAtLoaded) {
        if (members.isEmpty()) return new Roster(List.of(), Roster.Verdict.legal());
        List<RitualEntity> nodes = new ArrayList<>(members.values());
        // Members ordered by rank descending, then placement tick, then id.
        // Each mark is owned by the first member in that order that attaches
        // to it; ownership then spreads breadth-first along the chalk,
        // recording each mark's depth from its owner.
        nodes.sort(Comparator.<RitualEntity>comparingInt(n -> -n.rank())
                .thenComparingLong(RitualEntity::placedTick).thenComparing(RitualEntity::getUUID));
        Map<BlockPos, UUID> owner = new HashMap<>();
        Map<BlockPos, Integer> depth = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Map<Pair, Integer> reach = new HashMap<>();
        for (RitualEntity node : nodes)
            for (BlockPos mark : marks) {
                if (!node.attaches(mark)) continue;
                UUID first = owner.get(mark);
                // Shared marks: the first member owns the mark at depth 0. Every later member gets
                // a direct path of length 1 to that owner.
                if (first == null) { owner.put(mark, node.getUUID()); depth.put(mark, 0); queue.add(mark); }
                else if (!first.equals(node.getUUID()))
                    reach.merge(Pair.of(node.getUUID(), first), depth.get(mark) + 1, Math::min);
            }
        // All owned seeds start together at depth 0, so each mark goes to the nearest seed. Ties
        // go to the earlier queued seed.
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            for (Direction side : HORIZONTALS) {
                if (!level.hasChunkAt(at.relative(side))) continue;
                Integer rise = ChalkDustBlock.step(level, at, side);
                if (rise == null) continue;
                BlockPos next = at.relative(side).above(rise);
                // Only marks found by discovery are spread into; chalk past the network cap stays
                // unowned.
                if (!marks.contains(next) || owner.containsKey(next)) continue;
                owner.put(next, owner.get(at));
                depth.put(next, depth.get(at) + 1);
                queue.add(next);
            }
        }
        // Where marks of two owners touch, record the path length between the two members
        for (BlockPos at : marks) {
            UUID mine = owner.get(at);
            if (mine == null) continue;
            for (Direction side : HORIZONTALS) {
                if (!level.hasChunkAt(at.relative(side))) continue;
                Integer rise = ChalkDustBlock.step(level, at, side);
                if (rise == null) continue;
                BlockPos neighbor = at.relative(side).above(rise);
                UUID theirs = owner.get(neighbor);
                if (theirs == null || theirs.equals(mine)) continue;
                // Path through the touching pair. For example, depths 2 and 3 give 2 + 3 + 1 = 6
                // steps between the two members.
                int path = depth.get(at) + depth.get(neighbor) + 1;
                reach.merge(Pair.of(mine, theirs), path, Math::min);
            }
        }
        // Shorter paths through one intermediate member
        for (RitualEntity via : nodes)
            for (RitualEntity a : nodes) {
                Integer first = reach.get(Pair.of(a.getUUID(), via.getUUID()));
                if (a == via || first == null) continue;
                for (RitualEntity b : nodes) {
                    if (b == via || b == a) continue;
                    Integer second = reach.get(Pair.of(via.getUUID(), b.getUUID()));
                    if (second == null) continue;
                    reach.merge(Pair.of(a.getUUID(), b.getUUID()), first + second, Math::min);
                }
            }
        List<Roster.Member> built = new ArrayList<>(nodes.size());
        for (RitualEntity node : nodes) {
            // The parent is the higher-ranked member with the shortest path
            UUID parent = null;
            int best = Integer.MAX_VALUE;
            for (RitualEntity other : nodes) {
                // Only strictly higher ranks qualify, so the top-ranked members have no parent.
                // The strict < keeps the earliest in sort order on a tie.
                if (other == node || other.rank() <= node.rank()) continue;
                Integer dist = reach.get(Pair.of(node.getUUID(), other.getUUID()));
                if (dist != null && dist < best) { best = dist; parent = other.getUUID(); }
            }
            built.add(new Roster.Member(node.getUUID(), node.rank(), node.blockPosition(),
                    parent, satellitesOf(level, marks, owner, node.getUUID()),
                    marksOf(level, marks, owner, node.getUUID())));
        }
        // Members stay in sort order.
        return new Roster(List.copyOf(built), ClusterJudge.judge(built, marks.size(), edgeAtLoaded));
    }

    /** The marks owned by a member, with their block state packed into an int. */
    private static List<Roster.Mark> marksOf(Level level, Set<BlockPos> marks,
                                             Map<BlockPos, UUID> owner, UUID seat) {
        List<Roster.Mark> drawn = new ArrayList<>();
        for (BlockPos at : marks) {
            if (!seat.equals(owner.get(at))) continue;
            BlockState state = level.getBlockState(at);
            // The state is read again here; a spot that is no longer chalk is skipped.
            if (!(state.getBlock() instanceof ChalkDustBlock)) continue;
            // Bits: pattern 0-1, color 2-5, north 6-7, east 8-9, south 10-11, west 12-13, powered
            // 14, stilled 15. Each value must fit its width or it spills into the next field.
            int packed = state.getValue(ChalkDustBlock.PATTERN).ordinal()
                    | (state.getValue(ChalkDustBlock.COLOR).getId() << 2)
                    | (state.getValue(ChalkDustBlock.NORTH).ordinal() << 6)
                    | (state.getValue(ChalkDustBlock.EAST).ordinal() << 8)
                    | (state.getValue(ChalkDustBlock.SOUTH).ordinal() << 10)
                    | (state.getValue(ChalkDustBlock.WEST).ordinal() << 12)
                    | (state.getValue(ChalkDustBlock.POWERED) ? 1 << 14 : 0);
            int carried = state.getValue(ChalkDustBlock.STILLED) ? 1 << 15 : 0;
            drawn.add(new Roster.Mark(at.immutable(), packed | carried));
        }
        return drawn;
    }

    /** The satellites standing on marks owned by a member. */
    private static List<Roster.Satellite> satellitesOf(Level level, Set<BlockPos> marks,
                                                       Map<BlockPos, UUID> owner, UUID seat) {
        List<Roster.Satellite> carried = new ArrayList<>();
        for (BlockPos at : marks) {
            if (!seat.equals(owner.get(at)) || !ChalkDustBlock.holds(level.getBlockState(at))) continue;
            if (!(level.getBlockEntity(at) instanceof MarkBlockEntity mark)) continue;
            carried.add(new Roster.Satellite(at.immutable(), mark.identity(), mark.stock()));
        }
        return List.copyOf(carried);
    }

    /** An unordered pair of member ids. */
    private record Pair(UUID lo, UUID hi) {
        static Pair of(UUID a, UUID b) {
            // Normalised so (a, b) and (b, a) are the same map key.
            return a.compareTo(b) <= 0 ? new Pair(a, b) : new Pair(b, a);
        }
    }

    private static BlockPos pick(BlockPos edge, BlockPos candidate) {
        return edge != null ? edge : candidate.immutable();
    }

    /** Watches the 3x3 chunks around a mark. */
    private static void watchAround(Set<Long> watch, BlockPos mark) {
        // The arithmetic shift floors, so x = -1 lands in chunk -1, not 0.
        int cx = mark.getX() >> 4, cz = mark.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) watch.add(ChunkPos.pack(cx + dx, cz + dz));
    }

    /** Watches the chunks within a stone's reach plus a margin. */
    private static void watchBox(Set<Long> watch, BlockPos near, int reach) {
        // Margin is 7 blocks. For example, reach 4 at x = 5 spans x -6..16, which is chunks -1..1.
        int span = reach + (int) Math.ceil(6.5);
        for (int cx = (near.getX() - span) >> 4; cx <= (near.getX() + span) >> 4; cx++)
            for (int cz = (near.getZ() - span) >> 4; cz <= (near.getZ() + span) >> 4; cz++)
                watch.add(ChunkPos.pack(cx, cz));
    }

    /**
     * Inclusive on every face; an equal box counts as contained.
     */
    private static boolean contains(AABB outer, AABB inner) {
        return outer.minX <= inner.minX && outer.minY <= inner.minY && outer.minZ <= inner.minZ
                && outer.maxX >= inner.maxX && outer.maxY >= inner.maxY && outer.maxZ >= inner.maxZ;
    }

    private static AABB boundsOf(Set<BlockPos> marks, BlockPos near) {
        // No marks yet: a 3x3x3 box around the stone.
        if (marks.isEmpty()) return new AABB(near).inflate(1.0);
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (BlockPos at : marks) {
            x0 = Math.min(x0, at.getX()); y0 = Math.min(y0, at.getY()); z0 = Math.min(z0, at.getZ());
            x1 = Math.max(x1, at.getX()); y1 = Math.max(y1, at.getY()); z1 = Math.max(z1, at.getZ());
        }
        // +1 so the box covers the whole of the highest block, not just its corner.
        return new AABB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
    }
}
