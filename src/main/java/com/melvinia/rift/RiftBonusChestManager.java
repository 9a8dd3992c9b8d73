package com.melvinia.rift;

import com.melvinia.MelviNia;
import com.melvinia.block.ModBlocks;
import com.melvinia.block.RiftBonusChestBlock;
import com.melvinia.block.entity.RiftAltarBlockEntity;
import com.melvinia.data.DataTable;
import com.melvinia.item.ModItems;
import com.melvinia.util.WeightedPick;
import com.melvinia.value.TuningTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Manages ambush chests that spawn when participating players damage rift mobs.
 */
public final class RiftBonusChestManager {

	// Maps each spawned chest position (per level) to the altar that owns it,
	// so a chest interaction can be routed to the right session's manager.
	private static final Map<ZoneKey, BlockPos> CHEST_TO_ALTAR =
			new ConcurrentHashMap<>();

	/**
	 * This clears registrations for every session and level at once, not just one altar's.
	 */
	public static void clearAll() { CHEST_TO_ALTAR.clear(); }

	// Handles a right-click on the chest at `chestPos`. Resolves the altar via
	// CHEST_TO_ALTAR, then forwards to the active session's chest manager.
	public static void onChestInteracted(net.minecraft.world.level.Level level,
			BlockPos chestPos, net.minecraft.server.level.ServerPlayer player) {
		// Clicks on chests not registered in the map are ignored.
		BlockPos altarPos = CHEST_TO_ALTAR.get(ZoneKey.of(level, chestPos));
		if (altarPos == null) return;
		// The pattern match also rejects a missing block entity, for example when the altar is
		// gone.
		if (!(level.getBlockEntity(altarPos) instanceof RiftAltarBlockEntity altar)) return;
		RiftSession session = altar.getActiveSession();
		if (session == null) return;
		RiftBonusChestManager mgr = session.getBonusChestManager();
		if (mgr != null) mgr.collectChest(chestPos, player);
	}

	public enum ChestVariant {
		PALE_GOLD (0.35, ParticleTypes.END_ROD,         ParticleTypes.SOUL_FIRE_FLAME,     1.0, 1.0, 1.0),
		FROSTFIRE (0.25, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.SNOWFLAKE,           1.0, 1.0, 1.0),
		CRIMSON   (0.20, ParticleTypes.FLAME,           ParticleTypes.SMALL_FLAME,         2.0, 1.0, 1.0),
		VOID      (0.12, ParticleTypes.PORTAL,          ParticleTypes.REVERSE_PORTAL,      1.0, 2.0, 1.0),
		RADIANT   (0.08, ParticleTypes.END_ROD,         ParticleTypes.FIREWORK,            1.0, 1.0, 2.0);

		// Mutable live copies (tunable via data files). The base* fields hold
		// the authored defaults so resetTuning() can restore them. Particles stay final.
		public double spawnWeight;
		public final ParticleOptions primaryParticle;
		public final ParticleOptions secondaryParticle;
		public double jackpotMultiplier;
		public double shardMultiplier;
		public double bookMultiplier;
		private final double baseSpawnWeight, baseJackpot, baseShard, baseBook;

		/** Resets every variant's mutable multipliers to their authored defaults. */
		public static void resetTuning() {
			for (ChestVariant v : values()) {
				v.spawnWeight = v.baseSpawnWeight;
				v.jackpotMultiplier = v.baseJackpot;
				v.shardMultiplier = v.baseShard;
				v.bookMultiplier = v.baseBook;
			}
		}

		ChestVariant(double spawnWeight,
				ParticleOptions primary, ParticleOptions secondary,
				double jackpotMult, double shardMult, double bookMult) {
			this.spawnWeight = spawnWeight;
			this.primaryParticle = primary;
			this.secondaryParticle = secondary;
			this.jackpotMultiplier = jackpotMult;
			this.shardMultiplier = shardMult;
			this.bookMultiplier = bookMult;
			this.baseSpawnWeight = spawnWeight;
			this.baseJackpot = jackpotMult;
			this.baseShard = shardMult;
			this.baseBook = bookMult;
		}

		public static ChestVariant rollVariant(ThreadLocalRandom rng) {
			return WeightedPick.pick(java.util.List.of(values()), v -> v.spawnWeight, rng);
		}
	}

	/** Raw variant file text, as last published. */
	public static java.util.Map<String, String> snapshotVariantsRaw() {
		return rawVariants;
	}

	// ── Data-driven tuning (resource pack) ───────────────────────────────────

	/** Raw sync strings from the last publish. */
	private static volatile java.util.Map<String, String> rawVariants =
			java.util.Map.of();

	/** Loads bonus-chest variant rows. */
	public static void loadVariants(net.minecraft.server.packs.resources.ResourceManager resources) {
		publishVariants(java.util.Map.of(
				"chest_variants.json", RiftData.readFile(resources, "chest_variants")));
	}

	/** Applies variant rows from a sync map. */
	public static void applyVariantsSynced(java.util.Map<String, String> map) {
		publishVariants(map);
	}

