/*
 * Performs the client-side registrations and event forwarding. Two static collections are filled
 * through menuScreen and blockEntityRenderer. init then adds mod-bus listeners that drain those
 * collections and the Fabric-style client registries into Forge's registration events. An entry
 * added after its event has fired is never registered. init also installs the client registry
 * supplier on ModChannel. Finally, it attaches Forge-bus listeners that forward client ticks,
 * chunk loads, level rendering stages, HUD drawing, tooltips and connection changes to the client
 * hooks.
 */
package com.melvinia.platform;

import com.melvinia.platform.fabric.blockrenderlayer.v1.BlockRenderLayerMap;
import com.melvinia.platform.fabric.client.event.lifecycle.v1.ClientChunkEvents;
import com.melvinia.platform.fabric.client.event.lifecycle.v1.ClientTickEvents;
import com.melvinia.platform.fabric.client.item.v1.ItemTooltipCallback;
import com.melvinia.platform.fabric.client.keybinding.v1.KeyBindingHelper;
import com.melvinia.platform.fabric.client.model.loading.v1.ModelLoadingPlugin;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayConnectionEvents;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.platform.fabric.client.particle.v1.ParticleFactoryRegistry;
import com.melvinia.platform.fabric.client.rendering.v1.ColorProviderRegistry;
import com.melvinia.platform.fabric.client.rendering.v1.CoreShaderRegistrationCallback;
import com.melvinia.platform.fabric.client.rendering.v1.EntityModelLayerRegistry;
import com.melvinia.platform.fabric.client.rendering.v1.EntityRendererRegistry;
import com.melvinia.platform.fabric.client.rendering.v1.HudRenderCallback;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderEvents;
import com.melvinia.platform.fabric.event.Event;
import com.melvinia.platform.fabric.networking.v1.PacketSender;
import com.melvinia.platform.fabric.object.builder.v1.client.model.FabricModelPredicateProviderRegistry;
import com.melvinia.platform.fabric.resource.ResourceManagerHelper;
import com.melvinia.platform.net.ModChannel;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/**
 * Client-side counterpart of {@link ForgeBridge}: the client registrations and event bridges, run
 * on the mod bus and the Forge event bus.
 */
public final class ForgeClientBridge {
	private ForgeClientBridge() {
	}

	/** Deferred {@code MenuScreens.register} calls, run on the client thread after registration. */
	private record MenuScreen<M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>>(
			MenuType<? extends M> type, MenuScreens.ScreenConstructor<M, U> factory) {
		/**
		 * The generic types are captured in the record, so this call type-checks even though
		 * SCREENS holds wildcard entries.
		 */
		void register() {
			MenuScreens.m_96206_(type, factory);
		}
	}

	/**
	 * Kept in insertion order and read only inside the client-setup work below.
	 */
	private static final List<MenuScreen<?, ?>> SCREENS = new ArrayList<>();
	/**
	 * Keeps registration order. A second put for the same type replaces the earlier provider.
	 */
	private static final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>,
			BlockEntityRendererProvider<?>> BLOCK_ENTITY_RENDERERS = new LinkedHashMap<>();

	/**
	 * Registers a {@link net.minecraft.client.gui.screens.MenuScreens} factory for a menu type —
	 * applied on the Forge {@code FMLClientSetupEvent} task queue.
	 *
	 * @param type    the menu type the factory renders
	 * @param factory the screen constructor bound to that menu type
	 */
	public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void menuScreen(
			MenuType<? extends M> type, MenuScreens.ScreenConstructor<M, U> factory) {
		// Only records the pair; MenuScreens sees it when client setup runs.
		SCREENS.add(new MenuScreen<>(type, factory));
	}

	/**
	 * Registers a block-entity renderer provider for a block-entity type, deferred to the Forge
	 * {@code EntityRenderersEvent.RegisterRenderers} phase alongside the entity renderers.
	 *
	 * @param type     the block-entity type the provider renders
	 * @param provider the renderer provider to register
	 */
	public static <E extends net.minecraft.world.level.block.entity.BlockEntity> void blockEntityRenderer(
			net.minecraft.world.level.block.entity.BlockEntityType<? extends E> type,
			BlockEntityRendererProvider<E> provider) {
		// A later call for the same type overwrites the provider stored earlier.
		BLOCK_ENTITY_RENDERERS.put(type, provider);
	}

