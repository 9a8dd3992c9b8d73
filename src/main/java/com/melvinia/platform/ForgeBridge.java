/*
 * Wires the common setup for both sides on Forge. init adds three listeners to the mod bus it is
 * given and runs three one-time registrations. It then attaches lambdas to Forge's global event
 * bus. Each lambda filters an incoming Forge event by tick phase or by the runtime type of its
 * level, entity or chunk, then calls the matching Fabric-style hook through its invoker. For block
 * use, entity use and block breaks, the hook's answer is written back into the Forge event so that
 * Forge cancels the action.
 */
package com.melvinia.platform;

import com.melvinia.platform.component.CopyComponentsFunction;
import com.melvinia.platform.fabric.command.v2.CommandRegistrationCallback;
import com.melvinia.platform.fabric.entity.event.v1.ServerPlayerEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.CommonLifecycleEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerChunkEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerLifecycleEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerTickEvents;
import com.melvinia.platform.fabric.event.player.PlayerBlockBreakEvents;
import com.melvinia.platform.fabric.event.player.UseBlockCallback;
import com.melvinia.platform.fabric.event.player.UseEntityCallback;
import com.melvinia.platform.fabric.itemgroup.v1.ItemGroupEvents;
import com.melvinia.platform.fabric.loot.v3.LootTableEvents;
import com.melvinia.platform.fabric.networking.v1.ServerPlayConnectionEvents;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.platform.fabric.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import com.melvinia.platform.fabric.registry.FuelRegistry;
import com.melvinia.platform.fabric.resource.ResourceManagerHelper;
import com.melvinia.platform.net.ModChannel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Forge-side bridge: performs the common registrations and forwards Forge events to the
 * Fabric-style event hooks.
 */
public final class ForgeBridge {
	private ForgeBridge() {
	}