	/**
	 * Decodes and publishes the bonus-chest variant tuning. The mutable
	 * {@link ChestVariant} fields are written directly. On blank/invalid text
	 * every variant reverts to its authored defaults.
	 */
	private static void publishVariants(java.util.Map<String, String> map) {
		// Missing "chest_variants.json" decodes from an empty string, which takes the defaults
		// branch.
		DataTable.decodeFile("rift/chest_variants.json",
				map.getOrDefault("chest_variants.json", ""),
				RiftCodecs::decodeVariants, "rift/chest_variants")
				.ifPresentOrElse(
						rows -> {
							// Reset every variant to its authored defaults first, then apply
							// the decoded rows, so a variant absent from the file snaps back
							// to default rather than keeping a stale value.
							ChestVariant.resetTuning();
							rows.forEach(RiftCodecs.VariantTuning::apply);
						},
						// No usable file → authored defaults.
						ChestVariant::resetTuning);
		// The raw map is stored after the tuning is applied, whether or not the decode succeeded.
		// snapshotVariantsRaw returns exactly the last map given.
		rawVariants = java.util.Map.copyOf(map);
	}

	// --- Pending chests (charge-up phase) ---
	private static class PendingChest {
		int ticksRemaining;
		final ChestVariant variant;
		boolean cuePlayed;
		PendingChest(int ticksRemaining, ChestVariant variant) {
			this.ticksRemaining = ticksRemaining;
			this.variant = variant;
			this.cuePlayed = false;
		}
	}

	// --- Active chest tracking ---
	private static class ActiveChest {
		final BlockPos pos;
		int ticksRemaining;
		final ItemStack loot;
		final ChestVariant variant;
		final Set<UUID> collectedBy = new HashSet<>();
		boolean warningPlayed;

		ActiveChest(BlockPos pos, int ticksRemaining, ItemStack loot, ChestVariant variant) {
			this.pos = pos.immutable();
			this.ticksRemaining = ticksRemaining;
			this.loot = loot;
			this.variant = variant;
			this.warningPlayed = false;
		}
	}

	// --- Visual item tracking (Display Entities flying upward) ---
	private static class VisualItem {
		final UUID entityUuid;
		int ticksRemaining;
		final double targetY;
		boolean stopped;

		VisualItem(UUID entityUuid, int ticksRemaining, double targetY) {
			this.entityUuid = entityUuid;
			this.ticksRemaining = ticksRemaining;
			this.targetY = targetY;
			this.stopped = false;
		}
	}

	// --- State ---
	private final ServerLevel world;
	private final BlockPos altarPos;
	private final int level;
	private final int chestBudget;
	private int chestsSpawned = 0;
	private float hitAccumulator = 0f;
	private final List<PendingChest> pendingChests = new ArrayList<>();
	private final List<ActiveChest> activeChests = new ArrayList<>();
	private final List<VisualItem> visualItems = new ArrayList<>();
	private final Set<UUID> participants;
	private final Map<UUID, List<ItemStack>> playerChestLoot = new HashMap<>();
	private static final int ESSENCE_RATIO = 9;

	public RiftBonusChestManager(ServerLevel world, BlockPos altarPos, int originalBudget,
			int level, Set<UUID> participants) {
		this.world = world;
		this.altarPos = altarPos.immutable();
		this.level = level;
		this.participants = participants;
		// A non-positive budget spawns no chests at all.
		if (originalBudget <= 0) {
			this.chestBudget = 0;
		} else {
			// Budget variance around half the original budget, plus a random bonus
			ThreadLocalRandom rng = ThreadLocalRandom.current();
			int base = Math.max(1, originalBudget / 2);
			float variance = RiftConstants.bonusChestBudgetVariance();
			float factor = 1f - variance + rng.nextFloat() * 2f * variance;
			// Worked example with originalBudget 10 and variance 0.2: base is 5, the factor lies
			// in [0.8, 1.2), the rounded part is 4 to 6, and the bonus is nextInt(4), so 0 to 3.
			// That gives a budget of 4 to 9. The budget is always at least 1 once originalBudget
			// is positive.
			this.chestBudget = Math.max(1, Math.round(base * factor)) + rng.nextInt(Math.max(1, originalBudget / 3) + 1);
		}
	}

	// One roll per mob hit; failed rolls grow a pity accumulator. The budget caps total spawns.

