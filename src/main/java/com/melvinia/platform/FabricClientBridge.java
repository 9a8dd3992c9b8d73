/*
 * Wires the client side of the platform layer onto Fabric. `init` registers tints, model types,
 * render pipelines and extra renderers, then relays each Fabric client event (ticks, chunks,
 * tooltips, connection, recipe sync) to the matching platform event. During level submit
 * collection it runs three world-render stages. Each stage gets a fresh `WorldRenderContext` and
 * its own `DrawBuffers`, which are flushed once the listeners return. `hud` relays HUD drawing,
 * and `endFrame` resets several render stages' per-frame caches.
 */
package com.melvinia.platform;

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
import com.melvinia.client.render.OrderedGeometry;
import com.melvinia.client.render.ShaderStyles;
import com.melvinia.client.render.SigilRuneModel;
import com.melvinia.client.render.SiphonHulls;
import com.melvinia.client.render.StageMaelstrom;
import com.melvinia.platform.fabric.client.event.lifecycle.v1.ClientChunkEvents;
import com.melvinia.platform.fabric.client.event.lifecycle.v1.ClientTickEvents;
import com.melvinia.platform.fabric.client.item.v1.ItemTooltipCallback;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayConnectionEvents;
import com.melvinia.platform.fabric.client.rendering.v1.HudRenderCallback;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderEvents;
import com.melvinia.platform.fabric.event.Event;
import com.melvinia.util.KnownRecipes;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.recipe.v1.sync.ClientRecipeSynchronizedEvent;
import net.fabricmc.fabric.api.client.rendering.v1.FeatureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhases;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.item.crafting.RecipeMap;

import org.joml.Matrix4f;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class FabricClientBridge
{
    private FabricClientBridge() { }

    /** Projection matrix handed to the adapted stage contexts. */
    public static final Matrix4f LEVEL_PROJECTION = new Matrix4f();

    /**
     * Every call adds the listeners again, so a second call would make each Fabric event reach the
     * platform listeners twice.
     */
    public static void init()
    {
        // Tint and model-property registrations.
        ItemTints.register();
        BlockTints.register();
        ItemModelProperties.register();
        // Sigil-rune item model type.
        ItemModels.ID_MAPPER.put(SigilRuneModel.TYPE, SigilRuneModel.Unbaked.MAP_CODEC);
        BlockLayers.register();
        // Each registration supplies a factory that builds a new renderer from the given context,
        // rather than sharing one instance.
        PictureInPictureRendererRegistry.register(context -> new GhostItems.Renderer());
        PictureInPictureRendererRegistry.register(context -> new GuiEntities.TintedRenderer());
        // Glow, shader-style and blur pipelines are all registered here, so they exist before any
        // stage or layer uses them.
        GlowLayers.ALL.forEach(RenderPipelines::register);
        ShaderStyles.pipelines().forEach(RenderPipelines::register);
        RenderPipelines.register(BackdropBlur.BLUR);
        // Ordered-geometry feature renderer.
        FeatureRendererRegistry.register(OrderedGeometry.TYPE, OrderedGeometry::new);

        // Forward Fabric's lifecycle events to the platform events.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(m -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(m));
        // Fabric's level-tick event feeds the platform's END_WORLD_TICK; the names differ but
        // carry the same client level.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_LEVEL_TICK.register(l -> ClientTickEvents.END_WORLD_TICK.invoker().onEndTick(l));
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents.CHUNK_LOAD.register((l, c) -> ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(l, c));
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents.CHUNK_UNLOAD.register((l, c) -> ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(l, c));

        // Run the stage events during submit collection, each with its own draw buffers.
        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> {
            // The camera state and collector are read once per collection and shared by all three
            // stages below.
            var cam = ctx.levelState().cameraRenderState;
            var nodes = ctx.submitNodeCollector();
            // The stages run in this fixed order, so AFTER_ENTITIES output is flushed before
            // AFTER_TRANSLUCENT listeners start, and LAST runs after both.
            stage(WorldRenderEvents.AFTER_ENTITIES, cam, nodes, new DrawBuffers(nodes, null));
            stage(WorldRenderEvents.AFTER_TRANSLUCENT, cam, nodes, new DrawBuffers(nodes, SubmitRenderPhases.AFTER_TERRAIN));
            stage(WorldRenderEvents.LAST, cam, nodes, new DrawBuffers(nodes, 1, SubmitRenderPhases.AFTER_TERRAIN));
        });

        net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback.EVENT.register((stack, ctx, flag, lines) -> ItemTooltipCallback.EVENT.invoker().getTooltip(stack, ctx, flag, lines));

        // The method reference adapts Fabric's packet sender into the send callback the platform
        // event expects.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, sender::sendPacket, client));

        // Mirror synced recipes into the client lookup map; cleared again on disconnect.
        ClientRecipeSynchronizedEvent.EVENT.register((client, synced) -> KnownRecipes.client = KnownRecipes.mapOf(synced.recipes()));
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // The map is reset before the platform listeners run, so any disconnect listener that
            // looks up recipes already sees the empty map.
            KnownRecipes.client = RecipeMap.EMPTY;
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        });
    }

    /** Forwards HUD rendering to the platform HUD callback. */
    public static void hud(GuiGraphicsExtractor gg, DeltaTracker dt)
    {
        // Drawing goes straight into the given graphics, with the frame's delta tracker passed
        // along unchanged.
        HudRenderCallback.EVENT.invoker().onHudRender(gg, dt);
    }

    /** Clears the render stages' per-frame caches. */
    public static void endFrame()
    {
        // Each stage resets its own cache; the calls do not depend on each other's results.
        SiphonHulls.endFrame();
        GuiStage.endFrame();
        StageMaelstrom.endFrame();
        BackdropBlur.endFrame();
    }

    /**
     * Runs one stage event against a throwaway context, then flushes that stage's buffers.
     */
    private static void stage(Event<WorldRenderEvents.Stage> event, CameraRenderState camera, SubmitNodeCollector collector, DrawBuffers buffers)
    {
        // With no listeners, no context is built and the buffers are never flushed.
        if (event.isEmpty()) return;
        var mc = Minecraft.getInstance();
        var ctx = new WorldRenderContext()
        {
            // A fresh pose stack per stage means transforms pushed by one stage's listeners cannot
            // leak into the next stage.
            private final PoseStack poseStack = new PoseStack();

            @Override public PoseStack matrixStack() { return this.poseStack; }
            @Override public DrawBuffers consumers() { return buffers; }
            @Override public SubmitNodeCollector collector() { return collector; }
            // Camera, delta tracker and level are read from the client on each call rather than
            // captured when the context is built.
            @Override public Camera camera() { return mc.gameRenderer.mainCamera(); }
            @Override public DeltaTracker tickCounter() { return mc.getDeltaTracker(); }
            @Override public Matrix4f projectionMatrix() { return LEVEL_PROJECTION; }
            // The position matrix is the camera's view rotation, while the projection is the
            // shared `LEVEL_PROJECTION` field.
            @Override public Matrix4f positionMatrix() { return camera.viewRotationMatrix; }
            @Override public ClientLevel world() { return mc.level; }
            @Override public Frustum frustum() { return camera.cullFrustum; }
        };
        event.invoker().render(ctx);
        // Flushing only after all listeners return submits their combined geometry together for
        // this stage.
        buffers.flush();
    }
}
