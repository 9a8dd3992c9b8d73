package com.melvinia.entity;

import com.melvinia.util.SavedFiles;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent per-world state for the kobalos: the death count, the cached health scaling factor,
 * when each player last met it, and the last spawn time. Stored on the overworld.
 */
public class KobalosState extends SavedData implements SavedFiles.Writes {
    private static final String KEY = "melvinia_kobalos";

    private int deaths;
    /** Cached scaling factor; negative means "not yet derived from the current config". */
    private double factor = -1.0d;
    private final Map<UUID, Long> lastMet = new HashMap<>();
    /** Time each player's meeting last marked the state dirty; not saved. */
    private final Map<UUID, Long> dirtiedAt = new HashMap<>();
    /**
     * Long.MIN_VALUE means no spawn yet.
     */
    private long lastSpawn = Long.MIN_VALUE;

    public static KobalosState of(ServerLevel level) {
        // Always stored on the overworld, whichever level is passed, so every dimension shares one
        // count and one factor.
        return SavedFiles.get(level.getServer().overworld(), KEY, KobalosState::new, KobalosState::fromNbt);
    }

    public int deaths() {
        return deaths;
    }

    /** Records a kill, ratcheting the next spawn's health up. */
    public void died() {
        // factor() runs before deaths++, so a first-time derivation uses the old count and then
        // compounds once. With 10%, 1.0 becomes 1.1, which equals 1.1^(deaths+1).
        factor = clamp(factor() * (1.0d + KobalosTuning.healthPerDeathPercent() / 100.0d));
        deaths++;
        setDirty();
    }

    /** Records a flee, easing the next spawn's health back down. */
    public void escaped() {
        // With 3%, 1.1 becomes 1.067. Repeated flees stop at the minHealth floor.
        factor = clamp(factor() * (1.0d - KobalosTuning.healthPerEscapePercent() / 100.0d));
        setDirty();
    }

    /** The health scaling multiplier. */
    public double factor() {
        // Written negated so NaN also counts as not yet derived and gets rebuilt instead of
        // propagating.
        if (!(factor >= 0.0d)) {
            // First read after load or world start: derive from the death count under the current
            // config, then cache.
            factor = clamp(Math.pow(1.0d + KobalosTuning.healthPerDeathPercent() / 100.0d, deaths));
        }
        return factor;
    }

    private static double clamp(double value) {
        double base = KobalosTuning.baseHealth();
        double ceiling = KobalosTuning.healthCeiling() / base;
        // Negated so a NaN value is pinned to the ceiling. With defaults the ceiling is 100000 /
        // 45 ≈ 2222.2.
        if (!(value < ceiling)) {
            value = ceiling;
        }
        // The floor is capped at the ceiling so it can never exceed it. With defaults it is 30 /
        // 45 ≈ 0.667, so a factor of 0.5 becomes 0.667.
        return Math.max(Math.min(KobalosTuning.minHealth(), KobalosTuning.healthCeiling()) / base, value);
    }

    public long lastMet(UUID player) {
        // Players never met read as Long.MIN_VALUE.
        return lastMet.getOrDefault(player, Long.MIN_VALUE);
    }

    public void met(UUID player, long time) {
        lastMet.put(player, time);
        Long previous = dirtiedAt.get(player);
        // Mark dirty at most every 200 ticks per player rather than on every call.
        if (previous == null || time - previous >= 200L) {
            dirtiedAt.put(player, time);
            setDirty();
        }
    }

    public long lastSpawn() {
        return lastSpawn;
    }

    public void spawned(long time) {
        this.lastSpawn = time;
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("deaths", deaths);
        // A never-derived factor is saved as -1, so the next load derives it again from deaths.
        tag.putDouble("factor", factor);
        tag.putLong("lastSpawn", lastSpawn);
        ListTag met = new ListTag();
        for (Map.Entry<UUID, Long> entry : lastMet.entrySet()) {
            CompoundTag slot = new CompoundTag();
            slot.putIntArray("player", UUIDUtil.uuidToIntArray(entry.getKey()));
            slot.putLong("time", entry.getValue());
            met.add(slot);
        }
        tag.put("met", met);
        return tag;
    }

    private static KobalosState fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
        KobalosState state = new KobalosState();
        state.deaths = tag.getIntOr("deaths", 0);
        state.factor = tag.getDoubleOr("factor", -1.0d);
        state.lastSpawn = tag.contains("lastSpawn") ? tag.getLongOr("lastSpawn", Long.MIN_VALUE) : Long.MIN_VALUE;
        ListTag met = tag.getListOrEmpty("met");
        for (int index = 0; index < met.size(); index++) {
            CompoundTag slot = met.getCompoundOrEmpty(index);
            // Slots without a player array are skipped. A missing time reads as 0.
            slot.getIntArray("player").ifPresent(ints ->
                    state.lastMet.put(UUIDUtil.uuidFromIntArray(ints), slot.getLongOr("time", 0L)));
        }
        return state;
    }
}
