/*
 * Keeps the live ritual fractures of each dimension in one static map and drives them from server
 * events. Fractures enter the map through openAtCore (a new one with random forces) or
 * reconstructIfNeeded (rebuilt from cult mobs already in the world). tick advances them and drops
 * each finished one. Attack and death hooks find the fracture that tracks a mob, pass the event
 * on, drop loot by cult role, and spawn a shade when a prophet dies. stopServer detaches every
 * fracture and empties the map.
 */
package com.melvinia.fracture;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.entity.ModEntities;
import com.melvinia.entity.ShadeEntity;
import com.melvinia.item.GlyphItem;
import com.melvinia.item.ModItems;
import com.melvinia.reveal.StructureTrails;
import com.melvinia.sigil.SigilForce;
import com.melvinia.util.AdvancementHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FractureManager {
    private FractureManager() {}

    /**
     * Lists are created lazily per dimension by computeIfAbsent, and the map outlives any single
     * level until stopServer clears it.
     */
    private static final Map<ResourceKey<Level>, List<Fracture>> ACTIVE = new HashMap<>();

    /**
     * Iterates with an explicit Iterator so finished fractures can be removed while looping
     * without a ConcurrentModificationException.
     */
    public static void tick(ServerLevel level) {
        List<Fracture> list = ACTIVE.get(level.dimension());
        if (list == null || list.isEmpty()) return;
        Iterator<Fracture> it = list.iterator();
        while (it.hasNext()) {
            Fracture f = it.next();
            f.tick(level);
            // Proximity advancements are checked only on game ticks divisible by 20, once a second
            // at the normal tick rate, not every tick.
            if (level.getGameTime() % 20L == 0L) {
                grantProximity(level, f);
            }
            // A finished fracture whose center chunk is unloaded stays in the list and is retried
            // next tick, so close always runs with the center chunk loaded.
            if (f.isFinished() && f.centerChunkLoaded(level)) {
                f.close(level);
                it.remove();
            }
        }
    }

    /**
     * The search box is a cube 2r = 64 blocks wide, so mobs within 32 blocks on each axis count.
     * Every tagged mob is adopted, but only initiates add forces.
     */
    public static void reconstructIfNeeded(ServerLevel level, BlockPos pos, int fractureLevel) {
        // Only an exact block match counts, so a fracture one block away does not block a rebuild.
        if (hasActiveAt(level, pos)) {
            return;
        }
        Vec3 center = new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        double r = 32.0D;
        List<Mob> found = level.getEntitiesOfClass(Mob.class, AABB.ofSize(center, r * 2, r * 2, r * 2),
                m -> m.entityTags().contains("fracture_cult"));
        if (found.isEmpty()) return;
        List<SigilForce> forces = new ArrayList<>();
        for (Mob m : found) {
            Fracture.CultRole role = Fracture.CultRole.fromTags(m);
            if (role == Fracture.CultRole.INITIATE) {
                SigilForce f = forceOf(m);
                if (f != null) forces.add(f);
            }
        }
        // Falls back to the first declared force so the reconstructed fracture never gets an empty
        // force list.
        if (forces.isEmpty()) forces.add(SigilForce.values()[0]);
        Fracture fracture = Fracture.reconstruct(pos, forces, fractureLevel);
        for (Mob m : found) fracture.adopt(m);
        ACTIVE.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(fracture);
    }

    /**
     * Linear scan that returns the first fracture tracking the UUID, or null if none does.
     */
    private static Fracture ownerOf(ServerLevel level, UUID mobUuid) {
        List<Fracture> list = ACTIVE.get(level.dimension());
        if (list == null) return null;
        for (Fracture f : list) {
            if (f.tracks(mobUuid)) return f;
        }
        return null;
    }

    public static boolean hasActiveAt(ServerLevel level, BlockPos pos) {
        List<Fracture> list = ACTIVE.get(level.dimension());
        if (list == null) return false;
        for (Fracture f : list) {
            if (f.center().equals(pos)) return true;
        }
        return false;
    }

    /** Opens a fracture on the surface of the nearest fracture_site, as a core would for this player. */
    public static boolean forceSpawn(ServerLevel level, ServerPlayer player) {
        // 100 chunks, the range /locate searches.
        BlockPos site = level.findNearestMapStructure(StructureTrails.FRACTURE_SITES, player.blockPosition(), 100, false);
        // Null when no fracture site lies within the search radius, so the caller learns nothing
        // was opened.
        if (site == null) return false;
        // Keeps the site's x and z but takes y from the WORLD_SURFACE heightmap, placing the
        // fracture on the top block.
        BlockPos pos = new BlockPos(site.getX(),
                level.getHeight(Heightmap.Types.WORLD_SURFACE, site.getX(), site.getZ()), site.getZ());
        // A player who has cleared no rift, with a stored value of 0 or less, still gets a level 1
        // fracture.
        openAtCore(level, pos, Math.max(1, ((PlayerDataAccessor) player).melvinia$getRiftHighestCleared()),
                player.getUUID());
        return true;
    }

    /**
     * Registers the fracture straight away; unlike reconstructIfNeeded it does not check
     * hasActiveAt first.
     */
    public static void openAtCore(ServerLevel level, BlockPos pos, int fractureLevel, UUID owner) {
        Fracture fracture = new Fracture(pos, pickForces(level.getRandom()), owner);
        fracture.setLevel(fractureLevel);
        ACTIVE.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(fracture);
    }

    private static List<SigilForce> pickForces(RandomSource rng) {
        SigilForce[] all = SigilForce.values();
        List<SigilForce> out = new ArrayList<>();
        // Five draws with replacement, so the same force can appear more than once.
        for (int i = 0; i < 5; i++) out.add(all[rng.nextInt(all.length)]);
        return out;
    }

    public static void onCultMobAttacked(ServerLevel level, LivingEntity mob, ServerPlayer hitter) {
        Fracture f = ownerOf(level, mob.getUUID());
        if (f != null) f.onMemberAttacked(level, mob.getUUID(), hitter);
        // When the mob has no owning fracture, ownedShade gets null and returns null, so no
        // protect swap happens.
        if (mob instanceof Mob m && Fracture.CultRole.fromTags(mob) == Fracture.CultRole.INITIATE) {
            ShadeEntity owned = ownedShade(level, f);
            if (owned != null) owned.tryProtectSwap(level, m, hitter);
        }
    }

    private static ShadeEntity ownedShade(ServerLevel level, Fracture fracture) {
        if (fracture == null) return null;
        BlockPos c = fracture.center();
        double r = 96.0D;
        // AABB.ofSize takes full widths, so r = 96 gives a box reaching 48 blocks from the center,
        // half the reach the name suggests.
        AABB box = AABB.ofSize(Vec3.atCenterOf(c), r, r, r);
        for (ShadeEntity shade : level.getEntitiesOfClass(ShadeEntity.class, box, LivingEntity::isAlive)) {
            if (shade.isHomedAt(c)) return shade;
        }
        return null;
    }

    public static void onCultMobDeath(ServerLevel level, LivingEntity mob, ServerPlayer killer) {
        Fracture f = ownerOf(level, mob.getUUID());
        // The level is read before onMemberGone runs; a mob with no owning fracture counts as
        // level 1.
        int fractureLevel = f != null ? f.level() : 1;
        if (f != null) f.onMemberGone(level, mob.getUUID());
        Fracture.CultRole role = Fracture.CultRole.fromTags(mob);
        // Untagged mobs drop nothing and also skip the shade notification below.
        if (role == null) return;
        switch (role) {
            case INITIATE -> {
                SigilForce force = forceOf(mob);
                // Initiates drop 1-2 glyphs of their own force, stamped at the
                // potency of level 2.
                dropGlyphs(level, mob, force, FractureConstants.GLYPH_DROP_MIN, FractureConstants.GLYPH_DROP_MAX, InkPotencyManager.potency(2));
                if (killer != null) {
                    AdvancementHelper.grant(killer, "break_the_ritual", "break_the_ritual");
                }
            }
            case ZEALOT -> {
                // nextInt(2) yields 0 or 1, so one or two glow ink drop.
                int n = 1 + level.getRandom().nextInt(2);
                dropStack(level, mob, new ItemStack(ModItems.GLOW_INK, n));
                // Zealots sometimes also drop crude ink.
                if (level.getRandom().nextFloat() < FractureConstants.ZEALOT_CRUDE_CHANCE) {
                    dropStack(level, mob, new ItemStack(ModItems.CRUDE_INK));
                }
            }
            case ACOLYTE -> maybeDropTome(level, mob);
            case PROPHET -> {
                // The shade's home uses the fracture center's x and z but the prophet's own y;
                // without a fracture it is where the prophet died.
                Vec3 home = f != null
                        ? new Vec3(f.center().getX() + 0.5D, mob.getY(), f.center().getZ() + 0.5D)
                        : mob.position();
                spawnShade(level, mob, shadeDifficulty(level, f, mob, killer, fractureLevel), home);
            }
        }

        // A prophet's death creates the shade itself, so only the other roles report a dead member
        // to an existing shade.
        if (role != Fracture.CultRole.PROPHET) {
            ShadeEntity owned = ownedShade(level, f);
            if (owned != null) owned.onRitualMemberDied(level);
        }
    }

    public static void onShadeDeath(ServerLevel level, ShadeEntity shade, ServerPlayer killer) {
        dropStack(level, shade, new ItemStack(ModItems.GREATER_RIFT_FRAGMENT, FractureConstants.SHADE_FRAGMENT_DROP));
        // Whole steps of difficulty give guaranteed rolls, and the remainder gives a proportional
        // chance of one more: with a step of 10 and difficulty 25 that is 2 rolls plus a 5-in-10
        // chance of a third.
        int rolls = shade.difficulty() / FractureConstants.SHADE_TOME_STEP
                + (level.getRandom().nextInt(FractureConstants.SHADE_TOME_STEP) < (shade.difficulty() % FractureConstants.SHADE_TOME_STEP) ? 1 : 0);
        // Clamped so at least one tome drops even at difficulty 0, and never more than
        // SHADE_TOME_MAX.
        int tomes = Math.max(1, Math.min(FractureConstants.SHADE_TOME_MAX, rolls));
        for (int i = 0; i < tomes; i++) dropStack(level, shade, new ItemStack(ModItems.BROKEN_TOME));
        if (killer != null) {
            PlayerDataAccessor d = (PlayerDataAccessor) killer;
            // The kill counter stops at 100, the same cap used when difficulty is derived from
            // kills.
            d.melvinia$setShadeKills(Math.min(100, d.melvinia$getShadeKills() + 1));
            AdvancementHelper.grant(killer, "fall_of_the_cursed_one", "fall_of_the_cursed_one");
        }
    }

    /**
     * Picks the killer, else the fracture owner if the player list finds them online, else the
     * nearest non-spectator within 48 blocks. With no player the difficulty is 0. Otherwise it is
     * the smaller of the fracture level and five times the capped kill count: 3 kills at level 40
     * gives min(40, 15) = 15.
     */
    private static int shadeDifficulty(ServerLevel level, Fracture fracture, LivingEntity source,
                                       ServerPlayer killer, int fractureLevel) {
        ServerPlayer player = killer;
        if (player == null && fracture != null && level.getServer() != null) {
            player = level.getServer().getPlayerList().getPlayer(fracture.owner());
        }
        if (player == null) {
            player = nearestPlayer(level, source.position(), 48.0D);
        }
        if (player == null) return 0;
        PlayerDataAccessor d = (PlayerDataAccessor) player;
        return Math.min(fractureLevel, Math.min(100, d.melvinia$getShadeKills()) * 5);
    }

    private static void grantProximity(ServerLevel level, Fracture fracture) {
        double r = FractureConstants.FRACTURE_SENSE_RADIUS;
        double rSq = r * r;
        Vec3 c = Vec3.atCenterOf(fracture.center());
        for (ServerPlayer p : level.players()) {
            // Compares squared distances to skip a square root; unlike nearestPlayer, spectators
            // are not filtered out here.
            if (p.distanceToSqr(c) <= rSq) {
                AdvancementHelper.grant(p, "danger_felt", "danger_felt");
            }
        }
    }

    /**
     * Returns the force of the first "ff_" tag whose suffix byId resolves; tags with unknown
     * suffixes are skipped, and null means no usable tag.
     */
    private static SigilForce forceOf(LivingEntity mob) {
        for (String tag : mob.entityTags()) {
            if (tag.startsWith("ff_")) {
                SigilForce f = SigilForce.byId(tag.substring("ff_".length()));
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void dropGlyphs(ServerLevel level, LivingEntity mob, SigilForce force,
                                   int min, int max, int potency) {
        if (force == null) return;
        // With min 1 and max 2 this gives 1 + nextInt(2), so 1 or 2; when max does not exceed min
        // the count is fixed at min.
        int n = max <= min ? min : min + level.getRandom().nextInt((max - min) + 1);
        if (n <= 0) return;
        // GLYPHS is indexed by the force's ordinal, so its order must match the SigilForce
        // declaration order.
        ItemStack glyph = new ItemStack(ModItems.GLYPHS[force.ordinal()], n);
        GlyphItem.stampInk(glyph, potency);
        dropStack(level, mob, glyph);
    }

    private static void maybeDropTome(ServerLevel level, LivingEntity mob) {
        float chance = FractureConstants.ACOLYTE_TOME_CHANCE;
        float roll = level.getRandom().nextFloat();
        // nextFloat returns values in [0, 1), so the tome drops with probability equal to
        // ACOLYTE_TOME_CHANCE.
        if (roll >= chance) return;
        dropStack(level, mob, new ItemStack(ModItems.BROKEN_TOME));
    }

    private static void dropStack(ServerLevel level, LivingEntity mob, ItemStack stack) {
        // Spawned 0.3 blocks above the mob's feet, with the default pickup delay so it is not
        // collected instantly.
        ItemEntity e = new ItemEntity(level, mob.getX(), mob.getY() + 0.3D, mob.getZ(), stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
    }

    /**
     * Uses the same kill-based cap as shadeDifficulty, bounded by the rift record instead of a
     * fracture level: a new player with no kills gets min(1, 0) = 0. Returns false when creation
     * fails or the level rejects the entity, and targeting and sounds happen only after a
     * successful add.
     */
    public static boolean callShade(ServerLevel level, ServerPlayer summoner) {
        PlayerDataAccessor d = (PlayerDataAccessor) summoner;
        int rift = Math.max(1, d.melvinia$getRiftHighestCleared());
        int killDifficulty = Math.min(100, d.melvinia$getShadeKills()) * 5;
        int difficulty = Math.min(rift, killDifficulty);
        ShadeEntity shade = ModEntities.SHADE.create(level, EntitySpawnReason.EVENT);
        if (shade == null) return false;
        Vec3 home = summoner.position();
        // Faces the summoner's yaw with level pitch; the home is the same spot, so the shade is
        // tied to where it was called.
        shade.snapTo(home.x, home.y, home.z, summoner.getYRot(), 0.0F);
        shade.applyLevel(difficulty);
        shade.setHome(home);
        if (!level.addFreshEntity(shade)) return false;
        shade.setTarget(summoner);
        level.playSound(null, summoner.blockPosition(), SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 1.0F, 0.6F);
        level.playSound(null, summoner.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.HOSTILE, 4.0F, 0.85F);
        return true;
    }

    /**
     * Unlike callShade, the result of addFreshEntity is not checked, so targeting and both sounds
     * run whether or not the shade was added.
     */
    private static void spawnShade(ServerLevel level, LivingEntity prophet, int difficulty, Vec3 home) {
        ShadeEntity shade = ModEntities.SHADE.create(level, EntitySpawnReason.EVENT);
        if (shade == null) return;
        shade.snapTo(prophet.getX(), prophet.getY(), prophet.getZ(), prophet.getYRot(), 0.0F);
        shade.applyLevel(difficulty);
        shade.setHome(home);
        level.addFreshEntity(shade);
        ServerPlayer near = nearestPlayer(level, prophet.position(), 48.0D);
        if (near != null) {
            shade.setTarget(near);
        }
        level.playSound(null, prophet.blockPosition(), SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 1.0F, 0.6F);
        level.playSound(null, prophet.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.HOSTILE, 4.0F, 0.85F);
    }

    private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 pos, double range) {
        ServerPlayer best = null;
        // Starting at range squared means only players within range can win; the <= test lets a
        // later player at equal distance replace an earlier one.
        double bestD = range * range;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            double d = p.distanceToSqr(pos);
            if (d <= bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Each fracture in a loaded level is detached before the map is cleared, so the next server
     * start begins with no fractures.
     */
    public static void stopServer(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            List<Fracture> list = ACTIVE.get(level.dimension());
            if (list == null) continue;
            for (Fracture f : list) f.detachOnShutdown(level);
        }
        ACTIVE.clear();
    }
}
