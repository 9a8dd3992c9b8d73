/*
 * Provides paired write and read helpers for list segments that payloads embed: sites, mob
 * readings, item worths and entity ids. Each writer sends a var-int count capped at a per-list
 * maximum, followed by only that many leading entries. Each reader clamps the count it receives to
 * the range 0 to the same maximum and returns an unmodifiable copy. A writer and its reader must
 * run at the same point of a payload, since the segments carry no tags of their own.
 */
package com.melvinia.network;

import com.melvinia.reveal.RevealScan;
import com.melvinia.reveal.RevealSite;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.util.Mth;

/** Shared reveal wire segments. */
public final class RevealPayloadParts {
    public static final int MAX_SITES = 16;
    private RevealPayloadParts() {
    }

    public static void writeSites(RegistryFriendlyByteBuf buf, List<RevealSite> sites) {
        // Truncation keeps list order, so with 20 sites only the first 16 are sent.
        int count = Math.min(sites.size(), MAX_SITES);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            RevealSite site = sites.get(i);
            // The kind goes as its enum ordinal, so reordering the RevealSite.Kind constants
            // changes what each number means on the wire.
            buf.writeVarInt(site.kind().ordinal());
            buf.writeBlockPos(site.pos());
        }
    }

    public static List<RevealSite> readSites(RegistryFriendlyByteBuf buf) {
        // A negative count becomes 0 and anything above 16 becomes 16, which bounds the list
        // allocated here.
        int count = Mth.clamp(buf.readVarInt(), 0, MAX_SITES);
        List<RevealSite> sites = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            RevealSite.Kind kind = RevealSite.Kind.byId(buf.readVarInt());
            BlockPos pos = buf.readBlockPos();
            sites.add(new RevealSite(kind, pos));
        }
        return List.copyOf(sites);
    }

    /**
     * A list of 100 readings is sent as its first 96.
     */
    private static final int MAX_READINGS = 96;

    /** Order-preserving mob readings, clamped on both write and read. */
    public static void writeReadings(RegistryFriendlyByteBuf buf, List<RevealScan.MobReading> readings) {
        int count = Math.min(readings.size(), MAX_READINGS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            RevealScan.MobReading r = readings.get(i);
            buf.writeVarInt(r.entityId());
            buf.writeFloat(r.energy());
            buf.writeFloat(r.capacity());
        }
    }

    public static List<RevealScan.MobReading> readReadings(RegistryFriendlyByteBuf buf) {
        int count = Mth.clamp(buf.readVarInt(), 0, MAX_READINGS);
        List<RevealScan.MobReading> readings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int id = buf.readVarInt();
            float energy = buf.readFloat();
            float capacity = buf.readFloat();
            readings.add(new RevealScan.MobReading(id, energy, capacity));
        }
        return List.copyOf(readings);
    }

    private static final int MAX_WORTHS = 24;

    /** Order-preserving item worths (entity id → value), clamped like the readings. */
    public static void writeWorths(RegistryFriendlyByteBuf buf, List<RevealScan.ItemWorth> worths) {
        int count = Math.min(worths.size(), MAX_WORTHS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            RevealScan.ItemWorth w = worths.get(i);
            buf.writeVarInt(w.entityId());
            buf.writeFloat(w.value());
        }
    }

    public static List<RevealScan.ItemWorth> readWorths(RegistryFriendlyByteBuf buf) {
        int count = Mth.clamp(buf.readVarInt(), 0, MAX_WORTHS);
        List<RevealScan.ItemWorth> worths = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int id = buf.readVarInt();
            float value = buf.readFloat();
            worths.add(new RevealScan.ItemWorth(id, value));
        }
        return List.copyOf(worths);
    }

    private static final int MAX_IDS = 120;

    /** Order-preserving entity ids, clamped like the readings. */
    public static void writeIds(RegistryFriendlyByteBuf buf, List<Integer> ids) {
        int count = Math.min(ids.size(), MAX_IDS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            // Each id is auto-unboxed, so a null element in ids fails the write with an exception.
            buf.writeVarInt(ids.get(i));
        }
    }

    public static List<Integer> readIds(RegistryFriendlyByteBuf buf) {
        // Reading stops after 120 ids even if the received count is larger.
        int count = Mth.clamp(buf.readVarInt(), 0, MAX_IDS);
        List<Integer> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(buf.readVarInt());
        }
        return List.copyOf(ids);
    }
}
