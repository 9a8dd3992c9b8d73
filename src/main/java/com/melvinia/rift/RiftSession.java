package com.melvinia.rift;

import com.melvinia.MelviNia;
import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.component.MobLootData;
import com.melvinia.component.ModComponents;
import com.melvinia.data.PlayerRiftData;
import com.melvinia.item.ModItems;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.util.PlayerGive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * One rift run at an altar. It opens, runs the regular waves, then the boss phase, and ends
 * completed, failed or cancelled. It is driven by tick(), which reports when it has ended.
 */
public class RiftSession {

    public enum RiftState {
        OPENING, WAVE_ACTIVE, BETWEEN_WAVES, BOSS_SPAWNING, BOSS_ACTIVE, COMPLETED, FAILED, CANCELLED
    }

    private final BlockPos altarPos;
    private final ServerLevel world;
    private final UUID ownerPlayerId;
    private final int level;
    private final WavePlan wavePlan;
    private final int regularWaveCount;

    // State machine
    private RiftState state = RiftState.OPENING;
    private int openingTicksElapsed = 0;
    private int currentWaveIndex = 0;
    private int currentMiniwaveIndex = 0;
    private int miniwaveDelayTicks = 0;
    private int betweenWaveDelayTicks = 0;
    private int bossSpawnDelayTicks = 0;
    private boolean mobsSuspended = false;
    private final Map<Integer, List<RiftEquipment.EquipmentEntry>> equipmentPlanSnapshot = new HashMap<>();
    private final List<PendingSpawn> bossExtraMobsSnapshot = new ArrayList<>();

    // Mob tracking: UUIDs of the rift's living mobs. Dead mobs are dropped on the next cleanup pass.
    private final Set<UUID> pendingRestrip = new HashSet<>();
    private final Set<UUID> activeMobUuids = new HashSet<>();
    // A tracked mob that can't be resolved is only pruned after it has been missing for
    // UNRESOLVED_GRACE_TICKS consecutive cleanup passes.
    private final Map<UUID, Integer> unresolvedTicks = new HashMap<>();
    private static final int UNRESOLVED_GRACE_TICKS = 100; // 5s at 20 TPS
    private boolean mobTrackingDirty = false; // set when activeMobUuids changes; cleared by serializer
    private UUID bossUuid = null;
    private UUID mountUuid = null;  // apex boss mount, if any
    // Deferred-spawn queue: filler budget is held here and released as mobs die.
    // spawnFillerReplacements moves one entry into the spawn queue per death.
    private record PendingSpawn(EntityType<?> entityType, int costEach, String variant, String name) {}
    private final ArrayDeque<PendingSpawn> fillerQueue = new ArrayDeque<>();
    // Staged spawn queue for miniwaves, filler releases and boss adds: drained one mob at a time at a ramping rate.
    private final ArrayDeque<PendingSpawn> spawnQueue = new ArrayDeque<>();
    private int spawnQueueTimer = 0;
    private int spawnQueueCurrentInterval = RiftConstants.SPAWN_QUEUE_INTERVAL_TICKS; // starts at 1 mob/sec, decreases toward 7 ticks (~2.9/sec)
    private int deathsThisTick = 0;
    private final Map<Integer, ArrayDeque<RiftEquipment.EquipmentEntry>> equipmentPerWave;
    private int retargetCounter = 0;

    // Timer
    private int timerTicksRemaining;

    // Loot captured from rift mobs, split into pouches among participants when the rift ends.
    private final List<ItemStack> collectedLoot = new ArrayList<>();
    private final Set<UUID> participants = new HashSet<>();
    private final Map<Integer, RiftBossPool.WaveBossEntry> waveBossAssignments;
    private final RiftAmplifier.Amplification waveBossStats;

    // Boss bossBar
    private ServerBossEvent bossBar;

    // Boss bars of the wave bosses, keyed by entity UUID.
    private final Map<UUID, ServerBossEvent> waveBossBars = new HashMap<>();

    // Arena cache, scanned during the opening phase
    private @Nullable RiftArenaCache arenaCache;

    // Bonus chests and beams
    private final RiftBonusChestManager bonusChestManager;
    private final RiftBeamManager beamManager;

    private int totalMobsSpawned = 0;
    private int totalMobsKilled = 0;
    private int wavesCleared = 0;

    // Rift identity (per-instance, used for per-session key assignment)
    private final UUID riftId = UUID.randomUUID();

    // ── Constructor ──

    public RiftSession(ServerLevel world, BlockPos altarPos, UUID ownerPlayerId, int level) {
        this.world = world;
        this.altarPos = altarPos;
        this.ownerPlayerId = ownerPlayerId;
        this.level = level;
        this.timerTicksRemaining = RiftLevelData.getTimerTicks(level);
        // The owner is a participant from the start. Other players join once they enter the
        // forcefield.
        this.participants.add(ownerPlayerId);

        // Generate wave plan; from level 50 on, part of the budget goes to mob equipment
        if (level >= RiftConstants.EQUIPMENT_START_LEVEL) {
            int rawBudget = RiftLevelData.getSpawnBudget(level);
            double eqRatio = ThreadLocalRandom.current().nextDouble(RiftConstants.equipmentBudgetRatioMin(), RiftConstants.equipmentBudgetRatioMax());
            // The cast truncates. For example, a raw budget of 1000 with a ratio of 0.2 gives a
            // cap of 200. Only the amount the roll actually spent is handed to the wave generator.
            int eqBudgetCap = (int) (rawBudget * eqRatio);
            RiftEquipment.EquipmentRoll roll = RiftEquipment.rollEquipment(eqBudgetCap);
            wavePlan = RiftWaveEngine.generate(level, roll.budgetSpent());

            // Hand out each equipment entry to a random regular wave
            equipmentPerWave = new HashMap<>();
            regularWaveCount = wavePlan.waveCount();
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            for (RiftEquipment.EquipmentEntry e : roll.queue()) {
                // Each entry lands on one regular wave in 0..regularWaveCount-1, and several
                // entries may land on the same wave.
                int wave = rng.nextInt(regularWaveCount);
                equipmentPerWave.computeIfAbsent(wave, k -> new ArrayDeque<>()).add(e);
            }
        } else {
            equipmentPerWave = new HashMap<>();
            wavePlan = RiftWaveEngine.generate(level, 0);
            regularWaveCount = wavePlan.waveCount();
        }
        // Snapshot the handed-out plan so a suspend→continue can restore a wave's equipment.
        for (var e : equipmentPerWave.entrySet())
            equipmentPlanSnapshot.put(e.getKey(), new ArrayList<>(e.getValue()));

        // Wave boss assignments — distinct bosses at different scattered waves, stats from the pool
        this.waveBossAssignments = new HashMap<>();
        if (wavePlan.waveBossCount() > 0 && regularWaveCount > 0) {
            List<RiftBossPool.WaveBossEntry> bosses = RiftBossPool.selectWaveBosses(wavePlan.waveBossCount(), level);

            // Collect eligible wave indices for scattering
            List<Integer> eligibleWaves = new ArrayList<>();
            for (int w = 0; w < regularWaveCount; w++) eligibleWaves.add(w);
            Collections.shuffle(eligibleWaves);

            // The shuffled indices are distinct, so no wave gets two bosses. Bosses beyond the
            // number of regular waves are dropped.
            for (int i = 0; i < bosses.size() && i < eligibleWaves.size(); i++) {
                waveBossAssignments.put(eligibleWaves.get(i), bosses.get(i));
            }

            waveBossStats = RiftBossPool.calculateWaveBossStats(wavePlan.waveBossBudget(), wavePlan.waveBossCount());
        } else {
            waveBossStats = RiftAmplifier.Amplification.NONE;
        }

        // Bonus chests and beams
        this.bonusChestManager = new RiftBonusChestManager(world, altarPos, regularWaveCount, level, participants);
        this.beamManager = new RiftBeamManager(world, altarPos, participants);

        // Record an owed key for the owner from the start.
        refreshOwedKey(ownerPlayerId);
    }

