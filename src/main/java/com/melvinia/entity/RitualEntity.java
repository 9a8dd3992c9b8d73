package com.melvinia.entity;

import com.melvinia.MelviNia;
import com.melvinia.block.ChalkDustBlock;
import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.MarkBlockEntity;
import com.melvinia.chalk.ChalkWeb;
import com.melvinia.chalk.RingWiring;
import com.melvinia.chalk.Roster;
import com.melvinia.component.ModComponents;
import com.melvinia.core.ActMachine;
import com.melvinia.core.Birth;
import com.melvinia.core.Kinds;
import com.melvinia.core.Placement;
import com.melvinia.core.Price;
import com.melvinia.network.SummonArrivalPayload;
import com.melvinia.numen.Numen;
import com.melvinia.sigil.SigilForce;
import com.melvinia.state.RitualState;
import com.melvinia.state.RitualStateIo;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.util.Beat;
import com.melvinia.util.NbtBridge;
import com.melvinia.value.Dial;
import com.melvinia.value.DrainMath;
import com.melvinia.value.DrainPool;
import com.melvinia.value.GlyphWrites;
import com.melvinia.value.Intent;
import com.melvinia.value.Parts;
import com.melvinia.value.Reagents;
import com.melvinia.value.RoadPlan;
import com.melvinia.value.RoadWalk;
import com.melvinia.value.SummonCost;
import com.melvinia.value.ValueTables;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A placed ritual: a stack of sigil rings drawn in chalk on the ground. The entity holds the rings, the numen bank, the chalk
 * and the wiring, and runs the summon acts and the drain lanes.
 */
public class RitualEntity extends Entity {

  /** Receives what rites do, when set. */
  public static RiteWatch watch;

  /** The reach of the bottom ring; every ring after it one {@link #RING_STEP} farther out. */
  public static final double BASE_RADIUS = 1.5;
  public static final double RING_STEP = 1.5;
  /** Rings a stack can carry. */
  public static final int MAX_RINGS = 4;
  public static final double MAX_ATTACH_RADIUS = 6.5;
  public static final double REACH_UP = 4.0;

  /** How far from the centre a sigil still attaches here: the reach of the next ring, plus half a block. */
  public double attachRadius() {
    // The ring count is taken as at least 1, one is added for the next ring, and the result is
    // capped at MAX_RINGS. One ring gives ringRadius(2) + 0.5 = 3.5. Four rings give ringRadius(4)
    // + 0.5 = 6.5, which equals MAX_ATTACH_RADIUS.
    return ringRadius(Math.min(Math.max(1, rings.size()) + 1, MAX_RINGS)) + 0.5;
  }

  /** Floor blocks that contain the ritual and reduce its leak. */
  private static final TagKey<Block> CONTAINMENT_BLOCKS = ModBlocks.PURE_CALCITE_TAG;

  private static final EntityDataAccessor<Integer> RINGS =
      SynchedEntityData.defineId(RitualEntity.class, EntityDataSerializers.INT);
  /** The ring count the entity was last sized for; the gap between it and {@link #RINGS} drives a resize. */
  private int dimRings = -1;
  /** How much of the declared price the rings hold, for the client to fill with. */
  private static final EntityDataAccessor<Float> CHARGE =
      SynchedEntityData.defineId(RitualEntity.class, EntityDataSerializers.FLOAT);
  /** Id of the entity the drain is working on; 0 otherwise. */
  private static final EntityDataAccessor<Integer> WORKING =
      SynchedEntityData.defineId(RitualEntity.class, EntityDataSerializers.INT);
  /** The parent circle relative to this one, as the spec {@code "dx dz radius"}, for the bridge beams. Empty when none. */
  private static final EntityDataAccessor<String> BRIDGE =
      SynchedEntityData.defineId(RitualEntity.class, EntityDataSerializers.STRING);
  /** The rings' kinds and cells as a spec string the client rebuilds the art from. */
  private static final EntityDataAccessor<String> ART =
      SynchedEntityData.defineId(RitualEntity.class, EntityDataSerializers.STRING);
  /** Sticks of chalk laid around the ring. */
  private static final EntityDataAccessor<Integer> CHALKED = SynchedEntityData.defineId(RitualEntity.class, EntityDataSerializers.INT);
  /** The colours laid, one per stick, as the spec {@code "c1,c2,...,cN"}, for the client to draw. */
  private static final EntityDataAccessor<String> CHALK_COLORS =
      SynchedEntityData.defineId(RitualEntity.class, EntityDataSerializers.STRING);
  /** The game time of the last act, for the client's effects. */
  private static final EntityDataAccessor<Integer> ACT_AT =
      SynchedEntityData.defineId(RitualEntity.class, EntityDataSerializers.INT);

  // ------- state -------

  /** The sigil rings, bottom first. Persists. */
  final List<ModComponents.RitualSigilData> rings = new ArrayList<>();
  /** Numen held by this circle. Persists. */
  double stored = 0.0;
  /** Numen that left and came in recently, decaying each tick. */
  double recentLeak = 0.0;
  double recentFed = 0.0;
  /** Game time the ring was drawn; {@code Long.MAX_VALUE} before. */
  private long placedTick = Long.MAX_VALUE;
  /** Rings whose refusal was already logged, so each refusal is logged once. */
  private final java.util.Set<Integer> refuseWarned = new java.util.HashSet<>();

  /** The cluster of circles this ritual belongs to. */
  com.melvinia.chalk.Roster cluster() {
    return com.melvinia.chalk.ChalkIndex.clusterFor(this);
  }

  /**
   * The circle this one's numen is held by, as {@code Bank.pool} decides: this one, or the cluster's target while that is live.
   */
  RitualEntity pool() {
    com.melvinia.chalk.Roster r = cluster();
    com.melvinia.chalk.Roster.Member target = r.target();
    RitualEntity designated = target != null && level() instanceof ServerLevel sl
        && sl.getEntity(target.id()) instanceof RitualEntity re && re.isAlive() ? re : null;
    java.util.UUID poolId = com.melvinia.core.Bank.pool(getUUID(), target == null ? null : target.id(),
        r.lawful(), designated != null);
    // Any answer from Bank.pool other than this circle's own UUID resolves to the designated
    // target. That target is null when it is not a live ritual in this level.
    return poolId.equals(getUUID()) ? this : designated;
  }

  /** A circle that is not the holder hands its store up to the holder. */
  private void flowUpward(ServerLevel level) {
    RitualEntity holder = pool();
    if (holder == null || holder == this) return;
    // The amount handed moves from this circle to the holder, so the total between them is
    // unchanged. Both sides are resynced.
    double handed = com.melvinia.core.Bank.flowUp(stored, cluster().lawful(), true, true);
    if (handed <= 0) return;
    holder.stored += handed;
    stored -= handed;
    holder.syncTrackers();
    syncTrackers();
  }

  /** My member row in the cluster (by my UUID), or a stand-alone row when the cluster does not list me. */
  com.melvinia.chalk.Roster.Member myRow() {
    com.melvinia.chalk.Roster.Member mine = cluster().member(getUUID());
    // A stand-alone row has no parent and no marks, and its rank is this circle's ring count.
    return mine != null ? mine
        : new com.melvinia.chalk.Roster.Member(getUUID(), rank(), blockPosition(), null, List.of());
  }

  // ------- live act engine (authoritative server state; see ActMachine) -------

  /** Each ring's standing hold, "" when moving. */
  private String[] ringHold = new String[0];
  /** The drain lane's standing hold, shared by all drain rings. */
  private String drainHold = "";

  /** A ring's hold for display. A drain's reagent hold only shows once it has lasted 60 ticks. */
  String holdOf(int ring) {
    if (ring >= 0 && ring < rings.size() && rings.get(ring).isDrain()) {
      // A drain's reagent hold stays hidden for its first 60 ticks (3 seconds at 20 ticks per
      // second). drainHoldSince is restamped only when the reason changes.
      if ("reagent".equals(drainHold) && level() != null && level().getGameTime() - drainHoldSince < 60L) return "";
      return drainHold;
    }
    return ring >= 0 && ring < ringHold.length && ringHold[ring] != null ? ringHold[ring] : "";
  }

  private void hold(int ring, String why) {
    // A size mismatch replaces the whole array, so every ring's hold resets to empty until it is
    // set again.
    if (ringHold.length != rings.size()) ringHold = new String[rings.size()];
    if (ring >= 0 && ring < ringHold.length) ringHold[ring] = why;
  }

  /** Hold setter that stamps when a new reason appears. */
  private void holdDrain(String hold) {
    // A reason that repeats keeps its original start time. This is what lets the 60-tick delay in
    // holdOf run out.
    if (!hold.equals(drainHold)) drainHoldSince = level() == null ? 0L : level().getGameTime();
    drainHold = hold;
  }

  /** The game time the current drain hold began. */
  private long drainHoldSince = 0L;

  /** Rings that could not be read on load, kept raw and written back out. */
  private final List<net.minecraft.nbt.CompoundTag> preservedRings = new ArrayList<>();

  /** The mobs held on the drain's locks. Persists. */
  final List<java.util.UUID> boundMobs = new ArrayList<>();
  /** The most locks this diagram may hold at once, rolled when the first opens and reset when the last closes. */
  private int lockCap = 0;
  /** Worth siphoned per ring since the last loot drop, keyed by ring number. Not saved. */
  private final Map<Integer, Double> worthDrawn = new HashMap<>();
  /** Fractional bottles owed per ring, keyed by ring number. Not saved. */
  private final Map<Integer, Double> bottlesDue = new HashMap<>();
  /** The items held on the drain's locks. Persists. */
  private final List<java.util.UUID> chargingItems = new ArrayList<>();
  /** Work done on each held item, parallel to {@link #chargingItems}. Persists. */
  private final List<Double> itemProgresses = new ArrayList<>();

  /** One of each held item as it was when last seen, so a vanished stack can be followed to a matching heir. */
  private final Map<java.util.UUID, ItemStack> chargingKind = new HashMap<>();

  /** Id of the entity the drain worked on this tick, 0 for none. */
  private int workingId = 0;

  /** The diagram's number from the mark ledger; 0 until assigned. */
  int riteNo = 0;

  public int riteNo() {
    return riteNo;
  }

  /** The colour of each chalk stick laid, in order. */
  private final List<Integer> chalkColors = new ArrayList<>();

  /** True when a block intrudes on the ritual's volume; rescanned on the ambience beat. */
  boolean obstructed = false;
  /** Whether the volume has been scanned since the entity was loaded. */
  private boolean zoneScanned = false;

  /** Share of the floor under the circle that is containment stone, in {@code [0, 1]}; scanned with {@link #obstructed}. */
  private double floorCoverage = 0.0;

  public RitualEntity(EntityType<? extends RitualEntity> type, Level level) {
    super(type, level);
    this.noPhysics = true;
    this.setNoGravity(true);
  }

  /** The reach of ring number {@code rings}: BASE_RADIUS + (rings - 1) * RING_STEP. */
  public static double ringRadius(int rings) { return BASE_RADIUS + (rings - 1) * RING_STEP; }

  /** Whether the first ring is a drain. */
  boolean isDrain() { return !rings.isEmpty() && rings.get(0).isDrain(); }

  /** Whether any ring here is a drain. */
  boolean hasDrain() {
    for (var d : rings) if (d.isDrain()) return true;
    return false;
  }

  /** Whether any ring here is a summon ring. */
  boolean hasSummon() {
    for (var d : rings) if (!d.isDrain()) return true;
    return false;
  }

  /** The stack index of the first drain ring, or -1. */
  int firstDrainRing() {
    for (int i = 0; i < rings.size(); i++) if (rings.get(i).isDrain()) return i;
    return -1;
  }

  /** Total potency of the drain rings stacked here; 0 with no drains. */
  public double drainPotency() { double p = 0; for (var d : rings) if (d.isDrain()) p += d.potency(); return p; }

  // ------- volume: a ritual operates on what is over it -------

  /** The horizontal half-width of this ritual's operating volume, from the synced ring count. */
  public double operatingRadius() {
    int n = Math.max(1, getRingCount());
    // A lone ring operates at exactly BASE_RADIUS. Larger stacks reach 0.35 past the outer ring:
    // two rings give 3.35 and four give 6.35. The synced count is used, so the client gets the
    // same answer.
    return n == 1 ? BASE_RADIUS : ringRadius(n) + 0.35;
  }

  /** Whether an offset from the centre lies inside a square of the given half-width. */
  public static boolean inSquare(double dx, double dz, double r) {
    return Math.abs(dx) <= r && Math.abs(dz) <= r;
  }

  /** Whether a point is inside the operating volume: from 0.4 below the circle to 4 above it, within the operating square. */
  public boolean inVolume(double x, double y, double z) {
    double dy = y - getY();
    // The band runs from 0.4 below the circle's base to 4 above it, matching the four blocks
    // airIsClear checks.
    if (dy < -0.4 || dy > REACH_UP) return false;
    double r = operatingRadius();
    return inSquare(x - getX(), z - getZ(), r);
  }

  public boolean inVolume(net.minecraft.world.entity.Entity e) { return inVolume(e.getX(), e.getY(), e.getZ()); }

  /** The first ritual found whose volume holds the position, or null. */
  @org.jetbrains.annotations.Nullable
  public static RitualEntity volumeAt(Level level, BlockPos pos) {
    net.minecraft.world.phys.Vec3 point = net.minecraft.world.phys.Vec3.atCenterOf(pos);
    for (RitualEntity r : level.getEntitiesOfClass(RitualEntity.class,
        net.minecraft.world.phys.AABB.ofSize(point, 13.0, 12.0, 13.0), RitualEntity::isAlive)) {
      if (r.inVolume(point.x, point.y, point.z)) return r;
    }
    return null;
  }

  /**
   * The rituals known to the client, kept as they tick and dropped as they are removed; weakly held so a left world does not
   * keep them alive.
   */
  private static final java.util.Set<RitualEntity> CLIENT_RITUALS =
      java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

  /** Chalk sticks each ring needs. */
  public static final int CHALK_PER_RING = 9;

  /** The live rituals in a client level; dead or foreign entries are swept out on the way. */
  public static List<RitualEntity> clientRituals(Level level) {
    List<RitualEntity> live = new ArrayList<>(CLIENT_RITUALS.size());
    for (java.util.Iterator<RitualEntity> it = CLIENT_RITUALS.iterator(); it.hasNext();) {
      RitualEntity r = it.next();
      if (r == null || !r.isAlive() || r.level() != level) { it.remove(); continue; }
      live.add(r);
    }
    return live;
  }

  @Override public void onClientRemoval() {
    CLIENT_RITUALS.remove(this);
    super.onClientRemoval();
  }

