package com.melvinia.event;

import com.melvinia.MelviNia;
import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.attribute.ModAttributes;
import com.melvinia.block.ModBlocks;
import com.melvinia.config.ConfigManager;
import com.melvinia.config.SettingsManager;
import com.melvinia.data.AttributeRangeManager;
import com.melvinia.data.ClassManager;
import com.melvinia.data.ClassMappingManager;
import com.melvinia.effect.BleedTracker;
import com.melvinia.effect.BlightTracker;
import com.melvinia.effect.PlagueTracker;
import com.melvinia.effect.SpellsurgeTracker;
import com.melvinia.effect.StatStealTracker;
import com.melvinia.effect.WhirlwindTracker;
import com.melvinia.entity.minion.ManagedMinion;
import com.melvinia.entity.minion.SummonManager;
import com.melvinia.fracture.FractureManager;
import com.melvinia.item.ModItems;
import com.melvinia.network.HandbookSyncPayload;
import com.melvinia.network.SigilDiscoverySyncPayload;
import com.melvinia.rift.RiftBossOnHit;
import com.melvinia.rift.RiftPlayerRegistry;
import com.melvinia.rift.RiftSpawnSuppression;
import com.melvinia.sigil.SigilPatternManager;
import com.melvinia.util.EmpoweredDoorTracker;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side event handlers for Infused Power.
 */
@EventBusSubscriber(modid = "melvinia")
public final class ModServerEvents {

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private ModServerEvents() {}

    /** Tracks which players have already been warned about outdated classes this session. */
    private static final Set<UUID> classesWarningSent = ConcurrentHashMap.newKeySet();

