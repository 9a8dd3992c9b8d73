package com.melvinia.panel;

import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.block.entity.OchemaBlockEntity;
import com.melvinia.transport.BullaManager;
import com.melvinia.transport.FlowEngine;
import com.melvinia.transport.NumenApi;
import com.melvinia.transport.NumenLedger;
import com.melvinia.transport.NumenPort;
import com.melvinia.transport.ThreadCaps;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the panel snapshots for stones and ochemas from what the block already keeps about
 * itself. Only an ochema adds flights, only a stone adds a tier.
 */
public final class PanelSnapshot {

  private PanelSnapshot() {}

  /** Panel kind: a stone block. */
  public static final byte KIND_STONE = 0;

  /** Panel kind: an ochema block. */
  public static final byte KIND_OCHEMA = 1;

  /** Panel kind: a ritual entity. */
  public static final byte KIND_RITUAL = 2;

  /**
   * Read this block into a snapshot, or an empty tag when it holds no managed reservoir -- the
   * server closes the session on that. Keys: name, pos, stored, capacity, emitRange, threadCap,
   * sendPerSec, tier, bullaCost, routeCap, flight, links.
   */
  public static CompoundTag ofBlock(final ServerLevel world, final BlockPos pos) {
    final CompoundTag out = new CompoundTag();
    final NumenPort.Reservoir res = NumenApi.reservoirAt(world, pos);
    // Without a managed reservoir the tag stays empty, which callers read as nothing to show.
    if (res == null) {
      return out;
    }

    out.putString("name", world.getBlockState(pos).getBlock().getName().getString());
    out.putLong("pos", pos.asLong());
    out.putDouble("stored", res.stored());
    out.putDouble("capacity", res.capacity());
    out.putDouble("emitRange", res.emitRange());
    final int threadCap = ThreadCaps.numenCap(world, pos);
    // Integer.MAX_VALUE means no cap, so the key is left out rather than sent.
    if (threadCap != Integer.MAX_VALUE) {
      out.putInt("threadCap", threadCap);
    }
    // The budget is per tick and 20 ticks make a second, so 2.5 per tick is shown as 50 per
    // second.
    out.putDouble("sendPerSec", FlowEngine.sendBudgetPerTick(res) * 20.0);

    // A block entity can be a stone or an ochema, so each check adds only its own keys.
    if (world.getBlockEntity(pos) instanceof NumenStoneBlockEntity stone) {
      out.putString("tier", stone.tier().name());
    }
    if (world.getBlockEntity(pos) instanceof OchemaBlockEntity) {
      out.putDouble("bullaCost", 100.0);
      out.putInt("routeCap", 1);
      ListTag flights = new ListTag();
      // Game time is read once so every flight's progress refers to the same tick.
      final long now = world.getGameTime();
      for (BullaManager.Bulla b : BullaManager.touching(world, pos)) {
        CompoundTag f = new CompoundTag();
        f.putString("cargo", b.witness.getHoverName().getString());
        f.putInt("count", b.witness.getCount());
        // True when the flight left from this block.
        f.putBoolean("out", b.source.equals(pos));
        f.putFloat("progress", b.progress(now));
        flights.add(f);
      }
      out.put("flight", flights);
    }

    out.put("links", links(world, pos));
    return out;
  }

