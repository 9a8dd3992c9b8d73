/*
 * Connects NeoForge events to the platform-api shim events so that shared mod code can register
 * against one API. `init` puts the registration-time listeners on the mod bus it is given, and the
 * runtime game listeners on `NeoForge.EVENT_BUS`. Each runtime listener turns a NeoForge event
 * into a call on the matching shim event's invoker. Many of them first narrow the event to server
 * levels or server players, and some write a shim result back by cancelling the NeoForge event. At
 * payload registration, every payload type from the shim's client-bound and server-bound tables is
 * sorted by direction and registered once, with handlers that route back into the shim receivers.
 * Listeners only see events fired after `init` has added them.
 */
package com.melvinia.platform;

import com.melvinia.entity.SummonStamps;
import com.melvinia.entity.minion.SkeletonMinionEntity;
import com.melvinia.platform.fabric.command.v2.CommandRegistrationCallback;
import com.melvinia.platform.fabric.entity.event.v1.ServerLivingEntityEvents;
import com.melvinia.platform.fabric.entity.event.v1.ServerPlayerEvents;
import com.melvinia.platform.fabric.event.Event;
import com.melvinia.platform.fabric.event.lifecycle.v1.CommonLifecycleEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerChunkEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerEntityEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerLifecycleEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerTickEvents;
import com.melvinia.platform.fabric.event.player.PlayerBlockBreakEvents;
import com.melvinia.platform.fabric.event.player.UseBlockCallback;
import com.melvinia.platform.fabric.event.player.UseEntityCallback;
import com.melvinia.platform.fabric.itemgroup.v1.ItemGroupEvents;
import com.melvinia.platform.fabric.loot.v3.LootTableEvents;
import com.melvinia.platform.fabric.networking.v1.PayloadTypeRegistry;
import com.melvinia.platform.fabric.networking.v1.ServerPlayConnectionEvents;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.platform.fabric.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import com.melvinia.platform.fabric.registry.FuelRegistry;
import com.melvinia.platform.fabric.resource.IdentifiableResourceReloadListener;
import com.melvinia.platform.fabric.resource.ResourceManagerHelper;
import com.melvinia.rift.RiftLootCollector;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProviders;
import net.minecraft.world.level.storage.loot.providers.number.floats.ResolvableFloat;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Drives the platform-api event shims off NeoForge's event bus and wires up item/entity/networking registrations.
 */
public final class NeoBridge {
  /**
   * Static holder only; no instances are created.
   */
  private NeoBridge() {}