    /**
     * The cache is only scanned while the rift is opening.
     */
    public void setArenaCache(RiftArenaCache cache) {
        this.arenaCache = cache;
    }

    public RiftBonusChestManager getBonusChestManager() { return bonusChestManager; }

    public UUID getRiftId() { return riftId; }

    private void refreshOwedKey(UUID playerId) {
        ServerPlayer p = world.getServer().getPlayerList().getPlayer(playerId);
        if (p == null) return;
        ItemStack key = RiftReward.buildKey(level, wavesCleared, regularWaveCount, false,
                bonusChestManager != null ? bonusChestManager.getPlayerLoot(playerId) : null);
        ((PlayerDataAccessor) p).melvinia$putOwedRiftKey(riftId, key);
    }

    public void refreshOwedKeyFor(UUID playerId) { refreshOwedKey(playerId); }

    /**
     * Offline participants are skipped here. Online but dead participants get the final key stored
     * as owed instead of delivered.
     */
    private void finalizeKeys(boolean success) {
        for (UUID uuid : participants) {
            ServerPlayer p = world.getServer().getPlayerList().getPlayer(uuid);
            ItemStack finalKey = RiftReward.buildKey(level, wavesCleared, regularWaveCount, success,
                    bonusChestManager != null ? bonusChestManager.getPlayerLoot(uuid) : null);
            // Delivering the key clears its owed entry, so the same key is never both given and
            // owed.
            if (p != null && p.isAlive()) {
                PlayerGive.giveOrHover(p, finalKey);
                p.sendSystemMessage(Component.literal("You received a " + RiftReward.keyName(level) + "!")
                        .withStyle(RiftReward.keyColor(level)));
                ((PlayerDataAccessor) p).melvinia$removeOwedRiftKey(riftId);
            } else if (p != null) {
                ((PlayerDataAccessor) p).melvinia$putOwedRiftKey(riftId, finalKey);
            }
        }
    }

    /**
     * Hits count toward bonus chests only during an active wave.
     */
    public void onPlayerHitMob() {
        if (state == RiftState.WAVE_ACTIVE) {
            bonusChestManager.onMobDamaged(currentWaveIndex, regularWaveCount);
        }
    }

    // ── Tick ──

    /** Returns false if rift ended (completed/failed/cancelled). */
    public boolean tick() {
        // The opening phase does not consume the timer, so the full time limit starts with the
        // first wave or boss phase.
        if (isEnded()) return false;

        if (state == RiftState.OPENING) {
            tickOpening();
            return true;
        }

        timerTicksRemaining--;
        if (timerTicksRemaining <= 0) {
            fail();
            return false;
        }

        // While suspended there is no cleanup, no spawning and no state handler, so kills aren't
        // counted and wave progress is frozen. Only the timer keeps running toward failure.
        if (mobsSuspended) {
            // Mobs are down (participant death) — only timer, beams, bonus chests and forcefield keep running.
            beamManager.tick();
            bonusChestManager.tick();
            RiftForcefield.tickPlayers(world, altarPos, participants, pullStuckTicks);
            return true;
        }

        // This must run before the state handler. tickWaveActive reads deathsThisTick to release
        // the same number of filler mobs on this tick.
        deathsThisTick = cleanAndEnforceForcefield();
        totalMobsKilled += deathsThisTick;
        tickPendingRestrip();
        RiftForcefield.tickPlayers(world, altarPos, participants, pullStuckTicks);

        // Bonus chests and beams tick during the wave and boss phases
        if (state == RiftState.WAVE_ACTIVE || state == RiftState.BETWEEN_WAVES
                || state == RiftState.BOSS_SPAWNING || state == RiftState.BOSS_ACTIVE) {
            bonusChestManager.tick();
            beamManager.tick();
        }

        // Retarget mobs every 5 seconds
        retargetCounter++;
        if (retargetCounter >= RiftConstants.MOB_RETARGET_INTERVAL) {
            retargetCounter = 0;
            RiftMobSpawner.retargetMobs(world, activeMobUuids, getTargetPlayer(), altarPos);
        }
        // Bosses are checked every tick, unlike regular mobs which are retargeted every 100 ticks.
        retargetBosses();

        // Enderman periodic teleportation
        tickEndermanTeleports();

        // Staged spawning drain + wave boss bar updates
        tickSpawnQueue();
        for (var wbEntry : waveBossBars.entrySet()) {
            if (world.getEntity(wbEntry.getKey()) instanceof LivingEntity wbe) {
                wbEntry.getValue().setProgress(Math.max(0f, wbe.getHealth() / wbe.getMaxHealth()));
            }
        }

        // Periodic player sync for boss bars
        if (retargetCounter == 0) syncBossBarPlayers();

        // State-specific logic
        switch (state) {
            case WAVE_ACTIVE -> tickWaveActive();
            case BETWEEN_WAVES -> tickBetweenWaves();
            case BOSS_SPAWNING -> tickBossSpawning();
            case BOSS_ACTIVE -> tickBossActive();
            default -> { return false; }
        }

        // A state handler may have completed or failed the rift during this tick.
        return !isEnded();
    }

    // ── State handlers ──

