package com.melvinia.client;

import com.melvinia.config.SettingsManager;
import com.melvinia.reveal.OreSightTable;
import com.melvinia.reveal.RevealingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side cache of ore clusters, crops and trees around the player.
 *
 * Built from the chunk sections the client already has loaded, on a small
 * per-tick budget, and re-checked against the world a few entries per tick
 * so stale entries are dropped and rescanned.
 */
public final class TerrainIndex {

    /** How far around the player sections are queued, in chunks. */
    private static final int RADIUS_CHUNKS = 4;
    /** Extra distance, in chunks and sections, before cached entries are forgotten. */
    private static final int KEEP_MARGIN_CHUNKS = 6;
    private static final int KEEP_MARGIN_SECTIONS = 3;

    /** Sections above and below the player's own that are queued. */
    private static final int RADIUS_SECTIONS_Y = 2;

    /** Cheap palette checks per tick — one section apiece. */
    private static final int CHECKS_IDLE = 64;
    private static final int CHECKS_RAISED = 128;

    /** Full section walks per tick. */
    private static final int WALKS_IDLE = 2;
    private static final int WALKS_RAISED = 24;

    /** Same-gem blocks this close join one cluster. */
    private static final double CLUSTER_REACH = 2.5;

    /** Cached sections re-checked per tick. */
    private static final int VERIFY_PER_TICK = 3;

    /** Tree scan radius in chunks, derived from the aura distance and capped at 7. */
    private static int treeRadiusChunks() {
        // The aura distance in blocks is turned into chunks (>> 4), plus one for the partly
        // covered chunk. For example, 40 blocks gives 2 + 1 = 3 chunks. Any value of 96 or more
        // hits the cap of 7.
        return Math.min(7, (SettingsManager.getAuraDistance() >> 4) + 1);
    }
    /** Tree chunk scans per tick. */
    private static final int TREE_CHUNKS_IDLE = 1;
    private static final int TREE_CHUNKS_RAISED = 4;

    /**
     * One ore cluster in a section: the gem table index, the averaged center, the block count and
     * the packed positions of its blocks.
     */
    public record Cluster(int gemIndex, Vec3 center, int count, long[] blocks) {}

    /** A crop position and its growth from 0 to 1. */
    public record CropLight(Vec3 pos, float growth) {}

    /** Shared empty arrays for sections without crops. */
    private static final long[] NO_CROPS = new long[0];
    private static final float[] NO_GROWTH = new float[0];

    /**
     * A new Section starts empty, and that is exactly what gets cached for sections with nothing
     * of interest.
     */
    private static final class Section {
        List<Cluster> clusters = List.of();
        long[] cropPos = NO_CROPS;
        float[] cropGrowth = NO_GROWTH;
    }

    /** packed SectionPos -> what that section holds. Empty sections are kept too, so they are not checked again. */
    private static final Map<Long, Section> SECTIONS = new HashMap<>();

    /** Trees keyed by chunk column. */
    private static final Map<Long, List<TreeScan.Tree>> TREES = new HashMap<>();

    /** Bumped whenever the cached contents change; the query caches key on it. */
    private static int generation;

    /** Squared distance the query origin may move before a cached answer is recomputed. */
    private static final double CACHE_MOVE = 1.0;

    /**
     * This is a memo of one query's last answer, together with the arguments and generation it was
     * built for.
     */
    private static final class Answer<T> {
        private List<T> value = List.of();
        private int gen = -1;
        private double x, y, z;
        private double radius = -1;
        private int cap = -1;
        private boolean raised;

        boolean stale(Vec3 origin, double radius, int cap, boolean raised) {
            // A cached answer is reused only within the same generation and with identical
            // arguments, and only while the origin has moved no more than 1 block (squared
            // distance 1.0).
            return gen != generation || this.radius != radius || this.cap != cap
                    || this.raised != raised
                    || sq(origin.x - x) + sq(origin.y - y) + sq(origin.z - z) > CACHE_MOVE;
        }

        List<T> keep(List<T> value, Vec3 origin, double radius, int cap, boolean raised) {
            this.value = value;
            this.gen = generation;
            this.x = origin.x;
            this.y = origin.y;
            this.z = origin.z;
            this.radius = radius;
            this.cap = cap;
            this.raised = raised;
            return value;
        }

        List<T> value() {
            return value;
        }
    }