  /**
   * Takes the mod event bus. The four registration listeners need it because NeoForge fires those
   * events there. All gameplay events are read from `NeoForge.EVENT_BUS` instead.
   */
  public static void init(IEventBus bus) {

    // `Reg::onRegister` handles registry events. `onPayloads`, `onAttributes` and `onCreativeTabs`
    // each read the matching shim registry when their event fires, so entries must be added to
    // those registries before then.
    bus.addListener(Reg::onRegister);
    bus.addListener(NeoBridge::onPayloads);
    bus.addListener(NeoBridge::onAttributes);
    bus.addListener(NeoBridge::onCreativeTabs);

    // Register fuel items.
    bus.addListener(
        (ModifyDefaultComponentsEvent event) ->
            FuelRegistry.INSTANCE.forEach(
                (item, burnTime) ->
                    event.modify(
                        item,
                        (builder, provider, added) ->
                            builder.set(
                                DataComponents.COOKING_FUEL,
                                new CookingFuel(
                                    new ResolvableInt.Constant(burnTime),
                                    ResolvableFloat.fromKey(ContextFloatProviders.COOKING_DEFAULT_SPEED_MULTIPLIER))))));

    // Tick events
    IEventBus forgeBus = NeoForge.EVENT_BUS;
    // The Post phase is used so that shim listeners run after the vanilla server tick has
    // finished.
    forgeBus.addListener(
        (ServerTickEvent.Post e) ->
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(e.getServer()));
    // `LevelTickEvent` also fires for client levels. The `instanceof` check limits
    // `END_WORLD_TICK` to `ServerLevel` instances.
    forgeBus.addListener(
        (LevelTickEvent.Post e) -> {
          if (e.getLevel() instanceof ServerLevel serverLevel) {
            ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(serverLevel);
          }
        });

    // Lifecycle
    forgeBus.addListener(
        (ServerStartedEvent e) -> ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(e.getServer()));
    // Fires while the server is shutting down, before its levels are unloaded.
    forgeBus.addListener(
        (ServerStoppingEvent e) -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(e.getServer()));
    // The flag is true only when tags arrived from a server packet on the client side, and false
    // when the server loads them itself.
    forgeBus.addListener(
        (TagsUpdatedEvent e) ->
            CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(
                e.getRegistries(), e.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));

    // Data pack reload
    forgeBus.addListener(
        (OnDatapackSyncEvent e) -> {
          // Asks for recipes of every type in the recipe-type registry to be synced to clients
          // along with the data pack.
          e.sendRecipes(BuiltInRegistries.RECIPE_TYPE);
          // A null player means a sync for the whole player list after a reload, not for a single
          // joining player. So `END_DATA_PACK_RELOAD` fires once per reload and always reports
          // success, since this event carries no failure state.
          if (e.getPlayer() == null) {
            ServerLifecycleEvents.END_DATA_PACK_RELOAD
                .invoker()
                .endDataPackReload(
                    e.getPlayerList().getServer(), e.getPlayerList().getServer().getResourceManager(), true);
          }
        });

    // Chunk loading.
    forgeBus.addListener(
        (ChunkEvent.Load e) -> {
          // The level may be client-side, and the chunk may be some other `ChunkAccess` rather
          // than a `LevelChunk`. Only the server `LevelChunk` case reaches the shim.
          if (e.getLevel() instanceof ServerLevel level && e.getChunk() instanceof LevelChunk chunk) {
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
          }
        });
    forgeBus.addListener(
        (ChunkEvent.Unload e) -> {
          // Uses the same filter as load, so load and unload calls pair up over the same set of
          // chunks.
          if (e.getLevel() instanceof ServerLevel level && e.getChunk() instanceof LevelChunk chunk) {
            ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
          }
        });

    // Entity loading, on server levels only.
    forgeBus.addListener(
        (EntityJoinLevelEvent e) -> {
          // `EntityJoinLevelEvent` also fires on client levels, which are skipped here.
          if (e.getLevel() instanceof ServerLevel level) {
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(e.getEntity(), level);
          }
        });
    forgeBus.addListener(
        (EntityLeaveLevelEvent e) -> {
          // Matches the join filter, so only entities reported as loaded get an unload call.
          if (e.getLevel() instanceof ServerLevel level) {
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(e.getEntity(), level);
          }
        });

    // Damage and death. Post does not tell whether a shield blocked the hit, so blocked is false.
    forgeBus.addListener(
        (LivingDamageEvent.Post e) ->
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(
                e.getEntity(), e.getSource(), e.getOriginalDamage(), e.getHealthDamage(), false));
    // `AFTER_DEATH` here covers every non-player living entity.
    forgeBus.addListener(
        (LivingDeathEvent e) -> {
          // Players come through ServerPlayerFabricEventsMixin, after their death is done.
          if (!(e.getEntity() instanceof ServerPlayer)) {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(e.getEntity(), e.getSource());
          }
        });

    // Copy the data from original to clone; the flag tells whether the player was still alive.
    forgeBus.addListener(
        (PlayerEvent.Clone e) -> {
          // `isWasDeath` is false when a player is cloned without dying, such as on leaving the
          // End. In that case the shim receives `alive = true`. After a death it receives false.
          if (e.getOriginal() instanceof ServerPlayer from && e.getEntity() instanceof ServerPlayer to) {
            ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(from, to, !e.isWasDeath());
          }
        });

    // Interaction gateway to pass vanilla player interactions to apis.
    // Right click block.
    forgeBus.addListener(
        (PlayerInteractEvent.RightClickBlock e) -> {
          // `PASS` lets NeoForge and vanilla go on with the normal block use. Any other result,
          // for example `FAIL` from a listener, cancels the event and becomes the interaction's
          // result.
          InteractionResult result =
              UseBlockCallback.EVENT
                  .invoker()
                  .interact(
                      e.getEntity(), e.getLevel(), e.getHand(), e.getHitVec());
          if (result != InteractionResult.PASS) {
            e.setCanceled(true);
            e.setCancellationResult(result);
          }
        });
    // Right click entity.
    forgeBus.addListener(
        (PlayerInteractEvent.EntityInteract e) -> {
          // `EntityInteract` carries no hit position, so the shim gets null for the hit result.
          // Listeners must accept null there. Any non-`PASS` result cancels, as in the block case.
          InteractionResult result =
              UseEntityCallback.EVENT
                  .invoker()
                  .interact(e.getEntity(), e.getLevel(), e.getHand(), e.getTarget(), null);
          if (result != InteractionResult.PASS) {
            e.setCanceled(true);
            e.setCancellationResult(result);
          }
        });

    // Before Break Block.
    forgeBus.addListener(
        (BreakBlockEvent e) -> {
          // `BreakBlockEvent` exposes a level accessor. Only a full `Level` can supply the block
          // entity, so other accessors are skipped.
          if (!(e.getLevel() instanceof Level level)) return;
          // Walks the listeners directly instead of calling one invoker, and stops at the first
          // that returns false. Later listeners are then not consulted, and the break is
          // cancelled. The block entity passed in is null when the position has none.
          for (PlayerBlockBreakEvents.Before before : PlayerBlockBreakEvents.BEFORE.listeners()) {
            if (!before.beforeBlockBreak(
                level, e.getPlayer(), e.getPos(), e.getState(), level.getBlockEntity(e.getPos()))) {
              e.setCanceled(true);
              return;
            }
          }
        });

    // Registry for commands.
    forgeBus.addListener(
        (RegisterCommandsEvent e) ->
            CommandRegistrationCallback.EVENT
                .invoker()
                .register(e.getDispatcher(), e.getBuildContext(), e.getCommandSelection()));

    // Disallow minionEntities to convert.
    forgeBus.addListener(
        (LivingConversionEvent.Pre e) -> {
          // Cancelling the Pre event stops the conversion, so the Post listener below never runs
          // for these minions.
          if (e.getEntity() instanceof SkeletonMinionEntity) {
            e.setCanceled(true);
          }
        });
    // A converted summon keeps its stamps, pool and stats raid.
    forgeBus.addListener(
        (LivingConversionEvent.Post e) -> {
          // Both the original and the result must be a `Mob`. A conversion into anything else
          // skips the carry-over.
          if (e.getEntity() instanceof Mob from && e.getOutcome() instanceof Mob to) {
            SummonStamps.carryOver(from, to);
          }
        });
    // A rift mob's drops go to its session's loot bucket instead of the ground.
    forgeBus.addListener(
        (LivingDropsEvent e) ->
            e.getDrops().removeIf(
                drop -> RiftLootCollector.interceptDrop(e.getEntity().getUUID(), drop.getItem())));

    // Loot table modification.
    forgeBus.addListener(
        (LootTableLoadEvent e) ->
            LootTableEvents.MODIFY.invoker().modifyLootTable(
                e.getKey(),
                new LootTableEvents.TableBuilder(e.getTable()),
                LootTableEvents.sourceOf(e.getName()),
                e.getRegistries()));

    // Register data pack reload listeners.
    forgeBus.addListener(
        (AddServerReloadListenersEvent e) -> {
          // Each reload listener the shim holds for server data is added under its own id, in the
          // order the helper returns them.
          for (IdentifiableResourceReloadListener listener :
              ResourceManagerHelper.get(PackType.SERVER_DATA).listeners()) {
            e.addListener(listener.getFabricId(), listener);
          }
        });

    // Bridge player lifecycle events (join/quit)
    forgeBus.addListener(
        (PlayerEvent.PlayerLoggedInEvent e) -> {
          // The sender lambda given to join listeners sends each payload to this player only,
          // through `ServerPlayNetworking.send`.
          if (e.getEntity() instanceof ServerPlayer player) {
            ServerPlayConnectionEvents.JOIN
                .invoker()
                .onPlayReady(
                    player.connection,
                    payload -> ServerPlayNetworking.send(player, payload),
                    player.level().getServer());
          }
        });
    forgeBus.addListener(
        (PlayerEvent.PlayerLoggedOutEvent e) -> {
          // Only server players raise `DISCONNECT`, mirroring the join filter.
          if (e.getEntity() instanceof ServerPlayer player) {
            ServerPlayConnectionEvents.DISCONNECT
                .invoker()
                .onPlayDisconnect(player.connection, player.level().getServer());
          }
        });
  }