    private void tickOpening() {
        openingTicksElapsed++;
        RiftParticles.tickOpening(world, altarPos, openingTicksElapsed, level);

        if (arenaCache != null) arenaCache.tickScan(world);

        // 10s opening delay before first wave/boss
        if (openingTicksElapsed >= RiftConstants.OPENING_DURATION_TICKS) {
            if (regularWaveCount > 0) {
                startWave(0);
            } else {
                startBossPhase();
            }
        }
    }

    private void tickWaveActive() {
        WavePlan.Wave wave = wavePlan.waves().get(currentWaveIndex);

        if (currentMiniwaveIndex < wave.miniwaves().size()) {
            // An empty field with nothing queued skips the remaining delay to the next miniwave.
            if (activeMobUuids.isEmpty() && spawnQueue.isEmpty()) {
                miniwaveDelayTicks = 0;
            }
            if (miniwaveDelayTicks > 0) {
                miniwaveDelayTicks--;
            } else {
                spawnMiniwave(wave, currentMiniwaveIndex);
                currentMiniwaveIndex++;
                if (currentMiniwaveIndex < wave.miniwaves().size()) {
                    miniwaveDelayTicks = wave.miniwaves().get(currentMiniwaveIndex).delayTicks();
                }
            }
        }

        // Release filler replacements for this tick's deaths
        if (deathsThisTick > 0) {
            spawnFillerReplacements();
        }

        // Wave cleared when: all mobs dead AND filler queue drained AND staged spawn queue drained
        if (activeMobUuids.isEmpty() && spawnQueue.isEmpty() && fillerQueue.isEmpty()
                && currentMiniwaveIndex >= wave.miniwaves().size()) {
            onWaveCleared();
        }
    }

    private void tickBetweenWaves() {
        betweenWaveDelayTicks--;
        if (betweenWaveDelayTicks <= 0) {
            // onWaveCleared has already advanced currentWaveIndex, so this starts the next wave.
            // Past the last wave, startWave hands over to the boss phase.
            startWave(currentWaveIndex);
        }
    }

    private void tickBossSpawning() {
        bossSpawnDelayTicks--;
        if (bossSpawnDelayTicks <= 0) {
            spawnBossEncounter();
            // spawnBossEncounter may have called fail(). Setting BOSS_ACTIVE unconditionally would
            // overwrite FAILED.
            if (!isEnded()) state = RiftState.BOSS_ACTIVE;
        }
    }

    private void tickBossActive() {
        if (bossBar != null && bossUuid != null && world.getEntity(bossUuid) instanceof LivingEntity boss) {
            bossBar.setProgress(Math.max(0, boss.getHealth() / boss.getMaxHealth()));
        }

        // Boss phase ends when: boss dead AND no active adds AND spawn queue drained
        if (bossUuid == null && activeMobUuids.isEmpty() && spawnQueue.isEmpty()) {
            complete();
        }
    }

    // ── Staged spawn drain ──

    private void tickSpawnQueue() {
        // An empty queue resets the ramp, so every new burst of spawns starts again at 1 mob/sec.
        if (spawnQueue.isEmpty()) {
            spawnQueueTimer = 0;
            spawnQueueCurrentInterval = RiftConstants.SPAWN_QUEUE_INTERVAL_TICKS;
            return;
        }

        spawnQueueTimer++;
        if (spawnQueueTimer < spawnQueueCurrentInterval) return;
        spawnQueueTimer = 0;

        // Survivor gate: during a wave, each polled mob is diverted to the filler queue with a
        // chance of 1.5% per tracked mob; the first one that isn't diverted spawns this tick.
        PendingSpawn next = null;
        while (!spawnQueue.isEmpty()) {
            next = spawnQueue.poll();
            if (state != RiftState.WAVE_ACTIVE || activeMobUuids.isEmpty()) break;
            // Each polled mob is diverted with a chance of 0.015 per tracked mob. With 20 mobs
            // alive that is 0.3. From 67 mobs on the chance reaches 1.0, so every queued mob moves
            // to the filler queue and nothing spawns until deaths release them again.
            double engagementHeat = RiftConstants.SPAWN_PRESSURE_CHANCE_PER_MOB * activeMobUuids.size();
            if (!(ThreadLocalRandom.current().nextDouble() < engagementHeat)) break;
            fillerQueue.add(next);
            next = null;
        }
        // When every polled mob was diverted, the timer has already been reset but the interval is
        // not shortened, so the ramp only advances on ticks that actually reach the spawn path.
        if (next == null) return;

        // ── single-mob spawn path ──
        List<RiftMobPool.MobSelection> selections = java.util.List.of(
                new RiftMobPool.MobSelection(next.entityType(), 1, next.costEach(), next.variant(), next.name()));

        // Maps the interval range 20..7 onto 0..1. For example, interval 20 gives 0, interval 14
        // gives 6/13 ≈ 0.46, and interval 7 gives 1.
        float rampProgress = (RiftConstants.SPAWN_QUEUE_INTERVAL_TICKS - spawnQueueCurrentInterval) / 13f;
        ServerPlayer targetPlayer = getTargetPlayer();
        RiftMobSpawner.SpawnResult sr = RiftMobSpawner.spawnMobs(world, altarPos, selections, level,
                wavePlan.amplification(), targetPlayer, rampProgress);
        activeMobUuids.addAll(sr.spawnedUuids());
        if (!sr.spawnedUuids().isEmpty()) mobTrackingDirty = true;
        totalMobsSpawned += sr.spawnedUuids().size();
        for (UUID uuid : sr.spawnedUuids()) RiftLootCollector.register(uuid, collectedLoot);
        pendingRestrip.addAll(sr.spawnedUuids());

        if (next.entityType() == EntityTypes.ENDERMAN) {
            for (UUID uuid : sr.spawnedUuids()) {
                // The first teleport comes after 200..399 ticks (10–20 s).
                endermanTeleportTimers.put(uuid, 200 + ThreadLocalRandom.current().nextInt(200));
            }
        }

        // Equipment: only hand to the first mob in this drip — next drip tick handles the next one
        ArrayDeque<RiftEquipment.EquipmentEntry> waveEquip = equipmentPerWave.get(currentWaveIndex);
        if (waveEquip != null && !waveEquip.isEmpty() && !sr.spawnedUuids().isEmpty()
                && RiftEquipment.canEquip(next.entityType())
                && world.getEntity(sr.spawnedUuids().getFirst()) instanceof LivingEntity le) {
            RiftEquipment.equipNext(le, waveEquip);
        }

        // The interval shrinks by one tick per drip and stops at 7. Twenty ticks gives 1 mob/sec,
        // and 7 ticks gives about 2.9/sec. It returns to 20 only when the queue runs dry.
        spawnQueueCurrentInterval = Math.max(RiftConstants.SPAWN_QUEUE_MIN_INTERVAL_TICKS, spawnQueueCurrentInterval - RiftConstants.SPAWN_QUEUE_ACCEL_TICKS);
    }