	public void onMobDamaged(int totalMobsKilled, int totalOriginalMobs) {
		// With no original mobs, no roll is made and the pity does not grow.
		if (totalOriginalMobs <= 0) return;

		int pending = pendingChests.size();
		// Chests still charging up count against the budget, so a burst of hits can never queue
		// more chests than the budget allows. A zero budget makes every call return here.
		if (chestsSpawned + pending >= chestBudget) return;

		float chance = RiftConstants.bonusChestBaseChance() + hitAccumulator;
		ThreadLocalRandom rng = ThreadLocalRandom.current();

		if (rng.nextFloat() < chance) {
			// Roll weighted variant
			ChestVariant variant = ChestVariant.rollVariant(rng);
			// The charge-up lasts 20 to 200 ticks inclusive, which is 1 to 10 seconds.
			int timer = rng.nextInt(RiftConstants.BONUS_CHEST_DELAY_MIN_TICKS, RiftConstants.BONUS_CHEST_DELAY_MAX_TICKS + 1);
			pendingChests.add(new PendingChest(timer, variant));
			hitAccumulator = 0f;
		} else {
			// The pity grows faster the longer it runs. Each miss adds increment × (1 +
			// accumulator × curveFactor), and any success resets it to zero. With increment 0.01
			// and curve factor 1, the first miss gives 0.01 and the second gives 0.01 + 0.0101 =
			// 0.0201.
			hitAccumulator += RiftConstants.bonusChestChanceIncrement()
					* (1f + hitAccumulator * RiftConstants.bonusChestPityCurveFactor());
		}
	}

	public void tick() {
		tickPendingChests();
		tickActiveChests();
		tickVisualItems();
		tickChestNotifications();
	}

	// Pending chests — charge-up audio cue at -1 sec
	private void tickPendingChests() {
		var it = pendingChests.iterator();
		while (it.hasNext()) {
			PendingChest pending = it.next();
			// The counter drops before both checks. A 20-tick timer therefore plays its cue on the
			// first tick and spawns 19 ticks later.
			pending.ticksRemaining--;

			// Charge-up audio: play bell sound once within the last second before spawn
			if (!pending.cuePlayed && pending.ticksRemaining <= RiftConstants.BONUS_CHEST_CUE_TICKS_BEFORE_SPAWN) {
				pending.cuePlayed = true;
				world.playSound(null, altarPos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.2f, 1.5f);
			}

			if (pending.ticksRemaining <= 0) {
				it.remove();
				spawnChest(pending.variant);
			}
		}
	}

	private void tickActiveChests() {
		var it = activeChests.iterator();
		while (it.hasNext()) {
			ActiveChest chest = it.next();
			chest.ticksRemaining--;

			// Variant ambient particles — low-intensity signature glow every 3 ticks while >5s remains
			if (chest.ticksRemaining % 3 == 0 && chest.ticksRemaining > RiftConstants.BONUS_CHEST_WARNING_TICKS) {
				spawnAmbientParticles(chest.pos, chest.variant);
			}

			// The fade warning and phasing particles run only while some participant has not
			// collected. Once everyone has, the chest goes quiet for its final ticks.
			if (!chest.collectedBy.containsAll(participants) && chest.ticksRemaining <= RiftConstants.BONUS_CHEST_WARNING_TICKS && chest.ticksRemaining > 0) {
				if (!chest.warningPlayed) {
					chest.warningPlayed = true;
					world.playSound(null, chest.pos, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
						SoundSource.BLOCKS, 0.8f, 1.5f);
				}
				// Worked values: at 100 ticks left progress is 0.0, and at 1 tick left it is 0.99.
				float progress = 1f - chest.ticksRemaining / 100f;
				spawnPhasingParticles(chest.pos, progress);
			}

			if (chest.ticksRemaining <= 0) {
				// despawnChest only adds to visualItems, never to activeChests, so this iterator
				// stays valid before it.remove().
				despawnChest(chest);
				it.remove();
			}
		}
	}

	// Visual items — Display Entities rising at a steady rate until they reach their target height

	private void tickVisualItems() {
		var it = visualItems.iterator();
		while (it.hasNext()) {
			VisualItem vi = it.next();
			vi.ticksRemaining--;

			// If the entity is gone or not loaded, the entry just counts down and is dropped when
			// its time runs out.
			var entity = world.getEntity(vi.entityUuid);
			if (entity != null && !vi.stopped) {
				double currentY = entity.getY();
				// From the spawn height of Y+0.5 to the target of Y+1.4 is 0.9 blocks, which takes
				// 15 ticks.
				double newY = currentY + 0.06; // ~1.2 blocks/sec ascent speed
				if (newY >= vi.targetY) {
					newY = vi.targetY;
					vi.stopped = true;
				}
				entity.setPos(entity.getX(), newY, entity.getZ());
			}

			// Removal depends only on the timer, so an item that has not yet reached its target
			// still vanishes on time.
			if (vi.ticksRemaining <= 0) {
				var e = world.getEntity(vi.entityUuid);
				if (e != null) e.discard();
				it.remove();
			}
		}
	}

	// No per-tick notifications; collection feedback is sent as an overlay message
	private void tickChestNotifications() {
	}

	public int getUncollectedCount(UUID playerUUID) {
		int count = 0;
		for (ActiveChest c : activeChests) {
			if (!c.collectedBy.contains(playerUUID)) count++;
		}
		return count;
	}

	public boolean hasAnyFading(UUID playerUUID) {
		for (ActiveChest c : activeChests) {
			if (!c.collectedBy.contains(playerUUID) && c.ticksRemaining <= RiftConstants.BONUS_CHEST_WARNING_TICKS) {
				return true;
			}
		}
		return false;
	}

