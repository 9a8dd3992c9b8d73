/*
 * Stores menu screen and block entity renderer registrations in static collections, and init
 * subscribes listeners that replay them and other Fabric-style registries into the matching
 * NeoForge registration events on the mod bus. Listeners on the NeoForge game bus forward runtime
 * events (ticks, chunk loads, GUI, tooltips, connection changes) to the Fabric-style event
 * invokers. Registration calls must come before their event fires, because each listener reads the
 * collection only when it runs. During custom geometry submission, stage runs the world render
 * stages in a fixed order, each with its own DrawBuffers, which is flushed once that stage's
 * listeners are done.
 */
package com.melvinia.platform;

import com.google.common.reflect.TypeToken;
import com.melvinia.client.BackdropBlur;
import com.melvinia.client.model.BlockLayers;
import com.melvinia.client.model.BlockTints;
import com.melvinia.client.model.ItemModelProperties;
import com.melvinia.client.model.ItemTints;
import com.melvinia.client.render.DrawBuffers;
import com.melvinia.client.render.GhostItems;
import com.melvinia.client.render.GlowLayers;
import com.melvinia.client.render.GuiEntities;
import com.melvinia.client.render.GuiStage;
import com.melvinia.client.render.MinionChains;
import com.melvinia.client.render.OrderedGeometry;
import com.melvinia.client.render.RhabdosChargeRenderer;
import com.melvinia.client.render.ShaderStyles;
import com.melvinia.client.render.SigilRuneModel;
import com.melvinia.client.render.SiphonHulls;
import com.melvinia.client.render.SkeletonMinionRenderer;
import com.melvinia.client.render.StageMaelstrom;
import com.melvinia.client.render.VexMinionRenderer;
import com.melvinia.client.render.ZombieMinionRenderer;
import com.melvinia.platform.fabric.client.event.lifecycle.v1.ClientChunkEvents;
import com.melvinia.platform.fabric.client.event.lifecycle.v1.ClientTickEvents;
import com.melvinia.platform.fabric.client.item.v1.ItemTooltipCallback;
import com.melvinia.platform.fabric.client.keybinding.v1.KeyBindingHelper;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayConnectionEvents;
import com.melvinia.platform.fabric.client.particle.v1.ParticleFactoryRegistry;
import com.melvinia.platform.fabric.client.rendering.v1.EntityModelLayerRegistry;
import com.melvinia.platform.fabric.client.rendering.v1.EntityRendererRegistry;
import com.melvinia.platform.fabric.client.rendering.v1.HudRenderCallback;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderEvents;
import com.melvinia.platform.fabric.event.Event;
import com.melvinia.platform.fabric.networking.v1.PacketSender;
import com.melvinia.platform.fabric.resource.IdentifiableResourceReloadListener;
import com.melvinia.platform.fabric.resource.ResourceManagerHelper;
import com.melvinia.screen.InventoryPanelHelper;
import com.melvinia.util.KnownRecipes;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterFeatureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Matrix4f;

/**
 * Forwards NeoForge client events to the Fabric-shaped client registries in
 * {@link com.melvinia.platform.fabric.client}.
 */
public final class NeoClientBridge {
   /**
    * Holds only static state and methods, so it is never instantiated.
    */
   private NeoClientBridge() {}

   /** The projection matrix handed to the world render stages. */
   public static final Matrix4f LEVEL_PROJECTION = new Matrix4f();

   /**
    * Keeps the menu type and screen constructor under one pair of generic parameters, so register
    * can pass them to the event with matching types even though the list holding the records uses
    * wildcards.
    */
   private record MenuScreen<M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>>(
      MenuType<? extends M> type, MenuScreens.ScreenConstructor<M, U> factory
   ) {
      void register(RegisterMenuScreensEvent event) {
         event.register(type, factory);
      }
   }

   /**
    * Filled by menuScreen in call order and read by the RegisterMenuScreensEvent listener; adding
    * the same menu type twice keeps both records, and both are forwarded.
    */
   private static final List<MenuScreen<?, ?>> SCREENS = new ArrayList<>();
   /**
    * Insertion-ordered, so renderers are registered in the order they were added; putting a type
    * again replaces its provider but keeps the position of the first put.
    */
   private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> BLOCK_ENTITY_RENDERERS =
      new LinkedHashMap<>();