  /** Whether a block's column centre lies inside the operating volume. */
  public boolean inFootprint(BlockPos pos) {
    return inVolume(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
  }

  /** Whether a block is inside the footprint or horizontally next to a block that is. */
  public boolean attaches(BlockPos pos) {
    if (inFootprint(pos)) return true;
    for (net.minecraft.core.Direction face : net.minecraft.core.Direction.Plane.HORIZONTAL) {
      if (inFootprint(pos.relative(face))) return true;
    }
    return false;
  }

  @org.jetbrains.annotations.Nullable
  public static RitualEntity footprintAt(Level level, BlockPos pos) {
    for (RitualEntity r : level.getEntitiesOfClass(RitualEntity.class,
        net.minecraft.world.phys.AABB.ofSize(net.minecraft.world.phys.Vec3.atCenterOf(pos), 13.0, 8.0, 13.0), RitualEntity::isAlive)) {
      if (r.inFootprint(pos)) return r;
    }
    return null;
  }

  /** The nearest circle whose drawn square covers a block, or null. */
  @org.jetbrains.annotations.Nullable
  public static RitualEntity covering(Level level, BlockPos pos) {
    net.minecraft.world.phys.Vec3 point = net.minecraft.world.phys.Vec3.atCenterOf(pos);
    RitualEntity best = null;
    double bestD = Double.MAX_VALUE;
    for (RitualEntity r : level.getEntitiesOfClass(RitualEntity.class,
        net.minecraft.world.phys.AABB.ofSize(point, 13.0, 8.0, 13.0), RitualEntity::isAlive)) {
      // from two below the circle to one and a half above it, within the outer ring plus 0.6
      double dy = point.y - r.getY();
      if (dy < -2.0 || dy > 1.5) continue;
      double dx = point.x - r.getX(), dz = point.z - r.getZ();
      // The drawn square reaches 0.6 past the outer ring: one ring covers 2.1 to each side, four
      // cover 6.6. The nearest circle is chosen by horizontal distance only.
      if (!inSquare(dx, dz, ringRadius(Math.max(1, r.getRingCount())) + 0.6)) continue;
      double d = dx * dx + dz * dz;
      if (d < bestD) { bestD = d; best = r; }
    }
    return best;
  }

  /** The nearest ritual whose attach radius reaches the point, or null. */
  @org.jetbrains.annotations.Nullable
  public static RitualEntity findNearest(ServerLevel level, net.minecraft.world.phys.Vec3 hit) {
    net.minecraft.world.phys.AABB box = net.minecraft.world.phys.AABB.ofSize(hit, 13.0, 16.0, 13.0);
    RitualEntity best = null;
    double bestD = Double.MAX_VALUE;
    for (RitualEntity r : level.getEntitiesOfClass(RitualEntity.class, box, RitualEntity::isAlive)) {
      double reach = r.attachRadius();
      double d = r.distanceToSqr(hit);
      // The attach reach is a sphere measured in three dimensions from the entity. On an exact tie
      // the ritual found first is kept.
      if (d <= reach * reach && d < bestD) { bestD = d; best = r; }
    }
    return best;
  }

  /** Sticks of chalk a stack of {@code rings} rings needs. */
  public static int chalkRequiredFor(int rings) { return CHALK_PER_RING * Math.max(1, rings); }

  public int chalkRequired() { return chalkRequiredFor(rings.size()); }
  public boolean isChalked() { return chalkColors.size() >= chalkRequired(); }

  public InteractionResult tryChalk(Player player, ItemStack stack) {
    if (stack.is(com.melvinia.item.ModItems.CHALK) && !isChalkSated()) {
      if (level() instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
        chalkOne(sl, sp, stack);
      }
      return InteractionResult.SUCCESS;
    }
    return InteractionResult.PASS;
  }

  /**
   * Lays one stick of chalk around the ring: takes one from the stack, records its colour, and once the ring is fully chalked
   * plays the fanfare and grants the advancement. True when one was laid.
   */
  public boolean chalkOne(ServerLevel server, ServerPlayer player, ItemStack stack) {
    // Each ring needs nine sticks, so adding a ring makes a chalked circle need more chalk before
    // it counts as chalked again.
    if (isChalked() || !stack.is(com.melvinia.item.ModItems.CHALK)) return false;
    // A stick without a chalk colour is recorded as -1.
    chalkColors.add(com.melvinia.util.ChalkColor.orElse(stack, -1));
    stack.consume(1, player);

    // The pitch rises from 0.6 toward 1.1 as the circle fills. The third stick of nine plays at
    // about 0.77.
    float frac = (float) chalkColors.size() / (float) chalkRequired();
    // a puff of chalk dust; the pitch climbs as the circle fills
    server.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
        getX(), getY() + 0.1, getZ(), 5, 0.6, 0.05, 0.6, 0.01);
    server.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.CALCITE_HIT, net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 0.6f + 0.5f * frac);