    private static final Answer<Cluster> CLUSTER_ANSWER = new Answer<>();
    private static final Answer<CropLight> CROP_ANSWER = new Answer<>();
    private static final Answer<TreeScan.Tree> TREE_ANSWER = new Answer<>();

    private static double sq(double v) {
        return v * v;
    }

    private static final PriorityQueue<long[]> TREE_QUEUE = new PriorityQueue<>((a, b) -> Long.compare(a[1], b[1]));
    private static final Set<Long> TREE_PENDING = new HashSet<>();

    private TerrainIndex() {}

    /** Sections queued for a check or walk. */
    private static final Set<Long> PENDING = new HashSet<>();

    /** [packedSection, priority] — nearest first, so the player's own surroundings resolve before the edges do. */
    private static final PriorityQueue<long[]> QUEUE = new PriorityQueue<>((a, b) -> Long.compare(a[1], b[1]));

    /** Sections whose palettes proved promising, waiting for their full walk. */
    private static final PriorityQueue<long[]> WALK_QUEUE = new PriorityQueue<>((a, b) -> Long.compare(a[1], b[1]));

    /**
     * Long.MIN_VALUE matches no packed section, so the first tick after a reset always runs
     * requeue.
     */
    private static long lastPlayerSection = Long.MIN_VALUE;

    /** The tree radius the queues were last built for. */
    private static int lastTreeRadius = -1;

    private static List<OreSightTable.Entry> table = List.of();

    private static int verifyCursor;

    private static int probeCursor;

    /** Section keys still to be re-checked in the current verify pass. */
    private static final List<Long> VERIFY_KEYS = new ArrayList<>();

    private static final List<Long> TREE_VERIFY_KEYS = new ArrayList<>();

    /** Clears everything cached. */
    public static void reset() {
        // Bumping the generation makes every cached query answer stale.
        generation++;
        SECTIONS.clear();
        PENDING.clear();
        QUEUE.clear();
        WALK_QUEUE.clear();
        TREES.clear();
        TREE_QUEUE.clear();
        TREE_PENDING.clear();
        lastPlayerSection = Long.MIN_VALUE;
        lastTreeRadius = -1;
        table = List.of();
        verifyCursor = 0;
        probeCursor = 0;
        VERIFY_KEYS.clear();
        TREE_VERIFY_KEYS.clear();
    }

    /** Forgets the cached sections and trees of an unloaded chunk. */
    public static void dropChunk(int cx, int cz) {
        // Every height of the column goes, since only x and z are compared.
        if (SECTIONS.keySet().removeIf(k -> unpackX(k) == cx && unpackZ(k) == cz)) {
            generation++;
        }
        if (TREES.remove(TreeScan.columnKey(cx, cz)) != null) {
            generation++;
        }
        // Queue entries stay behind. The tick loop discards them once it finds the chunk unloaded.
        PENDING.removeIf(k -> unpackX(k) == cx && unpackZ(k) == cz);
        TREE_PENDING.remove(TreeScan.columnKey(cx, cz));
    }

