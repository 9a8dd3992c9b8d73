/*
 * Client-side entry point that wires the mod into the game once, then leaves all later work to the
 * callbacks it registers. The constructor hands the mod event bus to the platform bridge and
 * schedules onInitializeClient for when the registries open. That method registers the config
 * screen, resource reload listeners, menu screens, model layers, block entity, entity and particle
 * renderers, HUD and world-render callbacks, client tick handlers and one network receiver per
 * server payload. Most receivers store incoming data in client state holders, which tick and
 * render callbacks later read. Three static fields carry state across frames and ticks: the
 * dormant-cauldron look timer and the pending panel auto-open flag.
 */
package com.melvinia;

import com.melvinia.block.ArcaneCauldronBlock;
import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.ModBlockEntities;
import com.melvinia.book.BookLoader;
import com.melvinia.client.BullaClientState;
import com.melvinia.client.ClientClock;
import com.melvinia.client.ClientDiscoveryState;
import com.melvinia.client.DiscoveryLook;
import com.melvinia.client.EndBackdrop;
import com.melvinia.client.FlowNetClientState;
import com.melvinia.client.GlassLine;
import com.melvinia.client.NumenBarClientState;
import com.melvinia.client.NumenTooltip;
import com.melvinia.client.PracticeClientState;
import com.melvinia.client.RevealRaise;
import com.melvinia.client.RiftHudRenderer;
import com.melvinia.client.RiftHudState;
import com.melvinia.client.RiteState;
import com.melvinia.client.RitualClientState;
import com.melvinia.client.SigilClientState;
import com.melvinia.client.SiphonClientState;
import com.melvinia.client.SunstoneClientState;
import com.melvinia.client.SunstoneHold;
import com.melvinia.client.TerrainIndex;
import com.melvinia.client.panel.MelviNiaPanelScreen;
import com.melvinia.client.panel.SubjectPanelScreen;
import com.melvinia.client.particle.EssenceParticle;
import com.melvinia.client.particle.PlagueFlyParticle;
import com.melvinia.client.particle.PlagueFogParticle;
import com.melvinia.client.particle.SoulWispParticle;
import com.melvinia.client.particle.VoidMoteParticle;
import com.melvinia.client.render.ArcaneAnvilBlockEntityRenderer;
import com.melvinia.client.render.BlackSunRenderer;
import com.melvinia.client.render.BlightZoneEntityRenderer;
import com.melvinia.client.render.BullaRenderClient;
import com.melvinia.client.render.ChainLightningBeamEntityRenderer;
import com.melvinia.client.render.CombatFxEntityRenderer;
import com.melvinia.client.render.ElementalRenderer;
import com.melvinia.client.render.FlowRenderClient;
import com.melvinia.client.render.FractureEntityRenderer;
import com.melvinia.client.render.InfusionTableBlockEntityRenderer;
import com.melvinia.client.render.InscriptionTableBlockEntityRenderer;
import com.melvinia.client.render.KobalosAnimations;
import com.melvinia.client.render.KobalosEntityModel;
import com.melvinia.client.render.KobalosEntityRenderer;
import com.melvinia.client.render.LimeCauldronBlockEntityRenderer;
import com.melvinia.client.render.MarkBlockEntityRenderer;
import com.melvinia.client.render.NumenBarWorldRenderer;
import com.melvinia.client.render.NumenBoltRenderer;
import com.melvinia.client.render.NumenWispRenderer;
import com.melvinia.client.render.OchemaBlockEntityRenderer;
import com.melvinia.client.render.OreFlameRenderer;
import com.melvinia.client.render.PerfectBaetylBlockEntityRenderer;
import com.melvinia.client.render.PlagueAuraEntityRenderer;
import com.melvinia.client.render.RenderClock;
import com.melvinia.client.render.RevealClip;
import com.melvinia.client.render.RiftAltarBlockEntityRenderer;
import com.melvinia.client.render.RiftBeamBlockEntityRenderer;
import com.melvinia.client.render.RiftBonusChestBlockEntityRenderer;
import com.melvinia.client.render.RiteRender;
import com.melvinia.client.render.RitualEntityRenderer;
import com.melvinia.client.render.ScribesDeskBlockEntityRenderer;
import com.melvinia.client.render.ShadeEntityModel;
import com.melvinia.client.render.ShadeEntityRenderer;
import com.melvinia.client.render.ShaderStyles;
import com.melvinia.client.render.SiphonRenderer;
import com.melvinia.client.render.SkeletonMinionRenderer;
import com.melvinia.client.render.StalkerRenderer;
import com.melvinia.client.render.SummonArrivalFx;
import com.melvinia.client.render.SunStareRenderer;
import com.melvinia.client.render.SunstoneRevealRenderer;
import com.melvinia.client.render.TextInk;
import com.melvinia.client.render.UnknownGloomRenderer;
import com.melvinia.client.render.VeilmarkRenderer;
import com.melvinia.client.render.VexMinionRenderer;
import com.melvinia.client.render.ZombieMinionRenderer;
import com.melvinia.config.ClientState;
import com.melvinia.config.SettingsManager;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.entity.ModEntities;
import com.melvinia.item.RhabdosItem;
import com.melvinia.network.BlackSunPayload;
import com.melvinia.network.BullaPayloads;
import com.melvinia.network.CauldronDropSyncPayload;
import com.melvinia.network.ClassDataSyncPayload;
import com.melvinia.network.DiscoveryPayloads;
import com.melvinia.network.FlowNetPayload;
import com.melvinia.network.GemSyncPayload;
import com.melvinia.network.HandbookSyncPayload;
import com.melvinia.network.InkPotencySyncPayload;
import com.melvinia.network.NumenBarPayload;
import com.melvinia.network.OpenPracticePayload;
import com.melvinia.network.OreSightSyncPayload;
import com.melvinia.network.PanelPayloads;
import com.melvinia.network.PracticeChestsPayload;
import com.melvinia.network.PracticeSyncPayload;
import com.melvinia.network.RhabdosSiphonPayload;
import com.melvinia.network.RiftDataSyncPayload;
import com.melvinia.network.RiftHudSyncPayload;
import com.melvinia.network.RiftLootPreviewCache;
import com.melvinia.network.RiftLootPreviewPayload;
import com.melvinia.network.RitePayload;
import com.melvinia.network.RitualMobCostsPayload;
import com.melvinia.network.SigilDiscoverySyncPayload;
import com.melvinia.network.StalkerEventPayload;
import com.melvinia.network.SummonArrivalPayload;
import com.melvinia.network.SunstoneBeaconPayload;
import com.melvinia.network.SunstoneLightPayload;
import com.melvinia.network.SunstoneRevealPayload;
import com.melvinia.network.TuningSyncPayload;
import com.melvinia.network.WriteResultPayload;
import com.melvinia.numen.NumenClient;
import com.melvinia.particle.ModParticles;
import com.melvinia.platform.NeoClientBridge;
import com.melvinia.platform.Reg;
import com.melvinia.platform.fabric.base.ClientModInitializer;
import com.melvinia.platform.fabric.client.event.lifecycle.v1.ClientChunkEvents;
import com.melvinia.platform.fabric.client.event.lifecycle.v1.ClientTickEvents;
import com.melvinia.platform.fabric.client.keybinding.v1.KeyBindingHelper;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayConnectionEvents;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.platform.fabric.client.particle.v1.ParticleFactoryRegistry;
import com.melvinia.platform.fabric.client.rendering.v1.EntityModelLayerRegistry;
import com.melvinia.platform.fabric.client.rendering.v1.EntityRendererRegistry;
import com.melvinia.platform.fabric.client.rendering.v1.HudRenderCallback;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderEvents;
import com.melvinia.platform.fabric.resource.ResourceManagerHelper;
import com.melvinia.reveal.Clarity;
import com.melvinia.reveal.OreSightTable;
import com.melvinia.reveal.RevealingItem;
import com.melvinia.screen.ArcaneAnvilScreen;
import com.melvinia.screen.ArmoryCrateScreen;
import com.melvinia.screen.AthanorReserveScreen;
import com.melvinia.screen.AthanorScreen;
import com.melvinia.screen.DissolutionPreviewPanel;
import com.melvinia.screen.HandbookClientState;
import com.melvinia.screen.InfusionTableScreen;
import com.melvinia.screen.InscriptionTableScreen;
import com.melvinia.screen.ModScreenHandlers;
import com.melvinia.screen.OchemaScreen;
import com.melvinia.screen.RiftAltarScreen;
import com.melvinia.screen.ScribesDeskScreen;
import com.melvinia.screen.ScribesShelfScreen;
import com.melvinia.screen.TableOfPracticeScreen;
import com.melvinia.sigil.SigilPatternManager;
import com.melvinia.update.UpdateChecker;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.MinecartRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.TntRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Cliente do MelviNia (só roda no lado do cliente). */
@Mod(value = "melvinia", dist = Dist.CLIENT)
public class MelviNiaClient implements ClientModInitializer {

