/*
 * Converts a Ritual Anchor's NBT compound into a RitualState and back. load reads each key with a
 * default, parses the rings through the RitualSigilData codec and sorts them by tier. It then
 * sizes the per-ring act and bar arrays to the ring count, filling them first from
 * ring_acts/act_bars and then from each ring's own state_acts/state_bar. write emits a single
 * bound mob or charging item under the scalar keys and several under list keys, and load reads
 * either shape.
 */
package com.melvinia.state;

import com.melvinia.chalk.RingWiring;
import com.melvinia.component.ModComponents;
import com.melvinia.util.NbtBridge;

import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * Anchor NBT <-> {@link RitualState}. Legacy single-value keys (bound_mob,
 * charging_item, item_progress) are still read.
 *
 * <p>Each ring's bar and act count are also carried on the ring's own tag
 * ("state_bar" / "state_acts") and take precedence over the act_bars/ring_acts arrays.
 */
public final class RitualStateIo {
    private RitualStateIo() {}

    /**
     * Missing keys fall back to defaults. A ring tag that fails the codec goes to preservedRings
     * and so gets no bar or act slot.
     */
    public static RitualState load(CompoundTag t) {
        RitualState s = new RitualState();
        if (t.contains("wiring")) {
            CompoundTag ww = t.getCompoundOrEmpty("wiring");
            // Keys are slot numbers as strings, and a non-numeric key such as "a" is skipped.
            for (String k : ww.keySet()) {
                try { s.wiring.put(Integer.parseInt(k), RingWiring.fromNbt(ww.getCompoundOrEmpty(k))); }
                catch (NumberFormatException ignored) {}
            }
        }
        // Rings that fail to parse are kept verbatim in preservedRings rather than dropped.
        // Per-ring bar/acts are collected here and applied after the rings are sorted.
        IdentityHashMap<ModComponents.RitualSigilData, Double> barFromCore = new IdentityHashMap<>();
        // These maps are keyed by object identity, so two rings with equal contents still keep
        // their own values, and the lookup still works after sorting moves the same objects.
        IdentityHashMap<ModComponents.RitualSigilData, Integer> actsFromCore = new IdentityHashMap<>();
        for (Tag e : t.getListOrEmpty("rings")) {
            // Every entry of rings must be a compound tag, and any other tag type throws here.
            CompoundTag ring = (CompoundTag) e;
            var parsed = ModComponents.RitualSigilData.CODEC.parse(NbtOps.INSTANCE, ring).result();
            if (parsed.isPresent()) {
                s.rings.add(parsed.get());
                if (ring.contains("state_bar")) barFromCore.put(parsed.get(), ring.getDoubleOr("state_bar", 0.0));
                if (ring.contains("state_acts")) actsFromCore.put(parsed.get(), ring.getIntOr("state_acts", 0));
            } else s.preservedRings.add(((CompoundTag) e).copy());
        }
        s.placedTick = t.getLongOr("placed_tick", 0L);
        s.fuelLeft = t.getDoubleOr("fuel_left", 0.0);
        // The sort runs before ringActs and ringBar are built, so their indexes follow tier order.
        // List.sort is stable, so rings of equal tier keep their saved order.
        s.rings.sort(Comparator.comparingInt(ModComponents.RitualSigilData::tier));
        s.stored = t.getDoubleOr("stored", 0.0);
        for (int cc : t.getIntArray("chalk_colors").orElse(new int[0])) s.chalkColors.add(cc);
        // When a tag has both the legacy key and the list, the legacy UUID comes first and the
        // list's UUIDs follow it.
        t.read("bound_mob", UUIDUtil.CODEC).ifPresent(s.boundMobs::add); // legacy key
        for (Tag e : t.getListOrEmpty("bound_mobs")) s.boundMobs.add(NbtBridge.uuidOf(e));
        t.read("charging_item", UUIDUtil.CODEC).ifPresent(s.chargingItems::add); // legacy
        for (Tag e : t.getListOrEmpty("charging_items")) s.chargingItems.add(NbtBridge.uuidOf(e));
        // per-item progress list; otherwise a single item_progress scalar for the first item
        if (t.get("item_progresses") instanceof ListTag) {
            // Each element must be a DoubleTag, or the cast throws.
            for (Tag e : t.getListOrEmpty("item_progresses")) s.itemProgresses.add(((DoubleTag) e).value());
        } else if (!s.chargingItems.isEmpty()) {
            // Example: two charging items with only item_progress 0.4 give [0.4], which the
            // padding below turns into [0.4, 0.0].
            s.itemProgresses.add(t.getDoubleOr("item_progress", 0.0));
        }
        while (s.itemProgresses.size() < s.chargingItems.size()) s.itemProgresses.add(0.0);
        s.lockCap = t.getIntOr("lock_cap", 0);
        s.riteNo = t.getIntOr("rite_no", 0);
        s.ringActs = new int[s.rings.size()];
        if (t.contains("ring_acts")) {
            int[] a = t.getIntArray("ring_acts").orElse(new int[0]);
            // A longer saved array is cut to the ring count, so five counts for three rings keep
            // only the first three.
            System.arraycopy(a, 0, s.ringActs, 0, Math.min(a.length, s.ringActs.length)); // absence == all zero
        }
        // A present value is clamped, so 5 becomes 10 and 2,000,000 becomes 1,000,000. An absent
        // key gives 100.
        s.bankCap = t.contains("bank_cap") ? Math.max(10, Math.min(1_000_000, t.getIntOr("bank_cap", 0))) : 100;
        s.drawer = t.read("drawer", UUIDUtil.CODEC).orElse(null);
        s.ringBar = new double[s.rings.size()];
        if (t.contains("act_bars")) {
            ListTag sb = t.getListOrEmpty("act_bars");
            for (int i = 0; i < s.rings.size() && i < sb.size(); i++) s.ringBar[i] = sb.getDoubleOr(i, 0.0);
        }
        // Values from a ring's own tag override the array values read above.
        for (int i = 0; i < s.rings.size(); i++) {
            Double b = barFromCore.get(s.rings.get(i));
            if (b != null) s.ringBar[i] = b;
            Integer a = actsFromCore.get(s.rings.get(i));
            if (a != null) s.ringActs[i] = a;
        }
        return s;
    }

