package com.melvinia.transport;

import com.melvinia.item.ModItems;
import com.melvinia.item.RhabdosItem;
import com.melvinia.util.AdvancementHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side state of the rhabdos consecration ritual: a player holding use under
 * open sky while looking up for {@link #STRIKE_AT_TICKS} brings down a bolt that
 * consecrates a rhabdos (the used stack first, else the first unconsecrated one in
 * either hand). Breaking the hold (leaving the sky, looking away, releasing, or a
 * missed tick) puts the rhabdos on cooldown.
 *
 * Player-keyed (one ritual per player). The weather is turned stormy during the
 * ritual and restored once no ritual remains.
 */
public final class ConsecrationManager {
    private ConsecrationManager() {}

    /** 100 ticks = 5 s of rod-raised hold until the bolt. */
    public static final int STRIKE_AT_TICKS = 100;
    /** Ticks a finished (struck or lost) sequence lingers before removal. */
    private static final int TAIL_TICKS = 30;
    /** Item cooldown after a broken hold (60 s). */
    private static final int COOLDOWN_TICKS = 20 * 60;
    /** Pitch threshold: only looks at or above 50 degrees upward count. */
    private static final float AIM_PITCH = -50.0F;
    /** Ticks (from the start of the hold) of the distant bolts. */
    private static final int FAR_STRIKE_1 = 30;
    private static final int FAR_STRIKE_2 = 52;
    private static final int FAR_STRIKE_3 = 68;
    /** Streamer, hum and distant bolts end here; the closing arcs follow. */
    private static final int HUM_STOPS_AT = STRIKE_AT_TICKS - 24;
    /** Tick at which the storm is brought in. */
    private static final int STORM_AT = 30;
    /** How long the rod streamer is emitted at the start. */
    private static final int STREAMER_UNTIL = 20;

    /** One player's ritual; once {@code struck} or {@code lost}, it stays for
     *  {@code tail} ticks before removal. */
    private static final class Sequence {
        int ticks = 0;
        long lastServerTick;
        boolean struck = false;
        boolean lost = false;
        int tail = 0;
    }

    /** Insertion-ordered: in the order in which the holds started. */
    private static final Map<UUID, Sequence> ACTIVE = new LinkedHashMap<>();

    /** The weather before the storm was brought in; restored when no sequence remains. */
    private static boolean savedValid = false;
    private static int savedClearTime;
    private static int savedRainTime;
    private static boolean savedRaining;
    private static boolean savedThundering;

    public static boolean skyOpen(Player player) {
        return player.level().canSeeSky(BlockPos.containing(player.getEyePosition()));
    }

    public static boolean lookingUp(Player player) {
        return player.getXRot() <= AIM_PITCH;
    }

    /**
     * Called each tick while the player holds use: starts a sequence under open sky
     * while looking up, advances it, or loses it when the player leaves that pose.
     * {@code hand} is the hand holding the rhabdos.
     */
    public static void hold(ServerLevel level, ServerPlayer player, ItemStack stack, InteractionHand hand) {
        // Keyed by UUID, so a player has at most one sequence; an ended one keeps blocking a new
        // start until its tail runs out in tick().
        Sequence seq = ACTIVE.get(player.getUUID());
        if (seq == null) {
            // A sequence only begins in the ritual pose; holding use without it does nothing and
            // puts no cooldown on the item.
            if (!skyOpen(player) || !lookingUp(player)) {
                return;
            }
            seq = new Sequence();
            ACTIVE.put(player.getUUID(), seq);
            start(level, player);
        }
        // An ended sequence ignores further hold calls, so the strike and the loss each happen
        // once.
        if (seq.struck || seq.lost) {
            return;
        }
        // Checked on every call, including the one that just created the sequence, where it always
        // passes.
        if (!skyOpen(player) || !lookingUp(player)) {
            // Marked lost before the use is released, so a release() reached from that finds the
            // sequence ended and does not lose it a second time.
            lose(level, player, seq);
            player.releaseUsingItem();
            return;
        }
        // The first counted tick is 1, so a step keyed to tick 0 would never run.
        seq.ticks++;
        // tick() compares this with the server tick count; a gap above 1 means hold() was not
        // called for a tick.
        seq.lastServerTick = level.getServer().getTickCount();
        timeline(level, player, stack, hand, seq);
    }

    /** Release callback: letting go during the hold is a loss (no-op for a
        sequence that already ended). */
    public static void release(ServerLevel level, ServerPlayer player) {
        Sequence seq = ACTIVE.get(player.getUUID());
        if (seq != null && !seq.struck && !seq.lost) {
            lose(level, player, seq);
        }
    }

    private static void start(ServerLevel level, ServerPlayer player) {
        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                net.minecraft.sounds.SoundSource.WEATHER, 0.5F, 0.6F);
    }

    private static void storm(ServerLevel level) {
        // Weather is saved once for all overlapping rituals, so a second call cannot save the
        // storm itself as the weather to restore.
        if (savedValid) {
            return;
        }
        var data = level.getServer().getWeatherData();
        savedClearTime = data.getClearWeatherTime();
        savedRainTime = data.getRainTime();
        savedRaining = data.isRaining();
        savedThundering = data.isThundering();
        savedValid = true;
        // No clear time, then 400 ticks (20 s) of rain with thunder.
        level.getServer().setWeatherParameters(0, 20 * 20, true, true);
    }

    private static void timeline(ServerLevel level, ServerPlayer player, ItemStack stack,
                                 InteractionHand hand, Sequence seq) {
        int t = seq.ticks;
        RandomSource r = level.getRandom();
        Vec3 guess = tipGuess(player);
        // Reached only by a hold that lasts 30 ticks; a ritual lost earlier never changes the
        // weather.
        if (t == STORM_AT) {
            storm(level);
        }

        // Rod streamer + beacon hum while still alive.
        if (t < HUM_STOPS_AT) {
            // With ticks starting at 1 this emits at t = 4, 8, 12 and 16. A count of 0 makes the
            // three offsets a direction and the last argument its speed.
            if (t < STREAMER_UNTIL && t % 4 == 0) {
                level.sendParticles(ParticleTypes.END_ROD,
                        guess.x + (r.nextDouble() - 0.5) * 0.1, guess.y,
                        guess.z + (r.nextDouble() - 0.5) * 0.1, 0,
                        (r.nextDouble() - 0.5) * 0.02, 0.05 + r.nextDouble() * 0.04,
                        (r.nextDouble() - 0.5) * 0.02, 1.0);
            }
            // Pitch rises with t: 0.71, 0.95 and 1.20.
            if (t == 1 || t == 25 || t == 50) {
                level.playSound(null, player.blockPosition(), SoundEvents.BEACON_AMBIENT,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.9F, 0.7F + t / 100.0F);
            }
            // Distant bolts while the storm builds.
            if (t == FAR_STRIKE_1 || t == FAR_STRIKE_2 || t == FAR_STRIKE_3) {
                // All three distant bolts (30, 52, 68) must stay below HUM_STOPS_AT (76) or this
                // branch never reaches them.
                farStrike(level, player, r);
            }
        } else if (t < STRIKE_AT_TICKS && (t == 84 || t == 92)) {
            // Arcs descending toward the rod tip before the strike.
            for (int i = 0; i < 7; i++) {
                // Seven sparks from 8 blocks above the tip down to 2.6 (8 - 6 * 0.9), drifting
                // downward.
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        guess.x + (r.nextDouble() - 0.5) * 0.6,
                        guess.y + 8.0 - i * 0.9,
                        guess.z + (r.nextDouble() - 0.5) * 0.6,
                        0, 0.0, -0.02, 0.0, 1.0);
            }
        }

        // Runs once, at t = 100, since struck makes later hold calls return early. struck is set
        // even when strike() found no rhabdos, so the sequence ends either way.
        if (t >= STRIKE_AT_TICKS) {
            strike(level, player, stack, hand, guess, r);
            seq.struck = true;
            seq.tail = TAIL_TICKS;
        }
    }

    /** Approximate rod tip: ahead of the eyes, offset toward the main arm. */
    static Vec3 tipGuess(ServerPlayer player) {
        // With pitch 0 this is a level unit vector at right angles to the facing, toward the main
        // arm.
        Vec3 gaze = player.getViewVector(1.0F);
        Vec3 right = Vec3.directionFromRotation(0.0F,
                player.getYRot() + (player.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT
                        ? 90.0F : -90.0F));
        // 0.9 blocks along the gaze and 0.22 to the side of the eyes.
        return player.getEyePosition().add(gaze.scale(0.9)).add(right.scale(0.22));
    }

    /** Visual-only bolt 30 to 50 blocks from the player, if that chunk is loaded. */
    private static void farStrike(ServerLevel level, ServerPlayer player, RandomSource r) {
        double angle = r.nextDouble() * Math.PI * 2.0;
        double dist = 30.0 + r.nextDouble() * 20.0;
        // floor rather than a plain cast, so negative coordinates land in the right block; x >> 4
        // is then its chunk coordinate.
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * dist);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * dist);
        // Skipped when the chunk is not loaded, so a distant bolt never causes a load.
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return;
        }
        // Top of the motion-blocking heightmap, so the bolt lands on the surface.
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        if (bolt == null) {
            return;
        }
        bolt.snapTo(x + 0.5, y, z + 0.5);
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    private static void strike(ServerLevel level, ServerPlayer player, ItemStack stack,
                               InteractionHand hand, Vec3 realTip, RandomSource r) {
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        if (bolt != null) {
            // Falls on the player's feet and is visual only, like the distant bolts.
            bolt.snapTo(player.getX(), player.getY(), player.getZ());
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        // Discharge at the rod tip.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, realTip.x, realTip.y, realTip.z,
                40, 0.5, 0.5, 0.5, 0.6);
        level.sendParticles(ParticleTypes.END_ROD, realTip.x, realTip.y, realTip.z,
                16, 0.3, 0.3, 0.3, 0.25);

        // The used stack if it is an unconsecrated rhabdos; else the first such
        // rhabdos in either hand.
        ItemStack wand = RhabdosItem.isRhabdos(stack) && !RhabdosItem.isConsecrated(stack)
                ? stack : null;
        if (wand == null) {
            for (InteractionHand other : InteractionHand.values()) {
                ItemStack s = player.getItemInHand(other);
                if (RhabdosItem.isRhabdos(s) && !RhabdosItem.isConsecrated(s)) {
                    wand = s;
                    break;
                }
            }
        }
        // No unconsecrated rhabdos in either hand: only the message, with no consecration,
        // advancement or spendHold.
        if (wand == null) {
            player.sendOverlayMessage(Component.translatable("message.melvinia.rhabdos.bolt_empty"));
            return;
        }
        RhabdosItem.consecrate(wand);
        AdvancementHelper.grant(player, "book/consecrated", "consecrated");
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
        // Given the hand that held use, which need not be the hand of the consecrated stack.
        RhabdosChannel.spendHold(level, player, hand);
    }

    private static void lose(ServerLevel level, ServerPlayer player, Sequence seq) {
        seq.lost = true;
        seq.tail = TAIL_TICKS;
        Vec3 tip = tipGuess(player);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                tip.x, tip.y, tip.z, 12, 0.3, 0.3, 0.3, 0.3);
        level.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 1.3F);
        player.sendOverlayMessage(Component.translatable("message.melvinia.rhabdos.storm_lost"));
        // Cooldown on the rhabdos after a broken hold.
        player.getCooldowns().addCooldown(
                BuiltInRegistries.ITEM.getKey(ModItems.RHABDOS), COOLDOWN_TICKS);
    }

    public static void tick(net.minecraft.server.MinecraftServer server) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Sequence>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Sequence> e = it.next();
            Sequence seq = e.getValue();
            if (seq.struck || seq.lost) {
                // Ended sequences count down here once per call; removal after 30 is what lets the
                // player start again.
                if (--seq.tail <= 0) {
                    it.remove();
                }
                continue;
            }
            // A tick without a hold update = hold broken.
            if (server.getTickCount() - seq.lastServerTick > 1) {
                // Player no longer on the server: dropped at once, with no loss effects or
                // cooldown.
                ServerPlayer prayer = server.getPlayerList().getPlayer(e.getKey());
                if (prayer == null) {
                    it.remove();
                    continue;
                }
                // A missed tick ends the ritual like letting go, with cooldown; the entry then
                // lingers like any loss.
                lose(prayer.level(), prayer, seq);
            }
        }
        // Weather comes back only once every sequence, tails included, is gone, so overlapping
        // rituals share one storm.
        if (ACTIVE.isEmpty() && savedValid) {
            server.setWeatherParameters(savedClearTime, savedRainTime, savedRaining, savedThundering);
            savedValid = false;
        }
    }

    /** Restores the saved weather and drops all sequences on server stop. */
    public static void stopServer(net.minecraft.server.MinecraftServer server) {
        // These fields are static and outlive a server stop, so they are restored and cleared here
        // rather than carried into the next server.
        if (savedValid) {
            server.setWeatherParameters(savedClearTime, savedRainTime, savedRaining, savedThundering);
            savedValid = false;
        }
        ACTIVE.clear();
    }
}