    // ── Wave/phase transitions ──

    private void startWave(int waveIndex) {
        // An index past the last regular wave is how both the normal flow and a continue reach the
        // boss phase.
        if (waveIndex >= regularWaveCount) {
            startBossPhase();
            return;
        }

        currentWaveIndex = waveIndex;
        currentMiniwaveIndex = 0;
        miniwaveDelayTicks = 0;
        state = RiftState.WAVE_ACTIVE;
        WavePlan.Wave wave = wavePlan.waves().get(waveIndex);

        // Populate the filler queue with mobs from the per-wave filler remainder.
        // Nothing spawns yet — mobs are released one per death.
        fillerQueue.clear();
        boolean isNight = isNight();
        // A budget below the cheapest mob yields no filler for this wave.
        if (wave.fillerBudget() >= RiftMobPool.minCost()) {
            List<RiftMobPool.MobSelection> fillerMobs = RiftMobPool.selectMobs(wave.fillerBudget(), isNight, level);
            for (RiftMobPool.MobSelection sel : fillerMobs) {
                for (int i = 0; i < sel.count(); i++) {
                    fillerQueue.add(new PendingSpawn(sel.entityType(), sel.costEach(), sel.variant(), sel.name()));
                }
            }
        }

        sendMessage(ChatFormatting.YELLOW, "Wave %d/%d", waveIndex + 1, regularWaveCount);
        RiftParticles.spawnWaveStartBurst(world, altarPos, level);
        world.playSound(null, altarPos, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.4f, 0.8f);

        // Queue the first miniwave right away
        if (!wave.miniwaves().isEmpty()) {
            spawnMiniwave(wave, 0);
            // Miniwave 0 is queued here, so tickWaveActive picks up from index 1 after that
            // miniwave's delay.
            currentMiniwaveIndex = 1;
            if (currentMiniwaveIndex < wave.miniwaves().size()) {
                miniwaveDelayTicks = wave.miniwaves().get(currentMiniwaveIndex).delayTicks();
            }
        }

        // Spawn mid-wave boss if assigned to this wave. Spawn immediately (not queued) so it
        // is in activeMobUuids before the wave clears — this blocks onWaveCleared until it dies.
        RiftBossPool.WaveBossEntry bossEntry = waveBossAssignments.get(waveIndex);
        if (bossEntry != null) {
            ServerPlayer target = getTargetPlayer();
            UUID bossId = RiftMobSpawner.spawnWaveBoss(world, altarPos, bossEntry.entityType(),
                    level, bossEntry.name(), waveBossStats, wavePlan.amplification(), target);
            if (bossId != null) {
                activeMobUuids.add(bossId);
                mobTrackingDirty = true;
                totalMobsSpawned++;
                RiftLootCollector.register(bossId, collectedLoot);

                // Boss bar for the wave boss
                ServerBossEvent waveBossBar = new ServerBossEvent(
                        Mth.createInsecureUUID(world.getRandom()),
                        Component.literal(bossEntry.name()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                        BossEvent.BossBarColor.YELLOW,
                        BossEvent.BossBarOverlay.PROGRESS);
                waveBossBar.setProgress(1.0f);
                // Seed only players within 27 blocks of the altar.
                for (ServerPlayer p : world.players()) {
                    double bdx = p.getX() - (altarPos.getX() + 0.5);
                    double bdz = p.getZ() - (altarPos.getZ() + 0.5);
                    // 729 is 27², which is wider than the 22-block forcefield. Players outside
                    // this radius still receive the bar later through syncBossBarPlayers.
                    if (bdx * bdx + bdz * bdz <= 729.0) waveBossBar.addPlayer(p);
                }
                waveBossBars.put(bossId, waveBossBar);

                sendMessage(ChatFormatting.GOLD, "Wave Boss: %s", bossEntry.name());
            }
        }
    }

    private void onWaveCleared() {
        wavesCleared++;
        // The index advances before keys are refreshed, and wavesCleared already includes this
        // wave.
        currentWaveIndex++;
        // Refresh every participant's owed key with the new cleared-wave count.
        for (UUID participantId : participants) refreshOwedKey(participantId);
        if (currentWaveIndex < regularWaveCount) {
            state = RiftState.BETWEEN_WAVES;
            betweenWaveDelayTicks = RiftLevelData.getBetweenWaveDelay(level);
            sendMessage(ChatFormatting.GREEN, "Wave cleared!");
        } else {
            startBossPhase();
        }
    }

    private void startBossPhase() {
        // Refund unspent equipment budget as extra boss-phase mobs
        int totalRefundBudget = 0;
        // All remaining equipment across all waves is refunded and cleared. The boss phase
        // therefore never hands out equipment, and a continue during the boss phase does not
        // restore it.
        for (ArrayDeque<RiftEquipment.EquipmentEntry> q : equipmentPerWave.values()) {
            totalRefundBudget += RiftEquipment.computeRefund(q);
            q.clear();
        }
        bossExtraMobsSnapshot.clear();
        if (totalRefundBudget >= RiftMobPool.minCost()) {
            List<RiftMobPool.MobSelection> refundMobs = RiftMobPool.selectMobs(totalRefundBudget, isNight(), level);
            for (RiftMobPool.MobSelection sel : refundMobs)
                for (int i = 0; i < sel.count(); i++) {
                    PendingSpawn ps = new PendingSpawn(sel.entityType(), sel.costEach(), sel.variant(), sel.name());
                    spawnQueue.add(ps);
                    // Kept so that continueRift can re-queue the same refund mobs after a suspend.
                    bossExtraMobsSnapshot.add(ps);
                }
        }
        state = RiftState.BOSS_SPAWNING;
        // 60 ticks is 3 s.
        bossSpawnDelayTicks = RiftConstants.BOSS_SPAWN_DELAY_TICKS; // 3s dramatic pause
        sendMessage(ChatFormatting.RED, "Boss incoming!");
    }

    // ── Spawning ──

    private void spawnMiniwave(WavePlan.Wave wave, int miniwaveIndex) {
        if (miniwaveIndex >= wave.miniwaves().size()) return;
        WavePlan.Miniwave mw = wave.miniwaves().get(miniwaveIndex);
        int cost = mw.budget();
        // A miniwave with no budget queues nothing.
        if (cost <= 0) return;

        boolean isNight = isNight();
        List<RiftMobPool.MobSelection> selections = RiftMobPool.selectMobs(cost, isNight, level);

        // Emit one PendingSpawn per count; tickSpawnQueue drains them.
        for (RiftMobPool.MobSelection sel : selections) {
            for (int i = 0; i < sel.count(); i++) {
                spawnQueue.add(new PendingSpawn(sel.entityType(), sel.costEach(), sel.variant(), sel.name()));
            }
        }
    }

    private void spawnBossEncounter() {
        ServerPlayer target = getTargetPlayer();
        RiftBossPool.FinalBossDef boss = RiftBossPool.getFinalBoss(level);
        RiftMobSpawner.BossSpawnResult result = RiftMobSpawner.spawnBoss(world, altarPos, boss, level, target);
        if (!result.success()) {
            // The boss never entered the world: end as failed instead of running an empty boss encounter.
            MelviNia.LOGGER.error("Rift at {} (level {}): the boss could not be spawned; the rift fails", altarPos, level);
            sendMessage(ChatFormatting.RED, "Boss failed to spawn! Rift cancelled.");
            fail();
            return;
        }

        // Mark the attempt only once the boss is in the world.
        for (UUID uuid : participants) {
            ServerPlayer p = world.getServer().getPlayerList().getPlayer(uuid);
            if (p != null) PlayerRiftData.markAttempted(p, level);
        }
        bossUuid = result.riderUuid();
        // The boss is tracked like any mob, so it gets the same grace period and the same loot
        // registration.
        activeMobUuids.add(bossUuid);
        mobTrackingDirty = true;
        totalMobsSpawned++;
        RiftLootCollector.register(bossUuid, collectedLoot);
        if (result.mountUuid() != null) {
            mountUuid = result.mountUuid();
            activeMobUuids.add(mountUuid);
            mobTrackingDirty = true;
            totalMobsSpawned++;
            RiftLootCollector.register(mountUuid, collectedLoot);
        }

        sendMessage(ChatFormatting.RED, "Boss: %s", boss.name);

        // Boss bossBar — seed only players within 27 blocks of the altar
        bossBar = new ServerBossEvent(
                Mth.createInsecureUUID(world.getRandom()),
                Component.literal(boss.name).withStyle(boss.nameColor(), ChatFormatting.BOLD),
                boss.barColor(),
                BossEvent.BossBarOverlay.PROGRESS);
        bossBar.setProgress(1.0f);
        for (ServerPlayer p : world.players()) {
            double dx = p.getX() - (altarPos.getX() + 0.5);
            double dz = p.getZ() - (altarPos.getZ() + 0.5);
            // The same 27-block (729 = 27²) seeding as the wave boss bars.
            if (dx * dx + dz * dz <= 729.0) bossBar.addPlayer(p);
        }

        // Queue the boss's adds; tickSpawnQueue drains them at its ramping pace.
        if (wavePlan.addsBudget() >= RiftMobPool.minCost()) {
            List<RiftMobPool.MobSelection> adds = RiftMobPool.selectMobs(wavePlan.addsBudget(), isNight(), level);
            for (RiftMobPool.MobSelection sel : adds) {
                for (int i = 0; i < sel.count(); i++) {
                    spawnQueue.add(new PendingSpawn(sel.entityType(), sel.costEach(), sel.variant(), sel.name()));
                }
            }
        }
    }

    private void spawnFillerReplacements() {
        // Releases one filler mob per death this tick, up to the number still queued. Released
        // mobs go through the spawn queue and its survivor gate.
        for (int i = 0; i < deathsThisTick && !fillerQueue.isEmpty(); i++) {
            PendingSpawn mob = fillerQueue.poll();
            spawnQueue.add(mob);
        }
    }

    // ── Enforcement: forcefield, participants, mob cleanup (every tick) ──

    // Returns the number of tracked mobs removed in this pass.
    private int cleanAndEnforceForcefield() {
        int aliveBefore = activeMobUuids.size();
        double centerX = altarPos.getX() + 0.5;
        double centerZ = altarPos.getZ() + 0.5;
        double safeRadius = RiftConstants.FORCEFIELD_RADIUS;
        double safeRadiusSq = safeRadius * safeRadius;

        // Clean dead/unloaded regular mobs
        activeMobUuids.removeIf(uuid -> {
            Entity e = world.getEntity(uuid);
            if (e == null) {
                int missing = unresolvedTicks.merge(uuid, 1, Integer::sum);
                // The cleanup runs once per unsuspended tick, so 100 passes means about 5 s. The
                // counter resets as soon as the entity resolves again.
                if (missing < UNRESOLVED_GRACE_TICKS) return false; // keep counting toward quarantine
                unresolvedTicks.remove(uuid);
                RiftLootCollector.unregister(uuid); // quarantine: no item transfers for an unaccounted mob
                return true;
            }
            unresolvedTicks.remove(uuid);
            if (!e.isAlive()) { RiftLootCollector.unregister(uuid); return true; }
            // Forcefield: pull mobs past the edge back 3 blocks inside it, keeping their direction from the altar
            double dx = e.getX() - centerX;
            double dz = e.getZ() - centerZ;
            double distSq = dx * dx + dz * dz;
            if (distSq > safeRadiusSq) {
                double dist = Math.sqrt(distSq);
                double scale = (safeRadius - 3.0) / dist;
                // Example: a mob 30 blocks out gets scale (22 - 3) / 30 ≈ 0.63, which lands it 19
                // blocks from the altar on the same bearing. The Y coordinate is kept.
                e.snapTo(centerX + dx * scale, e.getY(), centerZ + dz * scale, e.getYRot(), e.getXRot());
            }
            return false;
        });

        // Absorb newly-joined players within the forcefield into the participants set so
        // qualifying kills and loot transfers work for anyone on the rift platform, not
        // just the original starters.
        for (ServerPlayer p : world.getPlayers(player -> {
            double dx = player.getX() - centerX;
            double dz = player.getZ() - centerZ;
            return dx * dx + dz * dz <= safeRadiusSq;
        })) {
            // add returns true only the first time, so each player gets one owed key on joining.
            // Participants are never removed.
            if (participants.add(p.getUUID())) {
                mobTrackingDirty = true;
                refreshOwedKey(p.getUUID()); // an absorbed player also gets an owed key
            }
        }

        // Clean boss/mount. Entity null -> gone only once it is no longer tracked.
        if (bossUuid != null) {
            Entity bossEntity = world.getEntity(bossUuid);
            // A null entity alone does not end the boss. It stays alive until the removeIf above
            // has pruned its UUID after UNRESOLVED_GRACE_TICKS, so an unloaded boss is not dropped
            // on the first miss. That removeIf has to run first for this to work.
            boolean bossGone = bossEntity == null ? !activeMobUuids.contains(bossUuid) : !bossEntity.isAlive();
            if (bossGone) {
                unresolvedTicks.remove(bossUuid);
                RiftBossOnHit.unregister(bossUuid); // prune mid-attack tracking state for this boss attempt
                bossUuid = null;
                if (bossBar != null) { cleanupBar(bossBar); bossBar = null; }

                // Mount follows the apex boss — despawn it immediately and evict from tracking
                if (mountUuid != null) {
                    Entity mount = world.getEntity(mountUuid);
                    if (mount != null && mount.isAlive()) {
                        mount.removeTag("rift_mob");
                        mount.discard();
                    }
                    RiftLootCollector.unregister(mountUuid);
                    // Removing it here makes the mount count toward this pass's kills.
                    activeMobUuids.remove(mountUuid);
                    mountUuid = null;
                }
            }
        }

        // Clean up the mount if it is gone on its own
        if (mountUuid != null) {
            Entity mountEntity = world.getEntity(mountUuid);
            boolean mountGone = mountEntity == null ? !activeMobUuids.contains(mountUuid) : !mountEntity.isAlive();
            if (mountGone) {
                RiftLootCollector.unregister(mountUuid);
                activeMobUuids.remove(mountUuid);
                mountUuid = null;
            }
        }

        // Wave boss cleanup — drop the bars of wave bosses that are missing or dead.
        if (!waveBossBars.isEmpty()) {
            waveBossBars.entrySet().removeIf(entry -> {
                Entity e = world.getEntity(entry.getKey());
                if (e == null || !e.isAlive()) { cleanupBar(entry.getValue()); return true; }
                return false;
            });
        }

        // Counts every UUID removed from activeMobUuids in this pass: dead mobs, mobs pruned after
        // the grace period, and a mount evicted alongside its boss. All of these count as kills
        // and as filler releases.
        int diedThisPass = aliveBefore - activeMobUuids.size();
        if (diedThisPass > 0) mobTrackingDirty = true;
        return diedThisPass;
    }

    // ── Lifecycle ──

    private void complete() {
        state = RiftState.COMPLETED;
        // Completion credits every regular wave for the key, even if it was reached with none
        // cleared.
        wavesCleared = regularWaveCount;
        // Loot is split before despawnRemainingMobs unregisters the remaining mobs from the loot
        // collector.
        distributeMobLootPouches();
        despawnRemainingMobs();
        // Grant all remaining pending bonus chests on completion.
        bonusChestManager.autoGrantPendingChests();
        bonusChestManager.cleanup();
        beamManager.cleanup();
        RiftWeather.endRiftWeather(world);

        // The opening phase is excluded because the timer doesn't run then. For example, a
        // 12000-tick limit with 4000 ticks left records 8000 ticks.
        int elapsedTicks = RiftLevelData.getTimerTicks(level) - timerTicksRemaining;
        for (UUID uuid : participants) {
            ServerPlayer p = world.getServer().getPlayerList().getPlayer(uuid);
            if (p != null) {
                PlayerRiftData.recordClear(p, level);
                PlayerRiftData.incrementCompleted(p);
                PlayerRiftData.incrementBossKills(p);
                PlayerRiftData.markCleared(p, level);
                PlayerRiftData.incrementLevelCompletionCount(p, level);
                PlayerRiftData.addMobsKilled(p, totalMobsKilled);
                PlayerRiftData.recordTime(p, level, elapsedTicks);
                grantClearAdvancements(p, level);
            }
        }
        world.playSound(null, altarPos, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.HOSTILE, 1.5f, 1.0f);
        finalizeKeys(true);
        sendMessage(ChatFormatting.GOLD, "Rift Level %d cleared!", level);
    }

    private void fail() {
        state = RiftState.FAILED;
        distributeMobLootPouches();
        despawnRemainingMobs();
        bonusChestManager.cleanup();
        beamManager.cleanup();
        RiftWeather.endRiftWeather(world);
        world.playSound(null, altarPos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 0.5f);
        for (UUID uuid : participants) {
            ServerPlayer p = world.getServer().getPlayerList().getPlayer(uuid);
            if (p != null) {
                PlayerRiftData.incrementFailed(p);
                PlayerRiftData.addMobsKilled(p, totalMobsKilled);
            }
        }
        finalizeKeys(false);
        sendMessage(ChatFormatting.RED, "Rift failed! Time expired.");
    }

    public void cancel() {
        state = RiftState.CANCELLED;
        distributeMobLootPouches();
        despawnRemainingMobs();
        bonusChestManager.cleanup();
        beamManager.cleanup();
        RiftWeather.endRiftWeather(world);
        world.playSound(null, altarPos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 0.5f);
        for (UUID uuid : participants) {
            ServerPlayer p = world.getServer().getPlayerList().getPlayer(uuid);
            if (p != null) {
                PlayerRiftData.addMobsKilled(p, totalMobsKilled);
            }
        }
        ServerPlayer owner = world.getServer().getPlayerList().getPlayer(ownerPlayerId);
        // Only the owner is charged with the cancel.
        if (owner != null) PlayerRiftData.incrementCancelled(owner);
        finalizeKeys(false);
        sendMessage(ChatFormatting.GRAY, "Rift cancelled.");
    }

    private void despawnRemainingMobs() {
        if (bossUuid != null) RiftBossOnHit.unregister(bossUuid);
        if (bossBar != null) { cleanupBar(bossBar); bossBar = null; }
        for (var e : waveBossBars.values()) cleanupBar(e);
        waveBossBars.clear();

        RiftLootCollector.unregisterAll(activeMobUuids);
        RiftMobSpawner.despawnAll(world, activeMobUuids);
        activeMobUuids.clear();
        fillerQueue.clear();
        spawnQueue.clear();
        endermanTeleportTimers.clear();
        pullStuckTicks.clear();
        bossUuid = null;
        mountUuid = null;
    }

    public boolean isSuspended() { return mobsSuspended; }

    // Suspend as soon as no living participant remains in range of the altar.
    public void onParticipantDeath() {
        // Suspends only when no living participant is within 22 blocks in this level. During the
        // opening phase there is nothing to suspend.
        if (mobsSuspended || isEnded() || state == RiftState.OPENING) return;
        if (getTargetPlayer() == null) suspendRift();
    }

    private void suspendRift() {
        if (mobsSuspended || isEnded()) return;
        // Absorb effect before the mobs are despawned
        playAbsorbAnimation();
        // Despawn everything — the current wave (or boss phase) restarts on continue
        if (bossUuid != null) RiftBossOnHit.unregister(bossUuid);
        if (bossBar != null) { cleanupBar(bossBar); bossBar = null; }
        for (var e : waveBossBars.values()) cleanupBar(e);
        waveBossBars.clear();
        RiftLootCollector.unregisterAll(activeMobUuids);
        RiftMobSpawner.despawnAll(world, activeMobUuids);
        activeMobUuids.clear();
        fillerQueue.clear();
        spawnQueue.clear();
        endermanTeleportTimers.clear();
        pendingRestrip.clear();
        bossUuid = null;
        mountUuid = null;
        mobTrackingDirty = true;
        mobsSuspended = true;
        world.playSound(null, altarPos, SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 0.8f, 0.6f);
        MutableComponent msg = Component.literal(
                String.format("The rift holds... return to the altar to continue. (%d, %d, %d)",
                        altarPos.getX(), altarPos.getY(), altarPos.getZ()))
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        for (UUID uuid : participants) {
            ServerPlayer p = world.getServer().getPlayerList().getPlayer(uuid);
            if (p != null) p.sendSystemMessage(msg);
        }
    }

    public void continueRift() {
        if (!mobsSuspended || isEnded()) return;
        mobsSuspended = false;
        // In the boss phase the boss and its adds are respawned through spawnBossEncounter. Only
        // the refund mobs come from the snapshot.
        if (isBossPhase()) {
            // Re-spawn the boss and its adds in a fresh BOSS_SPAWNING staging
            spawnQueue.clear();
            spawnQueue.addAll(bossExtraMobsSnapshot); // refund mobs captured when the boss phase started
            state = RiftState.BOSS_SPAWNING;
            bossSpawnDelayTicks = RiftConstants.BOSS_SPAWN_DELAY_TICKS;
            sendMessage(ChatFormatting.RED, "Boss incoming!");
        } else {
            // The equipment plan must be restored before startWave, because startWave immediately
            // queues the first miniwave that draws from it.
            restoreWaveEquipment(currentWaveIndex);
            startWave(currentWaveIndex);
        }
        world.playSound(null, altarPos, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.5f, 1.0f);
    }

    // The wave restarts: reset this wave's equipment queue to its original plan.
    private void restoreWaveEquipment(int waveIndex) {
        List<RiftEquipment.EquipmentEntry> plan = equipmentPlanSnapshot.get(waveIndex);
        ArrayDeque<RiftEquipment.EquipmentEntry> queue = equipmentPerWave.get(waveIndex);
        if (plan == null) {
            if (queue != null) queue.clear();
            return;
        }
        if (queue == null) {
            queue = new ArrayDeque<>();
            equipmentPerWave.put(waveIndex, queue);
        } else {
            queue.clear();
        }
        queue.addAll(plan); // full return: a fresh copy of the original plan (simple restore-from-scratch)
    }

    private void playAbsorbAnimation() {
        // Portal swirl rising off each living mob
        for (UUID uuid : activeMobUuids) {
            Entity e = world.getEntity(uuid);
            if (e == null || !e.isAlive()) continue;
            double midY = e.getY() + e.getBbHeight() * 0.5;
            world.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    e.getX(), midY, e.getZ(),
                    10, 0.2, 0.35, 0.2, 0.15);
        }
    }