	/**
	 * bus is expected to be the mod bus: its listeners are registration phases and
	 * FMLClientSetupEvent, while runtime events go to the Forge bus further down.
	 */
	public static void init(IEventBus bus) {
		// ── registration phases ───────────────────────────────────────────────
		// Entity and block-entity renderers collected earlier are registered here.
		bus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
			// The raw casts bridge the wildcard types stored in the registries to Forge's generic
			// register methods.
			EntityRendererRegistry.entries().forEach((type, provider) ->
					e.registerEntityRenderer((net.minecraft.world.entity.EntityType) type,
							(EntityRendererProvider) provider));
			BLOCK_ENTITY_RENDERERS.forEach((type, provider) ->
					e.registerBlockEntityRenderer((net.minecraft.world.level.block.entity.BlockEntityType) type,
							(BlockEntityRendererProvider) provider));
		});

		// Each provider's createModelData is passed as the layer's definition supplier.
		bus.addListener((EntityRenderersEvent.RegisterLayerDefinitions e) ->
				EntityModelLayerRegistry.entries().forEach((location, provider) ->
						e.registerLayerDefinition(location, provider::createModelData)));

		bus.addListener((RegisterColorHandlersEvent.Item e) -> {
			// Each entry's targets are cast to ItemLike[], and the block listener below casts them
			// to Block[]. An entry stored in the wrong registry fails with a ClassCastException
			// when the event fires.
			for (ColorProviderRegistry.Entry entry : ColorProviderRegistry.ITEM.entries())
				e.register((net.minecraft.client.color.item.ItemColor) entry.provider(),
						(net.minecraft.world.level.ItemLike[]) entry.targets());
		});
		bus.addListener((RegisterColorHandlersEvent.Block e) -> {
			for (ColorProviderRegistry.Entry entry : ColorProviderRegistry.BLOCK.entries())
				e.register((net.minecraft.client.color.block.BlockColor) entry.provider(),
						(net.minecraft.world.level.block.Block[]) entry.targets());
		});

		bus.addListener((RegisterParticleProvidersEvent e) -> {
			for (ParticleFactoryRegistry.Entry entry : ParticleFactoryRegistry.getInstance().entries()) {
				ParticleType type = entry.type();
				// The sprites flag decides the path. When it is true, the factory gets a sprite
				// set through create. Otherwise it is registered as a plain ParticleProvider.
				if (entry.sprites())
					e.registerSpriteSet(type, ((ParticleFactoryRegistry.PendingParticleFactory) entry.factory())::create);
				else
					e.registerSpecial(type, (ParticleProvider) entry.factory());
			}
		});

		// Every key mapping collected by KeyBindingHelper is registered, in the order keys() gives
		// them.
		bus.addListener((RegisterKeyMappingsEvent e) -> KeyBindingHelper.keys().forEach(e::register));
		bus.addListener((RegisterClientReloadListenersEvent e) -> {
			var resources = ResourceManagerHelper.get(net.minecraft.server.packs.PackType.CLIENT_RESOURCES);
			for (var listener : resources.listeners()) e.registerReloadListener(listener);
		});

		bus.addListener((RegisterShadersEvent e) -> {
			try {
				// Each shader request builds its ShaderInstance immediately from the event's
				// resource provider. An IOException from any one of them ends the callback and is
				// rethrown unchecked.
				CoreShaderRegistrationCallback.EVENT.invoker().registerShaders(
						(id, format, consumer) -> e.registerShader(
								new ShaderInstance(e.getResourceProvider(), id, format), consumer));
			} catch (java.io.IOException ex) {
				throw new RuntimeException("Infused Power: a core shader failed to load", ex);
			}
		});

		// Model loading: extra models to load, and the after-bake hooks applied over the baked models.
		bus.addListener((net.minecraftforge.client.event.ModelEvent.RegisterAdditional e) -> {
			// Each id in EXTRA is requested as an additional model so that it gets baked.
			for (net.minecraft.resources.ResourceLocation id : ModelLoadingPlugin.EXTRA)
				e.register(id);
		});
		bus.addListener((net.minecraftforge.client.event.ModelEvent.ModifyBakingResult e) -> {
			// Returns early when no hook is registered, so the model map is not rewritten.
			if (ModelLoadingPlugin.AFTER_BAKE.isEmpty()) return;
			// Each baked model is passed through the hooks, and whatever they return replaces it
			// under the same key.
			e.getModels().replaceAll((id, model) -> ModelLoadingPlugin.AFTER_BAKE.invoker()
					.modifyModelAfterBake(model, new ModelLoadingPlugin.AfterBakeContext() {
						@Override
						public net.minecraft.resources.ResourceLocation resourceId() {
							// Builds a new ResourceLocation from two parts of id. topLevelId
							// returns the map key unchanged.
							return new net.minecraft.resources.ResourceLocation(id.m_135827_(), id.m_135815_());
						}

						@Override
						public net.minecraft.resources.ResourceLocation topLevelId() {
							return id;
						}
					}));
		});

		// ── client setup: menu screens, layer maps, model predicates ──────────
		// Runs as enqueued work on the main thread.
		bus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(() -> {
			// This work runs through enqueueWork, so all three steps execute together in one
			// queued task rather than directly in the event.
			SCREENS.forEach(MenuScreen::register);
			BlockRenderLayerMap.INSTANCE.blocks().forEach(ItemBlockRenderTypes::setRenderLayer);
			for (FabricModelPredicateProviderRegistry.Entry entry : FabricModelPredicateProviderRegistry.entries())
				net.minecraft.client.renderer.item.ItemProperties.register(entry.item(), entry.id(), entry.function());
		}));

		// ── client networking and events ──────────────────────────────────────
		// Client registry access: the current level's registries, or the empty access outside a world.
		ModChannel.clientRegistries = () -> {
			// The supplier is evaluated on every call, so its result follows joining and leaving a
			// world.
			ClientLevel level = Minecraft.m_91087_().f_91073_;
			return level != null ? level.m_9598_() : net.minecraft.core.RegistryAccess.f_243945_;
		};

		IEventBus forge = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
		// Filtering to END runs the hook once per client tick.
		forge.addListener((net.minecraftforge.event.TickEvent.ClientTickEvent e) -> {
			if (e.phase == net.minecraftforge.event.TickEvent.Phase.END)
				ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.m_91087_());
		});
		// The ClientLevel check routes client levels here, while ForgeBridge's listener on the
		// same event takes server levels.
		forge.addListener((net.minecraftforge.event.TickEvent.LevelTickEvent e) -> {
			if (e.phase == net.minecraftforge.event.TickEvent.Phase.END && e.level instanceof ClientLevel level)
				ClientTickEvents.END_WORLD_TICK.invoker().onEndTick(level);
		});
		forge.addListener((net.minecraftforge.event.level.ChunkEvent.Load e) -> {
			if (e.getLevel() instanceof ClientLevel level && e.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk chunk)
				ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
		});
		forge.addListener((net.minecraftforge.event.level.ChunkEvent.Unload e) -> {
			if (e.getLevel() instanceof ClientLevel level && e.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk chunk)
				ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
		});

		// Maps Forge level render stages onto the world render hooks; the stage used for the
		// translucent hook depends on the graphics mode.
		forge.addListener((RenderLevelStageEvent e) -> {
			var stage = e.getStage();
			// When m_91085_ returns true, the translucent hook runs at AFTER_TRANSLUCENT_BLOCKS.
			// Otherwise it runs at AFTER_PARTICLES.
			var translucentStage = Minecraft.m_91085_()
					? RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS : RenderLevelStageEvent.Stage.AFTER_PARTICLES;
			// Only three stages map to a hook; for any other stage the lookup yields null, and the
			// listener returns at the next check.
			Event installations = stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES ? WorldRenderEvents.AFTER_ENTITIES
					: stage == translucentStage ? WorldRenderEvents.AFTER_TRANSLUCENT
					: stage == RenderLevelStageEvent.Stage.AFTER_LEVEL ? WorldRenderEvents.LAST : null;
			// Skipping empty hooks avoids building the context and touching the buffers on every
			// stage.
			if (installations == null || installations.isEmpty()) return;
			// The hooks draw into this buffer source, and the call after render is made on the
			// same object.
			var buffers = Minecraft.m_91087_().m_91269_().m_110104_();
			DeltaTracker delta = DeltaTracker.of(e.getPartialTick());
			((WorldRenderEvents.Stage) installations.invoker()).render(new WorldRenderContext() {
				@Override public PoseStack matrixStack() { return e.getPoseStack(); }
				@Override public MultiBufferSource consumers() { return buffers; }
				@Override public net.minecraft.client.Camera camera() { return e.getCamera(); }
				@Override public DeltaTracker tickCounter() { return delta; }
				@Override public Matrix4f projectionMatrix() { return e.getProjectionMatrix(); }
				// Read from the pose stack each time it is asked for, so it reflects the stack's
				// state at that call.
				@Override public Matrix4f positionMatrix() { return e.getPoseStack().m_85850_().m_252922_(); }
				@Override public net.minecraft.client.multiplayer.ClientLevel world() { return Minecraft.m_91087_().f_91073_; }
				@Override public net.minecraft.client.renderer.culling.Frustum frustum() { return e.getFrustum(); }
			});
			buffers.m_109911_();
		});

		// Runs after Forge's GUI pass, with the partial tick wrapped as a DeltaTracker.
		forge.addListener((net.minecraftforge.client.event.RenderGuiEvent.Post e) ->
				HudRenderCallback.EVENT.invoker().onHudRender(e.getGuiGraphics(), DeltaTracker.of(e.getPartialTick())));

		// The event's entity can be null, and in that case the hook receives a null world.
		forge.addListener((net.minecraftforge.event.entity.player.ItemTooltipEvent e) ->
				ItemTooltipCallback.EVENT.invoker().getTooltip(e.getItemStack(),
						e.getEntity() != null ? e.getEntity().m_9236_() : null,
						e.getFlags(), e.getToolTip()));

		forge.addListener((net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn e) -> {
			// Outgoing payloads from JOIN listeners go through ClientPlayNetworking.send.
			PacketSender sender = ClientPlayNetworking::send;
			ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(Minecraft.m_91087_().m_91403_(),
					sender, Minecraft.m_91087_());
		});
		forge.addListener((net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) -> {
			// DISCONNECT is skipped when m_91403_ returns null, so listeners never receive a null
			// handler.
			if (Minecraft.m_91087_().m_91403_() != null)
				ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(
						Minecraft.m_91087_().m_91403_(), Minecraft.m_91087_());
		});
	}

}