   /**
    * Only records the pair; it takes effect if the call happens before RegisterMenuScreensEvent
    * fires, since the listener forwards only what the list holds at that moment.
    */
   public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>>
   void menuScreen(MenuType<? extends M> type, MenuScreens.ScreenConstructor<M, U> constructor) {
      SCREENS.add(new MenuScreen<>(type, constructor));
   }

   /**
    * Queued like menuScreen; a later call for the same type overwrites the earlier provider, so
    * the last one wins.
    */
   public static <E extends BlockEntity, S extends BlockEntityRenderState>
   void blockEntityRenderer(BlockEntityType<? extends E> type, BlockEntityRendererProvider<E, S> provider) {
      BLOCK_ENTITY_RENDERERS.put(type, provider);
   }

   /**
    * Expects the mod event bus for the registration events; game events go to NeoForge.EVENT_BUS
    * below. Each call adds another full set of listeners, so calling it twice would forward every
    * event twice.
    */
   public static void init(IEventBus bus) {
      bus.addListener((RegisterMenuScreensEvent event) -> SCREENS.forEach(screen -> screen.register(event)));

      bus.addListener((EntityRenderersEvent.RegisterRenderers renderers) -> {
         // The registry stores wildcard types, so the raw casts let each stored pair be passed to
         // the generic method; the match between entity type and provider depends on how the pairs
         // were stored.
         EntityRendererRegistry.entries().forEach((type, provider) ->
            renderers.registerEntityRenderer(
               (EntityType) type, (EntityRendererProvider) provider));

         // Block entity renderers come from this class's own map and are registered in the same
         // event, after all entity renderers.
         BLOCK_ENTITY_RENDERERS.forEach((type, provider) ->
            renderers.registerBlockEntityRenderer(
               (BlockEntityType) type, (BlockEntityRendererProvider) provider));
      });

      // The method reference adapts each stored provider into the supplier form the event takes
      // for a layer definition.
      bus.addListener((EntityRenderersEvent.RegisterLayerDefinitions definitions) ->
         EntityModelLayerRegistry.entries().forEach((location, provider) ->
            definitions.registerLayerDefinition(location, provider::createModelData)));

      bus.addListener((RegisterColorHandlersEvent.ItemTintSources sources) -> ItemTints.register(sources));
      bus.addListener((RegisterColorHandlersEvent.BlockTintSources sources) -> BlockTints.register(sources));

      bus.addListener((RegisterConditionalItemModelPropertyEvent event) -> ItemModelProperties.register(event));
      bus.addListener((RegisterRangeSelectItemModelPropertyEvent event) -> ItemModelProperties.register(event));

      bus.addListener((ModelEvent.ModifyBakingResult result) -> BlockLayers.apply(result));

      // Register the sigil rune item model type.
      bus.addListener((RegisterItemModelsEvent event) ->
         event.register(SigilRuneModel.TYPE, SigilRuneModel.Unbaked.MAP_CODEC));

      // Each entry's sprites flag decides the registration path and the cast that goes with it: a
      // sprite-set factory or a plain provider. A flag that does not match the factory's real type
      // fails with a ClassCastException here.
      bus.addListener((RegisterParticleProvidersEvent event) -> {
         for (ParticleFactoryRegistry.Entry entry : ParticleFactoryRegistry.getInstance().entries()) {
            ParticleType type = entry.type();
            if (entry.sprites()) {
               event.registerSpriteSet(type, ((ParticleFactoryRegistry.PendingParticleFactory) entry.factory())::create);
            } else {
               event.registerSpecial(type, (ParticleProvider) entry.factory());
            }
         }
      });

      // The three minion renderers share one extractor, so each fills its render state the same
      // way.
      bus.addListener((RegisterRenderStateModifiersEvent event) -> {
         event.registerEntityModifier(SkeletonMinionRenderer.class, MinionChains::extract);
         event.registerEntityModifier(ZombieMinionRenderer.class, MinionChains::extract);
         event.registerEntityModifier(VexMinionRenderer.class, MinionChains::extract);
         // The anonymous TypeToken subclass keeps the full generic renderer type at runtime, so
         // this modifier targets living entity renderers by that type instead of by a single
         // class.
         event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState,
            ?>>() {}, RhabdosChargeRenderer::extract);
      });