    // Collects all tracked loot, merges it into stacks and deals the stacks round-robin
    // across online participants as Mob Loot Pouches. Recipients who aren't alive
    // get the pouch via the pending-loot channel.
    private void distributeMobLootPouches() {
        if (collectedLoot.isEmpty() || participants.isEmpty()) return;

        List<ItemStack> merged = RiftLootCollector.mergeLoot(collectedLoot);
        // Shuffling randomises who gets which stack. For example, 7 stacks dealt across 3
        // recipients gives counts of 3, 2 and 2.
        Collections.shuffle(merged);

        List<UUID> recipients = new ArrayList<>();
        // Offline participants get no share. Online but dead ones still get one, delivered as
        // pending loot.
        for (UUID uuid : participants) {
            if (world.getServer().getPlayerList().getPlayer(uuid) != null) recipients.add(uuid);
        }
        if (recipients.isEmpty()) return;
        Map<UUID, List<ItemStack>> allocations = new HashMap<>();
        for (UUID r : recipients) allocations.put(r, new ArrayList<>());

        int rr = 0;
        for (ItemStack stack : merged) {
            UUID recipient = recipients.get(rr % recipients.size());
            allocations.get(recipient).add(stack);
            rr++;
        }

        for (UUID recipient : recipients) {
            var items = allocations.get(recipient);
            if (items.isEmpty()) continue;
            // 27 stacks per pouch
            for (int i = 0; i < items.size(); i += RiftConstants.POUCH_STACK_LIMIT) {
                int end = Math.min(i + RiftConstants.POUCH_STACK_LIMIT, items.size());
                var slice = items.subList(i, end);
                ItemStack pouch = new ItemStack(ModItems.MOB_LOOT_POUCH);
                // The slice is copied because subList is a view over items.
                pouch.set(ModComponents.MOB_LOOT, new MobLootData(new ArrayList<>(slice)));
                deliverItem(recipient, pouch, "You received a Mob Loot Pouch! (" + slice.size() + " stacks)");
            }
        }
    }