    /** Queues the tree column and sections of a newly loaded chunk when it lies near the player. */
    public static void chunkLoaded(int cx, int cz) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }
        BlockPos p = mc.player.blockPosition();
        int pcx = p.getX() >> 4;
        int pcz = p.getZ() >> 4;
        int pCy = p.getY() >> 4;
        int d = Math.abs(cx - pcx);
        int dz = Math.abs(cz - pcz);

        // The reach is a square of treeRadiusChunks on each axis, while the priority is the
        // squared straight-line distance in chunks.
        if (d <= treeRadiusChunks() && dz <= treeRadiusChunks()) {
            long key = TreeScan.columnKey(cx, cz);
            if (!TREES.containsKey(key) && !TREE_PENDING.contains(key)) {
                TREE_QUEUE.add(new long[] {key, (long) d * d + (long) dz * dz});
                TREE_PENDING.add(key);
            }
        }

        // This is the same 4-chunk square as RADIUS_CHUNKS in requeue.
        if (d <= 4 && dz <= 4) {
            for (int sy = pCy - RADIUS_SECTIONS_Y; sy <= pCy + RADIUS_SECTIONS_Y; sy++) {
                long key = pack(cx, sy, cz);
                if (!SECTIONS.containsKey(key) && !PENDING.contains(key)) {
                    long ddy = sy - pCy;
                    // The height difference counts four times. One section up or down (priority 4)
                    // ranks the same as two chunks sideways.
                    QUEUE.add(new long[] {key, (long) d * d + ddy * ddy * 4 + (long) dz * dz});
                    PENDING.add(key);
                }
            }
        }
    }

    /**
     * Runs every client tick. Everything here is budgeted; the budgets are
     * raised when {@code paused} is set.
     */
    public static void tick(Minecraft mc, boolean paused) {
        ClientLevel level = mc.level;
        if (mc.player == null || level == null) {
            return;
        }

        if (!carriesLens(mc)) {
            // Nothing is indexed without a revealing item; drop what was cached.
            if (!SECTIONS.isEmpty() || !TREES.isEmpty()) {
                reset();
            }
            return;
        }

        // The table is fetched lazily. While it is empty nothing is indexed, and the fetch is
        // retried next tick.
        if (table.isEmpty()) {
            table = OreSightTable.entries();
            if (table.isEmpty()) {
                return;
            }
        }

        BlockPos pp = mc.player.blockPosition();
        long playerSection = pack(pp.getX() >> 4, pp.getY() >> 4, pp.getZ() >> 4);
        int treeRadius = treeRadiusChunks();
        // A change in aura distance changes the tree radius, so the queues are rebuilt even if the
        // player has not moved.
        if (treeRadius != lastTreeRadius) {
            lastTreeRadius = treeRadius;
            lastPlayerSection = Long.MIN_VALUE; // force the rewalk this same tick
        }
        if (playerSection != lastPlayerSection) {
            lastPlayerSection = playerSection;
            requeue(level, pp);
        }

        int budget = paused ? CHECKS_RAISED : CHECKS_IDLE;
        int walkBudget = paused ? WALKS_RAISED : WALKS_IDLE;
        while (budget > 0 && !QUEUE.isEmpty()) {
            long[] entry = QUEUE.poll();
            long key = entry[0];
            // This is a leftover entry for a section that is already cached. It costs no budget.
            if (SECTIONS.containsKey(key)) {
                PENDING.remove(key);
                continue;
            }
            budget--;
            LevelChunkSection cs = sectionAt(level, key);
            if (cs == null) {
                // Not loaded; drop it from the queue.
                PENDING.remove(key);
                continue;
            }
            // The palette can list states that no longer occur in the section, so a match only
            // earns a full walk. A section with no match is cached as empty and never walked.
            if (cs.hasOnlyAir() || !cs.maybeHas(state -> OreSightTable.matchEither(table, state) >= 0 || state.is(BlockTags.CROPS))) {
                // Nothing of interest in the palette: cache the section as empty.
                SECTIONS.put(key, new Section());
                PENDING.remove(key);
                continue;
            }
            // The entry keeps its priority, and its key stays in PENDING until the walk takes it.
            WALK_QUEUE.add(entry);
        }

        // The expensive half: full walks of the promising sections.
        while (walkBudget > 0 && !WALK_QUEUE.isEmpty()) {
            long key = WALK_QUEUE.poll()[0];
            // PENDING is cleared first, so a section skipped here because it is unloaded can be
            // queued again later.
            PENDING.remove(key);
            if (SECTIONS.containsKey(key)) {
                continue;
            }
            LevelChunkSection cs = sectionAt(level, key);
            if (cs == null) {
                continue;
            }
            // The budget is spent only on actual walks. Skipped entries are free.
            walkBudget--;
            Section section = new Section();
            walk(cs, key, section);
            SECTIONS.put(key, section);
            // An empty result changes no query answer, so the generation stays as it is.
            if (!section.clusters.isEmpty() || section.cropPos.length > 0) {
                generation++;
            }
        }

        // Tree columns, scanned a whole chunk at a time.
        int treeBudget = paused ? TREE_CHUNKS_RAISED : TREE_CHUNKS_IDLE;
        while (treeBudget > 0 && !TREE_QUEUE.isEmpty()) {
            long key = TREE_QUEUE.poll()[0];
            TREE_PENDING.remove(key);
            if (TREES.containsKey(key)) {
                continue;
            }
            int cx = chunkX(key), cz = chunkZ(key);
            // Unloaded columns are dropped without spending budget. chunkLoaded queues them again
            // once they arrive.
            if (!level.getChunkSource().hasChunk(cx, cz)) {
                continue;
            }
            treeBudget--;
            List<TreeScan.Tree> found = TreeScan.scanChunk(level, cx, cz);
            TREES.put(key, found);
            if (!found.isEmpty()) {
                generation++;
            }
        }

        verify(level);

        int pcx = pp.getX() >> 4;
        int pcz = pp.getZ() >> 4;
        verifyTrees(level, pcx, pcz);
    }

    private static void requeue(ClientLevel level, BlockPos pp) {
        QUEUE.clear();
        PENDING.clear();
        // Keep the promises already made: they were nearby when requested, and
        // walking them now is still cheaper than walking them after a stall.
        for (long[] e : WALK_QUEUE) {
            PENDING.add(e[0]);
        }

        int pcx = pp.getX() >> 4;
        int pcz = pp.getZ() >> 4;
        int pcy = pp.getY() >> 4;

        // Forget what is now far away to keep memory bounded.
        int keep = RADIUS_CHUNKS + KEEP_MARGIN_CHUNKS;
        int keepY = RADIUS_SECTIONS_Y + KEEP_MARGIN_SECTIONS;
        // Sections are kept within 10 chunks horizontally and 5 sections vertically, wider than
        // the 4 × 2 that is queued, so stepping back does not cause a rescan.
        if (SECTIONS.keySet().removeIf(k -> Math.abs(unpackX(k) - pcx) > keep
                || Math.abs(unpackZ(k) - pcz) > keep || Math.abs(unpackY(k) - pcy) > keepY)) {
            generation++;
        }

        // Trees are evicted and queued by chunk column, with no height limit.
        TREE_QUEUE.clear();
        TREE_PENDING.clear();
        int keepT = treeRadiusChunks() + KEEP_MARGIN_CHUNKS;
        if (TREES.keySet().removeIf(k -> Math.abs(chunkX(k) - pcx) > keepT || Math.abs(chunkZ(k) - pcz) > keepT)) {
            generation++;
        }
        // Columns are queued whether or not the chunk is loaded yet. The tick loop drops the
        // unloaded ones without spending its budget.
        for (int x = pcx - treeRadiusChunks(); x <= pcx + treeRadiusChunks(); x++) {
            for (int z = pcz - treeRadiusChunks(); z <= pcz + treeRadiusChunks(); z++) {
                long key = TreeScan.columnKey(x, z);
                if (!TREES.containsKey(key) && !TREE_PENDING.contains(key)) {
                    long ddx = x - pcx, ddz = z - pcz;
                    TREE_QUEUE.add(new long[] {key, ddx * ddx + ddz * ddz});
                    TREE_PENDING.add(key);
                }
            }
        }

        for (int x = pcx - RADIUS_CHUNKS; x <= pcx + RADIUS_CHUNKS; x++) {
            for (int z = pcz - RADIUS_CHUNKS; z <= pcz + RADIUS_CHUNKS; z++) {
                // Only loaded chunks get sections queued. Others arrive through chunkLoaded.
                if (!level.getChunkSource().hasChunk(x, z)) {
                    continue;
                }
                for (int y = pcy - RADIUS_SECTIONS_Y; y <= pcy + RADIUS_SECTIONS_Y; y++) {
                    long key = pack(x, y, z);
                    if (!SECTIONS.containsKey(key) && !PENDING.contains(key)) {
                        // Weight height heavily so the player's own layer
                        // resolves before the sections above and below.
                        long ddx = x - pcx, ddz = z - pcz, ddy = y - pcy;
                        QUEUE.add(new long[] {key, ddx * ddx + ddy * ddy * 4 + ddz * ddz});
                        PENDING.add(key);
                    }
                }
            }
        }
    }

    /**
     * Re-checks the tree chunks around the player; if none of them changed,
     * re-checks one other cached tree chunk.
     */
    private static void verifyTrees(ClientLevel level, int playerChunkX, int playerChunkZ) {
        if (TREES.isEmpty()) {
            return;
        }
        boolean nearChecked = false;
        // Checking stops at the first chunk in the 3 × 3 around the player that lost a tree. Only
        // then is the rotation below skipped.
        for (int x = playerChunkX - 1; x <= playerChunkX + 1 && !nearChecked; x++) {
            for (int z = playerChunkZ - 1; z <= playerChunkZ + 1 && !nearChecked; z++) {
                nearChecked = verifyTreeChunk(level, TreeScan.columnKey(x, z));
            }
        }
        if (nearChecked) {
            return;
        }

        // Rotate through every cached chunk, one per tick.
        TREE_VERIFY_KEYS.removeIf(k -> !TREES.containsKey(k));
        if (TREE_VERIFY_KEYS.isEmpty()) {
            TREE_VERIFY_KEYS.addAll(TREES.keySet());
        }
        if (TREE_VERIFY_KEYS.isEmpty()) {
            return;
        }
        // Keys are taken from the end, so removing one never shifts the list.
        verifyTreeChunk(level, TREE_VERIFY_KEYS.remove(TREE_VERIFY_KEYS.size() - 1));
    }

    /** Returns true when a cached tree of the chunk is gone; the chunk is then dropped and queued again. */
    private static boolean verifyTreeChunk(ClientLevel level, long key) {
        List<TreeScan.Tree> standing = TREES.get(key);
        // A chunk cached with no trees is never re-checked here. It stays cached until it is
        // evicted.
        if (standing == null || standing.isEmpty()) {
            return false;
        }
        int cx = chunkX(key);
        int cz = chunkZ(key);
        if (!level.getChunkSource().hasChunk(cx, cz)) {
            // Not loaded: it cannot be checked now.
            return false;
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (TreeScan.Tree t : standing) {
            if (stillStanding(level, m, t)) {
                continue;
            }
            TREES.remove(key);
            generation++;
            if (!TREE_PENDING.contains(key)) {
                // Priority 0 puts the chunk ahead of every distance-based entry, so it is
                // rescanned first.
                TREE_QUEUE.add(new long[] {key, 0});
                TREE_PENDING.add(key);
            }
            return true;
        }
        return false;
    }

    /** A tree still stands while any log remains in its trunk column. */
    private static boolean stillStanding(ClientLevel level, BlockPos.MutableBlockPos m, TreeScan.Tree t) {
        // The trunk column is the block that holds the tree's center.
        int x = Mth.floor(t.cx());
        int z = Mth.floor(t.cz());
        for (int y = t.minY(); y <= t.maxY(); y++) {
            m.set(x, y, z);
            if (level.getBlockState(m).is(BlockTags.LOGS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-checks a few cached sections per tick: every crop, and one block of
     * each cluster. A section that no longer matches is dropped and queued again.
     */
    private static void verify(ClientLevel level) {
        // Each pass walks a snapshot of the keys. Sections added during the pass wait for the next
        // one, and sections removed meanwhile are skipped further down.
        if (VERIFY_KEYS.isEmpty()) {
            if (SECTIONS.isEmpty()) {
                return;
            }
            VERIFY_KEYS.addAll(SECTIONS.keySet());
            verifyCursor = 0;
        }
        int budget = VERIFY_PER_TICK;
        while (budget-- > 0 && !VERIFY_KEYS.isEmpty()) {
            // The pass ends here, which also spends one unit of the budget. The next tick takes a
            // fresh snapshot of the keys.
            if (verifyCursor >= VERIFY_KEYS.size()) {
                VERIFY_KEYS.clear();
                return;
            }
            long key = VERIFY_KEYS.get(verifyCursor++);
            Section s = SECTIONS.get(key);
            if (s == null) {
                continue;
            }
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

            // A cached crop that is no longer a crop invalidates the section.
            for (int ci = 0; ci < s.cropPos.length; ci++) {
                long packed = s.cropPos[ci];
                m.set(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed));
                BlockState st = level.getBlockState(m);
                if (!st.is(BlockTags.CROPS)) {
                    SECTIONS.remove(key);
                    generation++;
                    // Any invalidation abandons the current pass. The next tick snapshots the keys
                    // again and starts from the first one.
                    VERIFY_KEYS.clear();
                    enqueue(key);
                    return;
                }
                float g = growth(st);
                if (g != s.cropGrowth[ci]) {
                    // The arrays are changed in place. CropLight lists already handed out hold
                    // copies of the old value, so the generation is bumped to make crops()
                    // rebuild.
                    s.cropGrowth[ci] = g; // growth is updated in place
                    generation++;
                }
            }

            // The ores: one block per cluster, rotating through its blocks.
            if (!s.clusters.isEmpty()) {
                for (Cluster cl : s.clusters) {
                    if (cl.blocks().length == 0) {
                        continue;
                    }
                    // probeCursor is shared by every cluster in every section, so each check lands
                    // on whichever block the running count points to. Over many passes it rotates
                    // through the blocks, and one removed block is enough to trigger a rewalk.
                    long packed = cl.blocks()[probeCursor++ % cl.blocks().length];
                    // Any table match keeps the cluster. The block does not have to match this
                    // cluster's own gemIndex.
                    if (OreSightTable.matchEither(table, level.getBlockState(BlockPos.of(packed))) >= 0) {
                        continue;
                    }
                    SECTIONS.remove(key);
                    generation++;
                    VERIFY_KEYS.clear();
                    enqueue(key);
                    return;
                }
            }
        }
    }

    /** True when a revealing item is in the inventory, in the offhand or on the cursor. */
    private static boolean carriesLens(Minecraft mc) {
        // This covers the inventory slots other than armor and offhand. The offhand is checked on
        // its own below.
        for (ItemStack stack : mc.player.getInventory().getNonEquipmentItems()) {
            if (stack.getItem() instanceof RevealingItem) {
                return true;
            }
        }
        if (mc.player.getOffhandItem().getItem() instanceof RevealingItem) {
            return true;
        }
        return mc.player.containerMenu != null
                && mc.player.containerMenu.getCarried().getItem() instanceof RevealingItem;
    }

    private static void enqueue(long key) {
        // Priority 0 makes an invalidated section the next one checked.
        if (!PENDING.contains(key) && !SECTIONS.containsKey(key)) {
            QUEUE.add(new long[] {key, 0});
            PENDING.add(key);
        }
    }

    private static void walk(LevelChunkSection cs, long sectionKey, Section out) {
        int ox = unpackX(sectionKey) << 4;
        int oy = unpackY(sectionKey) << 4;
        int oz = unpackZ(sectionKey) << 4;

        List<Vec3> centers = new ArrayList<>();
        List<int[]> counts = new ArrayList<>();
        List<List<Long>> blockLists = new ArrayList<>();
        List<Integer> gems = new ArrayList<>();
        List<Long> cropP = new ArrayList<>();
        List<Float> cropG = new ArrayList<>();

        // The loops run y, then x, then z, which fixes which block founds each cluster.
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockState st = cs.getBlockState(x, y, z);

                    if (st.is(BlockTags.CROPS)) {
                        cropP.add(BlockPos.asLong(ox + x, oy + y, oz + z));
                        cropG.add(growth(st));
                    }

                    int gi = OreSightTable.matchEither(table, st);
                    if (gi < 0) {
                        continue;
                    }
                    Vec3 c = new Vec3(ox + x + 0.5, oy + y + 0.5, oz + z + 0.5);
                    long packed = BlockPos.asLong(ox + x, oy + y, oz + z);
                    boolean merged = false;
                    for (int i = 0; i < centers.size(); i++) {
                        // This is a greedy merge: the block joins the first same-gem cluster whose
                        // running center is within 2.5 blocks (6.25 squared). A diagonal neighbour
                        // (about 1.73) or a block two steps away in a straight line (2.0) joins;
                        // one three steps away does not.
                        if (gems.get(i) == gi && centers.get(i).distanceToSqr(c) <= CLUSTER_REACH * CLUSTER_REACH) {
                            int n = counts.get(i)[0];
                            // This is a running mean: the old center times n, plus the new block,
                            // divided by n + 1. For example, a center at 0.5 with n=1 and a new
                            // block at 1.5 gives 1.0.
                            centers.set(i, centers.get(i).scale(n).add(c).scale(1.0 / (n + 1)));
                            counts.get(i)[0] = n + 1;
                            blockLists.get(i).add(packed);
                            merged = true;
                            break;
                        }
                    }
                    if (!merged) {
                        centers.add(c);
                        // A one-element array is used as a mutable counter inside the list.
                        counts.add(new int[] {1});
                        blockLists.add(new ArrayList<>(List.of(packed)));
                        gems.add(gi);
                    }
                }
            }
        }

        // Sections without crops keep the shared empty arrays. Their length is 0, so the in-place
        // growth update never writes to them.
        if (!cropP.isEmpty()) {
            out.cropPos = new long[cropP.size()];
            out.cropGrowth = new float[cropP.size()];
            for (int i = 0; i < cropP.size(); i++) {
                out.cropPos[i] = cropP.get(i);
                out.cropGrowth[i] = cropG.get(i);
            }
        }

        if (centers.isEmpty()) {
            return;
        }
        List<Cluster> clusters = new ArrayList<>(centers.size());
        for (int i = 0; i < centers.size(); i++) {
            long[] blocks = new long[blockLists.get(i).size()];
            for (int j = 0; j < blocks.length; j++) {
                blocks[j] = blockLists.get(i).get(j);
            }
            clusters.add(new Cluster(gems.get(i), centers.get(i), counts.get(i)[0], blocks));
        }
        out.clusters = List.copyOf(clusters);
    }

    /** 0..1 for anything with an "age" property; 1 otherwise. */
    private static float growth(BlockState st) {
        for (Property<?> prop : st.getProperties()) {
            if (prop instanceof IntegerProperty ip && "age".equals(prop.getName())) {
                int max = 0;
                for (int v : ip.getPossibleValues()) {
                    max = Math.max(max, v);
                }
                // An age running from 0 to 7 at value 3 gives 3/7, about 0.43. A property whose
                // only value is 0 counts as fully grown.
                return max <= 0 ? 1f : (float) (int) st.getValue(ip) / max;
            }
        }
        return 1f;
    }

    /**
     * Ore centers within {@code radius}, nearest first, capped. Renderer-facing: called per frame,
     * so it walks only the sections the radius touches, never the whole index.
     */
    public static List<Cluster> clusters(Vec3 from, double radius, int cap, boolean includeDeep) {
        if (!CLUSTER_ANSWER.stale(from, radius, cap, includeDeep)) {
            return CLUSTER_ANSWER.value();
        }
        List<Cluster> out = new ArrayList<>();
        double r2 = radius * radius;
        // Flooring before the shift keeps negative coordinates in the right section. For example,
        // -0.5 floors to -1, and -1 >> 4 is section -1.
        int x0 = Mth.floor(from.x - radius) >> 4, x1 = Mth.floor(from.x + radius) >> 4;
        int y0 = Mth.floor(from.y - radius) >> 4, y1 = Mth.floor(from.y + radius) >> 4;
        int z0 = Mth.floor(from.z - radius) >> 4, z1 = Mth.floor(from.z + radius) >> 4;
        for (int sx = x0; sx <= x1; sx++) {
            for (int sz = z0; sz <= z1; sz++) {
                for (int sy = y0; sy <= y1; sy++) {
                    Section s = SECTIONS.get(pack(sx, sy, sz));
                    if (s == null) {
                        continue;
                    }
                    for (Cluster c : s.clusters) {
                        // Indices that fall outside the current table are skipped.
                        if (c.gemIndex() < 0 || c.gemIndex() >= table.size()) {
                            continue;
                        }
                        OreSightTable.Entry e = table.get(c.gemIndex());
                        // With includeDeep set only powered-tier entries pass; otherwise only
                        // base-tier entries pass.
                        if (includeDeep ? !e.poweredTier() : !e.baseTier()) {
                            continue; // only tiers this lens reveals
                        }
                        if (c.center().distanceToSqr(from) <= r2) {
                            out.add(c);
                        }
                    }
                }
            }
        }
        // Merge nearby clusters of the same gem, including across section borders.
        List<Cluster> unified = new ArrayList<>();
        nextIn:
        for (Cluster c : out) {
            for (int i = 0; i < unified.size(); i++) {
                Cluster u = unified.get(i);
                // This is a second, wider merge of 5 blocks (squared 25), and it runs after the
                // section results are pooled, so clusters split by a section border come together.
                // The merged cluster keeps only the first cluster's blocks, while its count is the
                // sum of both.
                if (u.gemIndex() == c.gemIndex() && u.center().distanceToSqr(c.center()) <= 5 * 5) {
                    int n = u.count() + c.count();
                    // The center is weighted by count. For example, count 3 at x=0 and count 1 at
                    // x=4 pool to x=1.
                    Vec3 pooled = u.center().scale(u.count()).add(c.center().scale(c.count())).scale(1.0 / n);
                    unified.set(i, new Cluster(u.gemIndex(), pooled, n, u.blocks()));
                    continue nextIn;
                }
            }
            unified.add(c);
        }
        // The sort runs after merging, since pooled centers have moved.
        unified.sort((a, b) -> Double.compare(a.center().distanceToSqr(from), b.center().distanceToSqr(from)));
        // The cap is applied after sorting, so it keeps the nearest clusters.
        return CLUSTER_ANSWER.keep(List.copyOf(unified.size() <= cap ? unified : unified.subList(0, cap)), from, radius, cap, includeDeep);
    }

    /** Crops within {@code radius}, ranked by growth with a distance penalty, capped. */
    public static List<CropLight> crops(Vec3 from, double radius, int cap) {
        if (!CROP_ANSWER.stale(from, radius, cap, false)) {
            return CROP_ANSWER.value();
        }
        List<CropLight> out = new ArrayList<>();
        double r2 = radius * radius;
        int x0 = Mth.floor(from.x - radius) >> 4, x1 = Mth.floor(from.x + radius) >> 4;
        int y0 = Mth.floor(from.y - radius) >> 4, y1 = Mth.floor(from.y + radius) >> 4;
        int z0 = Mth.floor(from.z - radius) >> 4, z1 = Mth.floor(from.z + radius) >> 4;
        for (int sx = x0; sx <= x1; sx++) {
            for (int sz = z0; sz <= z1; sz++) {
                for (int sy = y0; sy <= y1; sy++) {
                    Section s = SECTIONS.get(pack(sx, sy, sz));
                    if (s == null) {
                        continue;
                    }
                    for (int j = 0; j < s.cropPos.length; j++) {
                        long packed = s.cropPos[j];
                        // Near the base of the stem, not the box centre.
                        double py = BlockPos.getY(packed) + 0.35;
                        double px = BlockPos.getX(packed) + 0.5, pz = BlockPos.getZ(packed) + 0.5;
                        // Measured at the lowered position.
                        if (from.distanceToSqr(px, py, pz) > r2) {
                            continue;
                        }
                        out.add(new CropLight(new Vec3(px, py, pz), s.cropGrowth[j]));
                    }
                }
            }
        }
        // Rank by maturity, with distance as a penalty.
        out.sort((a, b) -> Double.compare(
                b.growth() - b.pos().distanceToSqr(from) / r2 * 0.35,
                a.growth() - a.pos().distanceToSqr(from) / r2 * 0.35));
        return CROP_ANSWER.keep(List.copyOf(out.size() <= cap ? out : out.subList(0, cap)), from, radius, cap, false);
    }

    /**
     * Trees within {@code radius} of {@code from}, nearest first, uncapped.
     */
    public static List<TreeScan.Tree> trees(Vec3 from, double radius) {
        // The cap and flag are fixed at -1 and false, so only position, radius and generation
        // decide staleness.
        if (!TREE_ANSWER.stale(from, radius, -1, false)) {
            return TREE_ANSWER.value();
        }
        List<TreeScan.Tree> out = new ArrayList<>();
        double r2 = radius * radius;
        // Height is ignored, because trees are cached per chunk column.
        int x0 = Mth.floor(from.x - radius) >> 4, x1 = Mth.floor(from.x + radius) >> 4;
        int z0 = Mth.floor(from.z - radius) >> 4, z1 = Mth.floor(from.z + radius) >> 4;
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                List<TreeScan.Tree> hit = TREES.get(TreeScan.columnKey(cx, cz));
                if (hit == null) {
                    continue;
                }
                for (TreeScan.Tree t : hit) {
                    // Horizontal distance only.
                    double ddx = t.cx() - from.x, ddz = t.cz() - from.z;
                    if (ddx * ddx + ddz * ddz <= r2) {
                        out.add(t);
                    }
                }
            }
        }
        out.sort((a, b) -> Double.compare(sqDistXZ(a.cx(), a.cz(), from), sqDistXZ(b.cx(), b.cz(), from)));
        return TREE_ANSWER.keep(List.copyOf(out), from, radius, -1, false);
    }

    private static double sqDistXZ(double x, double z, Vec3 from) {
        double dx = x - from.x, dz = z - from.z;
        return dx * dx + dz * dz;
    }

    private static int chunkX(long key) {
        // The key is read with x in the high 32 bits and z in the low 32. This has to match the
        // layout of TreeScan.columnKey.
        return (int) (key >> 32);
    }

    private static int chunkZ(long key) {
        return (int) key;
    }

    private static LevelChunkSection sectionAt(ClientLevel level, long key) {
        int cx = unpackX(key), cy = unpackY(key), cz = unpackZ(key);
        if (!level.getChunkSource().hasChunk(cx, cz)) {
            return null;
        }
        LevelChunk chunk = level.getChunk(cx, cz);
        if (chunk == null) {
            return null;
        }
        int idx = chunk.getSectionIndexFromSectionY(cy);
        LevelChunkSection[] sections = chunk.getSections();
        // Section heights outside the chunk's range give null, just like an unloaded chunk.
        return idx >= 0 && idx < sections.length ? sections[idx] : null;
    }

    private static long pack(int x, int y, int z) {
        return SectionPos.asLong(x, y, z);
    }

    private static int unpackX(long key) {
        return SectionPos.x(key);
    }

    private static int unpackY(long key) {
        return SectionPos.y(key);
    }

    private static int unpackZ(long key) {
        return SectionPos.z(key);
    }
}
