package com.melvinia.panel;

import com.melvinia.entity.RitualEntity;
import com.melvinia.network.PanelPayloads;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerLifecycleEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerTickEvents;
import com.melvinia.platform.fabric.networking.v1.ServerPlayConnectionEvents;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.util.WorldPermission;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The server half of the ritual panel.
 *
 * <p>While a player holds a panel open the server refreshes its snapshot every
 * {@link #REFRESH_TICKS} ticks. Players walking out of reach are dropped from the session.</p>
 */
public final class PanelServer {

  private PanelServer() {}

  /** What one open panel is looking at -- a block position, or a ritual entity. */
  private record Session(
      ResourceKey<Level> world,
      byte kind,
      @Nullable BlockPos pos,
      @Nullable UUID entity) {}

  /** Player -> what they have open. A player without one is not in here at all. */
  private static final Map<UUID, Session> OPEN = new HashMap<>();

  /** Each open player's journey tag, as last sent. The refresh re-sends it only when it changed. */
  private static final Map<UUID, CompoundTag> JOURNEY = new HashMap<>();

  /** Each player's last pick from the panel (action position and ring), handed to the ritual's snapshot. */
  private static final Map<UUID, long[]> PICKED = new HashMap<>();

  /** No action position -- {@code Long.MIN_VALUE}. */
  private static final long NO_ACT = Long.MIN_VALUE;

  /** Each open player's ground tags (gndPal, gndPos, gndIdx), as last sent. */
  private static final Map<UUID, CompoundTag> GROUND = new HashMap<>();

  /** Ticks between refreshes of open panels. */
  private static final int REFRESH_TICKS = 10;

  public static void register() {
    ServerTickEvents.END_SERVER_TICK.register(server -> {
      // Only every REFRESH_TICKS-th server tick does any work, so 10 gives two refreshes a second
      // at 20 ticks per second. An empty OPEN map skips even the modulo.
      if (OPEN.isEmpty() || server.getTickCount() % REFRESH_TICKS != 0) {
        return;
      }
      // An explicit iterator lets it.remove() drop sessions during the loop without a
      // ConcurrentModificationException.
      var it = OPEN.entrySet().iterator();
      while (it.hasNext()) {
        var entry = it.next();
        ServerPlayer sp = server.getPlayerList().getPlayer(entry.getKey());
        Session sess = entry.getValue();
        ServerLevel world = server.getLevel(sess.world());
        // Validate against where the thing is now, not just where it was clicked.
        if (sp == null
            || world == null
            || sp.level() != world
            || !PanelSnapshot.inReach(sp, subjectPos(world, sess))) {
          // The three caches go with the session. A later session then starts with no stale
          // journey, ground or pick that could make its first refresh look unchanged.
          it.remove();
          JOURNEY.remove(entry.getKey());
          GROUND.remove(entry.getKey());
          PICKED.remove(entry.getKey());
          continue;
        }
        // The snapshot is built with this player's last pick, so two players on the same ritual
        // can get different snapshots.
        CompoundTag snap = snapshotFor(world, sess, entry.getKey());
        if (snap.isEmpty()) {
          // The thing is gone while the panel was open -- the session ends.
          it.remove();
          JOURNEY.remove(entry.getKey());
          GROUND.remove(entry.getKey());
          PICKED.remove(entry.getKey());
          continue;
        }
        // Send the journey only when it differs from what was last sent.
        if (snap.contains("journey")) {
          CompoundTag journey = snap.getCompoundOrEmpty("journey");
          // The first refresh finds no cached entry, and equals against null is false, so the
          // journey is always sent once.
          if (journey.equals(JOURNEY.get(entry.getKey()))) {
            snap.remove("journey");
          } else {
            JOURNEY.put(entry.getKey(), journey);
          }
        } else if (JOURNEY.remove(entry.getKey()) != null) {
          // The journey disappeared since the last send -- tell the client with an empty one.
          snap.put("journey", new CompoundTag());
        }
        // Same for the ground tags: drop them when unchanged since the last send.
        if (snap.contains("gndPal")) {
          // The three ground keys are compared as one unit. A change in any of them re-sends all
          // three.
          CompoundTag leaves = new CompoundTag();
          leaves.put("gndPal", snap.get("gndPal"));
          leaves.put("gndPos", snap.get("gndPos"));
          leaves.put("gndIdx", snap.get("gndIdx"));
          if (leaves.equals(GROUND.get(entry.getKey()))) {
            snap.remove("gndPal");
            snap.remove("gndPos");
            snap.remove("gndIdx");
          } else {
            GROUND.put(entry.getKey(), leaves);
          }
        }
        ServerPlayNetworking.send(sp, new PanelPayloads.RefreshPayload(snap));
      }
    });

    // The client closed the panel.
    ServerPlayNetworking.registerGlobalReceiver(
        PanelPayloads.ClosedPayload.ID,
        (payload, ctx) -> {
          OPEN.remove(ctx.player().getUUID());
          JOURNEY.remove(ctx.player().getUUID());
          GROUND.remove(ctx.player().getUUID());
          PICKED.remove(ctx.player().getUUID());
        });

    // The client picked something on the panel; the next snapshot is built with it.
    ServerPlayNetworking.registerGlobalReceiver(
        PanelPayloads.PickPayload.ID,
        (payload, ctx) ->
            ctx.player()
                .level()
                .getServer()
                .execute(
                    () ->
                        PICKED.put(
                            ctx.player().getUUID(),
                            new long[] {payload.actPos(), payload.ring()})));

    // A wire edit on the open ritual. Re-checked here: session, world, reach and permission.
    ServerPlayNetworking.registerGlobalReceiver(
        PanelPayloads.WirePayload.ID,
        (payload, ctx) ->
            ctx.player()
                .level()
                .getServer()
                .execute(
                    () -> {
                      ServerPlayer sp = ctx.player();
                      Session sess = OPEN.get(sp.getUUID());
                      // Only ritual sessions accept wire edits. Block sessions carry no entity.
                      if (sess == null || sess.entity() == null) {
                        return;
                      }
                      ServerLevel world = sp.level().getServer().getLevel(sess.world());
                      // The player must still be in the dimension the session was opened in.
                      if (world == null || sp.level() != world) {
                        return;
                      }
                      // Reach is measured to the ritual's current position, and the ritual must
                      // still be loaded in that world.
                      if (!(world.getEntity(sess.entity()) instanceof RitualEntity ent)
                          || !PanelSnapshot.inReach(sp, ent.blockPosition())) {
                        return;
                      }
                      // The edit may target another ritual of the same cluster.
                      RitualEntity target = ent;
                      // NO_ACT or the open ritual's own position edits the open ritual. Any other
                      // position must be covered by a ritual in the same cluster, or the edit is
                      // dropped without reply.
                      if (payload.actPos() != NO_ACT
                          && payload.actPos() != ent.blockPosition().asLong()) {
                        RitualEntity covering =
                            RitualEntity.covering(world, BlockPos.of(payload.actPos()));
                        if (covering == null || !ent.sharesClusterWith(covering)) {
                          return;
                        }
                        target = covering;
                      }
                      // Permission is checked at the ritual actually edited, which may not be the
                      // one the panel opened on.
                      if (!WorldPermission.mayModify(sp, target.blockPosition())) {
                        return;
                      }
                      target.applyWire(payload.ring(), payload.kind(), payload.mark());
                    }));

    // Forget whoever leaves; the server stopping clears everything.
    ServerPlayConnectionEvents.DISCONNECT.register(
        (h, server) -> {
          UUID id = h.getPlayer().getUUID();
          OPEN.remove(id);
          JOURNEY.remove(id);
          PICKED.remove(id);
          GROUND.remove(id);
        });
    ServerLifecycleEvents.SERVER_STOPPING.register(
        s -> {
          // These maps are static and outlive a single server, so they are emptied here and a
          // later server in the same process starts with no sessions.
          OPEN.clear();
          JOURNEY.clear();
          GROUND.clear();
          PICKED.clear();
        });
  }

  /** Whether this player's open panel is watching this ritual. */
  public static boolean isViewing(ServerPlayer player, UUID entityUuid) {
    Session session = OPEN.get(player.getUUID());
    // Block sessions hold a null entity, so they never match here. entityUuid must not be null.
    return session != null && entityUuid.equals(session.entity());
  }

  /** Opens a panel about a block. */
  public static void open(ServerLevel world, ServerPlayer player, byte kind, BlockPos pos) {
    start(world, player, new Session(world.dimension(), kind, pos, null));
  }

  /** Opens a panel about a ritual. */
  public static void open(ServerLevel world, ServerPlayer player, RitualEntity ritual) {
    start(world, player, new Session(world.dimension(), PanelSnapshot.KIND_RITUAL, null, ritual.getUUID()));
  }

  /**
   * Starts a session without opening the screen: only a refresh is sent. Nothing happens when
   * there is nothing to show.
   */
  public static void openPassive(ServerLevel world, ServerPlayer player, byte kind, BlockPos pos) {
    Session session = new Session(world.dimension(), kind, pos, null);
    CompoundTag snap = snapshotFor(world, session, player.getUUID());
    if (snap.isEmpty()) {
      return;
    }
    // Any session the player already had is replaced. No open screen is sent, only a refresh.
    OPEN.put(player.getUUID(), session);
    ServerPlayNetworking.send(player, new PanelPayloads.RefreshPayload(snap));
  }

  /** Drops the player's session. */
  public static void forget(ServerPlayer player) {
    OPEN.remove(player.getUUID());
    JOURNEY.remove(player.getUUID());
    GROUND.remove(player.getUUID());
    PICKED.remove(player.getUUID());
  }

  private static void start(ServerLevel world, ServerPlayer player, Session session) {
    CompoundTag snap = snapshotFor(world, session, player.getUUID());
    // An empty snapshot records no session and sends nothing.
    if (snap.isEmpty()) {
      return; // not a managed thing, or nothing left to show
    }
    // The session is recorded before the payload goes out and replaces any earlier one.
    OPEN.put(player.getUUID(), session);
    ServerPlayNetworking.send(player, new PanelPayloads.OpenPayload(session.kind(), snap));
  }

  /** Where the session's subject is: the block position, or the ritual's current position. */
  private static @Nullable BlockPos subjectPos(ServerLevel world, Session session) {
    // Block sessions keep a fixed position, while ritual sessions follow the entity. An unloaded
    // ritual gives null, which is never in reach and so ends the session.
    if (session.pos() != null) {
      return session.pos();
    }
    return world.getEntity(session.entity()) instanceof RitualEntity r ? r.blockPosition() : null;
  }

  /** A fresh snapshot for this session's kind, built for the given player. */
  private static CompoundTag snapshotFor(ServerLevel world, Session session, UUID player) {
    // An unknown kind yields an empty tag, which refuses the open or ends the session.
    return switch (session.kind()) {
      case PanelSnapshot.KIND_STONE, PanelSnapshot.KIND_OCHEMA ->
          PanelSnapshot.ofBlock(world, session.pos());
      case PanelSnapshot.KIND_RITUAL ->
          world.getEntity(session.entity()) instanceof RitualEntity r
              ? r.panelSnapshot(PICKED.get(player))
              : new CompoundTag();
      default -> new CompoundTag();
    };
  }
}