    private void deliverItem(UUID recipientId, ItemStack item, String messagePrefix) {
        ServerPlayer p = world.getServer().getPlayerList().getPlayer(recipientId);
        if (p != null && p.isAlive()) {
            PlayerGive.giveOrHover(p, item);
            if (messagePrefix != null) {
                p.sendSystemMessage(Component.literal(messagePrefix).withStyle(ChatFormatting.YELLOW));
            }
        } else if (p != null) {
            ((PlayerDataAccessor) p).melvinia$addPendingRiftLoot(item);
        }
    }

    // ── Queries ──

    public boolean isEnded() {
        return state == RiftState.COMPLETED || state == RiftState.FAILED || state == RiftState.CANCELLED;
    }

    public RiftState getState() { return state; }
    public int getCurrentWaveIndex() { return currentWaveIndex; }
    public int getTotalWaves() { return regularWaveCount; }
    public int getTimerTicksRemaining() { return timerTicksRemaining; }
    public int getAliveMobCount() { return activeMobUuids.size(); }
    public boolean isBossAlive() { return bossUuid != null; }
    public boolean isBossPhase() { return state == RiftState.BOSS_SPAWNING || state == RiftState.BOSS_ACTIVE; }
    public int getLevel() { return level; }
    public Set<UUID> getActiveMobUuids() { return Collections.unmodifiableSet(activeMobUuids); }
    public Set<UUID> getParticipants() { return Collections.unmodifiableSet(participants); }
    public boolean isMobTrackingDirty() { return mobTrackingDirty; }
    public void clearMobTrackingDirty() { mobTrackingDirty = false; }