    if (isChalked()) {
      server.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.1f);
      com.melvinia.util.NumenFx.occultBurst(server, getX(), getY(), getZ());
      com.melvinia.util.AdvancementHelper.grant(player,
          (!rings.isEmpty() && rings.get(0).isDrain()) ? "book/drain_chalked" : "book/ritual_chalked", "chalked");
    }
    syncTrackers();
    return true;
  }

  // ------- chalk wiring: which marks feed and receive each ring -------

  /** Each ring's wiring, keyed by ring number. */
  private final Map<Integer, RingWiring> wiring = new HashMap<>();

  /** The highest ring number drawn here. */
  public int outerRing() {
    return Math.max(1, getRingCount());
  }

  /** Where ring {@code number} delivers: the next live delivery square, else the cluster's root. */
  private BlockPos deliveryPoint(ServerLevel level, int number) {
    RingWiring wiring = peekWiring(number);
    // With no wiring, or no delivery squares wired, delivery goes to the cluster root.
    if (wiring == null || wiring.squaresOn.isEmpty()) return rootCenter();
    Set<Long> drawn = drawn();
    Long id = wiring.nextSquare(s -> liveSquare(level, drawn, s));
    if (id == null || id == Long.MIN_VALUE) return rootCenter();
    return BlockPos.of(id);
  }

  /** A drawn square of chalk that is not dormant. */
  private static boolean liveSquare(ServerLevel level, Set<Long> drawn, long s) {
    if (!drawn.contains(s)) return false;
    BlockState st = level.getBlockState(BlockPos.of(s));
    return com.melvinia.block.ChalkDustBlock.shapeOf(st) == com.melvinia.block.ChalkDustBlock.Pattern.SQUARE
        && !com.melvinia.block.ChalkDustBlock.dormant(st);
  }

  /** As above, but preferring a live delivery square that already holds a non-full stack of the same item. */
  private BlockPos deliveryPoint(ServerLevel level, int number, ItemStack item) {
    RingWiring wiring = peekWiring(number);
    if (wiring == null || wiring.squaresOn.isEmpty() || item.isEmpty()) return deliveryPoint(level, number);
    Set<Long> drawn = drawn();
    for (long id : wiring.squaresOn) {
      if (id == Long.MIN_VALUE || !liveSquare(level, drawn, id)) continue;
      BlockPos pos = BlockPos.of(id);
      if (!(level.getBlockEntity(pos) instanceof MarkBlockEntity mark)) continue;
      ItemStack held = mark.act();
      // The first wired square in list order that holds the same item and is not full is chosen.
      if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, item)
          && held.getCount() < held.getMaxStackSize()) return pos;
    }
    return deliveryPoint(level, number);
  }

  /** The cluster target's position, or this circle's own when there is none. */
  private BlockPos rootCenter() {
    com.melvinia.chalk.Roster.Member me = cluster().target();
    return me == null ? blockPosition() : me.pos();
  }

  /**
   * Offers a result to {@code dear}, then to the ring's other live delivery squares, and drops what none will take at
   * {@code dear}. True when everything went in or was dropped.
   */
  private boolean handOver(ServerLevel level, int number, BlockPos dear, ItemStack result) {
    result = offerTo(level, dear, result);
    RingWiring wiring = peekWiring(number);
    // Other squares are tried only when the first target is not the root. Whatever is left is
    // dropped at the first target.
    if (!result.isEmpty() && wiring != null && !dear.equals(rootCenter())) {
      Set<Long> drawn = drawn();
      for (long is : wiring.squaresOn) {
        if (result.isEmpty()) break;
        if (is == Long.MIN_VALUE || is == dear.asLong()) continue;
        if (!liveSquare(level, drawn, is)) continue;
        result = offerTo(level, BlockPos.of(is), result);
      }
    }
    if (result.isEmpty()) return true;
    ItemEntity spat = com.melvinia.util.Drops.dropped(level, dear.getX() + 0.5, dear.getY() + 0.5, dear.getZ() + 0.5,
        result, "the act's overflow");
    if (spat != null) com.melvinia.network.SummonArrivalPayload.send(level, spat);
    // False only when the overflow could not be dropped.
    return spat != null;
  }

  /** Offers to one mark, flashes it when it took any, and returns what remains. */
  private static ItemStack offerTo(ServerLevel level, BlockPos pos, ItemStack result) {
    if (!(level.getBlockEntity(pos) instanceof MarkBlockEntity mark)) return result;
    int took = mark.offer(result);
    if (took > 0) com.melvinia.network.SummonArrivalPayload.sendSquare(level, pos);
    // The remainder is a new stack; the caller's stack is not shrunk here.
    return result.copyWithCount(result.getCount() - took);
  }

  /** Tells the chalk web the wiring here changed. */
  private void wiringChanged() {
    if (level() instanceof ServerLevel sl) com.melvinia.chalk.ChalkWeb.bump(sl, blockPosition());
  }

  /**
   * Applies one wiring write to ring {@code ringNumber}. The code is {@code family * 8 + value}: family 1/2 wires a role on or
   * off on every act in the cluster, 3 copies this ring's role set to every other act, 4/5 set a role on or off, 6/7 set it for
   * every fitting mark, and family 0 toggles a role (codes 0 to 3) or stills a chalk block (4 toggles, 5 stills, 6 wakes).
   * Values name the role: 0 delivery squares, 1 drawn circles, 2 passive glyphs, 3 active glyphs.
   */
  public void applyWire(int ringNumber, byte code, long pos) {
    if (!Placement.wireRing(ringNumber, getRingCount())) return;
    // The byte is masked to 0..255 before it is split into family (code / 8) and value (code % 8).
    // Code 33 is family 4, value 1: set the drawn-circle role on. A negative byte such as -1 reads
    // as 255.
    int family = (code & 0xFF) / 8;
    int value = (code & 0xFF) % 8;
    if (family == 3) { spreadWiring(ringNumber, value); return; }
    if (family == 1 || family == 2) { wireEverywhere(value, pos, family == 1); return; }
    if (family == 6 || family == 7) { fillAct(ringNumber, value, family == 6); return; }
    boolean set = family == 4 || family == 5;
    boolean on = family == 4;
    // Long.MIN_VALUE stands for the cluster root as a delivery square; deliveryPoint and handOver
    // map it back to rootCenter. Only role 0 writes take effect with it.
    if (pos == Long.MIN_VALUE) {
      RingWiring wiring = wiringFor(ringNumber);
      if (set && value == 0) wiring.setOn(wiring.squaresOn, pos, on);
      else if (code == 0) wiring.toggleOn(wiring.squaresOn, pos);
      wiringChanged();
      return;
    }
    // A raw code of 4, 5 or 6 can only come from family 0. These codes still or wake a chalk block
    // instead of wiring a role. The position must belong to a mark or satellite that the cluster
    // lists.
    if (code == 4 || code == 5 || code == 6) {
      if (level() instanceof ServerLevel ss) {
        // only a mark or satellite the cluster knows may be stilled
        boolean found = false;
        search: for (Roster.Member m : cluster().members()) {
          for (Roster.Satellite s : m.satellites())
            if (s.pos().asLong() == pos) { found = true; break search; }
          for (Roster.Mark mk : m.marks())
            if (mk.pos().asLong() == pos) { found = true; break search; }
        }
        if (!found) return;
        BlockPos at = BlockPos.of(pos);
        BlockState current = ss.getBlockState(at);
        if (current.getBlock() instanceof ChalkDustBlock) {
          // Code 5 always stills, code 4 flips the current state, and code 6 always wakes.
          boolean stilled = code == 5 || (code == 4 && !current.getValue(ChalkDustBlock.STILLED));
          ss.setBlockAndUpdate(at, current.setValue(ChalkDustBlock.STILLED, stilled));
          ChalkWeb.bump(ss, at);
        }
      }
      return;
    }
    // an exact write must name a square or satellite the cluster knows
    boolean found = false;
    // Roles 2 and 3 need a glyph satellite and role 1 needs a non-glyph satellite. Role 0 needs a
    // listed mark that is currently drawn as a square.
    if (value != 0) {
      search: for (Roster.Member m : cluster().members())
        for (Roster.Satellite s : m.satellites())
          if (s.pos().asLong() == pos && s.isGlyph() == (value >= 2)) { found = true; break search; }
    } else if (level() instanceof ServerLevel sl) {
      search: for (Roster.Member m : cluster().members())
        for (Roster.Mark mk : m.marks())
          if (mk.pos().asLong() == pos
              && ChalkDustBlock.shapeOf(sl.getBlockState(mk.pos())) == ChalkDustBlock.Pattern.SQUARE) { found = true; break search; }
    }
    if (!found) return;
    RingWiring wiring = wiringFor(ringNumber);
    if (set) {
      switch (value) {
        case 0: wiring.setOn(wiring.squaresOn, pos, on); break;
        case 1: wiring.setOff(wiring.circlesOff, pos, on); break;
        case 2: wiring.setOff(wiring.passiveOff, pos, on); break;
        case 3: wiring.setOn(wiring.activeOn, pos, on); break;
        default: break;
      }
      wiringChanged();
      return;
    }
    // Only family 0 reaches this switch, where the raw code equals the role value. Family 0 values
    // 4 to 7 that did not match above do nothing.
    switch (code) {
      case 0: wiring.toggleOn(wiring.squaresOn, pos); break;
      case 1: wiring.toggleOff(wiring.circlesOff, pos); break;
      case 2: wiring.toggleOff(wiring.passiveOff, pos); break;
      case 3: wiring.toggleOn(wiring.activeOn, pos); break;
      default: break;
    }
    wiringChanged();
  }

  /** The acts this circle's cluster holds: {@code [entityId, ringNumber, memberPos]} per ring, in cluster order. */
  private List<long[]> clusterActs(ServerLevel level) {
    List<long[]> acts = new ArrayList<>();
    for (com.melvinia.chalk.Roster.Member m : cluster().members()) {
      RitualEntity a = level.getEntity(m.id()) instanceof RitualEntity r && r.isAlive() ? r : null;
      if (a == null) continue;
      // Ring numbers start at 1, and a member whose synced count is 0 still contributes one act.
      for (int n = 1; n <= Math.max(1, a.getRingCount()); n++) acts.add(new long[]{a.getId(), n, m.pos().asLong()});
    }
    return acts;
  }

  /** Sets one role on or off for every fitting mark or satellite in the cluster, on this ring. */
  private void fillAct(int ringNumber, int role, boolean on) {
    if (level() instanceof ServerLevel level) {
      RingWiring wiring = wiringFor(ringNumber);
      for (Roster.Member m : cluster().members()) {
        if (role == 0) {
          for (Roster.Mark k : m.marks()) {
            if (ChalkDustBlock.shapeOf(level.getBlockState(k.pos())) != ChalkDustBlock.Pattern.SQUARE) continue;
            wiring.setOn(wiring.squaresOn, k.pos().asLong(), on);
          }
          continue;
        }
        for (Roster.Satellite s : m.satellites()) {
          if (s.isGlyph() != (role >= 2)) continue;
          long p = s.pos().asLong();
          switch (role) {
            case 1: wiring.setOff(wiring.circlesOff, p, on); break;
            case 2: wiring.setOff(wiring.passiveOff, p, on); break;
            case 3: wiring.setOn(wiring.activeOn, p, on); break;
            default: break;
          }
        }
      }
      wiringChanged();
    }
  }

  /** Sets one role on or off for one position on every act in the cluster. */
  private void wireEverywhere(int role, long pos, boolean on) {
    if (level() instanceof ServerLevel level) {
      // The root sentinel is taken only for delivery squares. Any other position must be known to
      // the cluster in the named role.
      if (pos == Long.MIN_VALUE ? role != 0 : !markKnown(role, pos)) return;
      for (long[] a : clusterActs(level)) {
        if (!(level.getEntity((int) a[0]) instanceof RitualEntity target)) continue;
        RingWiring dst = target.wiringFor((int) a[1]);
        switch (role) {
          case 0: dst.setOn(dst.squaresOn, pos, on); break;
          case 1: dst.setOff(dst.circlesOff, pos, on); break;
          case 2: dst.setOff(dst.passiveOff, pos, on); break;
          case 3: dst.setOn(dst.activeOn, pos, on); break;
          default: break;
        }
      }
      wiringChanged();
    }
  }

  /** Copies one role set of this ring to every other act in the cluster. */
  private void spreadWiring(int ringNumber, int action) {
    if (level() instanceof ServerLevel level) {
      RingWiring src = wiringFor(ringNumber);
      for (long[] a : clusterActs(level)) {
        RitualEntity target = level.getEntity((int) a[0]) instanceof RitualEntity r ? r : null;
        // The source ring itself is skipped, so it is not cleared and refilled from its own sets.
        if (target == null || (target == this && (int) a[1] == ringNumber)) continue;
        RingWiring dst = target.wiringFor((int) a[1]);
        switch (action) {
          case 0 -> { dst.squaresOn.clear(); dst.squaresOn.addAll(src.squaresOn); }
          case 1 -> { dst.circlesOff.clear(); dst.circlesOff.addAll(src.circlesOff); }
          case 2 -> { dst.passiveOff.clear(); dst.passiveOff.addAll(src.passiveOff); }
          case 3 -> { dst.activeOn.clear(); dst.activeOn.addAll(src.activeOn); }
          default -> {}
        }
      }
      wiringChanged();
    }
  }

  /** Whether the cluster knows a position in the named role: a drawn square for role 0, else a satellite of the fitting kind. */
  private boolean markKnown(int action, long pos) {
    if (action == 0) {
      if (level() instanceof ServerLevel level)
        for (com.melvinia.chalk.Roster.Member m : cluster().members())
          for (com.melvinia.chalk.Roster.Mark k : m.marks()) if (k.pos().asLong() == pos
              && com.melvinia.block.ChalkDustBlock.shapeOf(level.getBlockState(k.pos())) == com.melvinia.block.ChalkDustBlock.Pattern.SQUARE) return true;
    } else {
      for (com.melvinia.chalk.Roster.Member m : cluster().members())
        for (com.melvinia.chalk.Roster.Satellite s : m.satellites()) if (s.pos().asLong() == pos && s.isGlyph() == (action >= 2)) return true;
    }
    return false;
  }

  /** The wiring for a ring, created on demand. */
  public RingWiring wiringFor(int ringNumber) {
    // Read-only paths use peekWiring, since this call adds an empty wiring for any ring it is
    // asked about.
    return wiring.computeIfAbsent(ringNumber, n -> new RingWiring());
  }

  /** The ring's wiring if it exists, for read-only checks. */
  public RingWiring peekWiring(int ringNumber) {
    return wiring.get(ringNumber);
  }

  /** The glyph satellites passing into a ring, in cluster order, except those wired off or asleep. */
  public List<com.melvinia.chalk.Roster.Satellite> passiveGlyphs(int ringNumber) {
    RingWiring w = peekWiring(ringNumber);
    java.util.List<com.melvinia.chalk.Roster.Satellite> out = new java.util.ArrayList<>();
    for (com.melvinia.chalk.Roster.Member m : cluster().members())
      for (com.melvinia.chalk.Roster.Satellite s : m.satellites())
        if (s.isGlyph() && (w == null || !w.passiveOff.contains(s.pos().asLong())) && !asleep(s.pos())) out.add(s);
    return out;
  }

  /** The glyph satellites wired active on a ring, in cluster order, except those asleep. */
  public List<com.melvinia.chalk.Roster.Satellite> activeGlyphs(int ringNumber) {
    RingWiring w = peekWiring(ringNumber);
    java.util.List<com.melvinia.chalk.Roster.Satellite> out = new java.util.ArrayList<>();
    if (w == null || w.activeOn.isEmpty()) return out;
    for (com.melvinia.chalk.Roster.Member m : cluster().members())
      for (com.melvinia.chalk.Roster.Satellite s : m.satellites())
        if (s.isGlyph() && w.activeOn.contains(s.pos().asLong()) && !asleep(s.pos())) out.add(s);
    return out;
  }

  /** Whether the block at a position is dormant chalk. Server only. */
  boolean asleep(BlockPos pos) {
    return level() instanceof ServerLevel level
        && com.melvinia.block.ChalkDustBlock.dormant(level.getBlockState(pos));
  }

  /** Whether a ring draws from a given mark: yes unless its circle is wired off. */
  private boolean drawsFrom(int number, BlockPos pos) {
    RingWiring wiring = peekWiring(number);
    // Drawing is opt-out, so with no wiring a ring draws from every circle. Delivering is opt-in,
    // so with no wiring it delivers to no square.
    return wiring == null || !wiring.circlesOff.contains(pos.asLong());
  }

  /** Whether a ring delivers to a given mark: only when its square is wired on. */
  private boolean deliversTo(int number, BlockPos pos) {
    RingWiring wiring = peekWiring(number);
    if (wiring == null) return false;
    long have = pos.asLong();
    return wiring.squaresOn.contains(have);
  }

  // ------- placing and adding rings -------

  /** Draws a first ring here. Returns null if the air is not clear or the entity fails to spawn. */
  public static RitualEntity place(ServerLevel level, BlockPos pos, ModComponents.RitualSigilData ring, java.util.UUID drawer) {
    // Only the first ring's clearance is checked. Larger rings are checked again as they are
    // added.
    if (!airIsClear(level, pos, ringRadius(1))) return null;
    RitualEntity entity = ModEntities.RITUAL.create(level, EntitySpawnReason.MOB_SUMMONED);
    if (entity == null) return null;
    entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    entity.rings.add(ring);
    entity.placedTick = level.getGameTime();
    entity.drawer = drawer;
    entity.syncTrackers();
    // A refused spawn returns null before the chalk web or the nearby arms are touched.
    if (!level.addFreshEntity(entity)) return null;
    com.melvinia.chalk.ChalkWeb.bump(level, pos);
    com.melvinia.block.ChalkDustBlock.refreshArmsAround(level, pos, (int) Math.ceil(BASE_RADIUS) + 1);
    level.playSound(null, pos, net.minecraft.sounds.SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.8f);
    com.melvinia.util.NumenFx.occultBurst(level, entity.getX(), entity.getY(), entity.getZ());
    return entity;
  }

  /**
   * Adds a ring from a sigil stack, as {@code Placement.addRing} allows: refused if that ring exists, the one below it is
   * missing, or there is no room. Consumes one from the stack.
   */
  public void tryAddRing(ServerPlayer player, ItemStack stack, ModComponents.RitualSigilData ring) {
    int r = ring.tier();
    // Off the server the check reports room. On the server the clearance matches the operating
    // radius the new ring will give.
    boolean room = !(level() instanceof ServerLevel level) || airIsClear(level, blockPosition(), ringRadius(r) + 0.35);
    switch (Placement.addRing(rings.size(), r, MAX_RINGS, room)) {
      case "exists" -> { player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.ring_exists", r)); return; }
      case "missing" -> { player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.ring_missing", r - 1)); return; }
      case "no_room" -> { player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.no_room")); return; }
      default -> {}
    }
    rings.add(ring);
    stack.consume(1, player);
    syncTrackers();
    if (level() instanceof ServerLevel level) {
      com.melvinia.chalk.ChalkWeb.bump(level, blockPosition());
      com.melvinia.block.ChalkDustBlock.refreshArmsAround(level, blockPosition(), (int) Math.ceil(operatingRadius()) + 1);
    }
    if (level() instanceof ServerLevel sl) {
      sl.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.9f + 0.1f * r);
      com.melvinia.util.NumenFx.occultBurst(sl, getX(), getY(), getZ());
    }
    player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.ring_drawn", r, (int) Math.round(potencySum())));
  }

  // ------- interaction (chalk or sigil on use, sneak-attack dismantles) -------

  public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
    ItemStack held = player.getItemInHand(hand);
    if (held.is(com.melvinia.item.ModItems.CHALK)) return tryChalk(player, held);
    ModComponents.RitualSigilData ring = held.get(ModComponents.RITUAL_SIGIL_DATA);
    if (ring == null) return InteractionResult.PASS;
    if (level() instanceof ServerLevel && player instanceof ServerPlayer sp) {
      tryAddRing(sp, held, ring);
    }
    return InteractionResult.SUCCESS;
  }

  /** Attacks never harm the ritual: a sneaking player dismantles it, anyone else gets a hint. */
  @Override
  public boolean skipAttackInteraction(net.minecraft.world.entity.Entity attacker) {
    if (attacker instanceof Player player && level() instanceof ServerLevel level && player instanceof ServerPlayer sp) {
      if (player.isShiftKeyDown()) dismantle(level, sp);
      else sp.sendOverlayMessage(Component.translatable("message.melvinia.ritual.dismantle_hint"));
    }
    // Returning true means attacks never damage the ritual.
    return true;
  }

  /** Severs the ritual's links, drops every ring back as a sigil, and removes the entity. */
  private void dismantle(ServerLevel level, ServerPlayer player) {
    com.melvinia.transport.NumenLedger.of(level).severAllForEntity(getUUID());
    com.melvinia.chalk.ChalkWeb.bump(level, blockPosition());
    // The radius is read while the entity is live. The arms are refreshed after the discard, so
    // they are rebuilt without this ritual.
    int radius = (int) Math.ceil(operatingRadius()) + 1;
    for (ModComponents.RitualSigilData ring : rings) {
      ItemStack back = new ItemStack(com.melvinia.item.ModItems.SIGIL);
      back.set(ModComponents.RITUAL_SIGIL_DATA, ring);
      com.melvinia.util.Drops.at(level, getX(), getY() + 0.4, getZ(), back, "a dismantled sigil");
    }
    level.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 0.9f);
    player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.dismantled"));
    this.discard();
    com.melvinia.block.ChalkDustBlock.refreshArmsAround(level, blockPosition(), radius);
  }

  // ------- the tick -------

  @Override
  public void tick() {
    super.tick();

    // the watch, when set, sees each ring's state before anything moves this tick
    RiteWatch w = watch;
    if (w != null && level() instanceof ServerLevel slP) {
      ensureBars();
      double[] dec = new double[rings.size()];
      boolean[] actv = new boolean[rings.size()];
      for (int i = 0; i < rings.size(); i++) { dec[i] = rings.get(i).declared(); actv[i] = rings.get(i).activated(); }
      w.state(this, slP.getGameTime(), stored, ringBar, dec, actv);
      w.tick(this, slP);
    }

    // the entity's bounds follow the ring count
    if (dimRings != getRingCount()) { dimRings = getRingCount(); refreshDimensions(); }

    if (level().isClientSide()) {
      // Adding to the set again each tick does nothing, since a set holds one of each entry.
      CLIENT_RITUALS.add(this);
      return;
    }
    if (!(level() instanceof ServerLevel level)) return;
    // A rite number of 0 means unassigned; the ledger assigns one on the first server tick.
    if (riteNo == 0) riteNo = com.melvinia.chalk.MarkLedger.next(level);
    // Rings that could not be read keep an otherwise empty ritual alive.
    if (rings.isEmpty() && preservedRings.isEmpty()) { discard(); return; }
    // The first tick after loading always scans. After that the scan waits for the ambience beat.
    if (!zoneScanned || com.melvinia.util.Beat.AMBIENCE.due(level, blockPosition())) {
      zoneScanned = true;
      obstructed = !airIsClear(level, blockPosition(), operatingRadius());
      floorCoverage = scanFloorCoverage(level);
    }
    // Until Numen is ready nothing flows, drains or acts; only the synced values are refreshed.
    if (!com.melvinia.numen.Numen.isReady()) { syncTrackers(); return; }
    flowUpward(level);
    Roster.Member row = myRow();
    // Locale.ROOT keeps '.' as the decimal point, so the client can parse the values in any server
    // locale: for example "3.00 -1.50 3.35".
    entityData.set(BRIDGE, row.parent() != null && level.getEntity(row.parent()) instanceof RitualEntity parent && parent.isAlive()
        ? String.format(Locale.ROOT, "%.2f %.2f %.2f", parent.getX() - getX(), parent.getZ() - getZ(), parent.operatingRadius())
        : "");
    if (hasDrain()) {
      tickDrain(level);
    }
    tickActEngine(level);
    syncTrackers();
  }

  // -------- act engine --------

  /** Numen accrued toward each ring's declared price. */
  double[] ringBar = new double[0];
  /** The bank's ceiling, set through {@link #setBankCap}. */
  int bankCap = 100;
  /** The player who drew the ring, for advancements. Null when unknown. */
  private java.util.UUID drawer;

  /** The drawer if online, or with no drawer recorded the nearest player within 16 blocks. */
  private net.minecraft.server.level.ServerPlayer doer(ServerLevel level) {
    if (drawer != null) return level.getServer().getPlayerList().getPlayer(drawer);
    return level.getNearestPlayer(this, 16) instanceof net.minecraft.server.level.ServerPlayer p ? p : null;
  }

  /** Sets the pool holder's bank ceiling, clamped to 10..1,000,000. */
  public void setBankCap(int cap) {
    RitualEntity host = pool(); // the holder carries the store, so the holder carries the ceiling
    // The clamp keeps the cap between 10 and 1,000,000: 5 becomes 10 and 2,000,000 becomes
    // 1,000,000.
    host.bankCap = Math.max(10, Math.min(1_000_000, cap));
    host.syncTrackers();
    if (host != this) syncTrackers();
  }

  /** Sizes the per-ring bars and act counters to the ring count. */
  private void ensureBars() {
    // Existing bars keep their values, new rings start at 0, and bars for removed rings are cut
    // off.
    if (ringBar.length != rings.size()) { ringBar = java.util.Arrays.copyOf(ringBar, rings.size()); }
    ensureActs();
  }

  /**
   * The summon engine: declares a price for each idle ring, re-prices a standing declaration when the subject's cost changes,
   * sips from the bank into each ring's bar and fires the act when the machine says so. Then the bank leaks.
   */
  private void tickActEngine(ServerLevel level) {
    ensureBars();
    // an unchalked circle holds every ring
    boolean unready = !isChalked();
    // Holds are reset every tick: "pale" for every ring while unchalked, otherwise empty until the
    // machine names one.
    for (int i = 0; i < rings.size(); i++) hold(i, unready ? "pale" : "");
    if (unready && watch != null) watch.event(this, level.getGameTime(), "freeze", -1, "\"why\":\"pale\"");
    RitualEntity host = pool(); // the bank
    for (int i = 0; i < rings.size() && !unready; i++) {
      ModComponents.RitualSigilData ring = rings.get(i);
      boolean awaken = !ring.activated();
      // An activated drain is skipped here. A drain that is not yet activated still goes through
      // the awakening cast.
      if (!awaken && ring.isDrain()) continue; // drains are fed by the drain lane, never the summon act
      double price = ring.declared();
      if (price > 0 && !awaken) {
        // re-derive the declared price from what the subject costs now; a surplus goes to the bank
        Price.Repriced rep = Price.reprice(price, subjectCost(level, i).orElse(0), ringBar[i]);
        // When the subject's cost has moved, the declaration takes the new price. Any surplus goes
        // to the pool holder's bank and the bar is set to the new price.
        if (rep.declared() != price) {
          if (rep.surplusToBank() > 0) { host.stored += rep.surplusToBank(); ringBar[i] = rep.declared(); if (host != this) host.syncTrackers(); }
          rings.set(i, ring.withDeclared(rep.declared()));
          ring = rings.get(i); price = rep.declared();
        }
      }
      // A ring with no standing price is declared now. Awakening prices the field worth, while a
      // summon prices the subject and looks at its reagents.
      if (price <= 0) {
        double fieldWorthNow = awaken ? ringCost(level, i, true).orElse(0) : 0;
        double costNow = awaken ? 0 : subjectCost(level, i).orElse(0);
        int[] rg = awaken ? new int[]{0, 0} : reagentSight(level, i);
        Object d = com.melvinia.core.Birth.decide(new Birth.Sight(awaken, fieldWorthNow,
            com.melvinia.value.ValueTables.ritualActivationMult(), costNow, rg[0], rg[1]));
        // A refused declaration names its hold and does not sip this tick.
        if (d instanceof Birth.Refused bl) { hold(i, bl.why());
          if ("reagent".equals(bl.why()) && watch != null) watch.event(this, level.getGameTime(), "refuse", i, "\"why\":\"reagent\"");
          continue; }
        Birth.Declared yes = (Birth.Declared) d;
        price = yes.price();
        // Road charges are recorded as paid only when the declaration spends them. Otherwise the
        // paid list is cleared.
        rings.set(i, ring.withDeclared(price).withPaid(yes.spendCharges() ? chargedNow(level, i + 1) : List.of()));
        ring = rings.get(i);
        // echoes are rolled once per declaration; when they change the cost, the declaration takes the new price
        if (!awaken && !ring.isDrain()) {
          java.util.List<ModComponents.RitualSigilData.Echo> echo = rollEchoes(level, i);
          if (!echo.isEmpty()) {
            rings.set(i, ring.withEchoes(echo)); ring = rings.get(i);
            // Echoes change the walk, so the ring's memoised intent is dropped before repricing. A
            // reprice that comes back empty or not above zero keeps the earlier price.
            intentMemo.remove(i);
            double repriced = subjectCost(level, i).orElse(price);
            if (repriced > 0) { price = repriced; rings.set(i, ring.withDeclared(price)); ring = rings.get(i); }
          }
        }
        // Extras are rolled only for item summons, and their price is added to the declaration.
        if (!awaken && !ring.isMob() && !ring.isDrain()) {
          java.util.List<ModComponents.RitualSigilData.Extra> rolled = rollExtras(level, i);
          if (!rolled.isEmpty()) {
            price += extrasPrice(level, i, rolled);
            rings.set(i, ring.withDeclared(price).withExtras(rolled)); ring = rings.get(i);
          }
        }
        // A bar left over from an earlier, higher price is cut down to the new one.
        if (ringBar[i] > price) ringBar[i] = price; // a bar never exceeds the act it buys
        // Charges and reagents are spent only after the price is final, once per declaration.
        if (yes.spendCharges()) { spendSatelliteCharges(level, i + 1); spendReagent(level, i); }
        if (watch != null) watch.event(this, level.getGameTime(), "declare", i,
            String.format(java.util.Locale.ROOT, "\"price\":%.4f,\"awakening\":%b", price, awaken));
      }
      // Lawfulness gates summons only, after declaring. An awakening cast runs without it.
      if (!awaken && !chalkLawful()) { hold(i, "unlawful"); continue; }
      // The step is clamped to at least one tick. A summon's beat is scaled by its SLOT_2 tempo.
      int step = Math.max(1, awaken ? com.melvinia.value.ValueTables.awakenCastTicks()
          : (int) Math.round(com.melvinia.value.ValueTables.actBeatTicks() * standingTempo(level, i)));
      com.melvinia.core.ActMachine.Turn t = com.melvinia.core.ActMachine.decide(new com.melvinia.core.ActMachine.Sight(
          false, false, awaken, true, price, ringBar[i],
          Math.max(0, host.stored), step,
          com.melvinia.util.Beat.PULSE.due(level, blockPosition())));
      hold(i, t.hold());
      // The sip moves numen from the pool holder into this ring's bar.
      if (t.sip() > 0) { host.stored -= t.sip(); ringBar[i] += t.sip(); if (host != this) host.syncTrackers(); }
      if (t.fire()) fireAct(level, i, awaken);
    }
    // leak: the bank bleeds every tick, a flat amount plus a percentage, reduced by the floor's containment
    double decay = com.melvinia.value.ValueTables.recentDecayPerTick();
    // The recent counters decay by the same factor every tick; they feed display and the watch.
    recentLeak *= decay; recentFed *= decay;
    // The leak works on this circle's own store, scaled by its floor containment.
    double lost = com.melvinia.core.Bank.leak(stored, com.melvinia.value.ValueTables.leakFlatPerSecond(),
        com.melvinia.value.ValueTables.leakPctPerSecond(), leakMultiplier());
    if (lost > 0) { stored -= lost; recentLeak += lost; }
  }

  private void fireAct(ServerLevel level, int i, boolean awaken) {
    ModComponents.RitualSigilData ring = rings.get(i);
    // Awakening records the paid price as primed, marks the ring activated, and clears the
    // declaration and bar, so the next pass declares a summon.
    if (awaken) { rings.set(i, ring.withPriming(ring.declared(), true).withDeclared(0)); ringBar[i] = 0;
      level.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 1.3f);
      com.melvinia.util.NumenFx.occultBurst(level, getX(), getY(), getZ());
      syncTrackers(); entityData.set(ACT_AT, (int) level.getGameTime());
      if (watch != null) watch.event(this, level.getGameTime(), "awoke", i, "");
      return; }
    // re-check everything at the moment of firing; a refusal keeps the price and the bar for the retry
    if (!isChalked() || !chalkLawful()) { tapRefuse(level, i, "unlawful"); return; }
    // Every check runs again at fire time because the world may have changed since declaring. A
    // refusal keeps the declared price and the full bar, so the retry does not pay again.
    if (!actPossible(ring)) { tapRefuse(level, i, "impossible"); return; }
    if (!airIsClear(level, blockPosition(), operatingRadius())) { tapRefuse(level, i, "sky"); return; }
    if (summonCrowded(level)) { tapRefuse(level, i, "crowded"); return; }
    if (!manifest(level, i, ring, intentFor(level, i))) { tapRefuse(level, i, "manifest"); return; }
    if (watch != null) watch.event(this, level.getGameTime(), "fired", i, "");
    entityData.set(ACT_AT, (int) level.getGameTime());
    // A completed act bumps the ring's act count, which changes the salt for its next walk.
    // Clearing echoes, extras and paid charges also clears the ring's memoised intent.
    ringBar[i] = 0; ensureActs(); ringActs[i]++;
    // the act was bought: the price, echoes, extras and paid pieces all go, and the next act is declared afresh
    rings.set(i, ring.withDeclared(0).withExtras(List.of()).withEchoes(List.of()).withPaid(List.of())); intentMemo.remove(i);
    syncTrackers();
  }

  /** The act was refused: the hold is named, and the watch is told. */
  private void tapRefuse(ServerLevel level, int i, String why) {
    hold(i, why);
    if (watch != null) watch.event(this, level.getGameTime(), "refuse", i, "\"why\":\"" + why + "\"");
  }

  /** A ring's tempo multiplier from its intent; 1 without one. */
  private double standingTempo(ServerLevel level, int i) {
    com.melvinia.value.Intent in = intentFor(level, i);
    // A negative tempo is taken as 0.
    return in == null ? 1.0 : Math.max(0, in.dial(Dial.SLOT_2));
  }

  /** Whether enough summoned mobs already stand within the cap radius around this circle. */
  boolean summonCrowded(ServerLevel level) {
    net.minecraft.world.phys.AABB window = new net.minecraft.world.phys.AABB(blockPosition())
        .inflate(com.melvinia.value.ValueTables.summonEntityCapRadius());
    // Every mob tagged "melvinia.summoned" in the window counts, whichever circle made it.
    int count = level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class, window,
        m -> m.entityTags().contains("melvinia.summoned")).size();
    return count >= com.melvinia.value.ValueTables.summonEntityCap();
  }

  // ------ assembly gating ------

  /** Height of the column checked above a ring. */
  private static final int CANOPY_HEIGHT = 4;

  /** Whether nothing with a collision shape stands in the square of {@code radius}, from the start level up four blocks. */
  public static boolean airIsClear(ServerLevel level, BlockPos startBelow, double radius) {
    // The scan uses whole offsets up to ceil(radius) and then drops those outside the square. A
    // radius of 3.35 scans -4..4 but keeps only -3..3.
    int r = (int) Math.ceil(radius);
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    for (int x = -r; x <= r; x++) {
      for (int z = -r; z <= r; z++) {
        if (!inSquare(x, z, radius)) continue;
        // The four levels checked are the start block and the three above it.
        for (int h = 0; h < CANOPY_HEIGHT; h++) {
          m.set(startBelow.getX() + x, startBelow.getY() + h, startBelow.getZ() + z);
          // Only blocks with a collision shape count as intruding. Blocks without one leave the
          // air clear.
          if (!level.getBlockState(m).getCollisionShape(level, m).isEmpty()) return false;
        }
      }
    }
    return true;
  }

  /** Keeps held items in the volume from despawning. */
  private void holdHeldItemsAge(ServerLevel level) {
    for (java.util.UUID id : chargingItems) {
      if (!(level.getEntity(id) instanceof net.minecraft.world.entity.item.ItemEntity it) || !it.isAlive() || !inVolume(it)) continue;
      com.melvinia.mixin.ItemEntityAgeAccessor a = (com.melvinia.mixin.ItemEntityAgeAccessor) it;
      // Resetting the age each tick keeps a locked item inside the volume from despawning.
      if (a.melvinia$getItemAge() > 0) a.melvinia$setItemAge(0);
    }
  }

  // -------- the drain lanes --------

  /** Runs the drain: the item lane first, and the mob lane when the item lane found nothing. Server. */
  private void tickDrain(ServerLevel level) {
    holdHeldItemsAge(level);
    double pot = drainPotency();
    // With no drain potency the drain clears its hold and working id and does nothing else.
    if (pot <= 0) { holdDrain(""); workingId = 0; entityData.set(WORKING, workingId); return; }
    workingId = 0;
    // with every drain act's tempo at zero the drain idles
    int fed = 0;
    for (DrainAct act : drainActs(level)) {
      // One act with no intent, or with a positive SLOT_2 tempo, is enough to run the drain.
      if (act.in() == null || act.in().dial(Dial.SLOT_2) > 0) { fed = 1; break; }
    }
    if (fed == 0) { holdDrain("idle"); entityData.set(WORKING, 0); return; }
    // one gate for both lanes: obstruction, chalk, lawfulness and a full bank
    RitualEntity host = pool();
    // The bank-full test is made on the pool holder, which carries both the store and the cap.
    String gate = com.melvinia.core.ActMachine.channelGate(obstructed, isChalked(), chalkLawful(),
        host.stored < host.bankCap);
    // The verdict is cleared before the lanes run, so last tick's reason does not carry over.
    laneVerdict = "";
    // The mob lane runs only when the item lane holds no item.
    if (gate.isEmpty()) { if (!tickItemLane(level, pot)) tickMobLane(level, pot); }
    holdDrain(gate.isEmpty() ? laneVerdict : gate);
    entityData.set(WORKING, workingId);
  }

  /** The hold the lanes report this tick; "" when they ran. */
  private String laneVerdict = "";

  /** The experience one pure bottle stands for. */
  private static final double PURE_BOTTLE_XP = 63.0;

  /**
   * The item lane: locks items in the volume, works each toward its next commit, and on a commit drains units from the stack
   * into the bank. Returns {@code false} when it holds no item, so the mob lane may run. Server.
   */
  private boolean tickItemLane(ServerLevel level, double num) {
    // release items that are gone, emptied, out of the volume or no longer priced; a vanished stack hands its place to a
    // matching heir in the volume
    for (int i = chargingItems.size() - 1; i >= 0; i--) {
      // The walk runs backwards because entries are removed from the two parallel lists as it
      // goes.
      java.util.UUID id = chargingItems.get(i);
      net.minecraft.world.entity.item.ItemEntity it = level.getEntity(id) instanceof net.minecraft.world.entity.item.ItemEntity x ? x : null;
      // A held item stays locked while it lives, is not empty, is inside the volume and still has
      // a price. A single-unit copy is kept so that a stack that vanishes can be matched to a
      // stack that replaces it.
      if (it != null && it.isAlive() && !it.getItem().isEmpty() && inVolume(it)
          && com.melvinia.numen.Numen.ofStack(it.getItem()).isPresent()) { chargingKind.put(id, it.getItem().copyWithCount(1)); continue; }
      ItemStack was = chargingKind.remove(id);
      // A heir is sought only when the entity itself is gone. An item that leaves the volume or
      // loses its price is released outright.
      if ((it == null || !it.isAlive()) && was != null) {
        net.minecraft.world.entity.item.ItemEntity heir = heirOf(level, was);
        if (heir != null) {
          int same = chargingItems.indexOf(heir.getUUID());
          // When the heir is not yet held, it takes over this slot along with its progress and
          // remembered kind. No lock ends, so the act count does not move.
          if (same < 0) { // the lock and its progress follow the heir
            chargingItems.set(i, heir.getUUID());
            chargingKind.put(heir.getUUID(), was);
            continue; }
          // the heir is already held: keep the further progress of the two
          itemProgresses.set(same, Math.max(itemProgresses.get(same), itemProgresses.get(i)));
          // When the heir is already held, the larger of the two progresses goes to the heir's
          // slot and this slot is dropped. No lock ends here either.
          chargingItems.remove(i); itemProgresses.remove(i); continue;
        }
      }
      // Only a real release counts as a finished lock for the drain rings.
      chargingItems.remove(i); itemProgresses.remove(i); lockEnded(); }
    if (chargingItems.isEmpty()) dropEchoesIfIdle();
    // take another item on the grab beat while below the lock cap
    if ((chargingItems.size() < lockCapFor(level) || chargingItems.isEmpty())
        && (chargingItems.isEmpty() || com.melvinia.util.Beat.ITEM_GRAB.due(level, blockPosition())) && com.melvinia.util.Beat.ITEM_GRAB.due(level, blockPosition())) {
      // This is reached only on the ITEM_GRAB beat and only below the lock cap, which lockCapFor
      // keeps at least 1, so an empty drain can always take its first item.
      net.minecraft.world.entity.item.ItemEntity taken = grabNearestItem(level, chargingItems);
      if (taken != null) {
        chargingItems.add(taken.getUUID());
        itemProgresses.add(0.0);
        // The lock cap is rolled only when the first lock of a session opens. dropEchoesIfIdle
        // sets it back to 0 once every lock is gone.
        if (lockCap == 0) rollLockCap(level);
        drainEchoes(level);
        chargeDrainUse(level); // a new lock is a use: the road's charges are spent for it
      }
    }
    if (chargingItems.isEmpty()) return false; // no item: the mob lane takes its turn
    // A starved drain still returns true, so the mob lane does not run in its place.
    if (fuelStarved(level)) { laneVerdict = "reagent"; workingId = 0; return true; }
    java.util.List<DrainAct> acts = drainActs(level);
    double rate = 0;
    for (DrainAct a : acts) rate += a.rate();
    RitualEntity rheoner = pool();
    // The pool may resolve to null; the numen then stays on this circle.
    if (rheoner == null) rheoner = this;
    boolean fedAny = false;
    for (int i = chargingItems.size() - 1; i >= 0; i--) {
      ItemEntity item = level.getEntity(chargingItems.get(i)) instanceof ItemEntity x ? x : null;
      if (item == null) continue;
      ItemStack st = item.getItem();
      double nutrition = Numen.ofStack(st).getAsDouble();
      // The work an item needs is its own numen worth plus each act's parts time, so an act that
      // salvages parts takes longer per commit.
      double total = nutrition; // the work an item needs also covers the parts it may yield
      for (DrainAct a : acts) total += partsTime(a.in(), st.getItem());
      ActMachine.Work w = ActMachine.work(itemProgresses.get(i), total, rate);
      itemProgresses.set(i, w.progress());
      // The first item worked this tick becomes the one the client is told about.
      if (workingId == 0) workingId = item.getId();
      // Progress is already written back before this point, so an item that does not commit this
      // tick keeps its partial work.
      if (!w.commit()) continue;
      // without fuel the work stays owed
      if (!fuelFor(level)) { itemProgresses.set(i, itemProgresses.get(i) + total); workingId = 0; continue; }
      // One commit drains a number of units decided by every act together: summed starts at 1 and
      // adds each act's extra units beyond one, widest is the most any single act claims, and the
      // larger of the two is taken. Two acts claiming 3 and 2 give summed 1 + 2 + 1 = 4 and widest
      // 3, so 4 units. A lone act that claims 0 gives summed 0 and widest 0, so the loop below
      // drains nothing.
      int summed = 1;
      int widest = 0;
      for (DrainAct a : acts) {
        int n = unitsOf(level, a.in(), st.getCount());
        summed += n - 1;
        widest = Math.max(widest, n);
      }
      int units = Math.max(summed, widest);
      double gain = 0;
      for (DrainAct a : acts) {
        // Each act's share of the per-unit gain follows its part of the summed rate. When every
        // rate is 0 the acts split it equally, which also avoids dividing by zero.
        double share = rate > 0 ? a.rate() / rate : 1.0 / acts.size(); // each act's share by its rate
        double keepDial = a.in() == null ? 1 : Math.max(0, a.in().dial(Dial.SLOT_1));
        // The gain is worked out once per commit and paid for each unit drained, scaled by each
        // act's SLOT_1 dial (floored at 0; 1 without an intent).
        gain += share * DrainMath.itemNet(nutrition, a.potency()) * keepDial;
      }
      // the chance a drained unit survives, from every act's genesis share
      double spared = 1;
      // The product is the chance that no act's genesis share spares a unit, so keep is the chance
      // at least one does. Shares 0.5 and 0.2 give spared 0.5 * 0.8 = 0.4 and keep 0.6. An act
      // without an intent adds a factor of 1 and changes nothing.
      for (DrainAct b : acts) spared *= 1 - (b.in() == null ? 0 : genesisItemShare(b.in()));
      double keep = 1 - spared;
      int did = 0;
      for (int k = 0; k < units && !st.isEmpty(); k++) {
        did++;
        for (DrainAct b : acts) {
          salvage(level, b.in(), st.getItem(), 1, b.ring());
          bottleChance(level, b.in(), itemXp(st), b.ring());
        }
        // The numen goes to the pool holder, and fuelLeft drops by the same amount. A commit can
        // take fuelLeft below zero, and fuelFor only burns more once it is no longer above zero.
        rheoner.stored += gain; drewSomething(level); rheoner.recentFed += gain;
        fuelLeft -= gain;
        // A unit shrinks from the stack unless the roll falls under keep. Writing it as !(keep >
        // 0) also shrinks the stack when keep is NaN. Each unit still pays out its gain whether or
        // not it survives.
        if (!(keep > 0) || level.getRandom().nextDouble() >= keep) st.shrink(1);
      }
      // The entity is given a copy of the shrunk stack, so it sees the change.
      item.setItem(st.copy());
      // An emptied stack removes its entity and its lock, and counts one act on each drain ring.
      if (st.isEmpty()) { item.discard(); chargingItems.remove(i); itemProgresses.remove(i); lockEnded(); }
      if (did > 0) fedAny = true;
    }
    if (rheoner != this) rheoner.syncTrackers();
    if (chargingItems.isEmpty()) dropEchoesIfIdle();
    if (fedAny) {
      level.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.SCULK_CATALYST_BLOOM, net.minecraft.sounds.SoundSource.BLOCKS,
          0.6f, 1.1f);
    }
    return true;
  }

  /** The worth of what the drain's first lock holds: the worked item, else the bound mob. Null with neither. */
  private Double drainLockWorth(ServerLevel level) {
    ItemEntity item = drainWorkedItem(level);
    if (item != null) {
      OptionalDouble worth = Numen.ofStack(item.getItem());
      if (worth.isPresent()) return worth.getAsDouble();
    }
    LivingEntity mob = drainBoundMob(level);
    if (mob != null) {
      OptionalDouble worth = DrainPool.capacity(mob);
      if (worth.isPresent()) return worth.getAsDouble();
    }
    return null;
  }

  /** The first held item, while it is alive and not empty. */
  @Nullable
  ItemEntity drainWorkedItem(ServerLevel level) {
    if (chargingItems.isEmpty()) return null;
    return level.getEntity(chargingItems.get(0)) instanceof ItemEntity item
        && item.isAlive() && !item.getItem().isEmpty() ? item : null;
  }

  /** The first bound mob, while it is alive. */
  @Nullable
  LivingEntity drainBoundMob(ServerLevel level) {
    if (boundMobs.isEmpty()) return null;
    return level.getEntity(boundMobs.get(0)) instanceof LivingEntity mob && mob.isAlive() ? mob : null;
  }

  /** The nearest priced item in the volume that is not already held, or null. */
  private net.minecraft.world.entity.item.ItemEntity grabNearestItem(ServerLevel level, List<java.util.UUID> taken) {
    net.minecraft.world.phys.AABB box = volumeBox();
    net.minecraft.world.entity.item.ItemEntity best = null; double bestD = Double.MAX_VALUE;
    for (net.minecraft.world.entity.item.ItemEntity it : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
        box, i -> i != null && i.isAlive() && !i.getItem().isEmpty())) {
      // The search box reaches 0.5 below the circle while the volume stops at 0.4, so each hit is
      // checked against inVolume as well. Items with no price are never taken.
      double d = it.distanceToSqr(this); if (inVolume(it) && d < bestD && !taken.contains(it.getUUID()) &&
          !com.melvinia.numen.Numen.ofStack(it.getItem()).isEmpty()) { best = it; bestD = d; }
    }
    return best;
  }

  /** Why the nearest item or mob in the volume cannot be drained, as a line for the player, or "" when nothing stands in the way. */
  String drainRefusal(ServerLevel level) {
    net.minecraft.world.phys.AABB box = volumeBox();
    net.minecraft.world.entity.item.ItemEntity solid = null; double solidD = Double.MAX_VALUE;
    for (net.minecraft.world.entity.item.ItemEntity it : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
        box, i -> i != null && i.isAlive() && !i.getItem().isEmpty())) {
      double d = it.distanceToSqr(this); if (inVolume(it) && d < solidD) { solid = it; solidD = d; } }
    // An item is called unpriceable only once Numen is ready. Before that the refusal falls
    // through to mobs.
    if (solid != null && com.melvinia.numen.Numen.isReady()
        && com.melvinia.numen.Numen.ofStack(solid.getItem()).isEmpty()) {
      return solid.getItem().getHoverName().getString() + " cannot be priced, so it cannot be drained";
    }
    LivingEntity mob = null; double mobD = Double.MAX_VALUE;
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
        box, x -> x != null && x.isAlive() && !(x instanceof Player))) {
      double d = e.distanceToSqr(this); if (inVolume(e) && d < mobD) { mob = e; mobD = d; } }
    if (mob == null) return "";
    String name = mob.getName().getString();
    if (mob.isBaby()) return name + " is too young to drain";
    if (!DrainPool.isDrainable(mob)) return name + " cannot be priced, so it cannot be drained";
    if (DrainPool.peek(mob, level).orElse(0) <= 0) return name + " has nothing left to drain yet";
    return "";
  }

  /** The box around the operating volume, for entity searches. */
  private net.minecraft.world.phys.AABB volumeBox() {
    double r = operatingRadius();
    // The box covers the volume on every side and is a little deeper than it. Searches through it
    // must still test inVolume.
    return new net.minecraft.world.phys.AABB(getX() - r, getY() - 0.5, getZ() - r,
        getX() + r, getY() + 4, getZ() + r);
  }

  /** How many locks the drain holds: items when it holds any, else mobs. */
  int drainLocks() { return chargingItems.isEmpty() ? boundMobs.size() : chargingItems.size(); }

  /** The first held item's progress, 0 with none. */
  double drainItemWorked() {
    return itemProgresses.isEmpty() ? 0.0 : itemProgresses.get(0);
  }

  /** The most the drain acts could pull per second, summed over the acts. */
  double drainPullCeiling(ServerLevel level) {
    double share = 0;
    for (var a : drainActs(level)) {
      double t = DrainMath.tricklePerSecond(a.potency());
      if (a.in() == null) { share += t; continue; }
      // The ceiling is trickle times tempo times bite weight times keep times ceil(SLOT_9), with
      // SLOT_9 taken as at least 1. An act without an intent counts its bare trickle.
      share += t * Math.max(0, a.in().dial(Dial.SLOT_2)) * biteWeight(a.in()) * Math.max(0, a.in().dial(Dial.SLOT_1)) * Math.ceil(Math.max(1, a.in().dial(Dial.SLOT_9)));
    }
    return share;
  }

  /** Rolls echoes for each drain ring that has none yet. */
  private void drainEchoes(ServerLevel level) {
    for (int i = 0; i < rings.size(); i++) {
      if (rings.get(i).isDrain() && rings.get(i).echoes().isEmpty()) {
        java.util.List<ModComponents.RitualSigilData.Echo> e = rollEchoes(level, i);
        if (!e.isEmpty()) { rings.set(i, rings.get(i).withEchoes(e)); intentMemo.remove(i); }
      }
    }
  }

  /** With no lock left, resets the lock cap and memos and clears the drain rings' echoes and paid charges. */
  private void dropEchoesIfIdle() {
    if (!boundMobs.isEmpty() || !chargingItems.isEmpty()) return;
    // Going idle resets the lock cap so the next session rolls a new one. It also clears the
    // part-worth memo and the remembered item kinds.
    lockCap = 0;
    partWorthMemo.clear();
    chargingKind.clear();
    for (int i = 0; i < rings.size(); i++)
      if (rings.get(i).isDrain() && (!rings.get(i).echoes().isEmpty() || !rings.get(i).paid().isEmpty())) {
        rings.set(i, rings.get(i).withEchoes(List.of()).withPaid(List.of())); intentMemo.remove(i); }
  }

  /** Records and spends the road's live charges for every drain ring, once per new lock. */
  private void chargeDrainUse(ServerLevel level) {
    for (int i = 0; i < rings.size(); i++) {
      if (!rings.get(i).isDrain()) continue;
      int ring = i + 1;
      // Each new lock replaces the drain rings' paid charges with the road's current live charges,
      // then spends them.
      rings.set(i, rings.get(i).withPaid(chargedNow(level, ring)));
      intentMemo.remove(i);
      spendSatelliteCharges(level, ring);
    }
  }

  /** The live active glyphs on a ring's road, as charges. */
  private java.util.List<ModComponents.RitualSigilData.Charged> chargedNow(ServerLevel level, int ring) {
    java.util.List<ModComponents.RitualSigilData.Charged> out = new ArrayList<>();
    for (RoadBridge.Counted m : RoadBridge.liveActives(this, level, ring))
      out.add(new ModComponents.RitualSigilData.Charged(m.force().id(), m.potency()));
    return out;
  }

  /** The charges paid for ring number {@code ring}, while its act is live; null otherwise. */
  @Nullable
  List<ModComponents.RitualSigilData.Charged> paidFor(int ring) {
    // ring is a 1-based ring number. A drain's charges count as live only while it holds a lock; a
    // summon's only while it is activated with a declared price.
    if (ring < 1 || ring > rings.size()) return null;
    ModComponents.RitualSigilData d = rings.get(ring - 1);
    if (!(d.isDrain() ? (!boundMobs.isEmpty() || !chargingItems.isEmpty())
        : (d.activated() && d.declared() > 0))) return null;
    return d.paid();
  }

  /** A lock ended: each drain ring counts one more act. */
  private void lockEnded() {
    ensureActs();
    // Every drain ring counts the ended lock, which moves the salt of its next walk.
    for (int i = 0; i < rings.size() && i < ringActs.length; i++)
      if (rings.get(i).isDrain()) { ringActs[i]++; }
  }

  /** The nearest item in the volume that matches a vanished stack, or null. */
  @Nullable
  private net.minecraft.world.entity.item.ItemEntity heirOf(ServerLevel level, ItemStack old) {
    net.minecraft.world.entity.item.ItemEntity best = null; double bestD = Double.MAX_VALUE;
    for (net.minecraft.world.entity.item.ItemEntity it : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
        volumeBox(), i -> i != null && i.isAlive() && !i.getItem().isEmpty()
            && ItemStack.isSameItemSameComponents(i.getItem(), old))) {
      double d = it.distanceToSqr(this);
      if (inVolume(it) && d < bestD) { best = it; bestD = d; }
    }
    return best;
  }

  /** The mob lane: binds drainable mobs in the volume and bites them on each act's beat; an emptied mob dies. Server. */
  private void tickMobLane(ServerLevel level, double num) {
    for (int i = boundMobs.size() - 1; i >= 0; i--) {
      LivingEntity e = level.getEntity(boundMobs.get(i)) instanceof LivingEntity x ? x : null;
      if (e == null || !e.isAlive() || !DrainPool.isDrainable(e) || !inVolume(e)) { boundMobs.remove(i); lockEnded(); }
    }
    if (boundMobs.isEmpty()) dropEchoesIfIdle();
    if (boundMobs.isEmpty() || boundMobs.size() < lockCapFor(level)) {
      if (Beat.DRAIN_SCAN.due(level, blockPosition())) acquireMob(level, num, boundMobs);
    }
    if (boundMobs.isEmpty()) return;

    java.util.List<DrainAct> acts = drainActs(level);
    RitualEntity host = pool();
    double bps = ValueTables.drainBitesPerSecond();
    // Each circle's phase comes from its block position hash, so circles with the same spacing do
    // not all bite on the same tick.
    int stagger0 = blockPosition().hashCode();
    java.util.List<DrainAct> dueActs = new java.util.ArrayList<>(acts.size());
    java.util.List<Integer> dueBite = new java.util.ArrayList<>(acts.size());
    for (DrainAct a : acts) {
      // Bite spacing in ticks is round(20 / (bites per second * tempo)), with the rate floored at
      // 0.05 per second and the spacing at 1 tick. A rate of 4 per second bites every 5 ticks. A
      // tempo of 0 falls to the 0.05 floor, which is one bite every 400 ticks.
      int every = Math.max(1, (int) Math.round(20.0 / Math.max(0.05,
          bps * (a.in() == null ? 1.0 : Math.max(0, a.in().dial(Dial.SLOT_2))))));
      int stagger = Math.floorMod(stagger0, every);
      // floorMod keeps the phase in [0, every) even when the hash or the sum is negative.
      if (Math.floorMod(level.getGameTime() + stagger, every) == 0) { dueActs.add(a); dueBite.add(every); }
    }
    // On ticks with no bite due, no fuel is burned. Only the starved hold and the working id are
    // reported.
    if (dueActs.isEmpty()) {
      // between bites a starved drain still reports its fuel hold
      if (fuelStarved(level)) { laneVerdict = "reagent"; workingId = 0; return; }
      LivingEntity staged = level.getEntity(boundMobs.get(0)) instanceof LivingEntity o ? o : null;
      workingId = staged == null ? 0 : staged.getId();
      return;
    }
    // Fuel is checked once per biting tick, not once per act or per mob.
    if (!fuelFor(level)) { workingId = 0; return; }
    java.util.Map<UUID, Double> taken = new java.util.HashMap<>();
    for (int i = 0; i < dueActs.size(); i++) {
      DrainAct a = dueActs.get(i);
      int every = dueBite.get(i);
      Intent in = a.in();
      double mult = in == null ? 1 : Math.max(0, in.dial(Dial.SLOT_2));
      double weight = biteWeight(in);
      double ghost = in == null ? 0 : Math.max(0, in.dial(Dial.SLOT_9) - 1);
      double nature = in == null ? 0 : genesisShare(in);
      double keep = in == null ? 1 : Math.max(0, in.dial(Dial.SLOT_1)); // scales what reaches the bank
      for (int i2 = boundMobs.size() - 1; i2 >= 0; i2--) {
        LivingEntity e = level.getEntity(boundMobs.get(i2)) instanceof LivingEntity x ? x : null;
        if (e == null) continue;
        double prey = DrainPool.capacity(e).getAsDouble();
        // The SLOT_9 dial above 1 gives extra bites. With a dial of 1 or less there is exactly one
        // bite, and a roll always gives at least one.
        int bites = ghost <= 0 ? 1 : Math.max(1, Kinds.countRoll(1 + ghost, level.getRandom().nextDouble()));
        double got = 0, paid = 0;
        for (int x = 0; x < bites; x++) {
          double interval = DrainMath.tricklePerSecond(a.potency()) * mult * every;
          // The pull is bounded by the room left in the pool holder's bank. bankCap - stored can
          // be zero or less when the bank is full.
          var pull = ActMachine.pull(interval, DrainMath.mobEfficiency(prey, a.potency()),
              host.bankCap - host.stored, weight, nature, keep);
          double hand = DrainPool.extractWithRegen(e, level, pull.fromPrey());
          // What reaches the bank is scaled by keep. What was lifted from the prey is recorded
          // separately as hand.
          double poured = ActMachine.credit(pull, hand) * keep;
          host.stored += poured; drewSomething(level); host.recentFed += poured; fuelLeft -= poured;
          got += hand + poured; paid += hand;
        }
        if (got > 0 && workingId == 0) workingId = e.getId();
        // Amounts lifted from one mob add up across every act due this tick, so drops and bottles
        // are worked out once per mob below.
        if (paid > 0) taken.merge(e.getUUID(), paid, Double::sum); // what was lifted from the prey, for drops and bottles
      }
    }
    // drops and bottles by the share of each mob drawn this tick; an emptied mob dies
    for (int i = boundMobs.size() - 1; i >= 0; i--) {
      LivingEntity e = level.getEntity(boundMobs.get(i)) instanceof LivingEntity x ? x : null;
      if (e == null) continue;
      double prey = DrainPool.capacity(e).getAsDouble();
      double spent = taken.getOrDefault(e.getUUID(), 0.0);
      if (spent > 0 && prey > 0) {
        // This is the share of the prey drawn this tick. Lifting 5 from a prey of 20 gives 0.25.
        double worth = spent / prey; // the share of the prey drawn (a full draw is 1)
        for (DrainAct a : acts) {
          Intent in = a.in();
          if (in == null) continue;
          double items = in.dial(Dial.SLOT_4) - in.rest(Dial.SLOT_4);
          if (items > 0) {
            // Fractional loot rolls carry over per ring in worthDrawn. A worth of 0.25 with a
            // SLOT_4 dial 2 above rest adds 0.5 each tick, so every second such tick rolls the
            // loot table once. worthDrawn is not saved, so the carry is lost on reload.
            double drops = worthDrawn.getOrDefault(a.ring(), 0.0) + worth * items;
            while (drops >= 1) { drops -= 1; siphonDrops(level, e, a.ring()); }
            worthDrawn.put(a.ring(), drops);
          }
          double bottleDial = in.dial(Dial.SLOT_6) - in.rest(Dial.SLOT_6);
          if (bottleDial > 0) {
            // Bottles owed are the share drawn times the SLOT_6 dial above rest times the prey's
            // experience, counted in bottles of 63 experience. Drawing half of a prey worth 63
            // experience with the dial 1 above rest owes 0.5 bottle. Whole bottles are paid out
            // and the fraction carries over.
            double owed = bottlesDue.getOrDefault(a.ring(), 0.0) + worth * bottleDial * preyXp(level, e) / PURE_BOTTLE_XP;
            int out = (int) owed;
            if (out > 0) { owed -= out; handBottles(level, out, a.ring()); }
            bottlesDue.put(a.ring(), owed);
          }
        }
      }
      // An emptied mob is hurt for Float.MAX_VALUE magic damage, and kill is called if it still
      // lives. Either way its lock ends here.
      if (DrainPool.isEmpty(e)) { e.hurt(level.damageSources().magic(), Float.MAX_VALUE); if (e.isAlive()) e.kill(level); boundMobs.remove(i); lockEnded(); }
    }
    if (host != this) host.syncTrackers();
    if (boundMobs.isEmpty()) dropEchoesIfIdle();
  }

  /** An act's bite weight: 1 plus its SLOT_7 dial above rest, never negative; 1 without an intent. */
  private static double biteWeight(@Nullable Intent in) {
    // At rest the weight is 1. Each point of SLOT_7 above rest adds one, and a dial 2 below rest
    // floors it at 0.
    return in == null ? 1 : Math.max(0, 1 + (in.dial(Dial.SLOT_7) - in.rest(Dial.SLOT_7)));
  }

  /** Rolls bottles for experience worth {@code worth}, by the act's SLOT_6 dial above rest. */
  private void bottleChance(ServerLevel level, @Nullable Intent in, double worth, int ring) {
    if (in == null || worth <= 0) return;
    double bottleDial = in.dial(Dial.SLOT_6) - in.rest(Dial.SLOT_6);
    if (bottleDial <= 0) return;
    // The roll is for bottles of 63 experience. An item worth 126 experience with SLOT_6 1 above
    // rest rolls around 2.
    int out = Kinds.countRoll(bottleDial * worth / PURE_BOTTLE_XP, level.getRandom().nextDouble());
    handBottles(level, out, ring);
  }

  /** Delivers bottles through the ring's delivery point. */
  private void handBottles(ServerLevel level, int out, int ring) {
    if (out <= 0) return;
    ItemStack drop = new ItemStack(com.melvinia.item.ModItems.PURE_EXPERIENCE_BOTTLE, out);
    handOver(level, ring, deliveryPoint(level, ring, drop), drop);
  }

  /** The experience a mob would drop. */
  private static double preyXp(ServerLevel level, LivingEntity e) {
    return Math.max(0, ((com.melvinia.mixin.LivingEntityXpInvoker) e).melvinia$getXpToDrop(level, null));
  }

  /** An item's experience: the best cooking experience among its recipes, or its enchantments' minimum costs, whichever is more. */
  private static double itemXp(ItemStack s) {
    double best = 0;
    for (Recipe<?> r : com.melvinia.numen.Numen.recipes().producers(s.getItem()))
      if (r instanceof AbstractCookingRecipe cr) best = Math.max(best, cr.experience());
    // Enchantment worth is the sum of each enchantment's minimum cost at its level. The larger of
    // that sum and the best cooking experience wins.
    double ench = 0;
    for (Object2IntMap.Entry<Holder<Enchantment>> e : EnchantmentHelper.getEnchantmentsForCrafting(s).entrySet())
      ench += e.getKey().value().getMinCost(e.getIntValue());
    return Math.max(best, ench);
  }

  /** The lock cap in force, at least 1. */
  private int lockCapFor(ServerLevel level) {
    // A cap of 0 means not yet rolled, and still allows one lock.
    return Math.max(1, lockCap);
  }

  /** Rolls the lock cap once against every drain act's SLOT_3 dial, keeping the largest roll. */
  private void rollLockCap(ServerLevel level) {
    // The roll starts at 1, so the cap is never below one. The largest roll among the drain acts
    // wins.
    int n = 1;
    for (DrainAct a : drainActs(level))
      n = Math.max(n, Kinds.countRoll(a.in() == null ? 1 : Math.max(0, a.in().dial(Dial.SLOT_3)), level.getRandom().nextDouble()));
    lockCap = n;
  }

  /** Binds the nearest drainable, not yet bound, non-player mob in the volume that has something left. Returns it, or null. */
  private LivingEntity acquireMob(ServerLevel level, double num, java.util.List<java.util.UUID> skip) {
    net.minecraft.world.phys.AABB box = volumeBox();
    LivingEntity best = null; double bestD = Double.MAX_VALUE;
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
        x -> x != null && x.isAlive() && !(x instanceof Player) && DrainPool.isDrainable(x))) {
      double d = e.distanceToSqr(this);
      // Mobs with nothing left to give are passed over, so a freshly drained mob is not bound
      // again until it has something to give.
      if (inVolume(e) && d < bestD && !skip.contains(e.getUUID()) && !(DrainPool.peek(e, level).orElse(0) <= 0)) {
        best = e; bestD = d;
      }
    }
    if (best == null) return null;
    double prey = DrainPool.capacity(best).getAsDouble();
    if (watch != null) watch.event(this, level.getGameTime(), "bound", -1, String.format(java.util.Locale.ROOT, "\"worth\":%.4f", prey));
    boundMobs.add(best.getUUID());
    if (lockCap == 0) rollLockCap(level);
    drainEchoes(level);
    chargeDrainUse(level); // a new lock is a use: the road's charges are spent for it
    level.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.RESPAWN_ANCHOR_CHARGE, net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 0.8f);
    return best;
  }

  public double potencySum() { double s = 0; for (var d : rings) s += d.potency(); return s; }

  /** The numen the pool holder stores. */
  public double getStoredNumen() { return pool().stored; }

  /** Accepts numen into the pool up to its cap; refused on an unchalked circle. Returns what was taken. */
  public double insertNumen(double amount) {
    if (amount <= 0) return 0;
    if (!isChalked()) return 0;
    RitualEntity host = pool();
    // Only the room under the pool holder's cap is taken. A full or overfull bank takes nothing.
    double accepted = Math.max(0, Math.min(amount, host.bankCap - host.stored));
    if (accepted <= 0) return 0;
    host.stored += accepted; host.recentFed += accepted;
    if (host != this) host.syncTrackers();
    syncTrackers();
    return accepted;
  }

  /** One mark's name and stock for the readout. */
  static String notaLine(ServerLevel level, BlockPos at) {
    if (level.getBlockEntity(at) instanceof MarkBlockEntity mark) {
      return mark.identity().isEmpty() ? "empty"
          : mark.identity().getHoverName().getString() + " x" + Math.max(1, mark.stock());
    }
    return "(gone)";
  }

  public CompoundTag panelSnapshot(long[] activeMarks) { return RitualPanelSnapshot.of(this, activeMarks); }

  /** Whether another circle is listed in this one's cluster. */
  public boolean sharesClusterWith(RitualEntity other) {
    return cluster().member(other.getUUID()) != null;
  }

  /** One row per ring for the ritual book: what it is, what it arrives as, its prices, its bar and hold, and its dials. */
  ListTag ringRowsFor(ServerLevel level) {
    ListTag out = new ListTag();
    for (int i = 0; i < rings.size(); i++) {
      ModComponents.RitualSigilData ring = rings.get(i);
      CompoundTag row = new CompoundTag();
      row.putString("type", ring.type());
      row.putString("subject", ring.subjectId().toString());
      if (!ring.isDrain()) {
        Intent in = intentFor(level, i);
        if (in != null) {
          // what the summon resolves to, when that differs from the drawn subject
          Identifier there = Kinds.of(in.kind).answer().of(in.originSubject, in.dial(Dial.SLOT_10), in.originWorth);
          // The arrival is shown only when the walk resolves to a different subject than the one
          // drawn.
          if (there != null && !there.equals(in.originSubject)) row.putString("arrives", there.toString());
        }
      }
      row.putDouble("potency", ring.potency());
      row.putDouble("cost", ring.cost());
      // -1 marks a subject that cannot be priced.
      row.putDouble("live", RitualEntity.appraiseSubject(level, ring).orElse(-1));
      row.putDouble("acting", subjectCost(level, i).orElse(-1));
      row.putDouble("primed", ring.primed());
      row.putBoolean("activated", ring.activated());
      row.putDouble("declared", ring.declared());
      row.putDouble("bar", i < ringBar.length ? ringBar[i] : 0);
      row.putString("hold", holdOf(i));
      Intent in = intentFor(level, i);
      if (in != null) {
        row.putString("kind", in.kind.name());
        net.minecraft.nbt.ListTag dialsOut = new net.minecraft.nbt.ListTag();
        for (Dial d : Dial.values()) {
          CompoundTag e = new CompoundTag();
          e.putString("key", d.key);
          e.putDouble("at", in.dial(d));
          e.putDouble("rest", in.rest(d));
          dialsOut.add(e);
        }
        row.put("dials", dialsOut);
      }
      out.add(row);
    }
    return out;
  }

  /**
   * A summon ring's price: its baked cost, else the appraised subject, written onto the ring when {@code commit}. Empty for
   * drains and for subjects that cannot be priced.
   */
  private OptionalDouble ringCost(ServerLevel level, int i, boolean commit) {
    if (i < 0 || i >= rings.size()) return OptionalDouble.empty();
    var ring = rings.get(i);
    if (ring.isDrain()) return OptionalDouble.empty();
    // A cost already baked onto the ring wins over a fresh appraisal.
    if (ring.cost() > 0) return OptionalDouble.of(ring.cost());
    OptionalDouble cost = appraiseSubject(level, ring);
    // Only a positive, finite appraisal is accepted. NaN, infinity, zero and negative values count
    // as unpriceable.
    if (!cost.isEmpty() && cost.getAsDouble() > 0 && Double.isFinite(cost.getAsDouble())) {
      // Committing bakes the cost into the ring, so later calls return it unchanged even if the
      // appraisal changes.
      if (commit) rings.set(i, ring.withCost(cost.getAsDouble()));
      return cost;
    }
    return OptionalDouble.empty();
  }

  /** A ring's acting price, caching an appraised cost on the ring. */
  private OptionalDouble subjectCost(ServerLevel level, int i) {
    return subjectCost(level, i, true);
  }

  /**
   * A ring's acting price: the base price carried through its intent to the worth it delivers, plus the price of its extras.
   * {@code commit} is passed to {@link #ringCost}.
   */
  private OptionalDouble subjectCost(ServerLevel level, int i, boolean commit) {
    OptionalDouble base = basePrice(level, i, commit);
    if (base.isEmpty()) return base;
    Intent in = intentFor(level, i);
    if (in == null) return base;
    // By default the fallback is the origin worth. When SLOT_10 has moved more than 1e-6 away from
    // it, the worth the kind actually delivers is used instead.
    double fallback = in.originWorth;
    // when the intent moved the worth away from its origin, price by the worth actually delivered
    if (in.originWorth > 0 && Math.abs(in.dial(Dial.SLOT_10) - in.originWorth) > 1e-6 && i >= 0 && i < rings.size()) {
      fallback = Kinds.of(in.kind).deliveredWorth().of(rings.get(i).subjectId(), in.dial(Dial.SLOT_10), in.originWorth);
    }
    // The price of extras already rolled onto the ring is added on top of the acting price.
    double price = Price.acting(base.getAsDouble(), in.originWorth, in.dial(Dial.SLOT_10),
        fallback, in.dial(Dial.SLOT_1));
    if (i >= 0 && i < rings.size()) price += extrasPrice(level, i, rings.get(i).extras());
    return OptionalDouble.of(price);
  }

  /** Rolls the extras a summon ring delivers alongside its subject: parts, products and bottles, by its dials above rest. */
  private List<ModComponents.RitualSigilData.Extra> rollExtras(ServerLevel level, int i) {
    Intent w = intentFor(level, i);
    if (w == null || i < 0 || i >= rings.size()) return List.of();
    double partsWage = w.dial(Dial.SLOT_4) - w.rest(Dial.SLOT_4);
    double dregsWage = w.dial(Dial.SLOT_7) - w.rest(Dial.SLOT_7);
    double brewsWage = w.dial(Dial.SLOT_6) - w.rest(Dial.SLOT_6);
    // With no parts, products or bottles dialled above rest, nothing is rolled.
    if (partsWage <= 0 && dregsWage <= 0 && brewsWage <= 0) return List.of();
    var ring = rings.get(i);
    Item prize = BuiltInRegistries.ITEM.getValue(Kinds.of(w.kind).answer()
        .of(ring.subjectId(), w.dial(Dial.SLOT_10), w.originWorth));
    // A linked map keeps the extras in the order they were first rolled and merges repeats into
    // one count.
    java.util.Map<Identifier, Integer> hoard = new java.util.LinkedHashMap<>();
    int parts = partsWage <= 0 ? 0 : Kinds.countRoll(partsWage, level.getRandom().nextDouble());
    for (int n = 0; n < parts; n++) {
      Item part = Parts.pick(prize, level.getRandom());
      // A missing part ends that roll early; the parts already picked stay.
      if (part == null) break;
      hoard.merge(BuiltInRegistries.ITEM.getKey(part), 1, Integer::sum);
    }
    int dregs = dregsWage <= 0 ? 0 : Kinds.countRoll(dregsWage, level.getRandom().nextDouble());
    for (int n = 0; n < dregs; n++) {
      Item dregsItem = Parts.pickProduct(prize, level.getRandom());
      if (dregsItem == null) break;
      hoard.merge(BuiltInRegistries.ITEM.getKey(dregsItem), 1, Integer::sum);
    }
    int bbls = brewsWage <= 0 ? 0 : Kinds.countRoll(brewsWage, level.getRandom().nextDouble());
    if (bbls > 0) {
      Item bbl = com.melvinia.item.ModItems.PURE_EXPERIENCE_BOTTLE;
      // Bottles are added only when they can be priced, so extrasPrice can charge for them.
      if (SummonCost.of(new ItemStack(bbl)).isPresent())
        hoard.merge(BuiltInRegistries.ITEM.getKey(bbl), bbls, Integer::sum);
    }
    List<ModComponents.RitualSigilData.Extra> out = new ArrayList<>();
    hoard.forEach((id, c) -> out.add(new ModComponents.RitualSigilData.Extra(id, c)));
    return out;
  }

  /**
   * Rolls a ring's echoes: each darkness sigil on its road echoes a randomly chosen other sigil, as many times as a roll of
   * their potency ratio gives.
   */
  private List<ModComponents.RitualSigilData.Echo> rollEchoes(ServerLevel level, int i) {
    if (i < 0 || i >= rings.size()) return List.of();
    List<RoadBridge.Counted> counted = RoadBridge.counted(this, level, i + 1);
    List<RoadBridge.Counted> voices = new ArrayList<>();
    // Darkness sigils are never echoed; they only cause echoes.
    for (RoadBridge.Counted c : counted) if (c.force() != SigilForce.DARKNESS) voices.add(c);
    if (voices.isEmpty()) return List.of();
    List<ModComponents.RitualSigilData.Echo> out = new ArrayList<>();
    for (RoadBridge.Counted c : counted) {
      if (c.force() != SigilForce.DARKNESS) continue;
      RoadBridge.Counted voice = voices.get(level.getRandom().nextInt(voices.size()));
      if (c.potency() > 0 && voice.potency() > 0) {
        // The number of echoes is a roll on the ratio of the darkness potency to the voice's.
        // Potency 6 against 3 rolls around 2.
        int n = Kinds.countRoll((double) c.potency() / voice.potency(), level.getRandom().nextDouble());
        for (int k = 0; k < n; k++) {
          out.add(new ModComponents.RitualSigilData.Echo(voice.force().id(), voice.potency(), c.strength()));
        }
      }
    }
    return out;
  }

  /** The price of a ring's extras, scaled by its SLOT_1 dial; unknown items are skipped. */
  private double extrasPrice(ServerLevel level, int i, List<ModComponents.RitualSigilData.Extra> extras) {
    if (extras == null || extras.isEmpty()) return 0;
    Intent w = intentFor(level, i);
    // Extras are priced at each item's summon cost times its count, scaled by SLOT_1 (1 without an
    // intent). Items that cannot be priced add nothing.
    double partsWage = w == null ? 1 : w.dial(Dial.SLOT_1);
    double sterling = 0;
    for (ModComponents.RitualSigilData.Extra e : extras) {
      if (!BuiltInRegistries.ITEM.containsKey(e.itemId())) continue;
      var cost = SummonCost.of(new ItemStack(BuiltInRegistries.ITEM.getValue(e.itemId())));
      if (cost.isPresent()) sterling += cost.getAsDouble() * e.count() * partsWage;
    }
    return sterling;
  }

  /** One roll of a mob's loot table, delivered through the ring. */
  private void siphonDrops(ServerLevel level, LivingEntity prey, int ringNumber) {
    var tableKey = prey.getLootTable();
    LootTable table = tableKey.map(key -> level.getServer().reloadableRegistries().getLootTable(key)).orElse(LootTable.EMPTY);
    // A mob with no loot table, or one that resolves to the empty table, drops nothing.
    if (table == LootTable.EMPTY) return;
    table.getRandomItems(new LootParams.Builder(level)
        .withParameter(LootContextParams.THIS_ENTITY, prey)
        .withParameter(LootContextParams.ORIGIN, prey.position())
        .withParameter(LootContextParams.DAMAGE_SOURCE, level.damageSources().generic())
        .create(LootContextParamSets.ENTITY), prey.getLootTableSeed(),
        stack -> handOver(level, ringNumber, deliveryPoint(level, ringNumber, stack), stack));
  }

  /** The extra work an item needs for the parts an act may salvage from it: its average part worth times the SLOT_4 dial above rest. */
  private double partsTime(@Nullable Intent in, Item item) {
    if (in == null) return 0;
    double dig = in.dial(Dial.SLOT_4) - in.rest(Dial.SLOT_4);
    if (dig <= 0) return 0;
    // The average part worth is memoised per item until the drain goes idle.
    return dig * partWorthMemo.computeIfAbsent(item, it -> Parts.averageWorth(it).orElse(0.0));
  }

  /** Average part worth per item, cleared when the drain goes idle. */
  private final java.util.Map<Item, Double> partWorthMemo = new java.util.HashMap<>();

  /** The parts time the worked item adds, summed over the drain acts. */
  double drainItemExtra(ServerLevel level) {
    net.minecraft.world.entity.item.ItemEntity it = drainWorkedItem(level);
    if (it == null) return 0;
    double pts = 0;
    for (DrainAct a : drainActs(level)) pts += partsTime(a.in(), it.getItem().getItem());
    return pts;
  }

  /** Rolls parts from {@code count} drained units of an item and delivers them through the ring. */
  private void salvage(ServerLevel level, Intent in, Item item, int count, int ring) {
    if (in == null || count <= 0) return;
    double dig = in.dial(Dial.SLOT_4) - in.rest(Dial.SLOT_4);
    if (dig <= 0) return;
    for (int n = 0; n < count; n++) {
      int out = Kinds.countRoll(dig, level.getRandom().nextDouble());
      for (int i = 0; i < out; i++) {
        Item part = Parts.pick(item, level.getRandom());
        // With no part to pick, the whole salvage stops, including any units left.
        if (part == null) return;
        ItemStack drop = new ItemStack(part);
        handOver(level, ring, deliveryPoint(level, ring, drop), drop);
      }
    }
  }

  /** The base price of a summon ring; empty for drains. */
  private OptionalDouble basePrice(ServerLevel level, int i, boolean charging) {
    if (rings.isEmpty() || i < 0 || i >= rings.size() || rings.get(i).isDrain()) return OptionalDouble.empty();
    return ringCost(level, i, charging);
  }

  /** Roads and intents are memoised for one game tick. */
  private long memoTick = Long.MIN_VALUE;
  private final java.util.Map<Integer, Road> roadMemo = new java.util.HashMap<>();
  private final java.util.Map<Integer, Intent> intentMemo = new java.util.HashMap<>();

  /** Drops the memos when the game clock has moved. */
  private void freshenMemo() {
    long now = level() == null ? 0 : level().getGameTime();
    // The memos are cleared once per game tick, so every call within a tick sees the same roads
    // and intents.
    if (now == memoTick) return;
    memoTick = now;
    roadMemo.clear();
    intentMemo.clear();
  }

  /** The walk physics for a ring: the pass tax and shake, salted by this entity, the ring and its act count. */
  RoadWalk.Physics physicsFor(int ring) {
    ensureActs();
    int ringActs = ring < 0 || ring >= this.ringActs.length ? 0 : this.ringActs[ring];
    // The salt depends only on this entity's UUID, the ring and its act count. The same ring gives
    // the same shake until an act completes.
    long salt = getUUID().getMostSignificantBits() * 31L
        + getUUID().getLeastSignificantBits() * 7L
        + ring * 1_000_003L + ringActs;
    return new RoadWalk.Physics(ValueTables.passTax(), ValueTables.passShake(), salt);
  }

  /** The first drain ring's intent, or null. */
  @Nullable Intent standingIntent(ServerLevel level) {
    int ring = firstDrainRing();
    return ring < 0 ? null : intentFor(level, ring);
  }

  /** One drain ring as an act: its ring number, intent, potency and trickle rate. */
  record DrainAct(int ring, @Nullable Intent in, double potency, double rate) {}

  /** A drain ring's own trickle, or the whole stack's when {@code ring} is not a drain ring. */
  double ringDrainTrickle(int ring) {
    if (ring < 0 || ring >= rings.size() || !rings.get(ring).isDrain()) return DrainMath.tricklePerSecond(drainPotency());
    return DrainMath.tricklePerSecond(rings.get(ring).potency());
  }

  /** Every drain ring as an act, its rate scaled by its SLOT_2 dial. */
  List<DrainAct> drainActs(ServerLevel level) {
    java.util.List<DrainAct> out = new java.util.ArrayList<>(2);
    for (int i = 0; i < rings.size(); i++) {
      ModComponents.RitualSigilData d = rings.get(i);
      if (!d.isDrain()) continue;
      Intent in = intentFor(level, i);
      double mult = in == null ? 1 : Math.max(0, in.dial(Dial.SLOT_2));
      out.add(new DrainAct(i + 1, in, d.potency(), DrainMath.tricklePerSecond(d.potency()) * mult));
    }
    return out;
  }

  /** How many units one act takes from a stack of {@code units} on one commit, by its SLOT_9 dial and bite weight. */
  private static int unitsOf(ServerLevel level, @Nullable Intent in, int units) {
    double ghost = in == null ? 0 : Math.max(0, in.dial(Dial.SLOT_9) - 1);
    double weight = biteWeight(in);
    int n = (ghost <= 0 || units <= 1) ? 1 : Math.max(1, Kinds.countRoll(1 + ghost, level.getRandom().nextDouble()));
    int claims = 0;
    for (int i = 0; i < n; i++) {
      int claim = weight == 1 ? 1 : Kinds.countRoll(weight, level.getRandom().nextDouble());
      if (claim <= 0) break;
      claims += claim;
    }
    return claims;
  }

  /** A ring's intent from walking its road, memoised per tick. Null for a drain with nothing locked. */
  @Nullable Intent intentFor(ServerLevel level, int ring) {
    if (rings.isEmpty() || ring < 0 || ring >= rings.size()) return null;
    ModComponents.RitualSigilData d = rings.get(ring);
    double lockWorth;
    if (d.isDrain()) {
      // The drain lock is checked before the memo, so a drain that has lost its last lock gets
      // null even when an intent is memoised for it.
      Double worth = drainLockWorth(level);
      if (worth == null) return null;
      lockWorth = worth;
    } else {
      lockWorth = ringCost(level, ring, false).orElse(0);
    }
    freshenMemo();
    Intent memo = intentMemo.get(ring);
    if (memo != null) return memo;
    Road road = roadFor(level, ring, d);
    // Ring numbers on the road are 1-based, while the memo and the physics use the index.
    Intent done = RoadWalk.walk(road.route(), road.sigils(), RoadBridge.boundWrites(this, level, ring + 1),
        d.subjectId(), lockWorth, physicsFor(ring), null, encoreOf(d)).intent();
    intentMemo.put(ring, done);
    return done;
  }

  /** Trace of the first ring's road. */
  @Nullable RoadWalk.Trace standingTrace(ServerLevel level) { return traceFor(level, 0); }

  /** The walk's trace for a ring, or null where {@link #intentFor} would give none. */
  @Nullable RoadWalk.Trace traceFor(ServerLevel level, int ring) {
    if (rings.isEmpty() || ring < 0 || ring >= rings.size()) return null;
    ModComponents.RitualSigilData d = rings.get(ring);
    // drain reads the lock's worth, summon reads the subject's cost
    double lockWorth;
    if (d.isDrain()) {
      Double worth = drainLockWorth(level);
      if (worth == null) return null;
      lockWorth = worth;
    } else {
      lockWorth = ringCost(level, ring, false).orElse(0);
    }
    freshenMemo();
    Road road = roadFor(level, ring, d);
    // Traces are not memoised; each call walks the road again to fill a new trace.
    RoadWalk.Trace trace = new RoadWalk.Trace();
    RoadWalk.walk(road.route(), road.sigils(), RoadBridge.boundWrites(this, level, ring + 1),
        d.subjectId(), lockWorth, physicsFor(ring), trace, encoreOf(d));
    return trace;
  }

  /** The echoes a ring carries, as the walk reads them; unknown forces are skipped. */
  static java.util.List<RoadWalk.Echo> encoreOf(ModComponents.RitualSigilData d) {
    if (d.echoes() == null || d.echoes().isEmpty()) return List.of();
    java.util.List<RoadWalk.Echo> out = new java.util.ArrayList<>();
    for (ModComponents.RitualSigilData.Echo e : d.echoes()) {
      SigilForce f = SigilForce.byId(e.force());
      if (f == null) continue;
      out.add(new RoadWalk.Echo(new RoadWalk.Cell(f, e.potency()), e.strength()));
    }
    return out;
  }

  /** A ring's road: its route and the sigils along it. */
  record Road(com.melvinia.value.RoadPlan.Route route, java.util.List<com.melvinia.value.RoadWalk.Sigil> sigils) {}

  /** A ring's road, memoised per tick. */
  private Road roadFor(ServerLevel level, int i, ModComponents.RitualSigilData data) {
    freshenMemo();
    Road road = roadMemo.get(i);
    if (road != null) return road;
    Road built = roadOf(level, i, data);
    roadMemo.put(i, built);
    return built;
  }

  /** Plans a ring's road through the cluster; falls back to a lone node with this ring's own sigil when that cannot be planned. */
  private Road roadOf(ServerLevel level, int i, ModComponents.RitualSigilData data) {
    List<Roster.Member> members = cluster().members();
    int at = RoadBridge.indexOf(members, this);
    RoadPlan.Route route = null;
    List<RoadWalk.Sigil> sigils = null;
    if (at >= 0) {
      try {
        route = RoadPlan.of(RoadBridge.webOf(members), at, i + 1);
        sigils = RoadBridge.sigilsAlong(route, members, at, this, level);
      } catch (RoadPlan.BadShape shape) {
        route = null;
      }
    }
    // When this circle is not in the roster or the road cannot be planned, the ring walks alone
    // over a one-node route carrying its own sigil.
    if (route == null || sigils == null) {
      route = RoadPlan.of(List.of(new RoadPlan.Node(0, 1, -1)), 0, 1);
      sigils = List.of(RoadBridge.sigilOf(data));
    }
    return new Road(route, sigils);
  }

  /** Whether every summon ring has been activated. */
  boolean allActivated() {
    for (ModComponents.RitualSigilData d : rings) if (!d.isDrain() && !d.activated()) return false;
    return true;
  }

  /** The synced charge: the pool's store against the drain potency for a lone drain, else the rings' bars against their declared prices. */
  private float chargeFraction() {
    if (!hasSummon()) {
      double potency = drainPotency();
      return potency <= 0 ? 0f : (float) Math.min(1.0, pool().stored / potency);
    }
    ensureBars();
    double held = 0;
    double owed = 0;
    for (int i = 0; i < rings.size(); i++) {
      double declared = rings.get(i).declared();
      if (declared <= 0) continue;
      owed += declared;
      // A bar above its price counts only up to that price.
      held += Math.min(ringBar[i], declared);
    }
    return owed <= 0 ? 0f : (float) Math.min(1.0, held / owed);
  }

  /** Whether the ring's subject can be produced by its kind at all. */
  public static boolean actPossible(ModComponents.RitualSigilData data) {
    return Kinds.of(Kinds.idOfSigilType(data.type(), data.isMob())).resolvable().test(data.subjectId());
  }

  /** Takes up to {@code amount} from the pool. Returns what was taken. */
  public double extractNumen(double amount) {
    RitualEntity host = pool();
    double taken = Math.max(0, Math.min(amount, host.stored));
    if (taken > 0) {
      host.stored -= taken;
      if (host != this) host.syncTrackers();
      syncTrackers();
    }
    return taken;
  }

  /** The numen the rings want: the drain potency for a lone drain, else the summon rings' acting prices summed. */
  public double getNumenCeiling() {
    if (!hasSummon()) return drainPotency();
    if (level() instanceof ServerLevel level) {
      double sum = 0;
      for (int i = 0; i < rings.size(); i++) sum += subjectCost(level, i, false).orElse(0);
      return sum;
    }
    return 0;
  }

  /** The pool's bank cap; 0 while unchalked. */
  public double getNumenCapacity() {
    if (!isChalked()) return 0;
    return pool().bankCap;
  }

  /** The leak multiplier after the floor's and ceiling's containment. */
  double leakMultiplier() {
    // Each face lowers the leak by its share of containment stone. The result is floored at 0, so
    // full cover can stop the leak entirely.
    return Math.max(0.0, 1.0 - (ValueTables.ritualLeakReductionPerFace() * floorCoverage
        + ValueTables.ritualLeakReductionPerFace() * ceilingCoverage()));
  }

  private double ceilingCoverage() {
    return 0.0;
  }

  /** The share of floor blocks under the operating square that are containment stone; 0 when out of height or unloaded. */
  private double scanFloorCoverage(ServerLevel level) {
    BlockPos pos = blockPosition();
    double r = operatingRadius();
    int reach = (int) Math.ceil(r);
    // The floor scanned is the layer of blocks just below the circle's block.
    int y = pos.getY() - 1;
    if (level.isOutsideBuildHeight(y)) return 0.0;
    // Unloaded chunks count as no containment, instead of loading them.
    if (!level.hasChunksAt(pos.getX() - reach, pos.getZ() - reach, pos.getX() + reach, pos.getZ() + reach)) return 0.0;
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    int total = 0;
    int contained = 0;
    for (int dx = -reach; dx <= reach; dx++) {
      for (int dz = -reach; dz <= reach; dz++) {
        int x = pos.getX() + dx;
        int z = pos.getZ() + dz;
        double ox = x + 0.5 - getX();
        double oz = z + 0.5 - getZ();
        // Only blocks whose centres lie inside the operating square are counted.
        if (Math.abs(ox) > r || Math.abs(oz) > r) continue;
        total++;
        if (level.getBlockState(m.set(x, y, z)).is(CONTAINMENT_BLOCKS)) contained++;
      }
    }
    if (total <= 0) return 0.0;
    return Math.min(1.0, Math.max(0.0, (double) contained / total));
  }

  public int rank() {
    return rings.size();
  }

  public long placedTick() {
    return placedTick;
  }

  private boolean chalkLawful() {
    return cluster().lawful();
  }

  /** The chance a drained item unit survives, from the intent's SLOT_10 dial against its rest. */
  static double genesisItemShare(Intent intent) {
    double rest = intent.rest(Dial.SLOT_10);
    // A rest of 0 or less gives no share instead of dividing by it.
    if (rest <= 0.0) return 0.0;
    // The share grows with how far SLOT_10 stands above its rest, as a fraction. At rest the input
    // is 0.
    return GlyphWrites.approach((intent.dial(Dial.SLOT_10) / rest - 1.0) * ValueTables.drainItemGenesisScale());
  }

  /** The genesis share of a mob bite, from the intent's SLOT_10 dial against its rest. */
  static double genesisShare(Intent intent) {
    double rest = intent.rest(Dial.SLOT_10);
    if (rest <= 0.0) return 0.0;
    return GlyphWrites.approach(intent.dial(Dial.SLOT_10) / rest - 1.0);
  }

  private int dueOwed(int count, Intent intent, boolean sighting, double already) {
    return Math.max(0, count);
  }

  /** Piles per ring and item, and the cluster's drawn marks, memoised while the cluster roster stays the same object. */
  private final Map<String, List<BlockPos>> pileMemo = new HashMap<>();
  private Object pileMemoFrom = null;
  private Set<Long> drawnMemo = null;
  private Object drawnMemoFrom = null;

  private Set<Long> drawn() {
    Roster roster = cluster();
    // The memos are keyed on the roster's identity, so a new roster object from the cluster index
    // clears them.
    if (drawnMemoFrom != roster || drawnMemo == null) {
      drawnMemo = cluster().drawnMarks();
      drawnMemoFrom = roster;
    }
    return drawnMemo;
  }

  /** The satellites holding an item that ring {@code ring} draws from and does not deliver to, awake, nearest first. */
  private List<BlockPos> pilesOf(Item item, int ring) {
    Roster roster = cluster();
    if (pileMemoFrom != roster) {
      pileMemo.clear();
      pileMemoFrom = roster;
    }
    String key = ring + "|" + BuiltInRegistries.ITEM.getKey(item);
    List<BlockPos> memo = pileMemo.get(key);
    if (memo != null) return memo;
    List<BlockPos> found = new ArrayList<>();
    for (Roster.Member m : cluster().members())
      for (Roster.Satellite s : m.satellites())
        if (s.held().is(item) && drawsFrom(ring, s.pos()) && !deliversTo(ring, s.pos()) && !asleep(s.pos())) found.add(s.pos());
    // Piles are sorted nearest the circle first, so spending takes from the closest piles.
    found.sort(Comparator.comparingDouble(p -> p.distToCenterSqr(position())));
    pileMemo.put(key, found);
    return found;
  }

  /** {@code [owed, held, index]} for the ring's reagent with the largest shortfall; {@code [0, 0, -1]} when none is owed. */
  int[] reagentSight(ServerLevel level, int i) {
    Intent intent = intentFor(level, i);
    if (intent == null) return new int[]{0, 0, -1};
    List<Kinds.Due> dues = Reagents.duesFor(intent.kind);
    int owed = 0;
    int held = 0;
    int worst = -1;
    for (int k = 0; k < dues.size(); k++) {
      Kinds.Due due = dues.get(k);
      int need = dueOwed(due.count(), intent, true, 0.0);
      if (need <= 0) continue;
      Item item = due.item().get();
      int have = 0;
      for (BlockPos pos : pilesOf(item, i + 1)) {
        if (level.getBlockEntity(pos) instanceof MarkBlockEntity mark) have += mark.spendable();
      }
      // The due with the largest shortfall wins. Needing 4 with 1 held beats needing 2 with none.
      if (worst < 0 || need - have > owed - held) {
        owed = need;
        held = have;
        worst = k;
      }
    }
    return worst < 0 ? new int[]{0, 0, -1} : new int[]{owed, held, worst};
  }

  /** The reagent a ring is short of: the drain fuel for a drain ring, else the summon reagent in shortfall, or null. */
  Item starvingReagent(ServerLevel level, int i) {
    if (i >= 0 && i < rings.size() && rings.get(i).isDrain()) return Reagents.drainFuel();
    Intent intent = intentFor(level, i);
    if (intent == null) return null;
    int[] sight = reagentSight(level, i);
    if (sight[2] >= 0 && sight[1] < sight[0]) return Reagents.duesFor(intent.kind).get(sight[2]).item().get();
    return null;
  }

  /** Numen left to drain on the fuel already burned. Persists. */
  double fuelLeft = 0.0;

  /** Whether the drain has neither fuel left nor a pile to burn. */
  private boolean fuelStarved(ServerLevel level) {
    return fuelLeft <= 0.0 && pilesOf(Reagents.drainFuel(), 1).isEmpty();
  }

  /** Burns fuel from ring 1's piles up to the fuel cap when none is left. True while fuel remains; otherwise holds on "reagent". */
  private boolean fuelFor(ServerLevel level) {
    // A non-finite fuelLeft, such as from a bad save, is reset to 0 before use.
    if (!Double.isFinite(fuelLeft)) fuelLeft = 0;
    double cost = com.melvinia.value.ValueTables.drainNumenPerFuel();
    if (fuelLeft > 0) {
      return true;
    }
    java.util.List<net.minecraft.core.BlockPos> spend = pilesOf(Reagents.drainFuel(), 1);
    double cap = com.melvinia.value.ValueTables.drainFuelCap();
    // Fuel is burned one unit at a time from the nearest piles, and only while a whole unit still
    // fits under the cap. With a cap of 100 and 30 per unit, three units are burned for 90.
    for (net.minecraft.core.BlockPos at : spend) {
      if (!(level.getBlockEntity(at) instanceof MarkBlockEntity mark)) continue;
      while (fuelLeft + cost <= cap && mark.spendOne()) fuelLeft += cost;
      // Once the next unit would overflow the cap, no further pile is tried.
      if (fuelLeft + cost > cap) break;
    }
    if (fuelLeft > 0) return true;
    laneVerdict = "reagent";
    return false;
  }

  /** Spends the ring's reagent dues from its piles, as far as they reach. */
  private void spendReagent(ServerLevel level, int ringNumber) {
    Intent i = intentFor(level, ringNumber);
    if (i == null) return;
    java.util.List<Kinds.Due> reagents = Reagents.duesFor(i.kind);
    if (reagents.isEmpty()) return;
    for (Kinds.Due reagent : reagents) {
      Item item = reagent.item().get();
      int amt = dueOwed(reagent.count(), i, false, 0);
      if (amt <= 0) continue;
      for (net.minecraft.core.BlockPos at : pilesOf(item, ringNumber + 1)) {
        if (amt <= 0) break;
        if (level.getBlockEntity(at) instanceof MarkBlockEntity mark) {
          for (; amt > 0 && mark.spendOne(); amt--) { }
        }
      }
    }
  }

  /** Spends one charge from each active glyph on the ring, then restocks what matter sigils give back. */
  private void spendSatelliteCharges(ServerLevel level, int ring) {
    // The road is counted before spending, so restocking sees it as it stood when the charges were
    // paid.
    java.util.List<RoadBridge.Counted> countedX = RoadBridge.counted(this, level, ring);
    for (com.melvinia.chalk.Roster.Satellite s : activeGlyphs(ring)) {
      if (s.isGlyph() && level.getBlockEntity(s.pos()) instanceof MarkBlockEntity mark) mark.spendOne();
    }
    restock(level, ring, countedX);
  }

  /** Each matter sigil on the road, and each matter echo on the ring, gives glyphs back. */
  private void restock(ServerLevel level, int ring, java.util.List<RoadBridge.Counted> countedX) {
    if (countedX.isEmpty()) return;
    for (RoadBridge.Counted m : countedX) if (m.force() == SigilForce.MATTER) giveBack(level, ring, countedX, m.potency(), m.strength());
    if (ring < 1 || ring > rings.size()) return;
    String matter = SigilForce.MATTER.id();
    for (ModComponents.RitualSigilData.Echo e : rings.get(ring - 1).echoes())
      if (matter.equals(e.force())) giveBack(level, ring, countedX, e.potency(), e.strength());
  }

  /** Rolls glyphs back for a random counted sigil: first into its stone, the rest delivered through the ring. */
  private void giveBack(ServerLevel level, int ring, java.util.List<RoadBridge.Counted> countedX, int potencyB, double strength) {
    RoadBridge.Counted m = countedX.get(level.getRandom().nextInt(countedX.size()));
    if (potencyB <= 0 || m.potency() <= 0 || m.glyph().isEmpty()) return;
    // The glyphs given back are a roll on the single-effect scale, times half the strength, times
    // the ratio of the giver's potency to the chosen sigil's.
    int share = Kinds.countRoll(
        com.melvinia.value.GlyphWrites.singleEffectScale() * (strength / 2) * potencyB / m.potency(),
        level.getRandom().nextDouble());
    // The glyphs go first into the chosen sigil's own stone, as far as it takes them.
    if (share > 0 && m.stone() != null && level.getBlockEntity(m.stone()) instanceof MarkBlockEntity mark) {
      share -= mark.offer(m.glyph().copyWithCount(Math.min(share, m.glyph().getMaxStackSize())));
    }
    // What the stone refuses is delivered through the ring in stacks no larger than the glyph's
    // stack size.
    while (share > 0) {
      ItemStack heap = m.glyph().copyWithCount(Math.min(share, m.glyph().getMaxStackSize()));
      share -= heap.getCount();
      handOver(level, ring, deliveryPoint(level, ring, heap), heap);
    }
  }

  /** Carries out one commit of an act. False when nothing could be spawned or an item's first batch could not be delivered. */
  private boolean perform(ServerLevel level, int i, ModComponents.RitualSigilData data, Kinds.Commit commit) {
    if (commit instanceof Kinds.SpawnCreature creature) {
      EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(creature.type());
      BlockPos pos = BlockPos.of(creature.dest());
      int spawned = 0;
      // Spawning stops at the first failure. If anything has already spawned the commit counts as
      // done; otherwise the act is refused.
      while (spawned < creature.count()) {
        Entity entity = type.spawn(level, pos, EntitySpawnReason.EVENT);
        if (entity != null) {
          if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
            if (creature.stamps() != null) SummonStamps.stamp(mob, creature.stamps());
          }
          SummonArrivalPayload.send(level, entity);
          spawned++;
          continue;
        }
        // a failure after the first spawn keeps what arrived
        if (spawned <= 0) {
          // A refusal is logged once per ring. manifest clears the mark when the ring next
          // succeeds.
          if (refuseWarned.add(i)) {
            MelviNia.LOGGER.warn("[ritual] {} could not be spawned at {}", data.subjectId(),
                blockPosition().toShortString());
          }
          return false;
        }
        break;
      }
      if (doer(level) instanceof ServerPlayer player) AdvancementHelper.grant(player, "book/summoned", "summoned");
      return true;
    }
    if (commit instanceof Kinds.MakeItem make) {
      if (make.count() <= 0) return true;
      BlockPos pos = BlockPos.of(make.dest());
      Item item = BuiltInRegistries.ITEM.getValue(make.item());
      Intent intent = intentFor(level, i);
      double luck = intent == null ? Dial.SLOT_6.neutral : intent.dial(Dial.SLOT_6);
      for (int left = make.count(); left > 0; ) {
        // Items are made in batches of at most one stack. 70 of an item that stacks to 64 come as
        // 64 and 6.
        int batch = Math.min(left, Math.max(1, item.getDefaultMaxStackSize()));
        ItemStack stack = new ItemStack(item, batch);
        // Only single-item batches are rolled and brightened by the SLOT_6 luck.
        if (batch == 1) SummonRolls.rollAndBrighten(stack, level, luck);
        // A failed first delivery ends the act at once. A failure after the first batch keeps
        // the batches already handed over, and the commit counts as done.
        if (!handOver(level, i + 1, pos, stack)) {
          if (left < make.count()) break;
          MelviNia.LOGGER.warn("[ritual] item {} could not be delivered to {}; nothing is charged",
              make.item(), pos.toShortString());
          return false;
        }
        left -= batch;
      }
      if (watch != null) {
        watch.event(this, level.getGameTime(), "made", i,
            "\"item\":\"" + make.item() + "\",\"count\":" + make.count());
      }
      if (doer(level) instanceof ServerPlayer player) AdvancementHelper.grant(player, "book/item_made", "made");
      return true;
    }
    return true;
  }

  private void drewSomething(ServerLevel level) {
    if (doer(level) instanceof ServerPlayer player) AdvancementHelper.grant(player, "book/drained", "drained");
  }

  /** The summon cost of a ring's subject, mob or item; empty when the id is unknown. */
  private static OptionalDouble appraiseSubject(ServerLevel level, ModComponents.RitualSigilData data) {
    if (data.isMob()) {
      return BuiltInRegistries.ENTITY_TYPE.containsKey(data.subjectId())
          ? SummonCost.ofMob(BuiltInRegistries.ENTITY_TYPE.getValue(data.subjectId()))
          : OptionalDouble.empty();
    }
    return BuiltInRegistries.ITEM.containsKey(data.subjectId())
        ? SummonCost.of(new ItemStack(BuiltInRegistries.ITEM.getValue(data.subjectId())))
        : OptionalDouble.empty();
  }

  /** Plans a ring's act into commits (its extras inserted before the last one) and performs them. False when none of them could be performed. */
  private boolean manifest(ServerLevel level, int i, ModComponents.RitualSigilData data, @Nullable Intent intent) {
    if (!actPossible(data)) {
      if (refuseWarned.add(i)) {
        MelviNia.LOGGER.warn("[ritual] {} cannot be summoned (an unknown id, or a type that cannot be summoned); the ritual at {} does nothing and the items it holds are no longer protected",
            data.subjectId(), blockPosition().toShortString());
      }
      return false;
    }
    List<? extends Kinds.Commit> commits;
    if (data.isMob()) {
      EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(intent == null ? data.subjectId()
          : Kinds.of(intent.kind).answer().of(data.subjectId(), intent.dial(Dial.SLOT_10), intent.originWorth));
      BlockPos pos = deliveryPoint(level, i + 1);
      // A mob is summoned only when its spawn box at the delivery point is clear.
      if (!level.noCollision(type.getSpawnAABB(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5))) return false;
      double count = intent == null ? 1.0 : Math.max(0.0, intent.dial(Dial.SLOT_3));
      double spread = intent == null ? Dial.SLOT_9.neutral : intent.dial(Dial.SLOT_9);
      commits = Kinds.summonCommits(Kinds.Id.SUMMON_MOB, BuiltInRegistries.ENTITY_TYPE.getKey(type), count,
          level.getRandom().nextDouble(), pos.asLong(), intent, spread, level.getRandom().nextDouble());
    } else {
      Item item = BuiltInRegistries.ITEM.getValue(intent == null ? data.subjectId()
          : Kinds.of(intent.kind).answer().of(data.subjectId(), intent.dial(Dial.SLOT_10), intent.originWorth));
      BlockPos pos = deliveryPoint(level, i + 1, new ItemStack(item));
      double count = intent == null ? 1.0 : Math.max(0.0, intent.dial(Dial.SLOT_3));
      double spread = intent == null ? Dial.SLOT_9.neutral : intent.dial(Dial.SLOT_9);
      commits = Kinds.summonCommits(Kinds.Id.SUMMON_ITEM, BuiltInRegistries.ITEM.getKey(item), count,
          level.getRandom().nextDouble(), pos.asLong(), intent, spread, level.getRandom().nextDouble());
      if (!data.extras().isEmpty()) {
        List<Kinds.Commit> more = new ArrayList<>(commits);
        // Extras are inserted in order just before the last commit, so the subject is delivered
        // last.
        int at = more.size() - 1;
        for (ModComponents.RitualSigilData.Extra extra : data.extras()) {
          if (!BuiltInRegistries.ITEM.containsKey(extra.itemId())) continue;
          more.add(at++, new Kinds.MakeItem(extra.itemId(), extra.count(), pos.asLong()));
        }
        commits = List.copyOf(more);
      }
    }
    // A failure after an earlier commit was performed keeps what arrived, and the act counts as done.
    boolean performedAny = false;
    for (Kinds.Commit commit : commits) {
      if (!perform(level, i, data, commit)) {
        if (performedAny) break;
        return false;
      }
      performedAny = true;
    }
    // A successful act clears the ring's logged refusal, so a later failure is logged again.
    refuseWarned.remove(i);
    return true;
  }

  /** Writes the synced values for the client. */
  private void syncTrackers() {
    entityData.set(RINGS, rings.size());
    // The charge is rounded to steps of 1/64, so the synced value changes only in steps of that
    // size. 0.3 is sent as 19/64.
    entityData.set(CHARGE, Math.round(chargeFraction() * 64.0F) / 64.0F);
    entityData.set(ART, artSpec());
    entityData.set(CHALKED, chalkColors.size());
    StringBuilder colors = new StringBuilder();
    for (int i = 0; i < chalkColors.size(); i++) {
      if (i > 0) colors.append(',');
      colors.append(chalkColors.get(i));
    }
    entityData.set(CHALK_COLORS, colors.toString());
  }

  /** One 'd' or 's' per ring (at least one 's'), then per ring {@code |force:ink:potency;...} for its cells. */
  private String artSpec() {
    StringBuilder spec = new StringBuilder();
    for (ModComponents.RitualSigilData data : rings) spec.append(data.isDrain() ? 'd' : 's');
    // An empty stack still describes one summon ring, matching the default defined for ART.
    if (spec.length() == 0) spec.append('s');
    for (ModComponents.RitualSigilData data : rings) {
      spec.append('|');
      List<ModComponents.RitualSigilData.Cell> cells = data.cells();
      for (int i = 0; i < cells.size(); i++) {
        if (i > 0) spec.append(';');
        ModComponents.RitualSigilData.Cell cell = cells.get(i);
        spec.append(cell.force()).append(':').append(cell.ink()).append(':').append(cell.potency());
      }
    }
    return spec.toString();
  }

  public String getArtSpec() {
    return entityData.get(ART);
  }

  public int getChalkedSticks() {
    return entityData.get(CHALKED);
  }

  public String getBridgeSpec() {
    return entityData.get(BRIDGE);
  }

  public String getChalkColorSpec() {
    return entityData.get(CHALK_COLORS);
  }

  /** Whether the synced chalk count already covers the synced ring count. */
  public boolean isChalkSated() {
    return getChalkedSticks() >= chalkRequiredFor(getRingCount());
  }

  /** Acts each ring has completed; salts the walk physics. */
  private int[] ringActs = new int[0];

  private void ensureActs() { if (ringActs.length != rings.size()) ringActs = java.util.Arrays.copyOf(ringActs, rings.size()); }

  public int getRingCount() {
    return entityData.get(RINGS);
  }

  public float getChargeFraction() {
    return entityData.get(CHARGE);
  }

  public int getWorkingId() {
    return entityData.get(WORKING);
  }

  public int getActTick() {
    return entityData.get(ACT_AT);
  }

  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    // These defaults are what the client shows before the first sync: one ring and an art spec of
    // "s".
    builder.define(RINGS, 1);
    builder.define(CHARGE, 0.0F);
    builder.define(WORKING, 0);
    builder.define(ART, "s");
    builder.define(CHALKED, 0);
    builder.define(CHALK_COLORS, "");
    builder.define(BRIDGE, "");
    builder.define(ACT_AT, 0);
  }

  public boolean shouldRenderAtSqrDistance(double distance) {
    // 25600 is 160 squared, so the circle renders out to 160 blocks.
    return distance < 25600.0;
  }

  public boolean isPickable() {
    return true;
  }

  public EntityDimensions getDimensions(Pose pose) {
    // The width is the outer ring's diameter: one ring gives 3.0, four give 12.0.
    return EntityDimensions.scalable((float) ringRadius(Math.max(1, getRingCount())) * 2.0F, 0.5F);
  }

  protected void readAdditionalSaveData(ValueInput input) {
    RitualState state = RitualStateIo.load(NbtBridge.read(input));
    wiring.clear();
    wiring.putAll(state.wiring);
    rings.clear();
    rings.addAll(state.rings);
    preservedRings.clear();
    preservedRings.addAll(state.preservedRings);
    // Unreadable rings are logged on every load and written back unchanged, and they keep the
    // entity from discarding itself.
    for (CompoundTag tag : preservedRings) {
      MelviNia.LOGGER.warn("[ritual] the ring at {} could not be read; it is kept as saved: {}",
          blockPosition().toShortString(), tag);
    }
    placedTick = state.placedTick;
    fuelLeft = state.fuelLeft;
    stored = state.stored;
    chalkColors.clear();
    chalkColors.addAll(state.chalkColors);
    boundMobs.clear();
    boundMobs.addAll(state.boundMobs);
    chargingItems.clear();
    chargingItems.addAll(state.chargingItems);
    itemProgresses.clear();
    // The progress list is padded with zeros until it is as long as the held-item list, keeping
    // the two parallel.
    itemProgresses.addAll(state.itemProgresses);
    while (itemProgresses.size() < chargingItems.size()) itemProgresses.add(0.0);
    lockCap = state.lockCap;
    riteNo = state.riteNo;
    ringActs = state.ringActs;
    bankCap = state.bankCap;
    ringBar = state.ringBar;
    drawer = state.drawer;
    syncTrackers();
  }

  protected void addAdditionalSaveData(ValueOutput output) {
    RitualState state = new RitualState();
    state.wiring.putAll(wiring);
    state.rings.addAll(rings);
    state.preservedRings.addAll(preservedRings);
    state.placedTick = placedTick;
    state.fuelLeft = fuelLeft;
    state.stored = stored;
    state.chalkColors.addAll(chalkColors);
    state.boundMobs.clear();
    state.boundMobs.addAll(boundMobs);
    state.chargingItems.clear();
    state.chargingItems.addAll(chargingItems);
    state.itemProgresses.clear();
    state.itemProgresses.addAll(itemProgresses);
    state.lockCap = lockCap;
    state.riteNo = riteNo;
    // The act counts are sized to the rings before they are written.
    ensureActs();
    state.ringActs = ringActs;
    state.bankCap = bankCap;
    state.ringBar = ringBar;
    state.drawer = drawer;
    NbtBridge.write(output, RitualStateIo.write(state));
  }

  public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
    // Returning false means no damage source can hurt the ritual.
    return false;
  }
}