  // Networking
  private static void onPayloads(RegisterPayloadHandlersEvent event) {
    // Every payload is registered under the single network version string "1".
    PayloadRegistrar registrar = event.registrar("1");
    // `both` is built before anything is registered, so each type is registered once. For example,
    // type X listed in both tables goes to `bidirectional`, type Y only in S2C goes to `toClient`,
    // and type Z only in C2S goes to `toServer`. Registering X from both loops would register the
    // same type twice.
    Set<CustomPacketPayload.Type<?>> both = new HashSet<>();
    Set<CustomPacketPayload.Type<?>> c2s = new HashSet<>();
    for (PayloadTypeRegistry.Entry<?> entry : PayloadTypeRegistry.playC2S().entries()) {
      c2s.add(entry.type());
    }
    for (PayloadTypeRegistry.Entry<?> entry : PayloadTypeRegistry.playS2C().entries()) {
      if (c2s.contains(entry.type())) both.add(entry.type());
    }
    // Client-bound pass: types shared with C2S become bidirectional, and all others are
    // client-only.
    for (PayloadTypeRegistry.Entry<?> entry : PayloadTypeRegistry.playS2C().entries()) {
      if (both.contains(entry.type())) bidirectional(registrar, entry); else toClient(registrar, entry);
    }
    // Server-bound pass: skips shared types, since the previous loop has already registered them.
    for (PayloadTypeRegistry.Entry<?> entry : PayloadTypeRegistry.playC2S().entries()) {
      if (!both.contains(entry.type())) toServer(registrar, entry);
    }
  }