    /**
     * fuel_left (when zero or non-finite), lock_cap (when not positive), rite_no (when zero) and
     * drawer (when null) are left out, and load then restores 0, 0, 0 and null.
     */
    public static CompoundTag write(RitualState s) {
        CompoundTag t = new CompoundTag();
        if (!s.wiring.isEmpty()) {
            CompoundTag ww = new CompoundTag();
            // Empty wirings are skipped, and the wiring tag is omitted entirely if nothing
            // remains.
            s.wiring.forEach((slot2, w2) -> { if (!w2.isEmpty()) ww.put(String.valueOf(slot2), w2.toNbt()); });
            if (!ww.isEmpty()) t.put("wiring", ww);
        }
        ListTag rs = new ListTag();
        for (int i = 0; i < s.rings.size(); i++) {
            final int idx = i;
            // A ring whose encoding fails is left out. Each written ring still carries its own
            // state_bar and state_acts.
            ModComponents.RitualSigilData.CODEC.encodeStart(NbtOps.INSTANCE, s.rings.get(i)).result().ifPresent(tag -> {
                // carry each ring's bar and act count on its own tag
                if (tag instanceof CompoundTag ct) {
                    // An index past the array end writes 0, so a fourth ring with a three-element
                    // ringBar gets state_bar 0.0.
                    ct.putDouble("state_bar", idx < s.ringBar.length ? s.ringBar[idx] : 0.0);
                    ct.putInt("state_acts", idx < s.ringActs.length ? s.ringActs[idx] : 0);
                }
                rs.add(tag);
            });
        }
        // Preserved tags go after the encoded rings, and load sends them back to preservedRings.
        for (CompoundTag kept : s.preservedRings) rs.add(kept.copy()); // unparsed rings written back unchanged
        t.put("rings", rs);
        t.putLong("placed_tick", s.placedTick);
        if (s.fuelLeft != 0 && Double.isFinite(s.fuelLeft)) t.putDouble("fuel_left", s.fuelLeft);
        t.putDouble("stored", s.stored);
        int[] cc = new int[s.chalkColors.size()];
        for (int i = 0; i < cc.length; i++) cc[i] = s.chalkColors.get(i);
        t.putIntArray("chalk_colors", cc);
        if (s.boundMobs.size() == 1) t.store("bound_mob", UUIDUtil.CODEC, s.boundMobs.get(0));
        else if (s.boundMobs.size() > 1) {
            ListTag bl = new ListTag();
            for (UUID u : s.boundMobs) bl.add(NbtBridge.uuidTag(u));
            t.put("bound_mobs", bl);
        }
        // item_progress is written in every branch so load never picks up an outdated scalar. With
        // several items it is 0.0, and item_progresses carries the real values.
        if (s.chargingItems.size() == 1) {
            t.store("charging_item", UUIDUtil.CODEC, s.chargingItems.get(0));
            t.putDouble("item_progress", s.itemProgresses.isEmpty() ? 0.0 : s.itemProgresses.get(0));
        } else if (s.chargingItems.size() > 1) {
            ListTag il = new ListTag();
            for (UUID u : s.chargingItems) il.add(NbtBridge.uuidTag(u));
            t.put("charging_items", il);
            ListTag pl = new ListTag();
            // Missing progress entries are written as 0.0, so the list always matches
            // chargingItems in length.
            for (int i = 0; i < s.chargingItems.size(); i++) pl.add(DoubleTag.valueOf(i < s.itemProgresses.size() ? s.itemProgresses.get(i) : 0.0));
            t.put("item_progresses", pl);
            t.putDouble("item_progress", 0.0);
        } else {
            t.putDouble("item_progress", 0.0); // overwrite any stale scalar
        }
        if (s.lockCap > 0) t.putInt("lock_cap", s.lockCap);
        ListTag sb = new ListTag(); // always emitted
        for (double b : s.ringBar) sb.add(DoubleTag.valueOf(b));
        t.put("act_bars", sb);
        // This resizes ringActs on the passed state itself, padding with zeros or truncating to
        // the ring count.
        if (s.ringActs.length != s.rings.size()) s.ringActs = Arrays.copyOf(s.ringActs, s.rings.size());
        t.putIntArray("ring_acts", s.ringActs);
        t.putInt("bank_cap", s.bankCap);
        if (s.riteNo != 0) t.putInt("rite_no", s.riteNo);
        if (s.drawer != null) t.store("drawer", UUIDUtil.CODEC, s.drawer);
        return t;
    }
}