	// Spawning — places ONE chest, preferring a position from the arena cache

	private void spawnChest(ChestVariant variant) {
		BlockPos chosen = null;

		// Try the arena cache for a safe position
		RiftArenaCache cache = RiftArenaCache.getCache(world, altarPos);
		if (cache != null && cache.isReady()) {
			Vec3 safe = cache.findSpawnPosition(
				net.minecraft.world.entity.EntityTypes.ITEM, 1.0f);
			if (safe != null) {
				chosen = BlockPos.containing(safe);
			}
		}

		// Fallback: legacy ring search around the altar
		if (chosen == null) {
			chosen = findChestPositionLegacy();
		}

		// Raise the chest by a random 0-4 blocks
		chosen = chosen.above(world.getRandom().nextInt(5));

		// Verify the candidate spot is actually air (prevent replacing solid blocks).
		// If occupied, scan the surrounding 5×5×5 area for air; give up if none.
		if (!world.getBlockState(chosen).isAir()) {
			BlockPos alternative = null;
			// The scan starts at the lower corner, so a replacement spot can sit up to 2 blocks
			// below the chosen one. betweenClosed reuses one mutable position, hence immutable()
			// when keeping it.
			for (BlockPos p : BlockPos.betweenClosed(chosen.offset(-2, -2, -2), chosen.offset(2, 2, 2))) {
				if (world.getBlockState(p).isAir()) {
					alternative = p.immutable();
					break;
				}
			}
			if (alternative == null) {
				MelviNia.LOGGER.warn(
						"Bonus chest not spawned: no air block near {}", chosen);
				return;
			}
			chosen = alternative;
		}

		// Place the chest block
		world.setBlockAndUpdate(chosen, ModBlocks.RIFT_BONUS_CHEST.defaultBlockState());

		// Generate loot
		ItemStack loot = generateChestLoot(level, variant);

		// Variable lifetime: random 10-25 seconds (200-500 ticks)
		int lifetime = ThreadLocalRandom.current().nextInt(RiftConstants.BONUS_CHEST_LIFETIME_MIN_TICKS, RiftConstants.BONUS_CHEST_LIFETIME_MAX_TICKS + 1);

		// FROSTFIRE gets +10 seconds
		if (variant == ChestVariant.FROSTFIRE) {
			// FROSTFIRE lifetimes therefore range from 400 to 700 ticks.
			lifetime += RiftConstants.BONUS_CHEST_FROSTFIRE_BONUS_TICKS;
		}

		ActiveChest ac = new ActiveChest(chosen, lifetime, loot, variant);

		activeChests.add(ac);

		// Register the chest so interactions can find this altar.
		CHEST_TO_ALTAR.put(ZoneKey.of(world, chosen), altarPos);

		chestsSpawned++;

		// Particles — variant-specific signature burst
		double cx = chosen.getX() + 0.5;
		double cy = chosen.getY() + 0.5;
		double cz = chosen.getZ() + 0.5;
		world.sendParticles(variant.primaryParticle, cx, cy, cz, 15, 0.3, 0.3, 0.3, 0.05);
		world.sendParticles(variant.secondaryParticle, cx, cy, cz, 10, 0.2, 0.2, 0.2, 0.02);

		// Sound
		world.playSound(null, chosen, SoundEvents.TRIAL_SPAWNER_OPEN_SHUTTER,
			SoundSource.BLOCKS, 1.5f, 1.2f);

		MelviNia.LOGGER.debug("Bonus chest [{}] spawned at {} for rift L{} ({}/{}, {}t)",
			variant.name(), chosen, level, chestsSpawned, chestBudget, lifetime);
	}

