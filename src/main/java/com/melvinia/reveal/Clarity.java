package com.melvinia.reveal;

import com.melvinia.component.ModComponents;
import com.melvinia.network.BlackSunPayload;
import com.melvinia.network.SunstoneLightPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Sunstone clarity bar: varies by how long right-click is held.
 * No sunlight on the eye: lose clarity (slower on an open day).
 * Staring at the visible sun up a bright sky: gain clarity.
 */
public final class Clarity {
    private Clarity() {}

    /** Per-character raise cost by tier. */
    public static int raiseCost(RevealTier tier) {
        return tier == RevealTier.POWERED_SUNSTONE ? RAISE_COST_POWERED
            : RAISE_COST_SUNSTONE;
    }

    /** Cost with the open-day discount applied when halved is true: half, rounded up. */
    public static int raiseCost(RevealTier tier, boolean halved) {
        int cost = raiseCost(tier);
        // Rounds up: a cost of 130 becomes 65, and 131 becomes 66.
        return halved ? (cost + 1) / 2 : cost;
    }

    /**
     * value is the stored gauge as of game tick stamp; regen is counted from stamp, so any write
     * must restamp it.
     */
    public record Light(int value, long stamp, boolean haunted) {
        // convenience: haunted defaults to false
        public Light(int value, long stamp) {
            this(value, stamp, false);
        }

