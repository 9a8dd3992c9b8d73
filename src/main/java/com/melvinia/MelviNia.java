/*
 * Bootstraps the mod for the game and wires its server-side behaviour to the platform's events.
 * The constructor hands onInitialize to a registry-open hook. That method registers content first:
 * attributes, effects, sounds, components, items, recipes, blocks, entities and particles. It also
 * raises vanilla attribute caps and adds fuel and dispenser entries. It then attaches tick
 * handlers, block and entity use handlers, network payload types with their receivers, data reload
 * listeners, join and reload syncs, respawn state copying, damage and death hooks, and stop-time
 * cleanup. Almost all game state lives in the managers and trackers it calls; this class mostly
 * routes events to them and copies player data between bodies.
 */
package com.melvinia;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.attribute.ModAttributes;
import com.melvinia.block.EmpoweredTntBlock;
import com.melvinia.block.LimeCauldronBlock;
import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.ModBlockEntities;
import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.block.entity.RiftAltarBlockEntity;
import com.melvinia.block.entity.ScribesDeskBlockEntity;
import com.melvinia.chalk.ChalkIndex;
import com.melvinia.chalk.ChalkWeb;
import com.melvinia.config.SettingsManager;
import com.melvinia.data.AttributeRangeManager;
import com.melvinia.data.ClassManager;
import com.melvinia.data.ClassMappingManager;
import com.melvinia.data.GemData;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.data.PlayerRiftData;
import com.melvinia.effect.BleedTracker;
import com.melvinia.effect.BlightTracker;
import com.melvinia.effect.ModEffects;
import com.melvinia.effect.PlagueTracker;
import com.melvinia.effect.SpellsurgeTracker;
import com.melvinia.effect.StatStealTracker;
import com.melvinia.effect.WhirlwindTracker;
import com.melvinia.entity.KobalosDirector;
import com.melvinia.entity.KobalosLoot;
import com.melvinia.entity.ModEntities;
import com.melvinia.entity.ShadeEntity;
import com.melvinia.entity.minion.SummonManager;
import com.melvinia.fracture.FractureManager;
import com.melvinia.item.ModItemGroups;
import com.melvinia.item.ModItems;
import com.melvinia.loot.BrokenTomeLoot;
import com.melvinia.mixin.ClampedEntityAttributeAccessor;
import com.melvinia.network.AutoFillSigilPayload;
import com.melvinia.network.BlackSunPayload;
import com.melvinia.network.BullaPayloads;
import com.melvinia.network.CauldronDropSyncPayload;
import com.melvinia.network.ClassDataSyncPayload;
import com.melvinia.network.DissolutionUsePayload;
import com.melvinia.network.FlowNetPayload;
import com.melvinia.network.GemSyncPayload;
import com.melvinia.network.HandbookSyncPayload;
import com.melvinia.network.InkPotencySyncPayload;
import com.melvinia.network.InscribeSigilPayload;
import com.melvinia.network.NumenBarPayload;
import com.melvinia.network.OpenDeskPayload;
import com.melvinia.network.OpenPracticePayload;
import com.melvinia.network.OpenShelfPayload;
import com.melvinia.network.OreSightSyncPayload;
import com.melvinia.network.PanelPayloads;
import com.melvinia.network.PracticeChestsPayload;
import com.melvinia.network.PracticeClaimPayload;
import com.melvinia.network.PracticeContributePayload;
import com.melvinia.network.PracticeOpenPayload;
import com.melvinia.network.PracticeSyncPayload;
import com.melvinia.network.RhabdosModePayload;
import com.melvinia.network.RhabdosSiphonPayload;
import com.melvinia.network.RiftDataSyncPayload;
import com.melvinia.network.RiftHudSyncPayload;
import com.melvinia.network.RiftLootPreviewPayload;
import com.melvinia.network.RiftLootPreviewResolver;
import com.melvinia.network.RitePayload;
import com.melvinia.network.RitualInscribePayload;
import com.melvinia.network.RitualMobCostsPayload;
import com.melvinia.network.SigilDiscoverySyncPayload;
import com.melvinia.network.SigilHintPayload;
import com.melvinia.network.StalkerEventPayload;
import com.melvinia.network.StylusModePayload;
import com.melvinia.network.StylusSeverPayload;
import com.melvinia.network.SummonArrivalPayload;
import com.melvinia.network.SunstoneBeaconPayload;
import com.melvinia.network.SunstoneLightPayload;
import com.melvinia.network.SunstoneRevealPayload;
import com.melvinia.network.SunstoneRevealRequestPayload;
import com.melvinia.network.TuningSyncPayload;
import com.melvinia.network.WriteGlyphPayload;
import com.melvinia.network.WriteResultPayload;
import com.melvinia.occult.Initiation;
import com.melvinia.occult.TorchRite;
import com.melvinia.particle.ModParticles;
import com.melvinia.platform.NeoBridge;
import com.melvinia.platform.Reg;
import com.melvinia.platform.fabric.base.ModInitializer;
import com.melvinia.platform.fabric.entity.event.v1.ServerLivingEntityEvents;
import com.melvinia.platform.fabric.entity.event.v1.ServerPlayerEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerChunkEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerEntityEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerLifecycleEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerTickEvents;
import com.melvinia.platform.fabric.event.player.UseBlockCallback;
import com.melvinia.platform.fabric.event.player.UseEntityCallback;
import com.melvinia.platform.fabric.networking.v1.PayloadTypeRegistry;
import com.melvinia.platform.fabric.networking.v1.ServerPlayConnectionEvents;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.platform.fabric.registry.FuelRegistry;
import com.melvinia.platform.fabric.resource.ResourceManagerHelper;
import com.melvinia.recipe.ModRecipes;
import com.melvinia.reveal.Clarity;
import com.melvinia.reveal.DiscoveryServer;
import com.melvinia.reveal.OreSightTable;
import com.melvinia.reveal.RevealServer;
import com.melvinia.rift.OwedRiftKey;
import com.melvinia.rift.RiftArenaCache;
import com.melvinia.rift.RiftBonusChestManager;
import com.melvinia.rift.RiftBossOnHit;
import com.melvinia.rift.RiftDataReloadListener;
import com.melvinia.rift.RiftLootCollector;
import com.melvinia.rift.RiftPlayerRegistry;
import com.melvinia.rift.RiftSession;
import com.melvinia.rift.RiftSpawnSuppression;
import com.melvinia.screen.ModScreenHandlers;
import com.melvinia.sigil.GlyphMilestone;
import com.melvinia.sound.ModSounds;
import com.melvinia.transport.BullaManager;
import com.melvinia.transport.ConsecrationManager;
import com.melvinia.transport.FlowEngine;
import com.melvinia.transport.FlowNetSync;
import com.melvinia.transport.NumenApi;
import com.melvinia.transport.NumenBarServer;
import com.melvinia.transport.RhabdosChannel;
import com.melvinia.transport.RhabdosGlow;
import com.melvinia.transport.RhabdosMode;
import com.melvinia.transport.StylusGestures;
import com.melvinia.transport.StylusMode;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.util.EmpoweredDoorTracker;
import com.melvinia.worldgen.ModStructures;

import net.minecraft.commands.Commands;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.OptionalDispenseItemBehavior;
import net.minecraft.core.dispenser.ShearsDispenseItemBehavior;
import net.minecraft.core.dispenser.SulfurCubeBlockDispenseItemBehavior;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(MelviNia.MOD_ID)
public class MelviNia implements ModInitializer {
    public static final String MOD_ID = "melvinia";