	// Collection — triggered via onChestInteracted
	private void collectChest(BlockPos clickedPos, ServerPlayer player) {
		ActiveChest chest = findActiveChest(clickedPos);
		if (chest == null) return;
		// A second click by the same player is ignored. It does not re-copy loot or restart the
		// visual.
		if (chest.collectedBy.contains(player.getUUID())) return;
		// Non-participants are rejected before being recorded. This means they never count toward
		// "all collected".
		if (!participants.contains(player.getUUID())) return;

		// This is read before the add below, so only the first collector flips the block to OPEN.
		boolean firstCollector = chest.collectedBy.isEmpty();
		chest.collectedBy.add(player.getUUID());
		// Every collector gets a copy of the same rolled stack. Each player receives identical
		// loot from one chest.
		playerChestLoot.computeIfAbsent(player.getUUID(), k -> new ArrayList<>())
			.add(chest.loot.copy());
		// The chest pick changed this player's loot; refresh the cached owed
		// total in the active session.
		if (world.getBlockEntity(altarPos) instanceof com.melvinia.block.entity.RiftAltarBlockEntity altar
				&& altar.getActiveSession() != null) {
			// The refresh runs after the loot is added, so the session sees the new stack.
			altar.getActiveSession().refreshOwedKeyFor(player.getUUID());
		}

		// Open chest (first collector triggers visual)
		if (firstCollector) {
			world.setBlock(clickedPos, world.getBlockState(clickedPos)
				.setValue(RiftBonusChestBlock.OPEN, true), 3);
		}

		// ── Interaction sounds (layered) ─────────
		// CHEST_OPEN — the loot-receiving sound
		// VAULT_OPEN_SHUTTER — mechanical accent
		world.playSound(null, clickedPos, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 1.0f, 1.0f);
		world.playSound(null, clickedPos, SoundEvents.VAULT_OPEN_SHUTTER, SoundSource.BLOCKS, 0.7f, 1.2f);

		// "Magical item released" visual — Display Entity that floats up and vanishes
		double cx = clickedPos.getX() + 0.5;
		double cy = clickedPos.getY() + 0.5;
		double cz = clickedPos.getZ() + 0.5;
		double flyTarget = clickedPos.getY() + 1.4;

		var displayEntity = new net.minecraft.world.entity.Display.ItemDisplay(
			net.minecraft.world.entity.EntityTypes.ITEM_DISPLAY, world);
		displayEntity.setPos(cx, cy, cz);
		displayEntity.getSlot(0).set(chest.loot.copy());

		// Set clean transformation once at spawn — larger scale for visibility
		var initTransform = new com.mojang.math.Transformation(
			new org.joml.Vector3f(0, 0, 0), new org.joml.Quaternionf(),
			new org.joml.Vector3f(1.5f, 1.5f, 1.5f), new org.joml.Quaternionf());
		displayEntity.setTransformation(initTransform);
		displayEntity.setBillboardConstraints(
			net.minecraft.world.entity.Display.BillboardConstraints.CENTER);
		displayEntity.addTag("rift_visual");
		world.addFreshEntity(displayEntity);

		// Schedule the upward flight; removed after 60 ticks
		visualItems.add(new VisualItem(displayEntity.getUUID(), RiftConstants.BONUS_CHEST_VISUAL_ITEM_TICKS, flyTarget));

		// Upward particle stream — minimal effect as the item flies away
		world.sendParticles(ParticleTypes.END_ROD, cx, cy + 0.5, cz,
			5, 0.25, 0.3, 0.25, 0.04);
		world.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, cx, cy + 0.8, cz,
			6, 0.2, 0.3, 0.2, 0.08);

		// ── Overlay notification with the loot name ─────────────────
		String prefix = "+";
		int count = chest.loot.getCount();
		player.sendOverlayMessage(
			Component.literal(prefix + (count > 1 ? count + " " : ""))
				.withStyle(ChatFormatting.GREEN)
				.append(chest.loot.getHoverName().copy())
		);