	/**
	 * Two buses are involved: bus receives the registration-time listeners, and the Forge bus
	 * below receives the gameplay events.
	 */
	public static void init(IEventBus bus) {
		bus.addListener(Reg::onRegister);
		bus.addListener(ForgeBridge::onAttributes);
		bus.addListener(ForgeBridge::onCreativeTabs);

		// These run directly during init rather than in response to an event.
		ModChannel.register();
		CopyComponentsFunction.register();
		VanillaParticles.register();

		// This is the game-wide bus, separate from the bus parameter.
		IEventBus forge = net.minecraftforge.common.MinecraftForge.EVENT_BUS;

		// ── server lifecycle & ticking ────────────────────────────────────────
		forge.addListener((net.minecraftforge.event.TickEvent.ServerTickEvent e) -> {
			// Tick events fire in both START and END phases, so this filter runs the hook once per
			// server tick, after that tick's work.
			if (e.phase == net.minecraftforge.event.TickEvent.Phase.END)
				ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(e.getServer());
		});
		forge.addListener((net.minecraftforge.event.TickEvent.LevelTickEvent e) -> {
			// The ServerLevel check keeps client levels away from the server hook;
			// ForgeClientBridge handles those on the same event.
			if (e.phase == net.minecraftforge.event.TickEvent.Phase.END && e.level instanceof ServerLevel level)
				ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(level);
		});
		forge.addListener((net.minecraftforge.event.server.ServerStartedEvent e) ->
				ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(e.getServer()));
		forge.addListener((net.minecraftforge.event.server.ServerStoppingEvent e) ->
				ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(e.getServer()));
		// The boolean is true only when the tag update came from a received client packet.
		forge.addListener((net.minecraftforge.event.TagsUpdatedEvent e) ->
				CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(e.getRegistryAccess(),
						e.getUpdateCause() == net.minecraftforge.event.TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
		// A sync without a single target player follows a data pack reload.
		forge.addListener((net.minecraftforge.event.OnDatapackSyncEvent e) -> {
			if (e.getPlayer() == null)
				ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(
						e.getPlayerList().m_7873_(), e.getPlayerList().m_7873_().m_177941_(), true);
		});

		// ── chunks ────────────────────────────────────────────────────────────
		forge.addListener((net.minecraftforge.event.level.ChunkEvent.Load e) -> {
			// The event's chunk may be something other than a LevelChunk, and those chunks are
			// ignored. Both conditions must hold for the hook to run.
			if (e.getLevel() instanceof ServerLevel level && e.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk chunk)
				ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
		});
		forge.addListener((net.minecraftforge.event.level.ChunkEvent.Unload e) -> {
			if (e.getLevel() instanceof ServerLevel level && e.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk chunk)
				ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
		});

		// ── players ───────────────────────────────────────────────────────────
		forge.addListener((net.minecraftforge.event.entity.player.PlayerEvent.Clone e) -> {
			// The third argument is true when the clone was not caused by a death.
			if (e.getOriginal() instanceof ServerPlayer original && e.getEntity() instanceof ServerPlayer player)
				ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(original, player, !e.isWasDeath());
		});

		// ── interaction: cancel when a callback returns anything but PASS ─────
		forge.addListener((PlayerInteractEvent.RightClickBlock e) -> {
			// PASS means no listener handled the click, and Forge proceeds normally. Any other
			// result cancels the event and becomes the cancellation result. For example, a
			// listener returning FAIL stops the click, and Forge reports FAIL.
			net.minecraft.world.InteractionResult result = UseBlockCallback.EVENT.invoker().interact(
					e.getEntity(), e.getLevel(), e.getHand(), e.getHitVec());
			if (result != net.minecraft.world.InteractionResult.PASS) {
				e.setCanceled(true);
				e.setCancellationResult(result);
			}
		});
		forge.addListener((PlayerInteractEvent.EntityInteract e) -> {
			net.minecraft.world.InteractionResult result = UseEntityCallback.EVENT.invoker().interact(
					e.getEntity(), e.getLevel(), e.getHand(), e.getTarget(), null);
			if (result != net.minecraft.world.InteractionResult.PASS) {
				e.setCanceled(true);
				e.setCancellationResult(result);
			}
		});
		forge.addListener((net.minecraftforge.event.level.BlockEvent.BreakEvent e) -> {
			// Events whose level is not a Level are ignored, so no Before listener sees them.
			if (!(e.getLevel() instanceof net.minecraft.world.level.Level level)) return;
			var state = e.getState();
			// The listeners are walked directly instead of through an invoker. The first one that
			// returns false cancels the break, and the return skips every listener after it.
			for (PlayerBlockBreakEvents.Before before : PlayerBlockBreakEvents.BEFORE.listeners())
				if (!before.beforeBlockBreak(level, e.getPlayer(), e.getPos(), state, level.m_7702_(e.getPos()))) {
					e.setCanceled(true);
					return;
				}
		});

		// ── commands, datapack loot tables, reload listeners ──────────────────
		forge.addListener((net.minecraftforge.event.RegisterCommandsEvent e) ->
				CommandRegistrationCallback.EVENT.invoker().register(e.getDispatcher(), e.getBuildContext(), e.getCommandSelection()));
		// The Forge table is wrapped in a TableBuilder so that MODIFY listeners change the table
		// being loaded. sourceOf derives the source argument from the table name.
		forge.addListener((net.minecraftforge.event.LootTableLoadEvent e) -> LootTableEvents.MODIFY.invoker()
				.modifyLootTable(e.getName(), new LootTableEvents.TableBuilder(e.getTable()), LootTableEvents.sourceOf(e.getName())));
		forge.addListener((net.minecraftforge.event.AddReloadListenerEvent e) -> {
			// Every SERVER_DATA listener held by ResourceManagerHelper is handed to Forge on each
			// reload, in the order listeners() returns them.
			var resources = ResourceManagerHelper.get(net.minecraft.server.packs.PackType.SERVER_DATA);
			for (var listener : resources.listeners()) e.addListener(listener);
		});

		// ── explosion and fuel ────────────────────────────────────────────────
		forge.addListener(ExplosionFilter::onDetonate);
		forge.addListener((net.minecraftforge.event.furnace.FurnaceFuelBurnTimeEvent e) -> {
			// A null result means the item has no entry, and Forge's own burn time is kept. Any
			// stored value, including 0, is applied as is.
			Integer time = FuelRegistry.INSTANCE.get(e.getItemStack().m_41720_());
			if (time != null) e.setBurnTime(time);
		});

		// ── play-state networking ─────────────────────────────────────────────
		forge.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) -> {
			// The JOIN hook receives a sender lambda that routes every payload through
			// ServerPlayNetworking to this player only.
			if (e.getEntity() instanceof ServerPlayer player)
				ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.f_8906_,
						payload -> ServerPlayNetworking.send(player, payload), player.f_8924_);
		});
		forge.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) -> {
			if (e.getEntity() instanceof ServerPlayer player)
				ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.f_8906_, player.f_8924_);
		});
	}

	/** Puts each registered default attribute set into the Forge creation event. */
	private static void onAttributes(net.minecraftforge.event.entity.EntityAttributeCreationEvent event) {
		// Each supplier is called when the event fires, so its attribute set is built at that
		// point and put under its entity type.
		FabricDefaultAttributeRegistry.entries().forEach((type, supplier) ->
				event.put(type, supplier.get().m_22265_()));
	}

	/**
	 * Runs the modify-entries hooks registered for the tab being built, adding their entries
	 * through the event.
	 */
	private static void onCreativeTabs(net.minecraftforge.event.BuildCreativeModeTabContentsEvent event) {
		// Only tabs that have hooks registered return a callback; the others return null and are
		// left untouched. The event is cast to CreativeModeTab.Output, and each entry a hook adds
		// is passed to its m_246342_.
		var callback = ItemGroupEvents.existing(event.getTabKey());
		if (callback != null)
			((ItemGroupEvents.ModifyEntries) callback.invoker())
					.modifyEntries(((net.minecraft.world.item.CreativeModeTab.Output) event)::m_246342_);
	}
}