    /**
     * Ticks server-global effect trackers each server tick.
     * Handles: empowered doors, blight effects, plague effects, stat steal effects, and fractures.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Post fires on client levels too; the trackers run only for server levels, once per level
        // per tick.
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            EmpoweredDoorTracker.tick(serverLevel);
            BlightTracker.tick(serverLevel);
            PlagueTracker.tick(serverLevel);
            StatStealTracker.tick(serverLevel);
            FractureManager.tick(serverLevel);
        }
    }

    /**
     * Discards whirlwind display entities that aren't tracked, and registers
     * managed minions with SummonManager when they join a level.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Display cleanup and minion registration happen only on the logical server.
        if (event.getLevel().isClientSide()) return;
        Entity entity = event.getEntity();
        // Tracker state is wiped on server stop, so a tagged display the tracker does not know,
        // such as one loaded back after a restart, is discarded instead of lingering.
        if (entity.entityTags().contains("melvinia_whirlwind")
                && !com.melvinia.effect.WhirlwindTracker.isTrackedDisplay(entity)) {
            entity.discard();
        }

        // Both types are required: ManagedMinion supplies owner and pool, Mob is what
        // SummonManager tracks. This re-registers minions whenever they join a level again.
        if (entity instanceof ManagedMinion minion && entity instanceof Mob mob) {
            SummonManager.trackExisting(minion.summonOwner(), mob, minion.summonPool());
        }
    }

    /**
     * Applies the dig speed attribute to block breaking speed.
     */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        var player = event.getEntity();
        double digSpeed = player.getAttributeValue(ModAttributes.DIG_SPEED);
        // Near-zero values are skipped so an unset attribute leaves the speed untouched.
        if (Math.abs(digSpeed) > 1e-6) {
            // The multiplier is 1 + digSpeed, floored at 0.1 so breaking never stalls or goes
            // negative: 0.5 gives 1.5x, -0.5 gives 0.5x, -2 is clamped to 0.1x.
            float multiplier = Math.max(0.1f, 1.0f + (float) digSpeed);
            event.setNewSpeed(event.getNewSpeed() * multiplier);
        }
    }

    /**
     * Register data reload listeners on datapack reload.
     */
    @SubscribeEvent
    public static void onAddReloadListeners(AddServerReloadListenersEvent event) {
        // Each listener needs its own identifier within the mod namespace.
        event.addListener(
                Identifier.fromNamespaceAndPath("melvinia", "class_manager"),
                ClassManager.INSTANCE);
        event.addListener(
                Identifier.fromNamespaceAndPath("melvinia", "class_mapping_manager"),
                ClassMappingManager.INSTANCE);
        event.addListener(
                Identifier.fromNamespaceAndPath("melvinia", "attribute_range_manager"),
                AttributeRangeManager.INSTANCE);
        event.addListener(
                Identifier.fromNamespaceAndPath("melvinia", "sigil_pattern_manager"),
                SigilPatternManager.INSTANCE);
    }

    /**
     * {@code /melvinia discoverall} — grant every sigil to the caller.
     * {@code /melvinia fracture} — force a fracture at the nearest fracture_site.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check on the root literal covers every subcommand.
        event.getDispatcher().register(
                net.minecraft.commands.Commands.literal("melvinia")
                        .requires(net.minecraft.commands.Commands.hasPermission(
                                net.minecraft.commands.Commands.LEVEL_GAMEMASTERS))
                        .then(net.minecraft.commands.Commands.literal("discoverall")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    // Makes sure the pattern list is populated before it is
                                    // iterated.
                                    com.melvinia.sigil.SigilPatternManager.INSTANCE.ensureLoaded();
                                    for (String id : com.melvinia.sigil.SigilPatternManager.INSTANCE.orderedIds()) {
                                        com.melvinia.sigil.PlayerDiscoveredSigils.add(player, id);
                                    }
                                    // Pushes the new discovery state so the client sees it without
                                    // relogging.
                                    net.neoforged.neoforge.network.PacketDistributor
                                            .sendToPlayer(player, com.melvinia.network.SigilDiscoverySyncPayload
                                                    .forPlayer(player));
                                    int total = com.melvinia.sigil.SigilPatternManager.INSTANCE.orderedIds().size();
                                    ctx.getSource().sendSuccess(
                                            () -> net.minecraft.network.chat.Component.literal(
                                                    "Discovered all " + total + " sigils."),
                                            false);
                                    // The sigil count becomes the command's numeric result.
                                    return total;
                                }))
                        .then(net.minecraft.commands.Commands.literal("fracture")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    boolean ok = com.melvinia.fracture.FractureManager.forceSpawn(
                                            player.level(), player);
                                    ctx.getSource().sendSuccess(
                                            () -> net.minecraft.network.chat.Component.literal(ok
                                                    ? "Fracture torn open on the nearest fracture_site."
                                                    : "No fracture_site structure found within range."),
                                            false);
                                    // Command result is 1 on success, 0 when no site was found.
                                    return ok ? 1 : 0;
                                }))
        );
    }

    /**
     * Restore a player's saved health fraction of max HP on join.
     */
    @SubscribeEvent
    public static void onJoinRestoreHealth(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        final var accessor = (com.melvinia.access.PlayerDataAccessor) player;
        var server = player.level().getServer();
        // No server means there is nowhere to schedule the deferred restore.
        if (server == null) return;
        // A negative ratio means there is nothing to restore; just clear
        // the pending flag.
        float savedRatio = accessor.melvinia$getHealthRatio();
        if (savedRatio < 0f) {
            accessor.melvinia$clearHealthRestorePending();
            return;
        }
        // Deferred through five nested server.execute() calls so the restore
        // runs well after the login handling has finished.
        Runnable restor = () -> {
            // Max health is read when the task runs, after the deferral, so changes applied during
            // login are counted; a ratio of 0.5 with max 40 gives a target of 20.
            float max = player.getMaxHealth();
            float target = savedRatio * max;
            // Only raises health; a player already above the saved share keeps their current
            // health.
            if (player.getHealth() < target) {
                player.setHealth(target);
            }
            // The pending flag is cleared whether or not health was changed.
            accessor.melvinia$clearHealthRestorePending();
        };
        server.execute(() -> server.execute(() -> server.execute(() -> server.execute(() -> server.execute(restor)))));
    }

    /**
     * Deliver any pending rift loot and owed rift keys on join.
     */
    @SubscribeEvent
    public static void onJoinDeliverLoot(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        deliverOwedRiftRewards(player);
    }

    /**
     * Drain a player's pending rift-loot buckets into their inventory. Safe to
     * call repeatedly: buckets are emptied as they're delivered. Owed rift keys
     * are skipped for the player's currently-active rift.
     */
    public static void deliverOwedRiftRewards(ServerPlayer player) {
        // Dead players receive nothing; the buckets stay stored and the clone handler schedules
        // delivery for the respawned entity.
        if (!player.isAlive()) return;
        com.melvinia.access.PlayerDataAccessor accessor =
                (com.melvinia.access.PlayerDataAccessor) player;
        int delivered = 0;

        // 1. Inline loot buckets.
        var pending = accessor.melvinia$getPendingRiftLoot();
        if (!pending.isEmpty()) {
            // Each stack is copied because inserting into the inventory can shrink the stack it is
            // given.
            for (var stack : pending) {
                melvinia$giveOrDrop(player, stack.copy());
                delivered++;
            }
            // The bucket is replaced only after every stack is handed out; overflow is dropped in
            // the world, so nothing is lost by clearing it.
            accessor.melvinia$setPendingRiftLoot(new java.util.ArrayList<>());
        }

        // 2. Owed rift-key ItemStacks (only for rifts the player no longer has
        //    active).
        java.util.UUID activeId = com.melvinia.rift.RiftPlayerRegistry
                .getActiveRiftId(player.getUUID());
        // Iterates over a copy because entries are removed during the loop.
        for (var owed : new java.util.ArrayList<>(accessor.melvinia$getOwedRiftKeys())) {
            // A key for the rift that is still active stays owed and is delivered on a later call.
            if (activeId != null && activeId.equals(owed.riftId())) continue;
            melvinia$giveOrDrop(player, owed.key().copy());
            accessor.melvinia$removeOwedRiftKey(owed.riftId());
            delivered++;
        }

        // The reported count is of stacks and keys, not of individual items.
        if (delivered > 0) {
            player.sendSystemMessage(Component.literal("Your rift rewards have been delivered! (" + delivered + " items)")
                    .withStyle(net.minecraft.ChatFormatting.GREEN));
            MelviNia.LOGGER.info("Delivered {} pending rift rewards to {}",
                    delivered, player.getName().getString());
        }
    }

    private static void melvinia$giveOrDrop(ServerPlayer player, ItemStack stack) {
        // When the stack does not fully fit, add returns false and the remainder left in the stack
        // is dropped at the player's feet.
        if (!player.getInventory().add(stack)) {
            net.minecraft.world.entity.item.ItemEntity drop =
                    new net.minecraft.world.entity.item.ItemEntity(
                            player.level(), player.getX(), player.getY(), player.getZ(), stack);
            // A zero delay lets the player pick the drop up at once.
            drop.setPickUpDelay(0);
            player.level().addFreshEntity(drop);
        }
    }

    /**
     * Sends the rift loot preview, built or taken from the cache in
     * {@link com.melvinia.network.RiftLootPreviewResolver}, to the joining player.
     */
    @SubscribeEvent
    public static void onJoinSendLootPreview(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var server = player.level().getServer();
        if (server == null) return;
        // The payload is cached per server session; the cache is dropped when the server stops.
        var payload = com.melvinia.network.RiftLootPreviewResolver.getOrBuild(server);
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Give new players the Beginner's Codex once.
     */
    @SubscribeEvent
    public static void onJoinStarterGuide(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerDataAccessor data = (PlayerDataAccessor) player;
        // The flag is set before the item is given, so each player gets the guide only once.
        if (!data.melvinia$hasReceivedStarterGuide()) {
            data.melvinia$setReceivedStarterGuide(true);
            // placeItemBackInInventory drops the guide on the ground when the inventory has no
            // room.
            player.getInventory().placeItemBackInInventory(new ItemStack(ModItems.STARTER_GUIDE.get()));
            player.sendSystemMessage(Component.literal("§eWelcome! Check your inventory for a Beginner's Codex."));
        }
    }

    /**
     * Warn each player once per session on join if the class config is stale.
     */
    @SubscribeEvent
    public static void onJoinClassesWarning(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SettingsManager.isClassesOutdatedEnabled()) return;
        if (!ConfigManager.isClassesStale()) return;
        // add returns false for a player already warned. The set is cleared only on server stop,
        // so the warning shows once per server session, not once per login.
        if (!classesWarningSent.add(player.getUUID())) return;
        player.sendSystemMessage(Component.literal(SettingsManager.getClassesOutdatedMessage()));
    }

    /**
     * Send the Dissolution handbook state to the joining player.
     */
    @SubscribeEvent
    public static void onJoinHandbookSync(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerDataAccessor data = (PlayerDataAccessor) player;
        // Argument order must match the HandbookSyncPayload constructor.
        PacketDistributor.sendToPlayer(player, new HandbookSyncPayload(
                data.melvinia$isDissolutionUnlocked(),
                data.melvinia$isClassBrowserUnlocked(),
                data.melvinia$getDissolutionUsesToday(),
                data.melvinia$getDissolutionLastDay()));

        // Send sigil-pattern discovery state.
        PacketDistributor.sendToPlayer(player, SigilDiscoverySyncPayload.forPlayer(player));
    }

    /**
     * Copy persistent player data from the old player entity to the new one,
     * and schedule delivery of any owed rift rewards.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clone fires both on death respawn and on returning from the End, and the copy is
        // unconditional, so this data persists across both.
        Player oldPlayer = event.getOriginal();
        Player newPlayer = event.getEntity();

        // Copy persistent player data
        PlayerDataAccessor oldData = (PlayerDataAccessor) oldPlayer;
        PlayerDataAccessor newData = (PlayerDataAccessor) newPlayer;
        newData.melvinia$setReceivedCauldronGuide(oldData.melvinia$hasReceivedCauldronGuide());
        newData.melvinia$setDissolutionUnlocked(oldData.melvinia$isDissolutionUnlocked());
        newData.melvinia$setClassBrowserUnlocked(oldData.melvinia$isClassBrowserUnlocked());
        newData.melvinia$setDissolutionUsesToday(oldData.melvinia$getDissolutionUsesToday());
        newData.melvinia$setDissolutionLastDay(oldData.melvinia$getDissolutionLastDay());
        newData.melvinia$setReceivedStarterGuide(oldData.melvinia$hasReceivedStarterGuide());

        // Copy rift stats and persistent collections
        newData.melvinia$setRiftHighestCleared(oldData.melvinia$getRiftHighestCleared());
        newData.melvinia$setRiftTotalCompleted(oldData.melvinia$getRiftTotalCompleted());
        newData.melvinia$setRiftTotalFailed(oldData.melvinia$getRiftTotalFailed());
        newData.melvinia$setRiftTotalCancelled(oldData.melvinia$getRiftTotalCancelled());
        newData.melvinia$setRiftTotalBossKills(oldData.melvinia$getRiftTotalBossKills());
        newData.melvinia$setShadeKills(oldData.melvinia$getShadeKills());
        newData.melvinia$setRiftTotalMobsKilled(oldData.melvinia$getRiftTotalMobsKilled());
        newData.melvinia$setRiftTotalDeaths(oldData.melvinia$getRiftTotalDeaths());
        newData.melvinia$copyRiftCollectionsFrom(oldData);

        // Sigil pattern discovery bitmask + hint pool.
        newData.melvinia$setDiscoveredSigilMasks(oldData.melvinia$getDiscoveredSigilMasks());
        newData.melvinia$setSigilHintCharges(oldData.melvinia$getSigilHintCharges());
        newData.melvinia$setSigilHintLastDay(oldData.melvinia$getSigilHintLastDay());

        // Carry any owed rift loot forward into the new entity:
        //  (1) inline ItemStack bucket.
        //  (2) owed rift keys.
        var pending = oldData.melvinia$getPendingRiftLoot();
        // Copied into a new list so the old and new entities do not share one mutable bucket.
        if (!pending.isEmpty()) {
            newData.melvinia$setPendingRiftLoot(new java.util.ArrayList<>(pending));
        }
        newData.melvinia$setOwedRiftKeys(oldData.melvinia$getOwedRiftKeys());

        // Deliver the carried-over rewards on a deferred server task.
        net.minecraft.server.MinecraftServer server = newPlayer.level().getServer();
        // Delivery needs a ServerPlayer and a server to queue the task on.
        if (server != null && newPlayer instanceof ServerPlayer newServerPlayer) {
            // pending is the old entity's bucket, which holds the same items just carried over.
            if (!pending.isEmpty() || !newData.melvinia$getOwedRiftKeys().isEmpty()) {
                // Double-deferred so delivery runs after the clone and respawn handling has
                // finished and the new entity is alive, which deliverOwedRiftRewards requires.
                server.execute(() -> server.execute(() -> deliverOwedRiftRewards(newServerPlayer)));
            }
        }
    }

    /**
     * Prevent breaking the Rift Altar during an active rift; the Bonus Chest
     * and the rift beam can never be broken.
     */
    @SubscribeEvent
    public static void onBlockBreak(BreakBlockEvent event) {
        var state = event.getState();
        // The altar may only be broken while no rift is running at it.
        if (state.is(ModBlocks.RIFT_ALTAR.get())) {
            var be = event.getLevel().getBlockEntity(event.getPos());
            if (be instanceof com.melvinia.block.entity.RiftAltarBlockEntity altar && altar.isRiftActive()) {
                // Cancelling the event keeps the block in place.
                event.setCanceled(true);
            }
        }
        // The bonus chest is unbreakable at all times, regardless of rift state.
        if (state.is(ModBlocks.RIFT_BONUS_CHEST.get())) {
            event.setCanceled(true);
        }
        // Any break attempt on the beam cancels.
        if (state.is(ModBlocks.RIFT_BEAM.get())) {
            event.setCanceled(true);
        }
    }

    // -----------------------------------------------------------------
    // Rift-specific Post-damage handlers.
    //
    // Each hook returns early when it doesn't apply to the hit.
    // -----------------------------------------------------------------

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.NORMAL)
    public static void onAfterDamageBossOnHit(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        // Fast exit when no boss on-hit effects are registered.
        if (!RiftBossOnHit.hasAny()) return;
        // Only hits that actually removed health apply effects.
        if (event.getHealthDamage() <= 0f) return;
        net.minecraft.world.entity.Entity attacker = event.getSource().getEntity();
        if (attacker == null) return;
        // Effects are keyed by attacker UUID; null when the attacker has none registered.
        var onHit = RiftBossOnHit.get(attacker.getUUID());
        net.minecraft.world.entity.LivingEntity entity = event.getEntity();

        if (onHit != null) {
            // The flags are ambient false, visible particles true, icon shown true.
            entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    onHit.effect(), onHit.durationTicks(), onHit.amplifier(),
                    false, true, true));
        }
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.NORMAL)
    public static void onAfterDamageBonusChest(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        // Only player hits that removed health from a rift_mob count toward the session.
        if (event.getHealthDamage() <= 0f) return;
        var entity = event.getEntity();
        if (!entity.entityTags().contains("rift_mob")) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        var altar = com.melvinia.rift.RiftPlayerRegistry.getAltar(player.getUUID());
        // A player with no altar registered has no session to credit.
        if (altar == null) return;
        var session = altar.getActiveSession();
        if (session != null) session.onPlayerHitMob();
    }

    /**
     * Track player deaths during rifts.
     */
    @SubscribeEvent
    public static void onPlayerDeathRift(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Track death if they have a rift assigned
        if (com.melvinia.rift.RiftPlayerRegistry.hasActiveRift(player.getUUID())) {
            com.melvinia.data.PlayerRiftData.incrementDeaths(player);
        }
        // Notify the rift session the player participates in.
        com.melvinia.block.entity.RiftAltarBlockEntity altar =
                com.melvinia.rift.RiftPlayerRegistry.findRiftForParticipant(player.getUUID());
        if (altar != null) {
            com.melvinia.rift.RiftSession session = altar.getActiveSession();
            if (session != null) session.onParticipantDeath();
        }
    }

    // -----------------------------------------------------------------
    // Fracture cult tracking.
    //
    // Player hits and kills on entities tagged `fracture_cult` are
    // routed to FractureManager.
    // -----------------------------------------------------------------

    @SubscribeEvent
    public static void onCultMobDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel sw)) return;
        if (!dead.entityTags().contains("fracture_cult")) return;
        // Killer is null for non-player kills, and the death is still forwarded.
        ServerPlayer killer = event.getSource().getEntity() instanceof ServerPlayer sp
                ? sp : null;
        FractureManager.onCultMobDeath(sw, dead, killer);
    }

    @SubscribeEvent
    public static void onCultMobAttacked(
            net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel sw)) return;
        if (!entity.entityTags().contains("fracture_cult")) return;
        // Hits by non-players are ignored.
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            FractureManager.onCultMobAttacked(sw, entity, player);
        }
    }

    @SubscribeEvent
    public static void onShadeDeath(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel sw)) return;
        if (!(event.getEntity() instanceof com.melvinia.entity.ShadeEntity shade)) return;
        ServerPlayer killer = event.getSource().getEntity() instanceof ServerPlayer sp
                ? sp : null;
        FractureManager.onShadeDeath(sw, shade, killer);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Drops fuel values cached from earlier so they are rebuilt for this server.
        com.melvinia.block.entity.ArcaneFurnaceBlockEntity.invalidateFuelCache();
        MelviNia.LOGGER.info("Infused Power loaded {} classes and {} tag mappings",
                com.melvinia.data.ClassManager.INSTANCE.getClassCount(),
                com.melvinia.data.ClassMappingManager.INSTANCE.getMappingCount());
    }

    /**
     * Clear fracture, rift and effect tracker state when the server stops.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Static state outlives a server in the same process, so every tracker is reset here
        // before the next server can start.
        FractureManager.stopServer(event.getServer());
        RiftPlayerRegistry.clearAll();
        RiftSpawnSuppression.clearAll();
        com.melvinia.rift.RiftArenaCache.clearAll();
        com.melvinia.rift.RiftBossOnHit.clearAll();
        com.melvinia.rift.RiftLootCollector.clearAll();
        // Clear effect tracker state
        BleedTracker.clearAll();
        SpellsurgeTracker.clearAll();
        WhirlwindTracker.clearAll();
        BlightTracker.clearAll();
        PlagueTracker.clearAll();
        StatStealTracker.clearAll();
        // Drop cached loot preview so the next server session rolls fresh
        com.melvinia.network.RiftLootPreviewResolver.clearCache();
        // Clear session-only per-player tracking state
        classesWarningSent.clear();
    }
}
