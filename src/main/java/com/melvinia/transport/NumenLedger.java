package com.melvinia.transport;

import com.melvinia.MelviNia;
import com.melvinia.util.SavedFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Numen network — a saved graph of edges, one ledger per level.
 *
 * <p>Edges run from a block or an entity to a block or an entity, and are
 * indexed by sender and by block target.
 */
public class NumenLedger extends SavedData implements SavedFiles.Writes {
    /**
     * The name under which SavedFiles stores and finds this level's ledger; a different key reads
     * and writes a different saved entry.
     */
    private static final String STATE_KEY = "melvinia_numen_ledger";

    public enum Kind { NUMEN, ITEM, PULL }

    /**
     * An edge runs from a BLOCK ({@code sender}) or from an ENTITY
     * ({@code entitySender}) to a BLOCK ({@code blockTarget}) or to an ENTITY
     * ({@code entityTarget}).
     */
    public static final class Edge {
        /**
         * Only the link methods and the loader build edges. Exactly one of sender and entitySender
         * is set, and exactly one of blockTarget and entityTarget.
         */
        public final Kind kind;
        /** The block this edge leaves from, or null if it leaves from an entity. */
        @Nullable public final BlockPos sender;
        /** The entity this edge leaves from, or null if it leaves from a block. */
        @Nullable public final UUID entitySender;
        /** The sending entity's last known position; null for block senders. */
        @Nullable public Vec3 lastKnownStart;
        /** The block this edge points at, or null if it points at an entity. */
        @Nullable public final BlockPos blockTarget;
        /** The entity this edge points at, or null if it points at a block. */
        @Nullable public final UUID entityTarget;
        /** The target's last known position. */
        public Vec3 lastKnownEnd;

        /**
         * Package-private, so code outside this package creates edges only through the link
         * methods, which apply the duplicate, self and reverse checks.
         */
        Edge(Kind kind, @Nullable BlockPos sender, @Nullable UUID entitySender,
            @Nullable Vec3 lastKnownStart, @Nullable BlockPos blockTarget,
            @Nullable UUID entityTarget,
            Vec3 lastKnownEnd) {
            this.kind = kind;
            this.sender = sender;
            this.entitySender = entitySender;
            this.lastKnownStart = lastKnownStart;
            this.blockTarget = blockTarget;
            this.entityTarget = entityTarget;
            this.lastKnownEnd = lastKnownEnd;
        }

        // Runtime-only flow state; not saved.
        /** Flow driven last tick. */
        public transient double flowLastTick = 0;
        /** The edge's visual state last tick. */
        public transient byte visState = 0;
        /** Stamp of the edge's last traffic. */
        public transient long lastFlowAt = Long.MIN_VALUE;
        /** Remembered flow rate. */
        public transient double flowMemory = 0;
    }

    /**
     * Written into every save. On load, a higher number only logs a warning.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * Edge does not override equals, so this set holds edges by identity. Insertion order is kept,
     * so saves list edges in the order they were drawn.
     */
    private final Set<Edge> edges = new LinkedHashSet<>();
    /**
     * A position stays a key only while its list is non-empty, because unindex drops emptied
     * lists. senders() therefore lists only blocks with outgoing edges.
     */
    private final Map<BlockPos, List<Edge>> bySender = new LinkedHashMap<>();
    /**
     * An edge is indexed here only when it has no block sender; index and unindex both test sender
     * first.
     */
    private final Map<UUID, List<Edge>> byEntitySender = new LinkedHashMap<>();
    /** Every edge arriving AT a block, indexed by its target. */
    private final Map<BlockPos, List<Edge>> intoBlock = new HashMap<>();

    /**
     * One ledger per level; SavedFiles builds an empty one with new or decodes a stored one with
     * fromNbt.
     */
    public static NumenLedger of(ServerLevel level) {
        return SavedFiles.get(level, STATE_KEY, NumenLedger::new, NumenLedger::fromNbt);
    }

    // --- Reads ---