        /**
         * haunted is optional and defaults to false, so saved data without it still decodes.
         */
        public static final Codec<Light> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("value").forGetter(Light::value),
            Codec.LONG.fieldOf("stamp").forGetter(Light::stamp),
            Codec.BOOL.optionalFieldOf("haunted", false).forGetter(Light::haunted)
        ).apply(i, Light::new));

        /**
         * Field order here must match the record's constructor order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Light> PACKET_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Light::value,
            ByteBufCodecs.VAR_LONG, Light::stamp,
            ByteBufCodecs.BOOL, Light::haunted,
            Light::new);
    }

    public static final int MAX_SUNSTONE = 600;
    public static final int MAX_POWERED = 1000;
    public static final int RAISE_COST_SUNSTONE = 130;
    public static final int RAISE_COST_POWERED = 130;
    /** shaded ticks per clarity point drained */
    public static final int DRAIN_EVERY = 2;
    private static final int REGEN_EVERY = 20;
    //: clarity gained per tick spent staring at the sun
    private static final int SUN_FLOOD = 15;
    /** stare tolerance ~9 deg around the sun direction */
    private static final double STARE_DOT = 0.988;
    /** tenths of charge per tick while holding a revealer and staring at the sun */
    private static final int SUN_HOLD_RATE = 4;

    // overridable hooks; the defaults read nothing
    public static LongSupplier timeSource = () -> 0L;
    public static BooleanSupplier shiftDown = () -> false;
    /**
     * Subtracted from the displayed gauge; the default subtracts nothing.
     */
    public static ToIntFunction<ItemStack> liveDrain = stack -> 0;

    /** stored gauge plus regen accrued up to now, capped at the tier ceiling */
    public static int effective(ItemStack stack, RevealTier tier, long now) {
        Light light = stack.get(ModComponents.SUNSTONE_CLARITY);
        // A stone with no component reads as full.
        if (light == null) {
            return max(tier);
        }
        // One point per 20 ticks: stamp 100 and now 150 gives 2. A stamp in the future gives 0.
        long gained = Math.max(0L, now - light.stamp()) / REGEN_EVERY;
        // The stored value is clamped before regen is added, so an out-of-range stored value
        // cannot push past the ceiling.
        return (int) Math.min(max(tier), Mth.clamp(light.value(), 0, max(tier)) + gained);
    }

    /** one tick of held right-click: drain, or grow while staring at the sun */
    public static void usageTick(Level level, LivingEntity user, ItemStack stack,
                                 RevealTier tier, int ticksRemaining) {
        // All per-player transients live on the server, so the client never touches them.
        if (level.isClientSide() || !(level instanceof ServerLevel server)) {
            return;
        }
        boolean open = inOpenDay(server, user);
        boolean gazing = staringAtSun(server, user);
        if (open) {
            DAY_HELD.merge(user.getUUID(), 1, Integer::sum);
        }
        if (gazing) {
            SUN_TICKS.merge(user.getUUID(), 1, Integer::sum);
        }
        // On the first tick of a grade with no live entry, the gauge is seeded from the stored
        // value plus regen.
        double before = RUNNING.getOrDefault(user.getUUID(), (double) effective(stack, tier, server.getGameTime()));
        double after = step(before, gazing, open, tier);
        RUNNING.put(user.getUUID(), after);
        // The client update is throttled to every TELL_EVERY game ticks.
        if (user instanceof ServerPlayer played && server.getGameTime() % TELL_EVERY == 0L) {
            tell(played);
        }
        // Fires only on the tick the gauge crosses the cap, so the sounds and SUN_FILLED are not
        // repeated while it stays full.
        if (before < max(tier) && after >= max(tier)) {
            level.playSound(null, user.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.9F, 1.5F);
            level.playSound(null, user.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.7F, 1.2F);
            SUN_FILLED.add(user.getUUID());
        }
        // An empty gauge ends the use, unless this tick was a stare.
        if (after <= 0 && !gazing) {
            level.playSound(null, user.blockPosition(), SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.PLAYERS, 0.6F, 0.5F);
            user.releaseUsingItem();
            return;
        }
        if (!gazing) {
            return;
        }
        //: a stare on a black-sun day starts that day's eclipse
        long day = BlackSun.dayOf(server.getOverworldClockTime());
        Eclipse held = ECLIPSES.get(user.getUUID());
        // At most one eclipse per player per day key; a new day allows another.
        if ((held == null || held.day() != day)
                && BlackSun.isBlackSunDay(server.getSeed(), day)
                && user instanceof ServerPlayer played) {
            // The day key comes from the overworld clock, but the run start uses game time,
            // because running() and eclipsed() compare against game time.
            long start = server.getGameTime();
            ECLIPSES.put(user.getUUID(), new Eclipse(day, start));
            ServerPlayNetworking.send(played, new BlackSunPayload(start));
        }
    }

    /** commit the gauge when a raise paid by payRaise stops */
    public static void flushOnStop(Level level, LivingEntity user, ItemStack stack,
                                   RevealTier tier, int ticksRemaining) {
        if (level.isClientSide()) {
            return;
        }
        // Only grades opened by payRaise commit here. The remove both tests the entry and clears
        // it.
        if (!OPEN_RAISES.remove(user.getUUID())) {
            return;
        }
        long now = level.getGameTime();
        // Ticks held, assuming a use duration of 72000.
        int grade = 72000 - ticksRemaining;
        int gazedTicks = SUN_TICKS.getOrDefault(user.getUUID(), 0);
        // Each counter is removed as it is read, so the next grade starts from zero.
        SUN_TICKS.remove(user.getUUID());
        int underSun = DAY_HELD.getOrDefault(user.getUUID(), 0);
        DAY_HELD.remove(user.getUUID());
        boolean haunt = HAUNT_PENDING.remove(user.getUUID());
        boolean flooded = SUN_FILLED.remove(user.getUUID());
        // Filling the gauge with the sun this grade clears the haunt mark, even one already stored
        // on the stone.
        boolean marked = (isHaunted(stack) || haunt) && !flooded;
        Double live = RUNNING.remove(user.getUUID());
        // Prefers the live gauge; the recomputation from counters is used only when no live entry
        // exists.
        int value = live != null
            ? (int) Math.floor(live)
            : pendingValue(stack, tier, now, grade, gazedTicks, underSun);
        // Stamped now, so regen restarts from the commit.
        stack.set(ModComponents.SUNSTONE_CLARITY, new Light(value, now, marked));
        if (user instanceof ServerPlayer played) {
            tell(played);
        }
    }

    /** open day: sky-lit dimension, bright outside, no rain, and enough sky light at the eye */
    public static boolean inOpenDay(Level level, LivingEntity user) {
        return level.dimensionType().hasSkyLight()
            && level.isBrightOutside()
            && !level.isRaining()
            && level.getBrightness(LightLayer.SKY, BlockPos.containing(user.getEyePosition())) >= 10;
    }

    /** open-day charge out of use: +1 tenth per tick, +4 while staring at the sun */
    public static void tickSunCharge(ServerPlayer player) {
        if (player.isUsingItem() || !holdsRevealer(player)) {
            return;
        }
        var level = player.level();
        if (!inOpenDay(level, player)) {
            return;
        }
        int tenths = SUN_TENTHS.getOrDefault(player.getUUID(), 0)
            + sunChargeTenths(level, player, eclipsed(player));
        // Leftover tenths carry over. At 4 per tick, three ticks give 12: one point, with 2 kept.
        int points = tenths / 10;
        SUN_TENTHS.put(player.getUUID(), tenths - points * 10);
        if (points == 0) {
            return;
        }
        long now = level.getGameTime();
        for (var hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof RevealingItem item) {
                var tier = item.revealTier();
                int current = effective(stack, tier, now);
                if (current >= max(tier)) {
                    continue;
                }
                // keep the regen phase so partial regen progress is not lost
                var light = stack.get(ModComponents.SUNSTONE_CLARITY);
                // Stamp 100, now 147: phase 7, new stamp 140, so the 7 ticks already counted
                // toward the next point are kept.
                long phase = light == null ? 0 : Math.max(0, now - light.stamp()) % REGEN_EVERY;
                stack.set(ModComponents.SUNSTONE_CLARITY, new Light(
                    Math.min(max(tier), current + points), now - phase, isHaunted(stack)));
            }
        }
    }

    /** tenths a player may charge this tick; during an eclipse only every third tick gives */
    public static int sunChargeTenths(Level level, LivingEntity user, boolean eclipsed) {
        // During an eclipse this blocks two ticks in three, including the base rate of 1.
        if (eclipsed && BlackSun.blocksGift(level.getGameTime())) {
            return 0;
        }
        return holdsRevealer(user) && staringAtSun(level, user)
            ? SUN_HOLD_RATE
            : 1;
    }

    /** is an eclipse running for this player */
    public static boolean eclipsed(ServerPlayer player) {
        Eclipse e = ECLIPSES.get(player.getUUID());
        // Eclipse entries outlive their run; only the time window decides.
        return e != null && BlackSun.running(e.startTick(), player.level().getGameTime());
    }

    /** does either hand carry a revealer */
    public static boolean holdsRevealer(LivingEntity user) {
        return user.getMainHandItem().getItem() instanceof RevealingItem
            || user.getOffhandItem().getItem() instanceof RevealingItem;
    }

    /** is the stone marked haunted */
    public static boolean isHaunted(ItemStack stack) {
        var light = stack.get(ModComponents.SUNSTONE_CLARITY);
        return light != null && light.haunted();
    }

    /** mark the current raise: the stone becomes haunted at the flush unless the sun filled it */
    public static void markHaunt(UUID player) {
        HAUNT_PENDING.add(player);
    }

    /** the gauge as it currently reads, including a raise in progress */
    public static int liveValue(LivingEntity user, ItemStack stack, RevealTier tier, long now) {
        Double live = RUNNING.get(user.getUUID());
        if (live != null) {
            return (int) Math.floor(live);
        }
        return pendingValue(stack, tier, now, user.getTicksUsingItem(),
            SUN_TICKS.getOrDefault(user.getUUID(), 0),
            DAY_HELD.getOrDefault(user.getUUID(), 0));
    }

    /** the value a grade stopped now would commit */
    private static int pendingValue(ItemStack stack, RevealTier tier, long now,
                                    int grade, int gazedTicks, int underSun) {
        // Reads the gauge as of when the grade began, now minus grade.
        int start = effective(stack, tier, now - grade);
        int shaded = Math.max(0, grade - gazedTicks);
        int honest = Math.min(Math.max(0, underSun), shaded);
        int cloudy = shaded - honest;
        // Mirrors step(): cloudy ticks drain 0.5 and open ticks 0.25. Example: grade 100, gazed
        // 10, underSun 40 gives shaded 90 and cloudy 50, so 25 + 10 = 35 drained, and 150 is
        // gained.
        int drained = cloudy / DRAIN_EVERY + honest / (DRAIN_EVERY * 2);
        return Mth.clamp(start - drained + gazedTicks * SUN_FLOOD, 0, max(tier));
    }

    /**
     * May a character be unsealed now: the effective gauge after regen covers the
     * tier's cost.
     */
    public static boolean canRaise(LivingEntity user, ItemStack stack, RevealTier tier, long now) {
        // Applies the same open-day discount that payRaise charges.
        return effective(stack, tier, now) >= raiseCost(tier, inOpenDay(user.level(), user));
    }

    /**
     * Pay one character's cost the instant unsealing begins: settle regen into the
     * stored gauge, spend, and start tracking the live gauge.
     */
    public static void payRaise(Level level, LivingEntity user, ItemStack stack, RevealTier tier) {
        if (level.isClientSide()) {
            return;
        }
        long now = level.getGameTime();
        // Never below zero, even if the gauge is short of the cost.
        int remaining = Math.max(0, effective(stack, tier, now)
            - raiseCost(tier, inOpenDay(level, user)));
        // restamp so regen counts from now
        stack.set(ModComponents.SUNSTONE_CLARITY, new Light(remaining, now, isHaunted(stack)));
        OPEN_RAISES.add(user.getUUID());
        // Seeds the live gauge at the post-payment value, so usageTick continues from there and
        // not from the stored value plus regen.
        RUNNING.put(user.getUUID(), (double) remaining);
        if (user instanceof ServerPlayer played) {
            tell(played);
        }
    }

    /** clear server transients for one departing player */
    public static void forget(UUID uuid) {
        // Must cover every per-player collection, as clearTransients does; a new one has to be
        // added in both places.
        SUN_TICKS.remove(uuid);
        DAY_HELD.remove(uuid);
        HAUNT_PENDING.remove(uuid);
        SUN_FILLED.remove(uuid);
        OPEN_RAISES.remove(uuid);
        SUN_TENTHS.remove(uuid);
        ECLIPSES.remove(uuid);
        RUNNING.remove(uuid);
    }

    /** clear all server transients */
    public static void clearTransients() {
        SUN_TICKS.clear();
        DAY_HELD.clear();
        HAUNT_PENDING.clear();
        SUN_FILLED.clear();
        OPEN_RAISES.clear();
        SUN_TENTHS.clear();
        ECLIPSES.clear();
        RUNNING.clear();
    }

    /**
     * day is the clock-based day key; startTick is game time.
     */
    private record Eclipse(long day, long startTick) {}

    private static final Map<UUID, Eclipse> ECLIPSES = new HashMap<>();
    //: ticks this grade stared at the sun: those ticks GAIN clarity
    private static final Map<UUID, Integer> SUN_TICKS = new HashMap<>();
    //: ticks this grade spent on an open day: those drain at the slower rate
    private static final Map<UUID, Integer> DAY_HELD = new HashMap<>();
    //: marked for single-use before the grade ends: decided at the flush
    private static final Set<UUID> HAUNT_PENDING = new HashSet<>();
    //: the sun refilled the gauge this grade: a single-use stone still survives
    private static final Set<UUID> SUN_FILLED = new HashSet<>();
    //: tenths of a clarity point gathered out of use on an open day: ten make one point
    private static final Map<UUID, Integer> SUN_TENTHS = new HashMap<>();
    //: grades that began by paying the cost: their flush commits the figure
    private static final Set<UUID> OPEN_RAISES = new HashSet<>();
    //: live fractional gauge mid-grade
    private static final Map<UUID, Double> RUNNING = new HashMap<>();
    /** ticks between live-gauge updates sent to the client */
    private static final int TELL_EVERY = 20;

    /** send a player's live gauge to the client, -1 when none is running */
    public static void tell(ServerPlayer player) {
        Double live = RUNNING.get(player.getUUID());
        ServerPlayNetworking.send(player, new SunstoneLightPayload(
            live == null ? -1 : (int) Math.floor(live)));
    }

    /** one tick of gauge movement: rise on a stare, otherwise sink 0.25 on an open day or 0.5 per tick */
    public static double step(double current, boolean gazing, boolean open, RevealTier tier) {
        double next = gazing
            ? current + SUN_FLOOD
            : current - (open ? 0.25 : 0.5);
        // The gauge stays within 0..ceiling, so a stare at the cap leaves it at the cap.
        return Mth.clamp(next, 0.0, (double) max(tier));
    }

    /** tier ceiling */
    public static int max(RevealTier tier) {
        return tier == RevealTier.POWERED_SUNSTONE ? MAX_POWERED : MAX_SUNSTONE;
    }

    /** staring at the visible sun sight-line: visible disc, clear path, open sky */
    public static boolean staringAtSun(Level level, LivingEntity user) {
        if (!level.dimensionType().hasSkyLight()
                || !level.isBrightOutside()
                || level.isRaining()) {
            return false;
        }
        float angle = level.environmentAttributes()
            .getValue(EnvironmentAttributes.SUN_ANGLE, user.position());
        double radians = angle * Mth.DEG_TO_RAD;
        // The sun direction lies in the x/y plane; angle 0 points straight up, (0, 1, 0).
        Vec3 sun = new Vec3(-Math.sin(radians), Math.cos(radians), 0);
        // Rejects a sun within about 4.6 degrees of the horizon.
        if (sun.y < 0.08) {
            return false;
        }
        if (user.getViewVector(1.0F).dot(sun) < STARE_DOT) {
            return false;
        }
        Vec3 eye = user.getEyePosition();
        // A 160-block ray along the view, not toward the sun. It tests block colliders only and
        // ignores fluids; a MISS means the path is clear.
        HitResult hit = level.clip(
            new ClipContext(
                eye,
                eye.add(user.getViewVector(1.0F).scale(160)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                user));
        return hit.getType() == HitResult.Type.MISS;
    }

    /** should the clarity bar draw at all: below full capacity */
    public static boolean barVisible(ItemStack stack, RevealTier tier) {
        return displayed(stack, tier) < max(tier);
    }

    /** clarity bar progress, 0..13 (vanilla crafting-bar rules) */
    public static int barStep(ItemStack stack, RevealTier tier) {
        // Example: 300 of 600 gives 6.5, which rounds to 7.
        return Math.round(13.0F * displayed(stack, tier) / max(tier));
    }

    /** what the gauge reads: stored clarity plus regen, minus depletion in flight */
    private static int displayed(ItemStack stack, RevealTier tier) {
        long now = timeSource.getAsLong();
        return Mth.clamp(effective(stack, tier, now) - liveDrain.applyAsInt(stack), 0, max(tier));
    }

    /** displayed clarity point */
    public static int displayedValue(ItemStack stack, RevealTier tier) {
        return displayed(stack, tier);
    }

    /** tooltip colour: dark violet to sunstone gold with fill, never below 35% of the way */
    public static int textColor(ItemStack stack, RevealTier tier) {
        // t runs from 0.35 at empty to 1.0 at full, so the text never reaches the darkest colour.
        float t = 0.35F + 0.65F * ((float) displayed(stack, tier) / max(tier));
        int r = Mth.lerpInt(t, 0x2A, 0xEF);
        int g = Mth.lerpInt(t, 0x24, 0xD9);
        int b = Mth.lerpInt(t, 0x33, 0x8A);
        // Packed as 0xRRGGBB with no alpha.
        return (r << 16) | (g << 8) | b;
    }

    /** bar colour, dark violet at empty to sunstone gold at the cap */
    public static int barColor(ItemStack stack, RevealTier tier) {
        float t = (float) displayed(stack, tier) / max(tier);
        int r = Mth.lerpInt(t, 0x2A, 0xEF);
        int g = Mth.lerpInt(t, 0x24, 0xD9);
        int b = Mth.lerpInt(t, 0x33, 0x8A);
        return (r << 16) | (g << 8) | b;
    }
}