		// All collected — fast despawn timer
		if (chest.collectedBy.containsAll(participants)) {
			// Math.min only shortens the timer. A chest already under 20 ticks keeps its remaining
			// time.
			chest.ticksRemaining = Math.min(chest.ticksRemaining, 20);
		}
	}

	@Nullable
	private ActiveChest findActiveChest(BlockPos pos) {
		BlockPos normalized = pos.immutable();
		for (ActiveChest c : activeChests) {
			if (c.pos.equals(normalized)) return c;
		}
		return null;
	}

	// Despawn — handles collected vs expired chests separately
	private void despawnChest(ActiveChest chest) {
		// 1. Remove the block (with guard)
		if (world.getBlockState(chest.pos).is(ModBlocks.RIFT_BONUS_CHEST)) {
			world.removeBlock(chest.pos, false);
		}

		// Unregister the chest position.
		CHEST_TO_ALTAR.remove(ZoneKey.of(world, chest.pos));

		if (chest.collectedBy.isEmpty()) {
			// ── Expired without anyone collecting: show the lost loot briefly ──

			double cx = chest.pos.getX() + 0.5;
			double cy = chest.pos.getY() + 0.5;
			double cz = chest.pos.getZ() + 0.5;

			var displayEntity = new net.minecraft.world.entity.Display.ItemDisplay(
				net.minecraft.world.entity.EntityTypes.ITEM_DISPLAY, world);
			displayEntity.setPos(cx, cy, cz);
			displayEntity.getSlot(0).set(chest.loot.copy());

			var initTransform = new com.mojang.math.Transformation(
				new org.joml.Vector3f(0, 0, 0), new org.joml.Quaternionf(),
				new org.joml.Vector3f(1.5f, 1.5f, 1.5f), new org.joml.Quaternionf());
			displayEntity.setTransformation(initTransform);
			displayEntity.setBillboardConstraints(
				net.minecraft.world.entity.Display.BillboardConstraints.CENTER);
			displayEntity.addTag("rift_visual");
			world.addFreshEntity(displayEntity);

			// Rise toward 1.4 above the chest block, despawn after 1 second (20 ticks)
			double flyTarget = chest.pos.getY() + 1.4;
			// Lost loot shows for 20 ticks rather than the 60 ticks used for a collected chest.
			// The rise takes 15 of them.
			visualItems.add(new VisualItem(displayEntity.getUUID(), 20, flyTarget));

			// Sound — closing shutter + soft glass break for "lost opportunity"
			world.playSound(null, chest.pos, SoundEvents.VAULT_CLOSE_SHUTTER,
				SoundSource.BLOCKS, 1.0f, 0.8f);
			world.playSound(null, chest.pos, SoundEvents.GLASS_BREAK,
				SoundSource.BLOCKS, 0.6f, 1.5f);

			// Particles — magical dissipation
			world.sendParticles(ParticleTypes.ENCHANT, cx, cy + 1.0, cz,
				20, 0.5, 0.5, 0.5, 0.5);
			world.sendParticles(ParticleTypes.SMOKE, cx, cy, cz,
				15, 0.3, 0.3, 0.3, 0.05);
			world.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, cx, cy + 0.5, cz,
				5, 0.2, 0.3, 0.2, 0.02);
		} else {
			// ── Collected: just remove with fire extinguish ──
			world.playSound(null, chest.pos, SoundEvents.GENERIC_EXTINGUISH_FIRE,
				SoundSource.BLOCKS, 0.8f, 1.2f);
		}
	}

	// Particle helpers
	private void spawnAmbientParticles(BlockPos pos, ChestVariant variant) {
		double cx = pos.getX() + 0.5;
		double cy = pos.getY() + 0.7;
		double cz = pos.getZ() + 0.5;
		world.sendParticles(variant.primaryParticle, cx, cy, cz, 4, 0.3, 0.2, 0.3, 0.01);
		world.sendParticles(variant.secondaryParticle, cx, cy, cz, 2, 0.2, 0.15, 0.2, 0.005);
	}

	private void spawnPhasingParticles(BlockPos pos, float progress) {
		double cx = pos.getX() + 0.5;
		double cy = pos.getY() + 0.5;
		double cz = pos.getZ() + 0.5;

		// The portal count grows from 2 at the start of fading to 7 near the end.
		int pCount = 2 + (int)(progress * 6);
		world.sendParticles(ParticleTypes.PORTAL, cx, cy, cz, pCount, 0.4, 0.4, 0.4, 0.3);
		world.sendParticles(ParticleTypes.REVERSE_PORTAL, cx, cy, cz, 1 + (int)(progress * 3), 0.3, 0.3, 0.3, 0.1);

		// The sculk souls appear only in the last 40 ticks of the fade.
		if (progress > 0.6f) {
			int sCount = 2 + (int)(progress * 4);
			world.sendParticles(ParticleTypes.SCULK_SOUL, cx, cy + 0.5, cz, sCount, 0.3, 0.3, 0.3, 0.02);
		}
	}

	// Legacy position finder — fallback when the arena cache gives no position

	private BlockPos findChestPositionLegacy() {
		ThreadLocalRandom rng = ThreadLocalRandom.current();
		for (int attempt = 0; attempt < 10; attempt++) {
			double angle = rng.nextDouble() * Math.PI * 2;
			// The ring radius is 4 to 10 blocks. The int cast truncates toward zero, so the actual
			// offsets can be a block shorter.
			int dist = rng.nextInt(4, 11);
			int x = altarPos.getX() + (int)(Math.cos(angle) * dist);
			int z = altarPos.getZ() + (int)(Math.sin(angle) * dist);

			int groundRange = 5;
			for (int yOff = 0; yOff <= groundRange; yOff++) {
				// Heights are tried nearest first: 0, +1, −1, +2, −2, up to ±5. The first
				// conductor block with air above wins.
				for (int sign : yOff == 0 ? new int[]{0} : new int[]{yOff, -yOff}) {
					BlockPos ground = new BlockPos(x, altarPos.getY() + sign, z);
					if (world.getBlockState(ground).isRedstoneConductor(world, ground)) {
						BlockPos above = ground.above();
						if (world.getBlockState(above).isAir()) {
							return above;
						}
					}
				}
			}
		}
		// This spot is not checked here. spawnChest checks for air afterwards and searches nearby
		// if it is occupied.
		return altarPos.above(2); // Absolute fallback
	}

	// Loot generation — "guarantee + jackpot + shards + books" formula

	/** Essence jackpot chance from the rift tuning table. */
	private static double jackpotRate() {
		return TuningTable.RIFT.get("bonus_chest_jackpot_rate", 0.35);
	}

	/** Weighted enchanted book entry for chest loot. */
	record BookDrop(net.minecraft.resources.ResourceKey<net.minecraft.world.item.enchantment.Enchantment> enchantment,
			int level, double weight) {}

	/**
	 * A level band and the book pool available at and above it. The highest band
	 * at or below the rift level is used.
	 */
	record BookTier(int levelMin, List<BookDrop> books) {}

	// Published as a whole-list {@code List.copyOf} snapshot — read with no lock.
	private static volatile List<BookTier> bookTiers = List.of();

	/** Loads book tiers. */
	public static void loadBookTiers(net.minecraft.server.packs.resources.ResourceManager resources) {
		publishBookTiers(RiftData.readFile(resources, "book_tiers"));
	}

	/**
	 * Decodes and publishes the book-tier tuning, sorted by minimum level. The
	 * decoded tiers replace the current list; on blank/invalid text the current
	 * list is kept.
	 */
	static void publishBookTiers(String rawFileText) {
		// On a failed decode the current list is re-sorted and republished unchanged.
		List<BookTier> list =
				new ArrayList<>(DataTable.decodeFile("rift/book_tiers.json", rawFileText,
						RiftCodecs::decodeBookTiers, "rift/book_tiers")
						.orElse(bookTiers));
		// The sort is what lets getBookDropsForLevel take the last matching band. Decoded order in
		// the file does not matter.
		list.sort(java.util.Comparator.comparingInt(BookTier::levelMin));
		bookTiers = java.util.List.copyOf(list);
	}

	/** Returns the book pool for a rift level — the highest band at or below it. */
	private static List<BookDrop> getBookDropsForLevel(int level) {
		List<BookDrop> result = List.of();
		for (BookTier tier : bookTiers) {
			// This relies on bookTiers being sorted ascending: the last band passed wins. A level
			// below every band gets an empty pool and no book chance.
			if (level >= tier.levelMin()) result = tier.books();
		}
		return result;
	}

	private ItemStack generateChestLoot(int riftLevel, ChestVariant variant) {
		ThreadLocalRandom rng = ThreadLocalRandom.current();

		// ── Determine tier + guaranteed essence ──
		Item greaterTier;
		Item jackpotEssence;
		int gCount, jCount;

		// Guaranteed count per band: L1–8 give gCount = level. Each later band steps up by 1 every
		// 9 levels from its start, so L9 → 1, L63 → 7, L65 → 1 and L121 → 7. From L122 on, the
		// count has no cap and the jackpot is twice the guaranteed count.
		if (riftLevel <= 8) {
			greaterTier = ModItems.LESSER_PURE_ESSENCE;
			gCount = riftLevel;
			jackpotEssence = ModItems.PURE_ESSENCE;
			jCount = 2;
		} else if (riftLevel <= 64) {
			greaterTier = ModItems.PURE_ESSENCE;
			gCount = 1 + (riftLevel - 9) / ESSENCE_RATIO;
			jackpotEssence = ModItems.GREATER_PURE_ESSENCE;
			jCount = 2;
		} else if (riftLevel <= 121) {
			greaterTier = ModItems.GREATER_PURE_ESSENCE;
			gCount = 1 + (riftLevel - 65) / ESSENCE_RATIO;
			jackpotEssence = ModItems.PERFECT_PURE_ESSENCE;
			jCount = 1;
		} else {
			greaterTier = ModItems.PERFECT_PURE_ESSENCE;
			gCount = 1 + (riftLevel - 122) / ESSENCE_RATIO;
			jackpotEssence = ModItems.PERFECT_PURE_ESSENCE;
			jCount = gCount * 2; // 2x guaranteed
		}

		// ── Calculate chances ──
		// ESSENCE JACKPOT: proportional to guaranteed amount (applied with variant multiplier)
		double jackpotChance = jackpotRate() * gCount / ESSENCE_RATIO * variant.jackpotMultiplier;

		// Below L100, VOID's shard multiplier also scales the jackpot chance
		if (variant == ChestVariant.VOID && riftLevel < 100) {
			jackpotChance *= variant.shardMultiplier;
		}

		// SHARD DROPS: tier-dependent scaling
		//   L100-121: Lesser Astral Shards
		//   L122+:    Higher tier shards
		double lesserShardChance = 0; int lesserShardCount = 0;
		double astralShardChance = 0; int astralShardCount = 0;
		double greaterShardChance = 0; int greaterShardCount = 0;
		double perfectShardChance = 0; int perfectShardCount = 0;

		if (riftLevel >= 100 && riftLevel <= 121) {
			// Lesser Astral Shard drop zone
			lesserShardChance = jackpotRate() * gCount / ESSENCE_RATIO * variant.shardMultiplier;
			// Integer division means any gCount below 5 yields 0 here, so max forces at least one
			// shard. At L100, gCount is 4 and the count is 1.
			lesserShardCount = Math.max(1, gCount * 2 / ESSENCE_RATIO);
		} else if (riftLevel >= 122) {
			// Higher tier shard drop zone
			astralShardChance = Math.min(jackpotRate() * gCount / 3.0 * variant.shardMultiplier, jackpotRate());
			astralShardCount = Math.max(1, gCount * 2 / 3);
			greaterShardChance = jackpotRate() * gCount / (double)ESSENCE_RATIO * variant.shardMultiplier;
			greaterShardCount = Math.max(1, gCount * 2 / ESSENCE_RATIO);
			perfectShardChance = jackpotRate() * gCount / 27.0 * variant.shardMultiplier;
			// This stays at one shard until gCount reaches 14.
			perfectShardCount = Math.max(1, gCount * 2 / 27);
		}

		// ENCHANTED BOOK: pool chosen by rift level, summed weights scaled by the variant
		double bookChance = 0;
		List<BookDrop> levelBooks = getBookDropsForLevel(riftLevel);
		if (!levelBooks.isEmpty()) {
			for (BookDrop d : levelBooks) bookChance += d.weight;
			bookChance *= variant.bookMultiplier;
		}

		// Fill the remainder up to 100% with the guaranteed essence (pity band).
		double totalEntryChance = jackpotChance + lesserShardChance + astralShardChance + greaterShardChance
			+ perfectShardChance + bookChance;
		double pityChance = Math.max(0.0, 1.0 - totalEntryChance);
		
		// When the bands sum to 1 or less, the range is exactly 1.0 and the pity band absorbs the
		// rest. When they exceed 1, pity is 0 and every band keeps its relative share.
		double selector = rng.nextDouble() * (pityChance + totalEntryChance); // Normalize in case sum > 1.0
		double cursor = 0;

		// ── Band 0: Pity / guaranteed essence ──
		cursor += pityChance;
		if (selector < cursor) {
			return new ItemStack(greaterTier, gCount);
		}

		// ── Band 1: ESSENCE JACKPOT ──
		cursor += jackpotChance;
		if (selector < cursor) {
			return new ItemStack(jackpotEssence, jCount);
		}

		// ── Band 2: LESSER ASTRAL SHARD (L100-121) ──
		if (lesserShardChance > 0) {
			cursor += lesserShardChance;
			if (selector < cursor) {
				return new ItemStack(ModItems.LESSER_ASTRAL_SHARD, lesserShardCount);
			}
		}

		// ── Band 3: ASTRAL SHARD (L122+) ──
		if (astralShardChance > 0) {
			cursor += astralShardChance;
			if (selector < cursor) {
				return new ItemStack(ModItems.ASTRAL_SHARD, astralShardCount);
			}
		}

		// ── Band 4: GREATER ASTRAL SHARD (L122+) ──
		if (greaterShardChance > 0) {
			cursor += greaterShardChance;
			if (selector < cursor) {
				return new ItemStack(ModItems.GREATER_ASTRAL_SHARD, greaterShardCount);
			}
		}

		// ── Band 5: PERFECT ASTRAL SHARD (L122+) ──
		if (perfectShardChance > 0) {
			cursor += perfectShardChance;
			if (selector < cursor) {
				return new ItemStack(ModItems.PERFECT_ASTRAL_SHARD, perfectShardCount);
			}
		}

		// ── Band 6: ENCHANTED BOOK ──
		if (!levelBooks.isEmpty()) {
			var reg = world.registryAccess()
				.lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
			for (BookDrop drop : levelBooks) {
				// This adds each book's weight × multiplier in the same order as the bookChance
				// sum. The book bands therefore tile exactly the range that bookChance reserved.
				cursor += drop.weight * variant.bookMultiplier;
				if (selector < cursor) {
					var enchHolder = reg.get(drop.enchantment).orElse(null);
					if (enchHolder != null) {
						return EnchantmentHelper.createBook(
							new EnchantmentInstance(enchHolder, drop.level));
					}
					// If the enchantment is not in the registry, this stops scanning. That book's
					// share of the roll then falls through to the guaranteed essence below.
					break;
				}
			}
		}

		// ── Fallback: guaranteed essence if nothing above was picked ──
		return new ItemStack(greaterTier, gCount);
	}

	// Grants loot for chests that were still pending, to every participant

	public void autoGrantPendingChests() {
		// Each pending chest is rolled once, and every participant gets a copy of that one result.
		// These grants do not raise chestsSpawned.
		if (pendingChests.size() <= 0) return;

		for (PendingChest pending : pendingChests) {
			ItemStack loot = generateChestLoot(level, pending.variant);
			for (UUID id : participants) {
				playerChestLoot.computeIfAbsent(id, k -> new ArrayList<>())
					.add(loot.copy());
			}
		}
		pendingChests.clear();
	}

	// Cleanup

	public void cleanup() {
		for (ActiveChest chest : activeChests) {
			// The chest block is removed only if it is still there. A block already replaced is
			// left alone.
			if (world.getBlockState(chest.pos).is(ModBlocks.RIFT_BONUS_CHEST)) {
				world.removeBlock(chest.pos, false);
			}
			// Unregister the chest position.
			CHEST_TO_ALTAR.remove(ZoneKey.of(world, chest.pos));
		}
		activeChests.clear();
		pendingChests.clear();
		// Visuals still in flight are discarded here. playerChestLoot is not cleared, so collected
		// loot stays readable through getPlayerLoot.
		for (VisualItem vi : visualItems) {
			var entity = world.getEntity(vi.entityUuid);
			if (entity != null) entity.discard();
		}
		visualItems.clear();
	}

	public List<ItemStack> getPlayerLoot(UUID playerUUID) {
		// This returns the internal per-player list itself, not a copy. A player with nothing gets
		// an immutable empty list.
		return playerChestLoot.getOrDefault(playerUUID, List.of());
	}
}