    /**
     * NeoBridge is set up with the bus first. onInitialize is not run during construction; it is
     * handed to Reg.atRegistryOpen at HIGHEST priority, so all registration happens when that hook
     * fires.
     */
    public MelviNia(IEventBus bus) {
        NeoBridge.init(bus);
        Reg.atRegistryOpen(bus, EventPriority.HIGHEST, this::onInitialize);
    }
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * The sequence runs once, from the registry-open hook set up in the constructor. Content
     * registration comes first, then event handlers, payload types and receivers, then reload
     * listeners and lifecycle hooks. Several event kinds get more than one handler: JOIN,
     * DISCONNECT, SERVER_STOPPING, AFTER_DAMAGE and AFTER_DEATH. Each handler registered here
     * checks its own conditions independently.
     */
    @Override
    public void onInitialize() {
        // Attributes
        ModAttributes.register();

        // Widen vanilla attribute clamps so high-value gear/effects can actually apply.
        // Without this, RangedAttribute.sanitizeValue silently caps e.g. max_health at 1024.
        raiseVanillaAttributeCaps();

        // Mob effects
        ModEffects.register();

        // Sounds
        ModSounds.register();

        // Custom data components
        com.melvinia.component.ModComponents.register();

        // Creative tab + items
        ModItemGroups.register();
        ModItems.register();

        // Recipes
        ModRecipes.register();

        // Loot table injection (broken tomes)
        BrokenTomeLoot.register();

        // Structures
        ModStructures.register();

        // Astral shard fuel values
        FuelRegistry fuel = FuelRegistry.INSTANCE;
        // Each shard tier burns three times as long as the one below it: 4 × 3600 = 14 400, 12 ×
        // 3600 = 43 200, 36 × 3600 = 129 600, and 108 × 3600 = 388 800 for the perfect shard.
        fuel.add(ModItems.LESSER_ASTRAL_SHARD, 4 * 3600);
        fuel.add(ModItems.ASTRAL_SHARD, 12 * 3600);
        fuel.add(ModItems.GREATER_ASTRAL_SHARD, 36 * 3600);
        fuel.add(ModItems.PERFECT_ASTRAL_SHARD, 108 * 3600);

        // Dispenser behaviors
        DispenserBlock.registerBehavior(
            ModItems.EMPOWERED_SHEARS,
            new ShearsDispenseItemBehavior());
        // The dispenser edits its own stack in place and returns it. setSuccess records whether
        // this dispense counted as a success.
        DispenserBlock.registerBehavior(
            ModBlocks.EMPOWERED_TNT, new OptionalDispenseItemBehavior() {
                @Override
                protected ItemStack execute(BlockSource source, ItemStack stack) {
                    // The game rule is read from the dispenser's level on every dispense, so
                    // toggling TNT_EXPLODES takes effect at once.
                    var server = source.level();
                    // With TNT explosions turned off, nothing is used or consumed: success is
                    // false and the stack goes back with its count unchanged.
                    if (!server.getGameRules().get(GameRules.TNT_EXPLODES)) {
                        this.setSuccess(false);
                        return stack;
                    }
                    // front is the block the dispenser faces, taken from the FACING property of
                    // the dispenser's own state. For example, a dispenser at (0,64,0) facing north
                    // targets (0,64,-1).
                    var front = source.pos().relative(source.state().getValue(DispenserBlock.FACING));
                    // When the vanilla sulfur-cube block dispense reports true for the front
                    // position, that result stands: the stack is returned and no empowered
                    // explosion happens.
                    if (SulfurCubeBlockDispenseItemBehavior.dispenseBlock(server, front, stack)) {
                        return stack;
                    }
                    // Otherwise the empowered TNT detonates at the front position with no igniting
                    // entity. A placement game event is emitted there, and exactly one item is
                    // taken from the stack.
                    EmpoweredTntBlock.explode(server, front, null);
                    server.gameEvent(null, GameEvent.ENTITY_PLACE, front);
                    stack.shrink(1);
                    this.setSuccess(true);
                    return stack;
                }
            });

        // Blocks, block entities
        ModBlocks.register();
        ModBlockEntities.register();
        LimeCauldronBlock.registerBehaviors();

        // Entities
        ModEntities.register();

        // Particles
        ModParticles.register();

        // Clarity: charge the sun for every online player.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs after every server tick over the live player list, so each online player gets
            // one Clarity sun-charge step per tick.
            for (net.minecraft.server.level.ServerPlayer player : server.getPlayerList().getPlayers()) {
                Clarity.tickSunCharge(player);
            }
        });
        // Glyph milestones.
        ServerTickEvents.END_SERVER_TICK.register(GlyphMilestone::tick);

        // Numen transport: API, flow engine, flow-net sync and the bulla.
        NumenApi.init();
        FlowEngine.register();
        FlowNetSync.register();
        BullaManager.register();

        // Tick the empowered-door timers.
        ServerTickEvents.END_WORLD_TICK.register(EmpoweredDoorTracker::tick);
        // Tick Blight.
        ServerTickEvents.END_WORLD_TICK.register(BlightTracker::tick);
        // Tick plagues.
        ServerTickEvents.END_WORLD_TICK.register(PlagueTracker::tick);
        // Tick stat steal.
        ServerTickEvents.END_WORLD_TICK.register(StatStealTracker::tick);
        // Tick fractures.
        ServerTickEvents.END_WORLD_TICK.register(FractureManager::tick);
        // Tick the torch rite.
        ServerTickEvents.END_WORLD_TICK.register(TorchRite::tick);

        // Server-wide transport ticks: consecrations, rhabdos glow, stylus gestures, numen bar, channel sweep.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // These five steps run in this fixed order after every server tick. They run once per
            // server, not once per level like the world-tick trackers registered just above.
            ConsecrationManager.tick(server);
            RhabdosGlow.tick(server);
            StylusGestures.tick(server);
            NumenBarServer.tick(server);
            RhabdosChannel.sweep(server);
        });
        // Consecration and torch-rite state are wound down through their stopServer methods as
        // soon as the server begins stopping.
        ServerLifecycleEvents.SERVER_STOPPING.register(ConsecrationManager::stopServer);
        ServerLifecycleEvents.SERVER_STOPPING.register(TorchRite::stopServer);

        // Rhabdos grip on a clicked block.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Every block use is offered to the rhabdos, and gripOnBlock's result is returned
            // unchanged. A non-PASS result from it ends the click before the chalk, placement,
            // dip, stylus and panel handlers below run.
            return com.melvinia.item.RhabdosItem.gripOnBlock(
                    level, player, hand, hit.getBlockPos(), hit.getDirection());
        });
        // Chalk onto a ritual volume covering the clicked block.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // The held stack is passed to tryChalk whatever it is, including an empty hand. Only a
            // ritual whose volume covers the clicked block is consulted; with none, the click
            // passes on.
            net.minecraft.world.item.ItemStack held = player.getItemInHand(hand);
            var volumeRitual = com.melvinia.entity.RitualEntity.covering(level, hit.getBlockPos());
            if (volumeRitual == null) return InteractionResult.PASS;
            return volumeRitual.tryChalk(player, held);
        });
        // Placing a solid block inside a ritual volume is denied.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Only block items can place a block, so any other held item passes untouched.
            if (!(player.getItemInHand(hand).getItem() instanceof net.minecraft.world.item.BlockItem itemBlock)) {
                return InteractionResult.PASS;
            }
            // placePos mirrors where the block would land. Normally that is the neighbour on the
            // clicked face; when the clicked block itself can be replaced, such as tall grass, it
            // is the clicked position.
            var placePos = hit.getBlockPos().relative(hit.getDirection());
            if (level.getBlockState(hit.getBlockPos()).canBeReplaced()) {
                placePos = hit.getBlockPos();
            }
            // A block with no collision shape at the target, such as a torch, is still allowed
            // inside a ritual volume.
            if (itemBlock.getBlock().defaultBlockState()
                    .getCollisionShape(level, placePos).isEmpty()) return InteractionResult.PASS;
            // volumeAt tests the landing position, not the clicked block. A block placed against a
            // volume from outside is refused only if it would end up inside the volume.
            if (com.melvinia.entity.RitualEntity.volumeAt(level, placePos) == null) {
                return InteractionResult.PASS;
            }
            // Feedback is sent only on the server. FAIL is returned on both sides, so the
            // placement is refused either way.
            if (level instanceof net.minecraft.server.level.ServerLevel sl
                    && player instanceof net.minecraft.server.level.ServerPlayer sp) {
                sp.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                        "message.melvinia.ritual.air_refuses"));
                // Six smoke particles at the block centre (+0.5 on each axis), spread 0.2 per
                // axis, with speed 0.01.
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                        placePos.getX() + 0.5, placePos.getY() + 0.5, placePos.getZ() + 0.5,
                        6, 0.2, 0.2, 0.2, 0.01);
            }
            return InteractionResult.FAIL;
        });
        // Numen dip on a block: a numen stone / ochema, or a covering ritual volume.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Only the main hand dips, so the off-hand pass of the same click does nothing here.
            if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            net.minecraft.world.item.ItemStack held = player.getItemInHand(hand);
            if (!com.melvinia.transport.NumenDip.isDipItem(held)) return InteractionResult.PASS;
            // Either half of a numen stone or ochema counts as the stone.
            net.minecraft.core.BlockPos stonePos = com.melvinia.block.NumenStoneBlock.lowerHalf(
                    level, com.melvinia.block.OchemaBlock.lowerHalf(level, hit.getBlockPos()));
            // stonePos is the clicked position reduced first through OchemaBlock.lowerHalf and
            // then through NumenStoneBlock.lowerHalf. onStone holds when the block found there is
            // either a numen stone or an ochema.
            boolean onStone = level.getBlockState(stonePos).getBlock()
                    instanceof com.melvinia.block.NumenStoneBlock
                    || level.getBlockState(stonePos).getBlock()
                    instanceof com.melvinia.block.OchemaBlock;
            // Off the stone, fall back to a ritual volume covering the clicked block.
            var volume = onStone ? null
                    : com.melvinia.entity.RitualEntity.covering(level, hit.getBlockPos());
            // With neither a stone nor a covering ritual volume there is no reservoir to dip from,
            // so the click passes.
            if (!onStone && volume == null) return InteractionResult.PASS;
            // On the client the handler goes straight to SUCCESS. Only the server resolves the
            // reservoir, checks permission and performs the dip.
            if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                // The reservoir comes from the stone's position when on a stone, otherwise from
                // the covering ritual volume. A null reservoir passes the click on instead of
                // failing it.
                var source = onStone ? com.melvinia.transport.NumenApi.reservoirAt(sl, stonePos)
                        : com.melvinia.transport.NumenApi.reservoirOf(volume);
                if (source == null) return InteractionResult.PASS;
                // panelPos is used both for the permission check and for the dip: it is the
                // stone's lower half, or the ritual entity's block position.
                net.minecraft.core.BlockPos panelPos = onStone ? stonePos : volume.blockPosition();
                // A player that is not a ServerPlayer, or that may not modify panelPos, gets FAIL.
                // The click stops there and no numen moves.
                if (!(player instanceof net.minecraft.server.level.ServerPlayer sp)
                        || !com.melvinia.util.WorldPermission.mayModify(sp, panelPos)) {
                    return InteractionResult.FAIL;
                }
                com.melvinia.transport.NumenDip.dip(sl, player, held, source, panelPos);
            }
            return InteractionResult.SUCCESS;
        });
        // Numen dip on a ritual entity.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // The same rules as the block dip apply, but the reservoir always belongs to the
            // clicked ritual entity, and permission is checked at that entity's block position.
            if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            net.minecraft.world.item.ItemStack held = player.getItemInHand(hand);
            if (!com.melvinia.transport.NumenDip.isDipItem(held)) return InteractionResult.PASS;
            if (!(entity instanceof com.melvinia.entity.RitualEntity ritual)) return InteractionResult.PASS;
            if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                var source = com.melvinia.transport.NumenApi.reservoirOf(ritual);
                if (source == null) return InteractionResult.PASS;
                if (!(player instanceof net.minecraft.server.level.ServerPlayer sp)
                        || !com.melvinia.util.WorldPermission.mayModify(sp, ritual.blockPosition())) {
                    return InteractionResult.FAIL;
                }
                com.melvinia.transport.NumenDip.dip(sl, player, held, source, ritual.blockPosition());
            }
            return InteractionResult.SUCCESS;
        });
        // Stylus clicks on blocks and ritual entities.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Stylus clicks are handled for the main hand only. A missing modify permission at the
            // clicked block fails the click before any gesture runs, and the gesture receives the
            // player's sneak state.
            if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!player.getItemInHand(hand).is(ModItems.STYLUS)) return InteractionResult.PASS;
            if (level instanceof net.minecraft.server.level.ServerLevel sl
                    && player instanceof net.minecraft.server.level.ServerPlayer sp) {
                if (!com.melvinia.util.WorldPermission.mayModify(sp, hit.getBlockPos())) {
                    return InteractionResult.FAIL;
                }
                StylusGestures.blockClick(sl, sp, hit, player.isShiftKeyDown());
            }
            return InteractionResult.SUCCESS;
        });
        // For a stylus used on an entity, only ritual entities are handled; the stylus acts
        // normally on any other entity. Permission is checked at the ritual's block position
        // before the gesture.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!player.getItemInHand(hand).is(ModItems.STYLUS)) return InteractionResult.PASS;
            if (!(entity instanceof com.melvinia.entity.RitualEntity ritual)) return InteractionResult.PASS;
            if (level instanceof net.minecraft.server.level.ServerLevel sl
                    && player instanceof net.minecraft.server.level.ServerPlayer sp) {
                if (!com.melvinia.util.WorldPermission.mayModify(sp, ritual.blockPosition())) {
                    return InteractionResult.FAIL;
                }
                StylusGestures.ritualClick(sl, sp, ritual, player.isShiftKeyDown());
            }
            return InteractionResult.SUCCESS;
        });
        // Panels: opened server-side on a numen stone or a ritual entity.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Repeats the item tests of the stylus, chalk, rhabdos and dip handlers, so a panel
            // never opens from this handler while one of those items is held.
            if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            net.minecraft.world.item.ItemStack held = player.getItemInHand(hand);
            // Stylus, chalk, rhabdos and dip items keep their own handlers.
            if (held.is(ModItems.STYLUS) || held.is(ModItems.CHALK)
                    || held.getItem() instanceof com.melvinia.item.RhabdosItem
                    || com.melvinia.transport.NumenDip.isDipItem(held)) return InteractionResult.PASS;
            // Sneaking with an item in hand keeps normal placement.
            if (player.isShiftKeyDown() && !held.isEmpty()) return InteractionResult.PASS;
            // Either half of a numen stone resolves to its lower half, where the
            // NumenStoneBlockEntity is checked. Clicks on any other block pass.
            net.minecraft.core.BlockPos stonePos = com.melvinia.block.NumenStoneBlock.lowerHalf(level, hit.getBlockPos());
            if (!(level.getBlockEntity(stonePos) instanceof NumenStoneBlockEntity)) return InteractionResult.PASS;
            if (level instanceof net.minecraft.server.level.ServerLevel sl
                    && player instanceof net.minecraft.server.level.ServerPlayer sp) {
                com.melvinia.panel.PanelServer.open(sl, sp, (byte) 0, stonePos);
            }
            return InteractionResult.SUCCESS;
        });
        // Ritual entity panels use the same item exclusions as the block panel, plus sigils. An
        // empty hand or any other item opens the panel, and unlike the block panel, sneaking does
        // not change that.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!(entity instanceof com.melvinia.entity.RitualEntity ritual)) return InteractionResult.PASS;
            net.minecraft.world.item.ItemStack held = player.getItemInHand(hand);
            if (held.is(ModItems.STYLUS) || held.is(ModItems.CHALK)
                    || held.getItem() instanceof com.melvinia.item.RhabdosItem
                    || com.melvinia.transport.NumenDip.isDipItem(held)) {
                return InteractionResult.PASS;
            }
            // Sigils pass through; all other items open the panel.
            if (held.getItem() instanceof com.melvinia.item.SigilItem) {
                return InteractionResult.PASS;
            }
            if (level instanceof net.minecraft.server.level.ServerLevel sl
                    && player instanceof net.minecraft.server.level.ServerPlayer sp) {
                com.melvinia.panel.PanelServer.open(sl, sp, ritual);
            }
            return InteractionResult.SUCCESS;
        });
        // Un-grip a Rhabdos when a participant leaves the server or it stops.
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> {
                    // Per-player transport state is keyed by UUID. The leaving player's grip glow,
                    // channel and stylus gesture entries are dropped here.
                    var id = handler.getPlayer().getUUID();
                    RhabdosGlow.onDisconnect(server, id);
                    RhabdosChannel.forget(id);
                    StylusGestures.clear(id);
                });
        ServerLifecycleEvents.SERVER_STOPPING.register(
                RhabdosGlow::onServerStopping);

        // Screen handlers
        ModScreenHandlers.register();
        // DiscoveryServer registers right after the screen handlers. Its per-player entries are
        // forgotten on disconnect and cleared on stop further down.
        DiscoveryServer.register();

        // Network payloads
        PayloadTypeRegistry.playS2C()
                .register(RiftHudSyncPayload.ID, RiftHudSyncPayload.CODEC);
        // playS2C registers server-to-client payloads, and playC2S registers client-to-server
        // ones. Every receiver below has its payload type registered earlier in this method.
        PayloadTypeRegistry.playS2C()
                .register(RiftLootPreviewPayload.ID, RiftLootPreviewPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(HandbookSyncPayload.ID, HandbookSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(SigilDiscoverySyncPayload.ID, SigilDiscoverySyncPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(DissolutionUsePayload.ID, DissolutionUsePayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(AutoFillSigilPayload.ID, AutoFillSigilPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(SigilHintPayload.ID, SigilHintPayload.CODEC);
        // Sigil hint — spend a hint charge to reveal a grid cell.
        ServerPlayNetworking.registerGlobalReceiver(
                SigilHintPayload.ID, (payload, context) -> context.server().execute(() -> {
            // A hint request does nothing unless the player currently has the inscription table
            // menu open; the handler runs on the server thread.
            net.minecraft.server.level.ServerPlayer player = context.player();
            if (player.containerMenu instanceof com.melvinia.screen.InscriptionTableScreenHandler handler) {
                String hintId = payload.sigilId();
                com.melvinia.sigil.SigilPatternManager.INSTANCE.ensureLoaded();
                // Pattern data is loaded on demand before gridFor is called. A null sigil id, or
                // one with no grid, is dropped without any reply.
                if (hintId == null || com.melvinia.sigil.SigilPatternManager.INSTANCE.gridFor(hintId) == null) return;
                // No hint is given once the player's discovered mask for this sigil has eight or
                // more bits set. For example, a mask with bitCount 8 stops here, while a mask with
                // bitCount 5 goes on.
                if (Integer.bitCount(com.melvinia.sigil.PlayerDiscoveredSigils.mask(player, hintId)) >= 8) return;
                // No hint charge is spent when the hint would reveal nothing.
                if (!handler.hasUsefulHint(player, hintId)) {
                    ServerPlayNetworking.send(player, SigilDiscoverySyncPayload.forPlayer(player));
                    return;
                }
                // A refused charge still triggers a discovery sync, so the client's view matches
                // the server after the failed attempt.
                if (!com.melvinia.sigil.PlayerDiscoveredSigils.tryUseHint(player)) {
                    ServerPlayNetworking.send(player, SigilDiscoverySyncPayload.forPlayer(player));
                    return;
                }
                // A cell is revealed only after tryUseHint succeeds. Every path past the
                // usefulness check ends with a fresh discovery sync.
                handler.revealHintCell(player, hintId);
                ServerPlayNetworking.send(player, SigilDiscoverySyncPayload.forPlayer(player));
            }
        }));
        // Auto-fill sigil inscription
        ServerPlayNetworking.registerGlobalReceiver(
                AutoFillSigilPayload.ID, (payload, context) -> context.server().execute(() -> {
            net.minecraft.server.level.ServerPlayer player = context.player();
            if (player.containerMenu instanceof com.melvinia.screen.InscriptionTableScreenHandler handler) {
                String inscribeId = payload.sigilId();
                // An id starting with __ritual__ asks for a ritual auto-fill, with the tier taken
                // from the rest of the string. __ritual__3 gives tier 3, while a non-numeric or
                // empty suffix falls back to tier 0. Any other id is selected as a sigil.
                if (inscribeId.startsWith("__ritual__")) {
                    int tier = 0;
                    try { tier = Integer.parseInt(inscribeId.substring("__ritual__".length())); } catch (NumberFormatException ignored) {}
                    handler.autoFillRitual(player, tier);
                } else {
                    handler.onSigilSelect(player, inscribeId);
                }
            }
        }));

        // Inscribe a sigil at the inscription table.
        PayloadTypeRegistry.playC2S()
                .register(InscribeSigilPayload.ID, InscribeSigilPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                InscribeSigilPayload.ID, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            // Inscription runs only against the inscription table menu the player has open; the
            // payload carries just the sigil id.
            if (player.containerMenu instanceof com.melvinia.screen.InscriptionTableScreenHandler handler) {
                handler.inscribe(player, payload.sigilId());
            }
        }));
        PayloadTypeRegistry.playS2C()
                .register(RitualMobCostsPayload.ID, RitualMobCostsPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(RitualInscribePayload.ID, RitualInscribePayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(OreSightSyncPayload.ID, OreSightSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(TuningSyncPayload.ID, TuningSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(InkPotencySyncPayload.ID, InkPotencySyncPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(GemSyncPayload.ID, GemSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(CauldronDropSyncPayload.ID, CauldronDropSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(ClassDataSyncPayload.ID, ClassDataSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(RiftDataSyncPayload.ID, RiftDataSyncPayload.CODEC);
        // Ritual inscription at the inscription table.
        ServerPlayNetworking.registerGlobalReceiver(
                RitualInscribePayload.ID, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            if (player.containerMenu instanceof com.melvinia.screen.InscriptionTableScreenHandler handler) {
                handler.inscribeRitual(player, payload.subjectType(), payload.subjectId(), payload.tier());
            }
        }));

        // Scribe's desk and shelf
        PayloadTypeRegistry.playC2S()
                .register(WriteGlyphPayload.ID, WriteGlyphPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(WriteResultPayload.ID, WriteResultPayload.CODEC);
        // The desk writes a glyph and reports the result back to the client.
        ServerPlayNetworking.registerGlobalReceiver(
                WriteGlyphPayload.ID, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            // The desk reference on the menu may be null, and a null write result sends no reply.
            // Otherwise the six result fields are echoed back in a WriteResultPayload.
            if (player.containerMenu instanceof com.melvinia.screen.ScribesDeskScreenHandler handler && handler.desk != null) {
                ScribesDeskBlockEntity.WriteResult result = handler.desk.writeGlyph(player, payload.forceOrdinal(), payload.quantity(), payload.toShelf());
                if (result != null) {
                    ServerPlayNetworking.send(player, new WriteResultPayload(
                            result.forceOrdinal(), result.inkTier(), result.quantity(),
                            result.progressAfter(), result.unknown(), result.seed()));
                }
            }
        }));
        // Switch between the desk and its shelf.
        PayloadTypeRegistry.playC2S()
                .register(OpenShelfPayload.ID, OpenShelfPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                OpenShelfPayload.ID, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            // Opening the shelf menu from the desk's factory replaces the open desk menu. The
            // receiver below does the reverse, reopening the desk itself as the menu provider.
            if (player.containerMenu instanceof com.melvinia.screen.ScribesDeskScreenHandler handler && handler.desk != null) {
                player.openMenu(handler.desk.shelfFactory());
            }
        }));
        PayloadTypeRegistry.playC2S()
                .register(OpenDeskPayload.ID, OpenDeskPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                OpenDeskPayload.ID, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            if (player.containerMenu instanceof com.melvinia.screen.ScribesShelfScreenHandler handler && handler.desk != null) {
                player.openMenu(handler.desk);
            }
        }));

        // Practice table. Contributions consume only what the node accepted.
        PayloadTypeRegistry.playC2S()
                .register(PracticeContributePayload.ID, PracticeContributePayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(PracticeClaimPayload.ID, PracticeClaimPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(PracticeOpenPayload.ID, PracticeOpenPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(PracticeSyncPayload.ID, PracticeSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(PracticeChestsPayload.ID, PracticeChestsPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(OpenPracticePayload.ID, OpenPracticePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                PracticeContributePayload.ID, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            // A contribution is handled only if the player is at a practice table and passes the
            // per-player offer limit, which is keyed to the server's tick counter.
            if (!com.melvinia.practice.PracticeEngine.atTable(player)) return;
            if (!com.melvinia.practice.PracticeEngine.claimOfferTick(player, context.server().getTickCount())) {
                return; // offers are rate-limited per player
            }
            var inv = player.getInventory();
            var items = com.melvinia.practice.PracticeEngine.offerable(inv);
            for (int i = 0; i < items.size(); i++) {
                net.minecraft.world.item.ItemStack stack = items.get(i);
                if (stack.isEmpty()) continue;
                if (!com.melvinia.practice.PracticeEngine.matchesSpec(stack, payload.spec(), payload.isTag())) continue;
                // Example: with all set, a matching stack of 10 where the node accepts 4 has 4
                // consumed, and the loop moves to the next stack. Without all, one item is offered
                // and the loop ends at the first match the node accepted.
                int want = payload.all() ? stack.getCount() : 1;
                int fed = com.melvinia.practice.PracticeEngine.feedStack(player, payload.nodeId(), stack.getItem(), want);
                if (fed <= 0) break; // the node accepts nothing more
                stack.consume(fed, player);
                if (!payload.all()) break; // "contribute 1" = exactly one item
            }
            // A sync is sent after every request that passes the table and rate checks, even when
            // nothing was fed.
            com.melvinia.practice.PracticeNetworking.sendSync(player);
        }));
        ServerPlayNetworking.registerGlobalReceiver(
                PracticeOpenPayload.ID, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            if (!com.melvinia.practice.PracticeEngine.atTable(player)) return;
            // A chest that opens plays the open sound for everyone nearby, since the null player
            // excludes no one. It then sends that chest's payload and a full sync; a refused open
            // sends nothing.
            if (com.melvinia.practice.PracticeEngine.openChest(player, payload.nodeId(), payload.chest())) {
                player.level().playSound(null, player.blockPosition(),
                        net.minecraft.sounds.SoundEvents.CHEST_OPEN,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.1f);
                com.melvinia.practice.PracticeNetworking.sendChest(player, payload.nodeId(), payload.chest());
                com.melvinia.practice.PracticeNetworking.sendSync(player);
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(
                PracticeClaimPayload.ID, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            if (!com.melvinia.practice.PracticeEngine.atTable(player)) return;
            // Claims follow the same pattern. The chosen index goes to takeChest, and only a
            // successful take plays the pickup sound and resyncs.
            if (com.melvinia.practice.PracticeEngine.takeChest(player, payload.nodeId(), payload.chest(), payload.choice())) {
                player.level().playSound(null, player.blockPosition(),
                        net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.1f);
                com.melvinia.practice.PracticeNetworking.sendSync(player);
            }
        }));
        // Sunstone reveal request.
        PayloadTypeRegistry.playC2S()
                .register(SunstoneRevealRequestPayload.ID, SunstoneRevealRequestPayload.CODEC);
        // Numen bar sync.
        PayloadTypeRegistry.playS2C()
                .register(NumenBarPayload.ID, NumenBarPayload.CODEC);
        // Rhabdos siphon.
        PayloadTypeRegistry.playS2C()
                .register(RhabdosSiphonPayload.ID, RhabdosSiphonPayload.CODEC);
        // Summon arrival.
        PayloadTypeRegistry.playS2C()
                .register(SummonArrivalPayload.ID, SummonArrivalPayload.CODEC);
        // Flow net sync.
        PayloadTypeRegistry.playS2C()
                .register(FlowNetPayload.ID, FlowNetPayload.CODEC);
        // The bulla — sync and removal.
        PayloadTypeRegistry.playS2C()
                .register(BullaPayloads.SyncPayload.ID, BullaPayloads.SyncPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(BullaPayloads.GonePayload.ID, BullaPayloads.GonePayload.CODEC);
        // The Numen panel — open, refresh, picks, wiring, requests, close, bank cap.
        PayloadTypeRegistry.playS2C()
                .register(PanelPayloads.OpenPayload.ID,
                        PanelPayloads.OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(PanelPayloads.RefreshPayload.ID,
                        PanelPayloads.RefreshPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(PanelPayloads.PickPayload.ID,
                        PanelPayloads.PickPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(PanelPayloads.WirePayload.ID,
                        PanelPayloads.WirePayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(PanelPayloads.RequestPayload.ID,
                        PanelPayloads.RequestPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(PanelPayloads.ClosedPayload.ID,
                        PanelPayloads.ClosedPayload.CODEC);
        PayloadTypeRegistry.playC2S()
                .register(PanelPayloads.BankCapPayload.ID,
                        PanelPayloads.BankCapPayload.CODEC);
        // The cap is written only when all four checks pass. The id must resolve to a RitualEntity
        // in the player's level, the player must be viewing that ritual's panel, the ritual must
        // be within reach, and the player must be allowed to modify its position.
        ServerPlayNetworking.registerGlobalReceiver(
                PanelPayloads.BankCapPayload.ID, (payload, context) -> {
            if (context.player().level().getEntity(payload.entityId())
                    instanceof com.melvinia.entity.RitualEntity ritual
                    && com.melvinia.panel.PanelServer.isViewing(context.player(), ritual.getUUID())
                    && com.melvinia.panel.PanelSnapshot.inReach(context.player(), ritual.blockPosition())
                    && com.melvinia.util.WorldPermission.mayModify(context.player(), ritual.blockPosition())) {
                ritual.setBankCap(payload.cap());
            }
        });
        // PanelServer registers its own handlers once the panel payload types above are in place.
        com.melvinia.panel.PanelServer.register();
        // The stylus sever.
        PayloadTypeRegistry.playC2S()
                .register(StylusSeverPayload.ID, StylusSeverPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                StylusSeverPayload.ID, (payload, context) -> {
            // The sever end point arrives as three doubles and is rebuilt into a Vec3. The sender
            // position is passed through as given.
            StylusGestures.sever(context.player().level(), context.player(),
                    payload.senderPos(), new Vec3(payload.endX(), payload.endY(), payload.endZ()));
        });
        // Grip mode cycling for the rhabdos and the stylus held in the main hand.
        PayloadTypeRegistry.playC2S()
                .register(RhabdosModePayload.ID, RhabdosModePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                RhabdosModePayload.ID, (payload, context) -> {
            var held = context.player().getMainHandItem();
            if (!held.is(ModItems.RHABDOS)) return;
            // Only the sign of steps matters. Any positive value moves one mode forward, zero or
            // negative moves one mode back: steps 3 gives +1 and steps -2 gives -1.
            RhabdosMode next = RhabdosMode.of(held).cycled(held, payload.steps() > 0 ? 1 : -1);
            next.writeTo(held);
            // The new mode is written onto the held stack. The player's RhabdosChannel entry is
            // then cleared before the overlay and sound report the change.
            RhabdosChannel.clear(context.player().getUUID());
            context.player().sendOverlayMessage(net.minecraft.network.chat.Component
                            .literal(next.label + " grip. ").withColor(next.color)
                    .append(net.minecraft.network.chat.Component.literal(next.verb)
                            .withColor(0x8A80A8)));
            // Pitch rises by 0.25 per mode ordinal: ordinal 0 plays at 1.0 and ordinal 2 at 1.5.
            context.player().level().playSound(null, context.player().blockPosition(),
                    net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.0f + 0.25f * next.ordinal());
        });
        PayloadTypeRegistry.playC2S()
                .register(StylusModePayload.ID, StylusModePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                StylusModePayload.ID, (payload, context) -> {
            var held = context.player().getMainHandItem();
            if (!held.is(ModItems.STYLUS)) return;
            // Stylus cycling mirrors the rhabdos cycle, except that cycled takes only the
            // direction, and the player's stylus gesture state is cleared instead of a channel.
            StylusMode next = StylusMode.of(held).cycled(payload.steps() > 0 ? 1 : -1);
            next.writeTo(held);
            StylusGestures.clear(context.player().getUUID());
            context.player().sendOverlayMessage(net.minecraft.network.chat.Component
                            .literal(next.label + " grip. ").withColor(next.color)
                    .append(net.minecraft.network.chat.Component.literal(next.verb)
                            .withColor(0x8A80A8)));
            context.player().level().playSound(null, context.player().blockPosition(),
                    net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.0f + 0.25f * next.ordinal());
        });
        // Bulla actions are run on the server thread.
        PayloadTypeRegistry.playC2S()
                .register(BullaPayloads.ActPayload.ID, BullaPayloads.ActPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                BullaPayloads.ActPayload.ID, (payload, context) -> {
            var player = context.player();
            // The player is read when the packet arrives. The bulla action is then queued on the
            // server thread, and the manager for the player's level is looked up when the task
            // runs.
            context.server().execute(() ->
                    BullaManager.of(player.level()).act(player.level(), player,
                            payload.id(), payload.action()));
        });
        PayloadTypeRegistry.playS2C()
                .register(SunstoneRevealPayload.ID, SunstoneRevealPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(StalkerEventPayload.ID, StalkerEventPayload.CODEC);
        // The Black Sun.
        PayloadTypeRegistry.playS2C()
                .register(BlackSunPayload.ID, BlackSunPayload.CODEC);
        PayloadTypeRegistry.playS2C()
                .register(SunstoneLightPayload.ID, SunstoneLightPayload.CODEC);
        // Clarity: tell joining players their state.
        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> Clarity.tell(handler.getPlayer()));
        PayloadTypeRegistry.playS2C()
                .register(RitePayload.ID, RitePayload.CODEC);
        // Sunstone reveal requests are handled on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(
                SunstoneRevealRequestPayload.ID,
                (payload, context) -> context.server().execute(() -> RevealServer.handleRequest(context.player())));
        PayloadTypeRegistry.playS2C()
                .register(SunstoneBeaconPayload.ID, SunstoneBeaconPayload.CODEC);
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> {
                    // This is a second disconnect hook beside the transport one above. It drops
                    // the player's reveal, discovery and torch-rite entries.
                    RevealServer.forget(handler.getPlayer());
                    DiscoveryServer.forget(handler.getPlayer().getUUID());
                    TorchRite.forget(handler.getPlayer().getUUID());
                });
        ServerPlayNetworking.registerGlobalReceiver(
                DissolutionUsePayload.ID, (payload, context) -> {
            context.server().execute(() -> {
                var player = context.player();
                // Dissolution state lives on the player object and is reached through the
                // PlayerDataAccessor interface the player is cast to.
                var acc = (PlayerDataAccessor) player;
                if (!acc.melvinia$isDissolutionUnlocked()) return;
                // day counts whole days of overworld clock time at 24000 ticks each, so a clock of
                // 50 000 gives day 2. A new day resets the use count before the cap is checked.
                long day = player.level().getOverworldClockTime() / 24000L;
                if (day != acc.melvinia$getDissolutionLastDay()) {
                    acc.melvinia$setDissolutionUsesToday(0);
                    acc.melvinia$setDissolutionLastDay(day);
                }
                // At most three uses per day. With 3 already recorded on day 5, the request is
                // dropped and no sync is sent. On day 6 the count resets to 0 and the request
                // becomes use 1, followed by a handbook sync.
                if (acc.melvinia$getDissolutionUsesToday() >= 3) return;
                acc.melvinia$setDissolutionUsesToday(acc.melvinia$getDissolutionUsesToday() + 1);
                ServerPlayNetworking.send(player, new HandbookSyncPayload(
                        acc.melvinia$isDissolutionUnlocked(),
                        acc.melvinia$isClassBrowserUnlocked(),
                        acc.melvinia$getDissolutionUsesToday(),
                        acc.melvinia$getDissolutionLastDay(),
                        acc.melvinia$isGuidebookBound()
                ));
            });
        });

        // Compat
        com.melvinia.compat.AccessoriesCompat.init();
        com.melvinia.compat.CuriosCompat.init();
        // SettingsManager is set up here, before the join handler further down reads
        // isGuidebookOnFirstJoin.
        com.melvinia.config.SettingsManager.init();

        // Data reload listeners
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(ClassManager.INSTANCE);
        // Each manager or table below is registered once as a listener on server data packs. Every
        // TuningTable in ALL gets its own registration in the loop further down.
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(ClassMappingManager.INSTANCE);
        // Once tags are loaded on the server, warn about class mappings whose tags match nothing.
        com.melvinia.platform.fabric.event.lifecycle.v1.CommonLifecycleEvents.TAGS_LOADED.register((registries, client) -> {
            // The callback also fires for client tag loads. Only the server side, where client is
            // false, checks for class mappings with unmatched tags.
            if (!client) ClassMappingManager.INSTANCE.warnUnmatchedTags();
        });
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(AttributeRangeManager.INSTANCE);
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(InkPotencyManager.INSTANCE);
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(com.melvinia.practice.PracticeGraphManager.INSTANCE);
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(com.melvinia.sigil.SigilPatternManager.INSTANCE);
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(com.melvinia.value.MaterialRegistry.INSTANCE);
        // PriceService is registered among the reload listeners. It also gets start, stop, join
        // and post-reload hooks further down.
        com.melvinia.numen.PriceService.register();
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(com.melvinia.value.MobValue.LOADER);
        for (var table : com.melvinia.value.TuningTable.ALL) {
            ResourceManagerHelper.get(PackType.SERVER_DATA)
                    .registerReloadListener(table);
        }
        // Kobalos loot + summon director
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(KobalosLoot.INSTANCE);
        KobalosDirector.register();
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(GemData.INSTANCE);
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(com.melvinia.cauldron.CauldronDropTable.INSTANCE);
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(com.melvinia.recipe.CalcinationBonus.INSTANCE);
        // Rift data reload listeners
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(RiftDataReloadListener.INSTANCE);
        ResourceManagerHelper.get(PackType.SERVER_DATA)
                .registerReloadListener(OreSightTable.INSTANCE);

        // Deliver owed rift rewards on join
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Owed loot and keys are delivered as soon as a player joins. A player who is not
            // alive gets nothing from this call.
            deliverOwedRiftRewards(handler.getPlayer());
        });

        // Send resolved rift loot preview to client on join
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Every joining player receives the preview from RiftLootPreviewResolver. Its cache is
            // cleared and rebuilt after a successful reload, and cleared on stop.
            RiftLootPreviewPayload payload = RiftLootPreviewResolver.getOrBuild(server);
            ServerPlayNetworking.send(handler.getPlayer(), payload);
        });

        // Send tuning values, class data, and rift data to client on join
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Each of the seven data payloads is built by current() at send time. The same seven
            // are sent again to everyone after a successful reload, and the price service gets its
            // own join notice.
            ServerPlayNetworking.send(handler.getPlayer(), TuningSyncPayload.current());
            ServerPlayNetworking.send(handler.getPlayer(), GemSyncPayload.current());
            ServerPlayNetworking.send(handler.getPlayer(), InkPotencySyncPayload.current());
            ServerPlayNetworking.send(handler.getPlayer(), CauldronDropSyncPayload.current());
            ServerPlayNetworking.send(handler.getPlayer(), ClassDataSyncPayload.current());
            ServerPlayNetworking.send(handler.getPlayer(), RiftDataSyncPayload.current());
            ServerPlayNetworking.send(handler.getPlayer(), OreSightSyncPayload.current());
            com.melvinia.numen.PriceService.join(handler.getPlayer());
        });
        // After /reload: re-compute the cached rift preview, then re-broadcast data payloads
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resourceManager, success) -> {
            // A failed reload changes nothing here: no price refresh, no preview rebuild and no
            // broadcasts.
            if (!success) return;
            com.melvinia.numen.PriceService.reloaded(server);
            // Rebuild the preview before broadcasting so the sent stacks are up to date.
            RiftLootPreviewResolver.clearCache();
            RiftLootPreviewResolver.getOrBuild(server);
            // Each online player gets the same seven payloads as on join plus the rebuilt loot
            // preview. The price service was notified once beforehand, not once per player.
            for (net.minecraft.server.level.ServerPlayer player : server.getPlayerList().getPlayers()) {
                ServerPlayNetworking.send(player, TuningSyncPayload.current());
                ServerPlayNetworking.send(player, GemSyncPayload.current());
                ServerPlayNetworking.send(player, InkPotencySyncPayload.current());
                ServerPlayNetworking.send(player, CauldronDropSyncPayload.current());
                ServerPlayNetworking.send(player, ClassDataSyncPayload.current());
                ServerPlayNetworking.send(player, RiftDataSyncPayload.current());
                ServerPlayNetworking.send(player, OreSightSyncPayload.current());
                ServerPlayNetworking.send(player, RiftLootPreviewResolver.getOrBuild(server));
            }
        });

        // Initiated players are granted the initiation advancement on join.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            net.minecraft.server.level.ServerPlayer player = handler.getPlayer();
            // The grant is attempted on every join while Initiation.is holds, not only the first
            // time.
            if (Initiation.is(player)) {
                AdvancementHelper.grant(player, "book/initiated", "initiated");
            }
        });

        // One-time starter guidebook gift on join.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            net.minecraft.server.level.ServerPlayer player = handler.getPlayer();
            PlayerDataAccessor acc = (PlayerDataAccessor) player;
            // Both the setting and the per-player flag must allow the gift. The flag is set before
            // the guide is placed, so this handler gives each player at most one guide. COPY_FROM
            // keeps the flag across respawns.
            if (SettingsManager.isGuidebookOnFirstJoin() && !acc.melvinia$hasReceivedStarterGuide()) {
                acc.melvinia$setReceivedStarterGuide(true);
                net.minecraft.world.item.ItemStack guide = new net.minecraft.world.item.ItemStack(ModItems.STARTER_GUIDE);
                // placeItemBackInInventory puts the guide into the inventory, or drops it at the
                // player when there is no room.
                player.getInventory().placeItemBackInInventory(guide, Prediction.SERVER_ONLY);
                player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("message.melvinia.guidebook_given"));
            }
        });

        // Send handbook sync to client on join
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            PlayerDataAccessor acc = (PlayerDataAccessor) handler.getPlayer();
            // The handbook payload carries the same five fields sent after each dissolution use.
            // The player's sigil discovery state follows it.
            ServerPlayNetworking.send(handler.getPlayer(), new HandbookSyncPayload(
                    acc.melvinia$isDissolutionUnlocked(),
                    acc.melvinia$isClassBrowserUnlocked(),
                    acc.melvinia$getDissolutionUsesToday(),
                    acc.melvinia$getDissolutionLastDay(),
                    acc.melvinia$isGuidebookBound()
            ));
            ServerPlayNetworking.send(handler.getPlayer(), SigilDiscoverySyncPayload.forPlayer(handler.getPlayer()));
        });

        // /melvinia command tree, gamemasters only.
        com.melvinia.platform.fabric.command.v2.CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> {
            // The whole /melvinia tree, including the ValueCommands subtree, requires gamemaster
            // permission level.
            var ip = Commands.literal("melvinia")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(com.melvinia.value.ValueCommands.build());
            dispatcher.register(ip);
        });

        // Copy unlock state on player death/respawn.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            // Every field is copied whether alive is true or false, so the listed state survives
            // both a death respawn and any other player copy.
            PlayerDataAccessor oldAcc = (PlayerDataAccessor) oldPlayer;
            PlayerDataAccessor newAcc = (PlayerDataAccessor) newPlayer;
            newAcc.melvinia$setReceivedCauldronGuide(oldAcc.melvinia$hasReceivedCauldronGuide());
            newAcc.melvinia$setDissolutionUnlocked(oldAcc.melvinia$isDissolutionUnlocked());
            newAcc.melvinia$setClassBrowserUnlocked(oldAcc.melvinia$isClassBrowserUnlocked());
            newAcc.melvinia$setGuidebookBound(oldAcc.melvinia$isGuidebookBound());
            newAcc.melvinia$setDissolutionUsesToday(oldAcc.melvinia$getDissolutionUsesToday());
            newAcc.melvinia$setDissolutionLastDay(oldAcc.melvinia$getDissolutionLastDay());
            newAcc.melvinia$setReceivedStarterGuide(oldAcc.melvinia$hasReceivedStarterGuide());
            newAcc.melvinia$setPossessed(oldAcc.melvinia$isPossessed());
            // Practice data is copied into the new player's own practice object through copyFrom.
            newAcc.melvinia$getPracticeData().copyFrom(oldAcc.melvinia$getPracticeData());
            newAcc.melvinia$setGlyphProgressAll(oldAcc.melvinia$getGlyphProgressAll());

            // Copy rift stats and tracking data
            newAcc.melvinia$setRiftHighestCleared(oldAcc.melvinia$getRiftHighestCleared());
            newAcc.melvinia$setRiftTotalCompleted(oldAcc.melvinia$getRiftTotalCompleted());
            newAcc.melvinia$setRiftTotalFailed(oldAcc.melvinia$getRiftTotalFailed());
            newAcc.melvinia$setRiftTotalCancelled(oldAcc.melvinia$getRiftTotalCancelled());
            newAcc.melvinia$setRiftTotalBossKills(oldAcc.melvinia$getRiftTotalBossKills());
            newAcc.melvinia$setShadeKills(oldAcc.melvinia$getShadeKills());
            newAcc.melvinia$setRiftTotalMobsKilled(oldAcc.melvinia$getRiftTotalMobsKilled());
            newAcc.melvinia$setRiftTotalDeaths(oldAcc.melvinia$getRiftTotalDeaths());
            newAcc.melvinia$copyRiftCollectionsFrom(oldAcc);
            newAcc.melvinia$setDiscoveredSigilMasks(oldAcc.melvinia$getDiscoveredSigilMasks());
            newAcc.melvinia$setSigilHintCharges(oldAcc.melvinia$getSigilHintCharges());
            newAcc.melvinia$setSigilHintLastDay(oldAcc.melvinia$getSigilHintLastDay());

            // Copy pending loot
            java.util.List<net.minecraft.world.item.ItemStack> pendingLoot = oldAcc.melvinia$getPendingRiftLoot();
            // Pending loot is written only when present, and then as a new ArrayList, so the old
            // and new players do not share one list.
            if (!pendingLoot.isEmpty()) {
                newAcc.melvinia$setPendingRiftLoot(new java.util.ArrayList<>(pendingLoot));
            }

            // Copy owed rift keys
            newAcc.melvinia$setOwedRiftKeys(oldAcc.melvinia$getOwedRiftKeys());

            // Deliver rewards after respawn (deferred so player is fully alive in new body)
            net.minecraft.server.MinecraftServer server = newPlayer.level().getServer();
            // Delivery is queued only when there is pending loot or an owed key. The two nested
            // execute calls push it behind the tasks queued at each hop, and
            // deliverOwedRiftRewards still skips a player who is not alive.
            if (server != null && (!pendingLoot.isEmpty() || !newAcc.melvinia$getOwedRiftKeys().isEmpty())) {
                server.execute(() -> server.execute(() -> {
                    if (newPlayer instanceof net.minecraft.server.level.ServerPlayer sp) {
                        deliverOwedRiftRewards(sp);
                    }
                }));
            }
        });

        // Rift altar — prevent breaking while rift is active
        com.melvinia.platform.fabric.event.player.PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            // Returning false refuses the break for an altar with an active rift, for any bonus
            // chest and for any rift beam. Every other block may break.
            if (state.is(ModBlocks.RIFT_ALTAR)) {
                var be = level.getBlockEntity(pos);
                if (be instanceof RiftAltarBlockEntity altar && altar.isRiftActive()) {
                    return false; // Cannot destroy an active altar
                }
            }
            // Bonus chest cannot be broken
            if (state.is(ModBlocks.RIFT_BONUS_CHEST)) {
                return false;
            }
            // Rift beam cannot be broken
            if (state.is(ModBlocks.RIFT_BEAM)) {
                return false;
            }
            return true;
        });

        // Boss abilities that apply effects on hit
        ServerLivingEntityEvents.AFTER_DAMAGE.register((target, source, baseDamage, damageTaken, blocked) -> {
            // hasAny lets the hook return at once when no boss on-hit data is registered, before
            // any per-hit lookup.
            if (!RiftBossOnHit.hasAny()) return;
            if (damageTaken <= 0) return;
            Entity attacker = source.getEntity();
            if (attacker == null) return;
            // On-hit data is keyed by the attacker's UUID. Hits with zero damage, or with no
            // attacking entity, never apply it.
            RiftBossOnHit.OnHitData data = RiftBossOnHit.get(attacker.getUUID());
            if (data == null) return;
            if (target instanceof LivingEntity target2) {
                // The effect is applied with ambient off, particles shown and the icon shown.
                target2.addEffect(new MobEffectInstance(data.effect(), data.durationTicks(), data.amplifier(), false, true, true));
            }
        });

        // Rift mob damage tracking — a player's hit on a rift mob is reported to the session
        ServerLivingEntityEvents.AFTER_DAMAGE.register((target, source, baseDamage, damageTaken, blocked) -> {
            if (damageTaken <= 0) return;
            // Only tagged rift mobs hit by a player count. The player's rift is found through the
            // participant registry, and its active session, if one exists, records the hit.
            if (!target.entityTags().contains("rift_mob")) return;
            if (!(source.getEntity() instanceof net.minecraft.server.level.ServerPlayer attacker)) return;
            RiftAltarBlockEntity altar = RiftPlayerRegistry.findRiftForParticipant(attacker.getUUID());
            if (altar == null) return;
            RiftSession session = altar.getActiveSession();
            if (session != null) session.onPlayerHitMob();
        });

        // Sigil socket clock.
        com.melvinia.sigil.SigilSocketClock.register();
        // Rift death tracking — player death during a rift counts as a death
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity instanceof net.minecraft.server.level.ServerPlayer player)) return;
            // Two separate lookups are used. hasActiveRift decides whether the death statistic
            // goes up, and findRiftForParticipant decides whether a session hears of the death, so
            // either can happen without the other.
            if (RiftPlayerRegistry.hasActiveRift(player.getUUID())) {
                PlayerRiftData.incrementDeaths(player);
            }
            // Notify the active rift session of the participant's death
            RiftAltarBlockEntity altar = RiftPlayerRegistry.findRiftForParticipant(player.getUUID());
            if (altar != null) {
                RiftSession session = altar.getActiveSession();
                if (session != null) session.onParticipantDeath();
            }
        });

        // Cult mob deaths are reported to the fracture manager.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // The killer is passed on only when it is a ServerPlayer; any other killer, or none,
            // becomes null.
            if (!(entity.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
            if (!entity.entityTags().contains("fracture_cult")) return;
            FractureManager.onCultMobDeath(sl, entity,
                    source.getEntity() instanceof net.minecraft.server.level.ServerPlayer p ? p : null);
        });
        // Cult mobs struck by a player.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            if (!(entity.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
            if (!entity.entityTags().contains("fracture_cult")) return;
            Entity attacker = source.getEntity();
            if (attacker instanceof net.minecraft.server.level.ServerPlayer player) {
                FractureManager.onCultMobAttacked(sl, entity, player);
            }
        });
        // Shade deaths.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
            if (!(entity instanceof ShadeEntity shade)) return;
            FractureManager.onShadeDeath(sl, shade,
                    source.getEntity() instanceof net.minecraft.server.level.ServerPlayer p ? p : null);
        });

        // Summon cleanup on death.
        ServerLivingEntityEvents.AFTER_DEATH.register(com.melvinia.entity.SummonStamps::onDeath);

        // Clean up on server stop
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            FractureManager.stopServer(server);
        });

        // Chalk web and index bookkeeping: server stop, chunk and ritual entity load/unload.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Chalk web and chalk index data live in memory, and both are emptied on stop.
            ChalkWeb.clearAll();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            ChalkIndex.clearAll();
        });
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk) -> {
            // Loading a chunk bumps its entry in the chalk web; unloading it forgets that entry.
            ChalkWeb.bumpChunk(level, chunk.getPos());
        });
        ServerChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> {
            ChalkWeb.forgetChunk(level, chunk.getPos());
        });
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // A ritual entity bumps the web at its block position both when it loads and when it
            // unloads. Unloading also drops its index entry by UUID.
            if (entity instanceof com.melvinia.entity.RitualEntity) {
                ChalkWeb.bump(level, entity.blockPosition());
            }
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (entity instanceof com.melvinia.entity.RitualEntity) {
                ChalkWeb.bump(level, entity.blockPosition());
                ChalkIndex.forget(level, entity.getUUID());
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> RhabdosChannel.clearAll());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            TorchRite.stopServer(server);
        });

        // Price service start/stop; the rift loot preview is built at server start.
        ServerLifecycleEvents.SERVER_STARTED.register(
                com.melvinia.numen.PriceService::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(
                server -> com.melvinia.numen.PriceService.stop());
        // The rift loot preview is built once at SERVER_STARTED, which fires before any player can
        // join. The SERVER_STOPPING hook below clears its cache.
        ServerLifecycleEvents.SERVER_STARTED.register(
                RiftLootPreviewResolver::getOrBuild);

        // Whirlwind displays that are no longer tracked are discarded on load.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Whirlwind display entities carrying the tag are discarded as they load unless
            // WhirlwindTracker still reports them as tracked.
            if (entity.entityTags().contains("melvinia_whirlwind")
                    && !com.melvinia.effect.WhirlwindTracker.isTrackedDisplay(entity)) {
                entity.discard();
            }
            // A persistent minion re-enters the summon registry when it loads.
            if (entity instanceof com.melvinia.entity.minion.ManagedMinion minion
                    && entity instanceof net.minecraft.world.entity.Mob mob) {
                // Both casts must hold: the entity must be a ManagedMinion, which supplies its
                // owner and pool, and a Mob, which the summon registry stores.
                com.melvinia.entity.minion.SummonManager.trackExisting(
                        minion.summonOwner(), mob, minion.summonPool());
            }
        });

        // Rift state — clear all in-memory rift tracking on server stop
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // These stores are cleared together on stop, so nothing from this server's rifts,
            // effect trackers, summons, reveals, discoveries, bonus chests or numen bars carries
            // into another server started later in the same process.
            RiftPlayerRegistry.clearAll();
            RiftSpawnSuppression.clearAll();
            RiftArenaCache.clearAll();
            RiftBossOnHit.clearAll();
            RiftLootCollector.clearAll();
            BleedTracker.clearAll();
            SpellsurgeTracker.clearAll();
            WhirlwindTracker.clearAll();
            BlightTracker.clearAll();
            PlagueTracker.clearAll();
            StatStealTracker.clearAll();
            SummonManager.clearAll();
            RiftLootPreviewResolver.clearCache();
            RevealServer.clearAll();
            DiscoveryServer.clearAll();
            RiftBonusChestManager.clearAll();
            NumenBarServer.clearAll();
        });
    }


    /** Vanilla attributes ship with clamps low enough that gear/effects above them silently no-op.
     *  Raise a few of them via the ClampedEntityAttributeAccessor mixin. */
    private void raiseVanillaAttributeCaps() {
        // Each clamp is changed only when the attribute is a RangedAttribute, the type the
        // accessor cast is applied to. Max health goes to 100 000 and armor to 100.
        var maxHealth = Attributes.MAX_HEALTH.value();
        if (maxHealth instanceof RangedAttribute) {
            ((ClampedEntityAttributeAccessor) maxHealth).setMaxValue(100_000.0);
        }
        var armor = Attributes.ARMOR.value();
        if (armor instanceof RangedAttribute) {
            ((ClampedEntityAttributeAccessor) armor).setMaxValue(100.0);
        }
        // These are raised to 1024.
        for (var holder : java.util.List.of(
                Attributes.SWEEPING_DAMAGE_RATIO,
                Attributes.EXPLOSION_KNOCKBACK_RESISTANCE,
                Attributes.SNEAKING_SPEED,
                Attributes.MOVEMENT_EFFICIENCY,
                Attributes.WATER_MOVEMENT_EFFICIENCY)) {
            // The same RangedAttribute guard is applied to each of the five attributes in the
            // list.
            if (holder.value() instanceof RangedAttribute) {
                ((ClampedEntityAttributeAccessor) holder.value()).setMaxValue(1024.0);
            }
        }
    }

    /**
     * Called on join and after a deferred respawn. It returns at once for a player who is not
     * alive. Each pending loot stack is given as a copy, and the pending list is then replaced
     * with an empty one. Next, every owed key is given except one tied to the player's current
     * active rift, and each delivered key is removed by rift id. delivered counts entries, one per
     * stack or key: two loot stacks and one key report 3.
     */
    private static void deliverOwedRiftRewards(net.minecraft.server.level.ServerPlayer player) {
        if (!player.isAlive()) return;
        PlayerDataAccessor acc = (PlayerDataAccessor) player;
        int delivered = 0;

        // Deliver pending loot
        java.util.List<net.minecraft.world.item.ItemStack> loot = acc.melvinia$getPendingRiftLoot();
        if (!loot.isEmpty()) {
            for (net.minecraft.world.item.ItemStack stack : loot) {
                melvinia$giveOrDrop(player, stack.copy());
                delivered++;
            }
            acc.melvinia$setPendingRiftLoot(new java.util.ArrayList<>());
        }

        // Deliver owed rift keys
        java.util.UUID activeId = RiftPlayerRegistry.getActiveRiftId(player.getUUID());
        // The loop walks a copy of the owed list, so removeOwedRiftKey can change the stored list
        // during iteration. A key for the active rift stays owed until a later delivery.
        java.util.List<OwedRiftKey> owed = new java.util.ArrayList<>(acc.melvinia$getOwedRiftKeys());
        for (OwedRiftKey entry : owed) {
            if (activeId != null && activeId.equals(entry.riftId())) continue; // skip active rift key
            melvinia$giveOrDrop(player, entry.key().copy());
            acc.melvinia$removeOwedRiftKey(entry.riftId());
            delivered++;
        }

        // The green chat notice is sent only when at least one stack or key was delivered.
        if (delivered > 0) {
            player.sendSystemMessage(
                    net.minecraft.network.chat.Component.literal(
                            "Your rift rewards have been delivered! (" + delivered + " items)"
                    ).withStyle(net.minecraft.ChatFormatting.GREEN));
        }
    }

    /**
     * Every reward goes through PlayerGive.giveOrHover; the caller has already copied the stack.
     */
    private static void melvinia$giveOrDrop(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.item.ItemStack stack) {
        com.melvinia.util.PlayerGive.giveOrHover(player, stack);
    }
}