    public List<Edge> edgesFrom(BlockPos pos) {
        var list = bySender.get(pos);
        // A read-only view of the live list, not a copy. Editing the ledger while iterating it can
        // throw ConcurrentModificationException.
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    /** Edges leaving from an ENTITY. */
    public List<Edge> edgesFromEntity(UUID id) {
        var list = byEntitySender.get(id);
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    /**
     * A copy, so callers may sever edges while walking the result.
     */
    public List<BlockPos> senders() { return new ArrayList<>(bySender.keySet()); }

    public List<UUID> entitySenders() { return new ArrayList<>(byEntitySender.keySet()); }

    /**
     * Matches any kind, unlike hasBlockEdge.
     */
    public boolean hasEntityEdge(BlockPos pos, UUID entity) {
        for (var e : edgesFrom(pos)) if (entity.equals(e.entityTarget)) return true;
        return false;
    }

    /** Does an entity edge from this entity already point at this block? */
    public boolean entityHasBlockEdge(UUID from, BlockPos to) {
        for (var e : edgesFromEntity(from)) if (to.equals(e.blockTarget)) return true;
        return false;
    }

    /** Does an entity edge from this entity already point at this entity? */
    public boolean entityHasEntityEdge(UUID from, UUID to) {
        for (var e : edgesFromEntity(from)) if (to.equals(e.entityTarget)) return true;
        return false;
    }

    // --- Edits --- Each returns the existing edge if one of the same kind and
    // endpoints is already open, or null if the edge is refused.

    /** Draw a block-to-block edge from {@code from} to {@code to}. */
    public Edge linkBlock(Kind kind, BlockPos from, BlockPos to) {
        // A block target's last known end is always its centre.
        return add(new Edge(kind, from.immutable(), null, null, to.immutable(), null,
            net.minecraft.world.phys.Vec3.atCenterOf(to)));
    }

    /** Draw an edge from a block to an entity. */
    public Edge linkEntity(Kind kind, BlockPos from, UUID entity, net.minecraft.world.phys.Vec3 pos) {
        // A block sender gets no start position; only entity-sent edges carry one.
        return add(new Edge(kind, from.immutable(), null, null, null, entity, pos));
    }

    /** Draw an edge from an ENTITY to a block. */
    public Edge linkEntityToBlock(Kind kind, UUID fromEntity,
                                   net.minecraft.world.phys.Vec3 startPos, BlockPos to) {
        return add(new Edge(kind, null, fromEntity, startPos, to.immutable(), null,
            net.minecraft.world.phys.Vec3.atCenterOf(to)));
    }

    /** Draw an edge from an ENTITY to an ENTITY. */
    public Edge linkEntityToEntity(Kind kind, UUID fromEntity,
                                   net.minecraft.world.phys.Vec3 startPos, UUID toEntity,
                                   net.minecraft.world.phys.Vec3 endPos) {
        return add(new Edge(kind, null, fromEntity, startPos, null, toEntity, endPos));
    }

    /** Sever the block-to-block edge {@code from} → {@code to} of {@code kind}, if present. */
    public boolean unlinkBlock(BlockPos from, BlockPos to, Kind kind) {
        // Only the edge of the given kind is severed.
        return removeMatching(from, e -> e.kind == kind && to.equals(e.blockTarget));
    }

    /** If a block-to-block edge {@code from} → {@code to} of {@code kind} exists. */
    public boolean hasBlockEdge(BlockPos from, BlockPos to, Kind kind) {
        for (var e : edgesFrom(from))
            if (e.kind == kind && to.equals(e.blockTarget)) return true;
        return false;
    }

    /** Sever an entity edge from {@code from} to {@code entity}, if present. */
    public boolean unlinkEntity(BlockPos from, UUID entity) {
        // The kind is not checked, so entity edges of every kind from this block to the entity are
        // severed.
        return removeMatching(from, e -> entity.equals(e.entityTarget));
    }

    /** Sever an ENTITY edge from {@code fromEntity} to block {@code to}, if present. */
    public boolean entityUnlinkBlock(UUID fromEntity, BlockPos to) {
        return removeMatchingEntity(fromEntity, e -> to.equals(e.blockTarget));
    }

    /** Sever an ENTITY edge from {@code fromEntity} to {@code toEntity}, if present. */
    public boolean entityUnlinkEntity(UUID fromEntity, UUID toEntity) {
        return removeMatchingEntity(fromEntity, e -> toEntity.equals(e.entityTarget));
    }

    /** Sever EVERY edge that starts OR ends at this entity. */
    public boolean severAllForEntity(UUID entity) {
        // No index covers entity targets, so every edge is scanned. Matches are collected first,
        // because removing from edges while iterating it would throw.
        List<Edge> found = new ArrayList<>();
        for (var e : edges)
            if (entity.equals(e.entitySender) || entity.equals(e.entityTarget)) found.add(e);
        for (var e : found) { edges.remove(e); unindex(e); }
        if (!found.isEmpty()) setDirty();
        return !found.isEmpty();
    }

    /** Remove one edge by identity. No-op if the edge is already gone. */
    public void remove(Edge edge) {
        // The remove result guards against unindexing an edge a second time.
        if (edges.remove(edge)) { unindex(edge); setDirty(); }
    }

    /**
     * Sever every edge AT this pos — its own and those pointing here.
     * Returns the block senders of the severed edges, other than this pos.
     */
    public Set<BlockPos> severAllAt(BlockPos pos) {
        Set<BlockPos> farEnds = new LinkedHashSet<>();
        // Both index lists are copied before removing, because unindex edits those same lists.
        List<Edge> found = new ArrayList<>(edgesFrom(pos));
        for (var e : intoBlock.getOrDefault(pos, List.of())) found.add(e);
        for (var e : found) {
            // The removed check keeps an edge from being unindexed twice if it appears in both
            // lists.
            if (edges.remove(e)) {
                unindex(e);
                // Entity-sent edges into this pos have no block sender and add nothing here.
                if (e.sender != null) farEnds.add(e.sender);
            }
        }
        if (!found.isEmpty()) setDirty();
        // Edges leaving this pos list it as their own sender, so it is dropped from the result.
        farEnds.remove(pos);
        return farEnds;
    }

    /** The open edge from the same sender with the same kind and target, if any. */
    @Nullable
    private Edge existing(Edge e) {
        // The lookup mirrors index(): a block sender is looked up in bySender, otherwise in
        // byEntitySender.
        var out = e.sender != null ? bySender.get(e.sender) : byEntitySender.get(e.entitySender);
        if (out != null) for (var x : out)
            if (x.kind == e.kind && Objects.equals(x.blockTarget, e.blockTarget)
                && Objects.equals(x.entityTarget, e.entityTarget)) return x;
        return null;
    }

    /** The stored edge opposing this one of its kind, if any. */
    @Nullable
    private Edge reverseOf(Edge e) {
        // The reverse edge is sent from this edge's target and points back at this edge's sender,
        // whether that is a block or an entity.
        var opposite = e.blockTarget != null ? bySender.get(e.blockTarget)
            : e.entityTarget != null ? byEntitySender.get(e.entityTarget) : null;
        if (opposite == null) return null;
        for (var x : opposite)
            if (x.kind == e.kind && Objects.equals(x.blockTarget, e.sender)
                && Objects.equals(x.entityTarget, e.entitySender)) return x;
        return null;
    }

    private Edge add(Edge e) {
        // The duplicate check comes first, so a repeat returns the stored edge with its stored
        // positions and the new positions are dropped.
        var present = existing(e);
        if (present != null) return present;
        // No edge from a thing to itself.
        if (e.sender != null && e.sender.equals(e.blockTarget)) return null;
        if (e.entitySender != null && e.entitySender.equals(e.entityTarget)) return null;
        // An edge opposing an existing one of the same kind is refused, so no 2-cycle forms.
        if (reverseOf(e) != null) return null;
        edges.add(e);
        index(e);
        setDirty();
        return e;
    }

    private boolean removeMatching(BlockPos from, Predicate<Edge> pred) {
        // An unknown sender yields a null list, and reap returns false.
        return reap(bySender.get(from), pred);
    }

    private boolean removeMatchingEntity(UUID from, Predicate<Edge> pred) {
        return reap(byEntitySender.get(from), pred);
    }

    private boolean reap(@Nullable List<Edge> out, Predicate<Edge> pred) {
        if (out == null) return false;
        // Matches are gathered before removal, because unindex edits the very list being scanned.
        List<Edge> doomed = new ArrayList<>();
        for (var e : out) if (pred.test(e)) doomed.add(e);
        for (var e : doomed) { edges.remove(e); unindex(e); }
        if (!doomed.isEmpty()) setDirty();
        return !doomed.isEmpty();
    }

    private void index(Edge e) {
        // A block sender takes precedence; the entity index is used only when sender is null.
        if (e.sender != null) bySender.computeIfAbsent(e.sender, k -> new ArrayList<>()).add(e);
        else if (e.entitySender != null)
            byEntitySender.computeIfAbsent(e.entitySender, k -> new ArrayList<>()).add(e);
        // Entity targets are not indexed, which is why severAllForEntity scans every edge.
        if (e.blockTarget != null) intoBlock.computeIfAbsent(e.blockTarget, k -> new ArrayList<>()).add(e);
    }

    /**
     * This must mirror index() exactly, or a stale edge stays reachable from an index.
     */
    private void unindex(Edge e) {
        if (e.sender != null) {
            var out = bySender.get(e.sender);
            // Empty lists are dropped so the key sets hold only live senders and targets.
            if (out != null) { out.remove(e); if (out.isEmpty()) bySender.remove(e.sender); }
        } else if (e.entitySender != null) {
            var out = byEntitySender.get(e.entitySender);
            if (out != null) { out.remove(e); if (out.isEmpty()) byEntitySender.remove(e.entitySender); }
        }
        if (e.blockTarget != null) {
            var in = intoBlock.get(e.blockTarget);
            if (in != null) { in.remove(e); if (in.isEmpty()) intoBlock.remove(e.blockTarget); }
        }
    }

    // --- Persistence ---

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", FORMAT_VERSION);
        var list = new ListTag();
        for (var e : edges) {
            var t = new CompoundTag();
            // Stored by constant name; renaming a Kind makes older saves skip those edges.
            t.putString("kind", e.kind.name());
            if (e.sender != null) {
                t.putLong("sender", e.sender.asLong());
            } else if (e.entitySender != null) {
                // Entity origin: persist the UUID and a start position.
                t.store("esender", net.minecraft.core.UUIDUtil.CODEC, e.entitySender);
                // A missing start falls back to the end position, so the sx/sy/sz keys are always
                // written for entity senders.
                var s = e.lastKnownStart != null ? e.lastKnownStart : e.lastKnownEnd;
                t.putDouble("sx", s.x);
                t.putDouble("sy", s.y);
                t.putDouble("sz", s.z);
            }
            if (e.blockTarget != null) {
                t.putLong("block", e.blockTarget.asLong());
            } else if (e.entityTarget != null) {
                t.store("entity", net.minecraft.core.UUIDUtil.CODEC, e.entityTarget);
            }
            // The end position is written for every edge, so lastKnownEnd must be set on each
            // stored edge.
            t.putDouble("ex", e.lastKnownEnd.x);
            t.putDouble("ey", e.lastKnownEnd.y);
            t.putDouble("ez", e.lastKnownEnd.z);
            list.add(t);
        }
        tag.put("edges", list);
        return tag;
    }

    /**
     * A newer format is warned about, not refused: edges are decoded field by
     * field, and an edge that cannot be read is skipped.
     */
    private static NumenLedger fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
        var ledger = new NumenLedger();
        // A save without a version reads as version 0.
        int version = tag.getIntOr("version", 0);
        if (version > FORMAT_VERSION)
            com.melvinia.MelviNia.LOGGER.warn(
                "[numen] the ledger was saved in a newer format ({}, this version reads {}); it is read as far as possible",
                version, FORMAT_VERSION);
        for (Tag raw : tag.getListOrEmpty("edges")) {
            var t = (CompoundTag) raw;
            Kind kind;
            // An unknown or missing kind name skips only this edge.
            try { kind = Kind.valueOf(t.getStringOr("kind", "")); }
            catch (IllegalArgumentException e) { continue; }
            // Missing end coordinates default to 0.
            var end = new net.minecraft.world.phys.Vec3(
                t.getDoubleOr("ex", 0), t.getDoubleOr("ey", 0), t.getDoubleOr("ez", 0));
            // The sender is either a block pole ("sender" long) or an entity pole ("esender" UUID).
            BlockPos blockFrom = null;
            UUID entityFrom = null;
            net.minecraft.world.phys.Vec3 esStart = null; // start position for an entity-origin edge
            // When both keys are present, esender wins over sender.
            if (t.read("esender", net.minecraft.core.UUIDUtil.CODEC).isPresent()) {
                entityFrom = t.read("esender", net.minecraft.core.UUIDUtil.CODEC).orElseThrow();
                esStart = new net.minecraft.world.phys.Vec3(t.getDoubleOr("sx", 0), t.getDoubleOr("sy", 0), t.getDoubleOr("sz", 0));
            } else if (t.contains("sender")) {
                blockFrom = BlockPos.of(t.getLongOr("sender", 0L));
            } else continue;
            // The target is either a block pole ("block") or an entity pole ("entity").
            if (t.contains("block")) {
                // Loaded edges bypass add(): no duplicate, self or reverse checks, and no
                // setDirty, so a freshly read ledger is not marked for writing.
                var e = new Edge(kind, blockFrom, entityFrom, esStart,
                    BlockPos.of(t.getLongOr("block", 0L)), null, end);
                // Every edge added to the set must also be indexed, or lookups and unlinks miss
                // it.
                ledger.edges.add(e); ledger.index(e);
            } else if (t.read("entity", net.minecraft.core.UUIDUtil.CODEC).isPresent()) {
                var e = new Edge(kind, blockFrom, entityFrom, esStart, null,
                    t.read("entity", net.minecraft.core.UUIDUtil.CODEC).orElseThrow(), end);
                ledger.edges.add(e); ledger.index(e);
            }
            // Edges with no target are skipped.
        }
        return ledger;
    }
}
