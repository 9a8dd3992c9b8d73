/*
 * Packs a Sunstone beacon into one packet: a block position, a float radius, then a list of sites
 * and a list of mob readings. The list encoding is delegated to RevealPayloadParts. Decode and
 * encode call its read and write helpers in the same order, because the stream carries no field
 * markers and order alone ties bytes to fields. On read the radius is clamped into 0..MAX_RADIUS.
 */
package com.melvinia.network;

import com.melvinia.reveal.RevealScan;
import com.melvinia.reveal.RevealSite;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The Sunstone beacon: an origin, a radius and the sites and mob readings it reveals.
 */
public record SunstoneBeaconPayload(BlockPos origin, float radius, List<RevealSite> sites,
        List<RevealScan.MobReading> readings) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SunstoneBeaconPayload> ID = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "sunstone_beacon"));

    /**
     * Upper bound for a decoded radius: a wire value of 200 becomes 128, and a negative one
     * becomes 0.
     */
    private static final float MAX_RADIUS = 128f;

    public static final StreamCodec<RegistryFriendlyByteBuf, SunstoneBeaconPayload> CODEC = new StreamCodec<>() {
        @Override
        public SunstoneBeaconPayload decode(RegistryFriendlyByteBuf buf) {
            BlockPos origin = buf.readBlockPos();
            float radius = Math.max(0f, Math.min(buf.readFloat(), MAX_RADIUS));
            List<RevealSite> sites = RevealPayloadParts.readSites(buf);
            List<RevealScan.MobReading> readings = RevealPayloadParts.readReadings(buf);
            return new SunstoneBeaconPayload(origin, radius, sites, readings);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SunstoneBeaconPayload payload) {
            // Must mirror decode exactly: origin, radius, sites, readings.
            buf.writeBlockPos(payload.origin());
            buf.writeFloat(payload.radius());
            RevealPayloadParts.writeSites(buf, payload.sites());
            RevealPayloadParts.writeReadings(buf, payload.readings());
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