    public MelviNiaClient(IEventBus modBus) {
        NeoClientBridge.init(modBus);
        // The rest of the client setup runs in onInitializeClient once the registries open.
        Reg.atRegistryOpen(modBus, EventPriority.HIGH, this::onInitializeClient);
    }

    /**
     * Runs one registration pass and draws or receives nothing itself. Every lambda and method
     * reference passed below runs later, on its own event. Calling this twice would register every
     * handler twice, so each tick, HUD and render callback would then fire twice per event.
     */
    @Override
    public void onInitializeClient() {
        // Registra o botão de configurações do MelviNia no Mods Screen do NeoForge.
        IConfigScreenFactory factory =
                (modContainer, parent) -> MelviNiaPanelScreen.settings(parent);
        // The config button factory is attached only if a mod container with id "melvinia" is
        // found. With no such container, ifPresent skips it and the mods screen shows no settings
        // button for this mod.
        ModList.get().getModContainerById("melvinia")
                .ifPresent(c -> c.registerExtensionPoint(
                        IConfigScreenFactory.class, factory));

        // Carrega o manual e o pacote do livro.
        ResourceManagerHelper
                .get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(BookLoader.INSTANCE);
        // Two separate book reload listeners are added, BookLoader.INSTANCE and BookLoader.PACK,
        // so both reload with client resources.
        ResourceManagerHelper
                .get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(BookLoader.PACK);

        // Backdrop: o bake avança a cada tick do cliente.
        EndBackdrop.begin();
        // EndBackdrop.begin() is called first, and each END_CLIENT_TICK then advances the backdrop
        // bake by one step through tickBake.
        ClientTickEvents.END_CLIENT_TICK
                .register(client -> EndBackdrop.tickBake());
        NumenTooltip.register();
        ShaderStyles.init();
        // The clock and shader style setup run inline here, before any tick or render handler
        // below is registered, so they are set up before those handlers can fire.
        ClientClock.init();
        ClientTickEvents.END_CLIENT_TICK
                .register(SunstoneHold::tick);
        ClientTickEvents.END_CLIENT_TICK
                .register(RevealRaise::tick);

        // Liga cada container ao seu Screen no client.
        NeoClientBridge.menuScreen(ModScreenHandlers.OCHEMA, OchemaScreen::new);
        // Each menuScreen call pairs a server menu type with the screen constructor the client
        // uses when that menu opens. A menu type left out here would get no screen on the client.
        NeoClientBridge.menuScreen(ModScreenHandlers.INFUSION_TABLE, InfusionTableScreen::new);
        NeoClientBridge.menuScreen(ModScreenHandlers.ARCANE_ANVIL, ArcaneAnvilScreen::new);
        NeoClientBridge.menuScreen(ModScreenHandlers.ATHANOR, AthanorScreen::new);
        NeoClientBridge.menuScreen(ModScreenHandlers.ATHANOR_RESERVE, AthanorReserveScreen::new);
        NeoClientBridge.menuScreen(ModScreenHandlers.ARMORY_CRATE, ArmoryCrateScreen::new);
        NeoClientBridge.menuScreen(ModScreenHandlers.RIFT_ALTAR, RiftAltarScreen::new);
        NeoClientBridge.menuScreen(ModScreenHandlers.INSCRIPTION_TABLE,
                InscriptionTableScreen::new);
        NeoClientBridge.menuScreen(ModScreenHandlers.SCRIBES_DESK,
                ScribesDeskScreen::new);
        NeoClientBridge.menuScreen(ModScreenHandlers.SCRIBES_SHELF,
                ScribesShelfScreen::new);

        // Painel: o server manda abrir a tela com o snapshot do sujeito.
        ClientPlayNetworking.registerGlobalReceiver(
                PanelPayloads.OpenPayload.ID,
                (payload, context) -> context.client().execute(() ->
                        context.client().gui.setScreen(
                                new SubjectPanelScreen(payload.kind(), payload.snapshot()))));
        // Refresh: a tela de painel aberta recebe o novo snapshot.
        // Also updates the Ochema screen if it's currently open.
        ClientPlayNetworking.registerGlobalReceiver(
                PanelPayloads.RefreshPayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    // Runs inside client().execute, so it touches the GUI on the client thread.
                    // Only the screen open at that moment gets the snapshot: a SubjectPanelScreen
                    // first, otherwise an OchemaScreen. With neither open, the snapshot is
                    // dropped.
                    if (context.client().gui.screen() instanceof SubjectPanelScreen panel) {
                        panel.refresh(payload.snapshot());
                    } else if (context.client().gui.screen() instanceof OchemaScreen ochemaScreen) {
                        // Ochema dashboard screen: refresh with new reading
                        ochemaScreen.acceptReading(payload.snapshot());
                    }
                }));

        // The payload's fields are not read. The practice table screen is always built empty and
        // fills itself from client state.
        ClientPlayNetworking.registerGlobalReceiver(
                OpenPracticePayload.ID,
                (payload, context) -> context.client().gui
                        .setScreen(new TableOfPracticeScreen()));

        // Model layers do baú bônus, do Shade e do Kobalos.
        EntityModelLayerRegistry.registerModelLayer(
                RiftBonusChestBlockEntityRenderer.MODEL_LAYER,
                RiftBonusChestBlockEntityRenderer::getTexturedModelData);
        // Registers the Shade model's layer with its mesh builder so ShadeEntityRenderer can bake
        // the model from that layer.
        EntityModelLayerRegistry.registerModelLayer(
                ShadeEntityModel.LAYER,
                ShadeEntityModel::getTexturedModelData);
        // Registers the Kobalos model layer the same way. The animations the Kobalos renderer
        // plays come from the reload listener registered next.
        EntityModelLayerRegistry.registerModelLayer(
                KobalosEntityModel.LAYER,
                KobalosEntityModel::getTexturedModelData);
        // KobalosAnimations reloads with client resources, so a resource-pack reload also
        // refreshes its data.
        ResourceManagerHelper
                .get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(KobalosAnimations.INSTANCE);

        // Block entity renderers are bound per block entity type. A type with no entry here gets
        // no custom renderer.
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.INFUSION_TABLE, InfusionTableBlockEntityRenderer::new);
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.NUMEN_WISP, NumenWispRenderer::new);
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.MARK, MarkBlockEntityRenderer::new);
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.INSCRIPTION_TABLE,
                InscriptionTableBlockEntityRenderer::new);
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.RIFT_BEAM,
                RiftBeamBlockEntityRenderer::new);
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.RIFT_ALTAR,
                RiftAltarBlockEntityRenderer::new);
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.ARCANE_ANVIL,
                ArcaneAnvilBlockEntityRenderer::new);
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.SCRIBES_DESK,
                ScribesDeskBlockEntityRenderer::new);
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.RIFT_BONUS_CHEST,
                RiftBonusChestBlockEntityRenderer::new);
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.LIME_CAULDRON,
                LimeCauldronBlockEntityRenderer::new);
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.OCHEMA,
                OchemaBlockEntityRenderer::new);
        // The NUMEN_STONE block entity type is drawn by PerfectBaetylBlockEntityRenderer.
        NeoClientBridge.blockEntityRenderer(ModBlockEntities.NUMEN_STONE,
                PerfectBaetylBlockEntityRenderer::new);

        // Projéteis pintados pela textura do item.
        EntityRendererRegistry.register(ModEntities.EMPOWERED_SNOWBALL,
                context -> (EntityRenderer) new ThrownItemRenderer(context));
        // Empowered TNT reuses the vanilla TntRenderer. The empowered snowball above and
        // ELEMENTAL_BOLT below use the vanilla ThrownItemRenderer, which draws the entity as its
        // item.
        EntityRendererRegistry.register(ModEntities.EMPOWERED_TNT,
                TntRenderer::new);
        // The empowered minecart reuses the vanilla minecart model layer. The raw EntityRenderer
        // casts make the vanilla renderers fit the registry's generic signature.
        EntityRendererRegistry.register(ModEntities.EMPOWERED_MINECART,
                context -> (EntityRenderer) new MinecartRenderer(context, ModelLayers.MINECART));
        EntityRendererRegistry.register(ModEntities.CHAIN_LIGHTNING_BEAM,
                ChainLightningBeamEntityRenderer::new);
        EntityRendererRegistry.register(ModEntities.BLIGHT_ZONE,
                BlightZoneEntityRenderer::new);
        EntityRendererRegistry.register(ModEntities.COMBAT_FX,
                CombatFxEntityRenderer::new);
        EntityRendererRegistry.register(ModEntities.PLAGUE_AURA,
                PlagueAuraEntityRenderer::new);
        EntityRendererRegistry.register(ModEntities.FRACTURE,
                FractureEntityRenderer::new);
        EntityRendererRegistry.register(ModEntities.RITUAL,
                RitualEntityRenderer::new);
        // The Shade and Kobalos renderers rely on the model layers registered earlier in this
        // method.
        EntityRendererRegistry.register(ModEntities.SHADE,
                ShadeEntityRenderer::new);
        EntityRendererRegistry.register(ModEntities.KOBALOS,
                KobalosEntityRenderer::new);
        // Renderers dos minions invocados.
        EntityRendererRegistry.register(ModEntities.NECRO_ZOMBIE,
                ZombieMinionRenderer::new);
        // Minion types each get their own renderer class rather than the vanilla mob renderer.
        EntityRendererRegistry.register(ModEntities.NECRO_SKELETON,
                SkeletonMinionRenderer::new);
        EntityRendererRegistry.register(ModEntities.NECRO_VEX,
                VexMinionRenderer::new);
        EntityRendererRegistry.register(ModEntities.ELEMENTAL,
                ElementalRenderer::new);
        EntityRendererRegistry.register(ModEntities.NUMEN_BOLT,
                NumenBoltRenderer::new);
        EntityRendererRegistry.register(ModEntities.ELEMENTAL_BOLT,
                context -> (EntityRenderer) new ThrownItemRenderer(context));

        // Partículas da Praga (neblina, gota e mosca).
        ParticleFactoryRegistry.getInstance()
                .register((ParticleType) ModParticles.PLAGUE_FOG,
                        sprites -> new PlagueFogParticle.Factory(sprites, false));
        // PLAGUE_DRIP shares PlagueFogParticle.Factory with PLAGUE_FOG. The boolean argument is
        // the only difference: false for fog, true for drip.
        ParticleFactoryRegistry.getInstance()
                .register((ParticleType) ModParticles.PLAGUE_DRIP,
                        sprites -> new PlagueFogParticle.Factory(sprites, true));
        // The raw ParticleType casts let the mod's particle types fit the registry's generic
        // register method.
        ParticleFactoryRegistry.getInstance()
                .register((ParticleType) ModParticles.PLAGUE_FLY,
                        PlagueFlyParticle.Factory::new);
        ParticleFactoryRegistry.getInstance()
                .register((ParticleType) ModParticles.ESSENCE,
                        EssenceParticle.Factory::new);
        ParticleFactoryRegistry.getInstance()
                .register((ParticleType) ModParticles.SOUL_WISP,
                        SoulWispParticle.Factory::new);
        ParticleFactoryRegistry.getInstance()
                .register((ParticleType) ModParticles.VOID_MOTE,
                        VoidMoteParticle.Factory::new);

        // Draws the dormant-cauldron hint. The grey line shows at once while the crosshair is on
        // an arcane cauldron that is not BUBBLING. The second line fades in once the player has
        // looked at it for 5 s in total, summed over separate looks.
        HudRenderCallback.EVENT.register((graphics, tracker) -> {
            var client = Minecraft.getInstance();
            // No level or no block under the crosshair resets the frame stamp. The next look then
            // starts without counting the time spent away.
            if (client.level == null || !(client.hitResult instanceof BlockHitResult hit)) {
                dormantLastFrameMillis = 0L;
                return;
            }
            BlockState state = client.level.getBlockState(hit.getBlockPos());
            // Only the arcane cauldron with BUBBLING false counts. Any other block takes the else
            // branch and resets the frame stamp.
            if (state.is(ModBlocks.ARCANE_CAULDRON)
                    && !state.getValue(ArcaneCauldronBlock.BUBBLING)) {
                // Acumula só enquanto o jogador olha o caldeirão dormente;
                // o acumulador não zera ao desviar o olhar.
                // Clamp: nunca soma mais que 100ms por frame.
                long now = System.currentTimeMillis();
                // A zero stamp means no previous frame, so the first frame of a look only records
                // the time and adds nothing.
                if (dormantLastFrameMillis > 0) {
                    // The 100 ms clamp stops a stall or a paused frame from adding a large chunk.
                    // A 2000 ms gap between frames adds only 100.
                    dormantLookAccumMillis += Math.min(now - dormantLastFrameMillis, 100L);
                }
                // Stamps this frame so the next frame's delta is measured from here.
                dormantLastFrameMillis = now;
                String msg = "The liquid is inert and cold...";
                int w = graphics.guiWidth();
                int h = graphics.guiHeight();
                int tw = client.font.width(msg);
                // The text sits 40 GUI pixels below the screen's vertical centre. The hint goes 11
                // pixels under it.
                int y = h / 2 + 40;
                // 0xFF888888 is fully opaque grey. x centres the string by its measured width:
                // with w = 400 and tw = 120, x = 140.
                graphics.text(client.font, msg, (w - tw) / 2, y, 0xFF888888);
                // Nothing shown resets dormantLookAccumMillis, so once 5000 is reached the hint
                // reappears on every later look, including after a disconnect.
                if (dormantLookAccumMillis >= 5000) {
                    long extra = dormantLookAccumMillis - 5000;
                    // The hint fades in over 300 ms past the threshold. At accum = 5150, extra =
                    // 150, a = 0.5 and alpha = 127. From extra = 300 on, a stays at 1 and alpha at
                    // 255.
                    float a = Math.min(1.0f, extra / 300.0f);
                    int alpha = (int) (a * 255.0f);
                    // Alpha values of 4 or less are skipped. This drops only the first ~6 ms of
                    // the fade (a·255 must reach 5).
                    if (alpha > 4) {
                        String hint = "Use a heat source below";
                        int tw2 = client.font.width(hint);
                        // alpha << 24 puts the fade into the top byte over the same grey as the
                        // first line. At alpha 127 the raw value is 0x7F888888 before
                        // TextInk.opaque.
                        graphics.text(client.font, hint, (w - tw2) / 2, y + 11,
                                TextInk.opaque(alpha << 24 | 0x888888));
                    }
                }
            } else {
                // Looking at any other block ends the look, so the next look starts fresh from a
                // zero stamp.
                dormantLastFrameMillis = 0L;
            }
        });

        // HUD da run do Rift.
        HudRenderCallback.EVENT.register(RiftHudRenderer::render);
        // Rift HUD sync either clears the HUD state or updates it from the payload.
        // RiftHudRenderer reads that state every HUD frame.
        ClientPlayNetworking.registerGlobalReceiver(
                RiftHudSyncPayload.ID, (payload, context) -> {
                    if (payload.isClear()) RiftHudState.clear();
                    else RiftHudState.update(payload);
                });
        // Fills the rift loot preview cache straight from the payload.
        ClientPlayNetworking.registerGlobalReceiver(
                RiftLootPreviewPayload.ID,
                (payload, context) -> RiftLootPreviewCache.populate(payload));
        // Handbook progress is mirrored into HandbookClientState.
        ClientPlayNetworking.registerGlobalReceiver(
                HandbookSyncPayload.ID,
                (payload, context) -> HandbookClientState.update(payload));
        // Sigil discovery state is replaced as a whole from three payload fields: masks, hint
        // charges and the hint's last day.
        ClientPlayNetworking.registerGlobalReceiver(
                SigilDiscoverySyncPayload.ID,
                (payload, context) -> SigilClientState
                        .set(payload.masks(), payload.hintCharges(), payload.hintLastDay()));
        // Mob costs and rites come in one payload and are stored in two setters, mobs first.
        ClientPlayNetworking.registerGlobalReceiver(
                RitualMobCostsPayload.ID, (payload, context) -> {
                    RitualClientState.setMobs(payload.mobs());
                    RitualClientState.setRites(payload.rites());
                });
        // The practice node sync and the chest sync are separate payloads and update
        // PracticeClientState separately.
        ClientPlayNetworking.registerGlobalReceiver(
                PracticeSyncPayload.ID,
                (payload, context) -> PracticeClientState.apply(payload.nodes()));
        ClientPlayNetworking.registerGlobalReceiver(
                PracticeChestsPayload.ID,
                (payload, context) -> PracticeClientState.applyChests(payload.chests()));
        // OreSightTable sync: aplica a tabela do server e reseta o TerrainIndex
        // pra reclassificar contra os novos bindings.
        ClientPlayNetworking.registerGlobalReceiver(
                OreSightSyncPayload.ID, (payload, context) -> {
                    // The synced table is applied before the reset, so the TerrainIndex rebuild
                    // classifies blocks against the new bindings. Swapping these two steps would
                    // reindex against the old table.
                    OreSightTable.applySynced(payload.json());
                    // Clears the index. Chunks are classified again as TerrainIndex.tick runs on
                    // later ticks.
                    TerrainIndex.reset();
                });
        // Potência das Tintas — espelho do server, aplicado na thread do cliente.
        ClientPlayNetworking.registerGlobalReceiver(
                InkPotencySyncPayload.ID, (payload, context) ->
                        context.client().execute(() ->
                                InkPotencyManager.setSynced(payload.values())));
        // Tuning and gem payloads carry their own apply logic, and the handler just invokes it.
        ClientPlayNetworking.registerGlobalReceiver(
                TuningSyncPayload.ID, (payload, context) ->
                        payload.apply());
        ClientPlayNetworking.registerGlobalReceiver(
                GemSyncPayload.ID, (payload, context) ->
                        payload.apply());
        // The cauldron drop table. Applying it also drops the preview panel's
        // cached thresholds.
        ClientPlayNetworking.registerGlobalReceiver(
                CauldronDropSyncPayload.ID, (payload, context) -> {
                    // The table is applied before the preview panel's thresholds are invalidated,
                    // so the recomputed thresholds come from the new drops.
                    payload.apply();
                    DissolutionPreviewPanel.invalidateThresholds();
                });
        // Ignored while an integrated (single-player) server is running.
        ClientPlayNetworking.registerGlobalReceiver(
                ClassDataSyncPayload.ID, (payload, context) -> {
                    // In single player the integrated server holds the class data already, so the
                    // synced copy is not applied. On a remote server getSingleplayerServer() is
                    // null and apply runs.
                    if (context.client().getSingleplayerServer() != null) return;
                    payload.apply();
                });
        // Rift data is applied by the payload itself.
        ClientPlayNetworking.registerGlobalReceiver(
                RiftDataSyncPayload.ID,
                (payload, context) -> payload.apply());
        // Sunstone reveal — aplicado com o game time atual do nível.
        ClientPlayNetworking.registerGlobalReceiver(
                SunstoneRevealPayload.ID,
                (payload, context) -> {
                    // A reveal arriving with no level loaded is dropped. Otherwise it is stamped
                    // with the level's current game time.
                    if (context.client().level != null) {
                        SunstoneClientState.accept(
                                payload, context.client().level.getGameTime());
                    }
                });
        // Discovery sync gets the client instance along with the payload.
        ClientPlayNetworking.registerGlobalReceiver(
                DiscoveryPayloads.DiscoverySyncPayload.ID,
                (payload, context) -> ClientDiscoveryState
                        .accept(payload, context.client()));
        // Result of a Scribe's-desk write.
        ClientPlayNetworking.registerGlobalReceiver(
                WriteResultPayload.ID,
                (payload, context) ->
                        ScribesDeskScreen.acceptResult(payload));

        // Numen Bar: receiver guarda o estado, o world renderer desenha.
        ClientPlayNetworking.registerGlobalReceiver(
                NumenBarPayload.ID,
                (payload, context) -> NumenBarClientState
                        .accept(payload, context.client()));
        // Flow net: receiver guarda, render drena.
        ClientPlayNetworking.registerGlobalReceiver(
                FlowNetPayload.ID,
                (payload, context) -> FlowNetClientState
                        .accept(payload, context.client()));
        // FlowNetClientState is filled by the receiver above and drawn after translucent geometry
        // by FlowRenderClient.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(FlowRenderClient::render);
        // Siphon do rhabdos.
        ClientPlayNetworking.registerGlobalReceiver(
                RhabdosSiphonPayload.ID,
                (payload, context) -> SiphonClientState
                        .accept(payload));
        // Siphon data goes to SiphonClientState, and SiphonRenderer draws it in the translucent
        // stage.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(SiphonRenderer::render);
        // Summon arrival effect, played once per arriving mob.
        ClientPlayNetworking.registerGlobalReceiver(
                SummonArrivalPayload.ID,
                (payload, context) -> SummonArrivalFx
                        .play(payload.entityId(),
                                payload.inSquare()
                                        ? BlockPos.of(payload.square())
                                        : null,
                                payload.x(), payload.y(), payload.z(),
                                payload.width(), payload.height()));
        // The arrival receiver above passes a BlockPos only when payload.inSquare() is true,
        // otherwise null, along with position and size. This render hook then draws the queued
        // effects after translucent geometry.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(SummonArrivalFx::render);
        // Bulla — sync and removal receivers plus its renderer.
        ClientPlayNetworking.registerGlobalReceiver(
                BullaPayloads.SyncPayload.ID,
                (payload, context) -> BullaClientState
                        .accept(payload, context.client()));
        // A bulla removal payload goes to gone(), and a sync payload goes to accept(). Both are
        // mirrored in BullaClientState, which BullaRenderClient draws.
        ClientPlayNetworking.registerGlobalReceiver(
                BullaPayloads.GonePayload.ID,
                (payload, context) -> BullaClientState
                        .gone(payload, context.client()));
        WorldRenderEvents.AFTER_TRANSLUCENT.register(BullaRenderClient::render);
        // The numen bar state ticks each client tick. Its world renderer is registered next.
        ClientTickEvents.END_CLIENT_TICK
                .register(NumenBarClientState::tick);
        WorldRenderEvents.AFTER_TRANSLUCENT.register(NumenBarWorldRenderer::render);
        // RiteRender draws in AFTER_ENTITIES, while most mod visuals here use AFTER_TRANSLUCENT.
        WorldRenderEvents.AFTER_ENTITIES.register(RiteRender::render);

        // Sunstone: handlers chamam accept* que mergem no state; tick é
        // registrado no client tick loop.
        ClientPlayNetworking.registerGlobalReceiver(
                StalkerEventPayload.ID,
                (payload, context) -> {
                    // Stalker events and black-sun starts are ignored when no level is loaded.
                    if (context.client().level != null) {
                        SunstoneClientState
                                .acceptStalkerEvent(payload);
                    }
                });
        ClientPlayNetworking.registerGlobalReceiver(
                BlackSunPayload.ID,
                (payload, context) -> {
                    if (context.client().level != null) {
                        SunstoneClientState
                                .acceptBlackSun(payload.startTick());
                    }
                });
        // Light running state is stored with no level check, unlike its sibling handlers.
        ClientPlayNetworking.registerGlobalReceiver(
                SunstoneLightPayload.ID,
                (payload, context) -> SunstoneClientState.acceptLight(payload.running()));
        // Rite state mirror.
        ClientPlayNetworking.registerGlobalReceiver(
                RitePayload.ID,
                (payload, context) -> RiteState.accept(payload, context.client()));
        // The beacon is stamped with the level's game time, as the reveal payload is, and is
        // dropped with no level.
        ClientPlayNetworking.registerGlobalReceiver(
                SunstoneBeaconPayload.ID,
                (payload, context) -> {
                    if (context.client().level != null) {
                        SunstoneClientState
                                .acceptBeacon(payload, context.client().level.getGameTime());
                    }
                });
        // SunstoneClientState advances each client tick, after the handlers above have merged
        // payloads into it.
        ClientTickEvents.END_CLIENT_TICK
                .register(SunstoneClientState::tick);

        // The gloom renderer has both a tick step here and a render step registered later.
        ClientTickEvents.END_CLIENT_TICK
                .register(UnknownGloomRenderer::tick);
        // Terrain index: tick, e chunks entram/saem do índice conforme carregam.
        ClientTickEvents.END_CLIENT_TICK
                .register(mc -> TerrainIndex.tick(
                        mc, SunstoneClientState.isActive()));
        // Chunks join and leave TerrainIndex by chunk x and z as they load and unload. The tick
        // registered just above receives SunstoneClientState.isActive() each tick.
        ClientChunkEvents.CHUNK_LOAD
                .register((level, chunk) ->
                        TerrainIndex.chunkLoaded(
                                chunk.getPos().x(), chunk.getPos().z()));
        ClientChunkEvents.CHUNK_UNLOAD
                .register((level, chunk) ->
                        TerrainIndex.dropChunk(
                                chunk.getPos().x(), chunk.getPos().z()));
        // The sunstone reveal draws in the translucent stage. The discovery scan draws in the LAST
        // stage.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(SunstoneRevealRenderer::render);
        WorldRenderEvents.LAST.register(
                DiscoveryLook::renderScan);
        // Discovery cards HUD.
        HudRenderCallback.EVENT.register(DiscoveryLook::cardsRender);

        // GlassLine and the discovery cards tick every client tick. The cards also draw through
        // the HUD callback above.
        ClientTickEvents.END_CLIENT_TICK
                .register(GlassLine::tick);
        ClientTickEvents.END_CLIENT_TICK
                .register(DiscoveryLook::cardsTick);

        // Veilmark and ore flames, clipped in the AFTER_ENTITIES stage. One clipped()
        // wrapper for both renderers.
        WorldRenderEvents.AFTER_ENTITIES.register(ctx ->
                RevealClip.clipped(ctx, c -> {
                    // Both renderers run inside a single RevealClip.clipped call, veilmark before
                    // ore flames.
                    VeilmarkRenderer.render(c);
                    OreFlameRenderer.render(c);
                }));

        // The gloom draws after translucent geometry, using state advanced by its tick above.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(UnknownGloomRenderer::render);

        // The stalker draws unclipped in AFTER_ENTITIES.
        WorldRenderEvents.AFTER_ENTITIES.register(StalkerRenderer::render);

        // The sun stare gets its own clipped wrapper in the same stage.
        WorldRenderEvents.AFTER_ENTITIES.register(ctx ->
                RevealClip.clipped(ctx,
                        SunStareRenderer::render));
        // The black sun draws unclipped in AFTER_ENTITIES.
        WorldRenderEvents.AFTER_ENTITIES.register(BlackSunRenderer::render);

        // The numen client's own registration runs here, inside this single setup pass.
        NumenClient.register();
        // Clarity reads input, time and live drain through these assignable hooks, and the client
        // fills them here.
        Clarity.shiftDown =
                () -> Minecraft.getInstance().hasShiftDown();
        // With no level loaded the clock reads 0.
        Clarity.timeSource = () -> {
            ClientLevel level =
                    Minecraft.getInstance().level;
            return level != null ? level.getGameTime() : 0L;
        };
        // Drain is 0 unless the local player is using an item and that use stack is this exact
        // instance (compared by reference), and its item is a RevealingItem. Otherwise it is
        // effective clarity minus SunstoneClientState.liveLight(): with effective 10 and live
        // light 3 it returns 7.
        Clarity.liveDrain = stack -> {
            LocalPlayer p =
                    Minecraft.getInstance().player;
            if (p == null || !p.isUsingItem() || p.getUseItem() != stack) return 0;
            if (!(stack.getItem()
                    instanceof RevealingItem r)) return 0;
            // Reads time through Clarity.timeSource, so it shares the clock set just above.
            long now = Clarity.timeSource.getAsLong();
            return Clarity.effective(
                    stack, r.revealTier(), now) - SunstoneClientState.liveLight();
        };
        // Reset the client-side state whenever the connection drops.
        ClientPlayConnectionEvents.DISCONNECT
                .register((handler, mc) -> {
                    // On disconnect these holders are cleared so the next server starts from empty
                    // state. Flow net and bulla mirrors are cleared on join instead, and the
                    // cauldron look accumulator is not touched.
                    SunstoneClientState.onDisconnect();
                    SiphonClientState.clear();
                    PracticeClientState.clear();
                    ClientDiscoveryState.clearAll();
                    DiscoveryLook.cardsClearAll();
                    ArcaneAnvilBlockEntityRenderer.forgetAll();
                    UnknownGloomRenderer.reset();
                    GlassLine.reset();
                    RenderClock.reset();
                    RiteState.clear();
                });

        // Sigil patterns are loaded here if not already loaded, before any connection.
        SigilPatternManager.INSTANCE.ensureLoaded();

        // Load client-side settings.
        ClientState.INSTANCE.load();

        // Check for a newer mod version once, on join.
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> UpdateChecker.checkOnce());

        // Per-join reset of the flow net and bulla mirrors.
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> {
                    // Cleared on each join, so data left from an earlier server never reaches the
                    // new one.
                    FlowNetClientState.clear();
                    BullaClientState.clear();
                });

        // Key that opens the panel (unbound by default).
        KeyMapping openPanelKey = KeyBindingHelper.registerKeyBinding(new KeyMapping(
                "key.melvinia.open_panel",
                InputConstants.Type.KEYBOARD,
                InputConstants.UNKNOWN.getValue(),
                KeyBindingHelper.CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // consumeClick drains every queued press, so two presses in one tick call open()
            // twice.
            while (openPanelKey.consumeClick()) {
                MelviNiaPanelScreen.open();
            }
            // Auto-open armed on join, deferred to the first idle in-game tick
            // (player present, no screen open).
            if (openPanelOnIdle && mc.player != null && mc.gui.screen() == null) {
                // The flag is cleared before open(), so one arming opens the panel at most once.
                // The check waits for a player and no open screen.
                openPanelOnIdle = false;
                MelviNiaPanelScreen.open();
            }
        });
        // Arm the auto-open when it's enabled and the current version hasn't been seen yet.
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> {
                    // Auto-open is armed only if the setting is enabled and the current version
                    // differs from the last-seen one. The tick handler above does the actual
                    // opening.
                    if (!SettingsManager.isWhatsNewAutoOpen()) return;
                    if (UpdateChecker.currentVersion().equals(
                            SettingsManager.getWhatsNewLastSeen())) return;
                    // Armed only. Opening waits for the first idle tick, since at join the player
                    // may not exist yet or a screen may be open.
                    openPanelOnIdle = true;
                });
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // While a screen is open, cancel an in-progress Rhabdos use.
            if (mc.gui.screen() == null || mc.player == null) return;
            // The gameMode null check covers ticks before the game mode exists. Without it
            // releaseUsingItem could not be reached.
            if (!mc.player.isUsingItem() || mc.gameMode == null) return;
            // Only a rhabdos in use is released. Other items keep being used while a screen is
            // open.
            if (RhabdosItem.isRhabdos(mc.player.getUseItem())) {
                mc.gameMode.releaseUsingItem(mc.player);
            }
        });
    }

    /**
     * Total milliseconds spent looking at a dormant cauldron. It only grows, and 5000 unlocks the
     * hint.
     */
    private static long dormantLookAccumMillis = 0L;
    /**
     * Wall-clock time of the previous counted frame. 0 means there is none, so the next frame only
     * stamps.
     */
    private static long dormantLastFrameMillis = 0L;
    /** Set on join when the panel should auto-open: the next idle in-game tick opens it. */
    private static boolean openPanelOnIdle = false;
}