  /**
   * The numen links of this block: its own outgoing edges, edges from other block senders
   * that target it, and edges from entity senders that target it.
   */
  private static ListTag links(final ServerLevel world, final BlockPos pos) {
    final ListTag links = new ListTag();
    final NumenLedger ledger = NumenLedger.of(world);
    // An edge with neither a block nor an entity target adds no row.
    for (NumenLedger.Edge e : ledger.edgesFrom(pos)) {
      if (e.blockTarget != null) {
        links.add(linkRow(world, true, e.kind, e.blockTarget, pos, e.visState));
      } else if (e.entityTarget != null) {
        links.add(
            linkRowEntity(
                world, true, e.kind, e.entityTarget, e.lastKnownEnd, pos, e.visState));
      }
    }
    // Every block sender in the ledger is scanned, so cost grows with the ledger, not with this
    // block's links.
    for (final BlockPos sender : ledger.senders()) {
      // This block's own edges were listed above, so skipping it avoids listing a self-targeting
      // edge twice.
      if (sender.equals(pos)) {
        continue;
      }
      for (NumenLedger.Edge e : ledger.edgesFrom(sender)) {
        if (pos.equals(e.blockTarget)) {
          links.add(linkRow(world, false, e.kind, sender, pos, e.visState));
        }
      }
    }
    for (final UUID senderId : ledger.entitySenders()) {
      for (NumenLedger.Edge e : ledger.edgesFromEntity(senderId)) {
        if (pos.equals(e.blockTarget)) {
          Vec3 seen =
              e.lastKnownStart != null ? e.lastKnownStart : e.lastKnownEnd;
          links.add(linkRowEntity(world, false, e.kind, senderId, seen, pos, e.visState));
        }
      }
    }
    return links;
  }

  /** A row for an edge whose far end is an entity: drawn to where it was last seen. */
  private static CompoundTag linkRowEntity(
      final ServerLevel world,
      final boolean fromSelf,
      final NumenLedger.Kind kind,
      final UUID entityId,
      @Nullable final Vec3 lastSeen,
      final BlockPos self,
      final byte state) {
    final CompoundTag row = new CompoundTag();
    // A PULL reverses direction. A pull this block makes brings numen in, so out is false.
    row.putBoolean("out", kind == NumenLedger.Kind.PULL ? !fromSelf : fromSelf);
    row.putString("kind", kind.name());
    final Entity live = world.getEntity(entityId);
    row.putString(
        "far", live != null ? live.getName().getString() : "ritual");
    // With no last-seen point the far end is this block itself, giving dist 0.
    final BlockPos far = lastSeen != null ? BlockPos.containing(lastSeen) : self;
    row.putLong("farPos", far.asLong()); // where the far end last stood
    // Whole-block distance, rounded; far ends 3 and 4 blocks apart on two axes give sqrt(25) = 5.
    row.putInt("dist", (int) Math.round(Math.sqrt(far.distSqr(self))));
    row.putByte("state", state);
    return row;
  }

  private static CompoundTag linkRow(
      final ServerLevel world,
      final boolean fromSelf,
      final NumenLedger.Kind kind,
      final BlockPos far,
      final BlockPos self,
      final byte state) {
    final CompoundTag row = new CompoundTag();
    row.putBoolean("out", kind == NumenLedger.Kind.PULL ? !fromSelf : fromSelf);
    row.putString("kind", kind.name());
    row.putString("far", farName(world, far));
    row.putLong("farPos", far.asLong());
    row.putInt("dist", (int) Math.round(Math.sqrt(far.distSqr(self))));
    row.putByte("state", state);
    return row;
  }

  /** Name a far end without loading its chunk; empty when the chunk is not fully loaded. */
  private static String farName(final ServerLevel world, final BlockPos far) {
    // The shift gives chunk coordinates and floors negatives, so x = -1 is chunk -1 and x = 17 is
    // chunk 1. With load false an unloaded chunk returns null instead of loading.
    if (world.getChunk(far.getX() >> 4, far.getZ() >> 4, ChunkStatus.FULL, false) == null) {
      return "";
    }
    return world.getBlockState(far).getBlock().getName().getString();
  }

  /** A link visual state that is flowing. */
  public static boolean stateFlowing(final byte visState) {
    // Only 1 counts as flowing and only 2 as paused. Any other value is neither.
    return visState == 1;
  }

  /** A link visual state that is paused. */
  public static boolean statePaused(final byte visState) {
    return visState == 2;
  }

  /**
   * Whether the player's eyes are within reach of the block centre. A {@code null} position is
   * never in reach.
   */
  public static boolean inReach(final ServerPlayer player, final @Nullable BlockPos pos) {
    // Squared distances are compared to avoid a square root, since 8 blocks squared is 64. The
    // target is the block centre, offset 0.5 on each axis.
    return pos != null
        && player.getEyePosition()
                .distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
            <= 64.0; // 8 blocks
  }

}