      // Each picture-in-picture state class is mapped to a constructor of the renderer that draws
      // it.
      bus.addListener((RegisterPictureInPictureRenderersEvent event) -> {
         event.register(GhostItems.State.class, GhostItems.Renderer::new);
         event.register(GuiEntities.Tinted.class, GuiEntities.TintedRenderer::new);
      });

      bus.addListener((RegisterKeyMappingsEvent event) -> {
         // The category is registered first, before the keys that use it.
         event.registerCategory(KeyBindingHelper.CATEGORY);
         KeyBindingHelper.keys().forEach(event::register);
      });

      // Every client-resource reload listener is added under its own Fabric id, in the order the
      // helper returns them.
      bus.addListener((AddClientReloadListenersEvent event) -> {
         for (IdentifiableResourceReloadListener listener
            : ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).listeners()) {
            event.addListener(listener.getFabricId(), listener);
         }
      });

      bus.addListener((RegisterRenderPipelinesEvent event) -> {
         GlowLayers.ALL.forEach(event::registerPipeline);
         ShaderStyles.pipelines().forEach(event::registerPipeline);
         event.registerPipeline(BackdropBlur.BLUR);
      });

      // Runtime events from here on use the game bus, not the mod bus passed in.
      IEventBus neoBus = NeoForge.EVENT_BUS;

      neoBus.addListener((ClientTickEvent.Post post) ->
         ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance()));
      // The instanceof check passes only ClientLevel instances, so ticks of any other level type
      // never reach END_WORLD_TICK.
      neoBus.addListener((LevelTickEvent.Post post) -> {
         if (post.getLevel() instanceof ClientLevel level) {
            ClientTickEvents.END_WORLD_TICK.invoker().onEndTick(level);
         }
      });

      neoBus.addListener((ChunkEvent.Load load) -> {
         // Both checks must pass: chunks of types other than LevelChunk, or chunks in non-client
         // levels, are not forwarded.
         if (load.getLevel() instanceof ClientLevel level && load.getChunk() instanceof LevelChunk chunk) {
            ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
         }
      });
      neoBus.addListener((ChunkEvent.Unload unload) -> {
         if (unload.getLevel() instanceof ClientLevel level && unload.getChunk() instanceof LevelChunk chunk) {
            ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
         }
      });

      // Runs the Fabric-style world render stages (AFTER_ENTITIES / AFTER_TRANSLUCENT / LAST) during
      // NeoForge's custom geometry submission, with the camera and collector of the level render state.
      neoBus.addListener((SubmitCustomGeometryEvent event) -> {
         // The camera render state supplies the view matrix and frustum for every stage in this
         // event.
         CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
         SubmitNodeCollector collector = event.getSubmitNodeCollector();
         // Stages run in this order, each with a fresh DrawBuffers: the first has no phase key,
         // the second uses AFTER_TERRAIN, and LAST uses AFTER_TERRAIN with an extra argument of 1.
         stage(WorldRenderEvents.AFTER_ENTITIES, camera, collector,
            new DrawBuffers(collector, null));
         stage(WorldRenderEvents.AFTER_TRANSLUCENT, camera, collector,
            new DrawBuffers(collector, RenderPhaseKeys.AFTER_TERRAIN));
         stage(WorldRenderEvents.LAST, camera, collector,
            new DrawBuffers(collector, 1, RenderPhaseKeys.AFTER_TERRAIN));
      });
      // After each frame, these four renderers are told the frame has ended, in this fixed order.
      neoBus.addListener((RenderFrameEvent.Post post) -> {
         SiphonHulls.endFrame();
         GuiStage.endFrame();
         StageMaelstrom.endFrame();
         BackdropBlur.endFrame();
      });
      // Register the geometry type that carries the ordered renders; a single instance is shared.
      bus.addListener((RegisterFeatureRenderersEvent event) ->
         event.register(OrderedGeometry.TYPE, new OrderedGeometry()));

      // HUD listeners get the frame's GUI graphics and partial tick after the game GUI has been
      // drawn.
      neoBus.addListener((RenderGuiEvent.Post post) ->
         HudRenderCallback.EVENT.invoker().onHudRender(post.getGuiGraphics(), post.getPartialTick()));

      neoBus.addListener((ScreenEvent.Render.Foreground foreground) -> {
         // Only screens implementing the panel host interface draw the extra panel, in the
         // foreground pass with the current mouse position.
         if (foreground.getScreen() instanceof InventoryPanelHelper.Host host) {
            host.melvinia$renderPanel(foreground.getGuiGraphics(), foreground.getMouseX(), foreground.getMouseY());
         }
      });

      neoBus.addListener((ItemTooltipEvent event) ->
         ItemTooltipCallback.EVENT.invoker().getTooltip(
            event.getItemStack(), event.getContext(), event.getFlags(), event.getToolTip()));

      neoBus.addListener((ClientPlayerNetworkEvent.LoggingIn in) -> {
         // Each payload a JOIN listener sends goes straight to the server through the client
         // packet distributor.
         PacketSender sender = payload -> ClientPacketDistributor.sendToServer(payload);
         ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(
            Minecraft.getInstance().getConnection(), sender, Minecraft.getInstance());
      });

      // The stored recipe map is replaced every time the server sends recipes.
      neoBus.addListener((RecipesReceivedEvent event) ->
         KnownRecipes.client = event.getRecipeMap());

      neoBus.addListener((ClientPlayerNetworkEvent.LoggingOut out) -> {
         // Reset to the empty map so recipes from the last server are not seen after logging out.
         KnownRecipes.client = RecipeMap.EMPTY;
         // DISCONNECT listeners are called only when a connection object still exists, since they
         // receive it as an argument.
         if (Minecraft.getInstance().getConnection() != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(
               Minecraft.getInstance().getConnection(), Minecraft.getInstance());
         }
      });
   }

   /** Fires one world-render stage event if it has listeners, then flushes the buffers. */
   private static void stage(Event<WorldRenderEvents.Stage> event, CameraRenderState camera,
         SubmitNodeCollector collector, DrawBuffers buffers) {
      // With no listeners, the context and pose stack are never built and the buffers are not
      // flushed.
      if (event.isEmpty()) {
         return;
      }

      Minecraft mc = Minecraft.getInstance();
      // A fresh pose stack per stage keeps pushes and pops left by one stage's listeners out of
      // the next stage.
      PoseStack poseStack = new PoseStack();

      // The context mixes sources: camera, tick counter and world come from the live Minecraft
      // instance on each call, while the position matrix and frustum come from the captured camera
      // render state.
      event.invoker().render(new WorldRenderContext() {
         @Override
         public PoseStack matrixStack() {
            return poseStack;
         }

         @Override
         public DrawBuffers consumers() {
            return buffers;
         }

         @Override
         public SubmitNodeCollector collector() {
            return collector;
         }

         @Override
         public Camera camera() {
            return mc.gameRenderer.mainCamera();
         }

         @Override
         public DeltaTracker tickCounter() {
            return mc.getDeltaTracker();
         }

         @Override
         public Matrix4f projectionMatrix() {
            // The same shared static matrix is returned to every stage; this class only creates
            // it.
            return LEVEL_PROJECTION;
         }

         @Override
         public Matrix4f positionMatrix() {
            // Returns the render state's own matrix object, not a copy, so any change a listener
            // makes to it shows up in that render state.
            return camera.viewRotationMatrix;
         }

         @Override
         public ClientLevel world() {
            return mc.level;
         }

         @Override
         public Frustum frustum() {
            return camera.cullFrustum;
         }
      });

      // Runs after every listener has queued its geometry, so each stage's buffers are flushed
      // exactly once.
      buffers.flush();
   }
}
