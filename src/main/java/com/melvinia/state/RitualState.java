package com.melvinia.state;

import com.melvinia.chalk.RingWiring;
import com.melvinia.component.ModComponents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * In-memory model of one Ritual Anchor. Pure: no Level/BlockEntity references,
 * so it is constructible and saveable in a headless test.
 */
public final class RitualState {
    /** Ring slot -> its wiring. */
    public final Map<Integer, RingWiring> wiring = new LinkedHashMap<>();
    /** Parsed rings, sorted by tier on load. */
    public final List<ModComponents.RitualSigilData> rings = new ArrayList<>();
    /** NBT of rings that failed to parse; kept as-is and written back unchanged. */
    public final List<CompoundTag> preservedRings = new ArrayList<>();
    /** World tick the ritual was placed. */
    public long placedTick = Long.MAX_VALUE;
    /** Remaining fuel. */
    public double fuelLeft = 0;
    /** Banked charge. */
    public double stored = 0;
    /**
     * Saved as one int array in list order, written even when empty.
     */
    public final List<Integer> chalkColors = new ArrayList<>();
    /**
     * Saved under the single legacy key when there is exactly one entry, as a list when there are
     * more, and not at all when empty.
     */
    public final List<UUID> boundMobs = new ArrayList<>();
    /** Items being charged. */
    public final List<UUID> chargingItems = new ArrayList<>();
    /** Progress per charged item, index-aligned with {@link #chargingItems}. */
    public final List<Double> itemProgresses = new ArrayList<>();
    /**
     * Only saved when positive, so zero or negative values read back as 0.
     */
    public int lockCap = 0;
    /** Rite count. */
    public int riteNo = 0;
    /** Act count per ring, index-parallel to {@link #rings}. */
    public int[] ringActs = new int[0];
    /** Charge bank capacity (clamped to 10..1,000,000 on load). */
    public int bankCap = 100;
    // current action bar per ring (index-parallel to rings).
    public double[] ringBar = new double[0];
    /** Player UUID, if any. */
    public UUID drawer = null;
}