    private void cleanupBar(ServerBossEvent bar) {
        // Adding every online participant before removeAllPlayers makes the removal reach all of
        // them, including anyone who never had this bar.
        for (UUID uuid : participants) {
            ServerPlayer p = world.getServer().getPlayerList().getPlayer(uuid);
            if (p != null) bar.addPlayer(p);
        }
        bar.removeAllPlayers();
        bar.setVisible(false);
    }

    /**
     * Adds every online participant regardless of distance, so players who joined after a bar was
     * created also see it.
     */
    private void syncBossBarPlayers() {
        for (UUID uuid : participants) {
            ServerPlayer p = world.getServer().getPlayerList().getPlayer(uuid);
            if (p == null) continue;
            if (bossBar != null) bossBar.addPlayer(p);
            for (var waveBossBar : waveBossBars.values()) waveBossBar.addPlayer(p);
        }
    }

    // Keeps the final boss and every wave boss on the nearest participant in range: a new
    // target is assigned only when the current one is null/dead; with nobody in range the
    // target is cleared.
    private void retargetBosses() {
        ServerPlayer target = getTargetPlayer();
        if (bossUuid != null && world.getEntity(bossUuid) instanceof Mob boss && boss.isAlive()) {
            if (target != null) {
                var cur = boss.getTarget();
                if (cur == null || !cur.isAlive()) boss.setTarget(target);
            } else {
                boss.setTarget(null);
            }
        }
        for (var uuid : waveBossBars.keySet()) {
            if (world.getEntity(uuid) instanceof Mob m && m.isAlive()) {
                if (target != null) {
                    var cur = m.getTarget();
                    if (cur == null || !cur.isAlive()) m.setTarget(target);
                } else {
                    m.setTarget(null);
                }
            }
        }
    }