  /**
   * Looks up the client receiver by payload type. The raw `BiConsumer` skips generic checks, so it
   * relies on the map holding a receiver of the matching payload type. With no receiver, the
   * payload is dropped silently.
   */
  private static void clientReceive(
      CustomPacketPayload payload,
      IPayloadContext context) {
    BiConsumer raw = PayloadTypeRegistry.CLIENT_RECEIVERS.get(payload.type());
    if (raw != null) raw.accept(payload, context);
  }

  private static <T extends CustomPacketPayload> void toClient(
      PayloadRegistrar registrar, PayloadTypeRegistry.Entry<T> entry) {
    // The codec comes from the shim entry, so encoding matches whatever was registered with
    // `PayloadTypeRegistry`.
    registrar.playToClient(entry.type(), entry.codec(), NeoBridge::clientReceive);
  }

  private static <T extends CustomPacketPayload> void toServer(
          PayloadRegistrar registrar, PayloadTypeRegistry.Entry<T> entry) {
    // Server-bound payloads go to `ServerPlayNetworking.dispatch`, which resolves the server-side
    // receiver.
    registrar.playToServer(entry.type(), entry.codec(), ServerPlayNetworking::dispatch);
  }

  private static <T extends CustomPacketPayload> void bidirectional(
          PayloadRegistrar registrar, PayloadTypeRegistry.Entry<T> entry) {
    registrar.playBidirectional(
            entry.type(),
            entry.codec(),
            (payload, ctx) -> {
              // A bidirectional type has one handler for both sides. The flow direction picks the
              // route: clientbound goes to the client receivers, serverbound goes to the server
              // dispatcher.
              if (ctx.flow().isClientbound()) clientReceive(payload, ctx);
              else ServerPlayNetworking.dispatch(payload, ctx);
            });
  }

  private static void onAttributes(EntityAttributeCreationEvent event) {
    // Each supplier produces a fresh attribute builder, which is built at event time. Attributes
    // added to the shim registry after this event are not applied.
    FabricDefaultAttributeRegistry.entries().forEach((type, supplier) -> event.put(type, supplier.get().build()));
  }

  //Creative Tabs.
  private static void onCreativeTabs(BuildCreativeModeTabContentsEvent event) {
    // Returns null for tabs that no shim listener has targeted. Those tabs are left unchanged.
    Event<ItemGroupEvents.ModifyEntries> registered =
        ItemGroupEvents.existing(event.getTabKey());
    // The event implements `CreativeModeTab.Output`, so its `accept` method serves as the entry
    // sink for shim listeners. Items they add go straight into this tab's contents.
    if (registered != null) registered.invoker().modifyEntries(((CreativeModeTab.Output) event)::accept);
  }
}