    // ── Deferred modifier restrip ──

    private void tickPendingRestrip() {
        if (pendingRestrip.isEmpty()) return;
        // Restrip runs before tickSpawnQueue in tick(), so mobs spawned on a tick are stripped on
        // the following tick. UUIDs that don't resolve are dropped without a retry.
        for (UUID uuid : pendingRestrip) {
            if (world.getEntity(uuid) instanceof LivingEntity le) {
                RiftMobSpawner.stripForeignModifiers(le);
            }
        }
        pendingRestrip.clear();
    }

    // ── Enderman teleportation ──

    private static final int ENDERMAN_TP_INTERVAL = 300; // 15s base
    private static final int ENDERMAN_TP_JITTER = 100;   // up to 5s extra
    private final Map<UUID, Integer> endermanTeleportTimers = new HashMap<>();
    private final Map<UUID, Integer> pullStuckTicks = new HashMap<>();

    private void tickEndermanTeleports() {
        if (endermanTeleportTimers.isEmpty()) return;
        ServerPlayer target = getTargetPlayer();
        endermanTeleportTimers.entrySet().removeIf(e -> {
            UUID uuid = e.getKey();
            Entity entity = world.getEntity(uuid);
            // Dead or unresolvable endermen are dropped from the schedule.
            if (entity == null || !entity.isAlive()) return true;

            int remaining = e.getValue() - 1;
            if (remaining <= 0) {
                // Teleport to random position within 2 blocks of altar
                double tx = altarPos.getX() + 0.5 + (ThreadLocalRandom.current().nextDouble() - 0.5) * 4;
                double tz = altarPos.getZ() + 0.5 + (ThreadLocalRandom.current().nextDouble() - 0.5) * 4;
                double ty = altarPos.getY() + 1;
                entity.snapTo(tx, ty, tz, entity.getYRot(), entity.getXRot());

                // Retarget after teleport
                if (target != null && entity instanceof Mob mob) {
                    mob.setTarget(target);
                }

                // Next interval with up to 5s of jitter
                e.setValue(ENDERMAN_TP_INTERVAL + ThreadLocalRandom.current().nextInt(ENDERMAN_TP_JITTER));
            } else {
                e.setValue(remaining);
            }
            return false;
        });
    }

    /**
     * This is the nearest living participant within 22 blocks of the altar in this level, or null
     * if there is none.
     */
    private ServerPlayer getTargetPlayer() {
        ServerPlayer best = null;
        double bestDistSq = Double.MAX_VALUE;
        double cx = altarPos.getX() + 0.5;
        double cz = altarPos.getZ() + 0.5;
        // This is 22², the same radius as the forcefield. Participants outside it, dead, or in
        // another level are never targeted.
        double maxDistSq = 484.0; // 22 blocks
        for (UUID uuid : participants) {
            ServerPlayer p = world.getServer().getPlayerList().getPlayer(uuid);
            if (p == null || !p.isAlive() || p.level() != world) continue;
            double dx = p.getX() - cx;
            double dz = p.getZ() - cz;
            double distSq = dx * dx + dz * dz;
            // The strictly-less test keeps the first participant found when two are at equal
            // distance. The method returns null when nobody qualifies.
            if (distSq <= maxDistSq && distSq < bestDistSq) { bestDistSq = distSq; best = p; }
        }
        return best;
    }

    private boolean isNight() {
        // Day time in the range 13000..22999 of the 24000-tick cycle counts as night.
        long time = world.getOverworldClockTime() % 24000;
        return time >= 13000 && time < 23000;
    }

    // ── Helpers ──

    private void sendMessage(ChatFormatting color, String format, Object... args) {
        // shown on the action bar, not in chat
        MutableComponent msg = Component.literal(String.format(format, args)).withStyle(color);
        for (UUID uuid : participants) {
            ServerPlayer p = world.getServer().getPlayerList().getPlayer(uuid);
            if (p != null) p.sendOverlayMessage(msg);
        }
    }

    // "First Clear" is granted on any clear; the rift_clear_N milestones are granted for
    // every N up to the cleared level.
    private static final int[] CLEAR_MILESTONES =
            {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 64, 70, 75, 80, 85, 90, 95, 100,
             105, 110, 115, 120, 121, 125, 130, 135, 140, 145, 150, 155, 160, 165, 170, 175, 178};

    private static void grantClearAdvancements(ServerPlayer player, int clearedLevel) {
        AdvancementHelper.grant(player, "rift_first_clear", "rift_first_clear");
        for (int m : CLEAR_MILESTONES) {
            // The break relies on CLEAR_MILESTONES being sorted ascending.
            if (m > clearedLevel) break;
            AdvancementHelper.grant(player, "rift_clear_" + m, "rift_clear_" + m);
        }
    }
}
