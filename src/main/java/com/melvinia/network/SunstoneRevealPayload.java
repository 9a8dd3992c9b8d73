/*
 * Serializes the full Sunstone view state in one packet. Four lists go through the
 * RevealPayloadParts helpers. They are followed by a 4-byte discovery digest, a byte count of
 * specters with that many 10-byte specter entries, and finally the stalkerSafe flag. Encode and
 * decode walk the fields in the same order, which alone ties bytes to fields. The specter count is
 * capped at MAX_SPECTERS on both sides, and each decoded specter has its id, phase and progress
 * clamped.
 */
package com.melvinia.network;

import com.melvinia.reveal.PhantomStalker;
import com.melvinia.reveal.RevealScan;
import com.melvinia.reveal.RevealSite;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Everything the Sunstone draws, sent from the server:
 * <ul>
 *   <li>{@code sites} — revealed sites</li>
 *   <li>{@code readings} — mob readings</li>
 *   <li>{@code worths} — item worths</li>
 *   <li>{@code scannable} — ids of scannable entries</li>
 * </ul>
 *
 * <p>It also carries a discovery digest, up to {@link #MAX_SPECTERS} specter states and whether the player is safe from
 * the Stalker.
 */
public record SunstoneRevealPayload(List<RevealSite> sites, List<RevealScan.MobReading> readings,
        List<RevealScan.ItemWorth> worths, List<Integer> scannable,
        int discoveryDigest, List<PhantomStalker.SpecterState> specters, boolean stalkerSafe) implements CustomPacketPayload {

    /** Cap held at the decoder and the encoder. */
    private static final int MAX_SPECTERS = 4;

    public static final CustomPacketPayload.Type<SunstoneRevealPayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "sunstone_reveal"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SunstoneRevealPayload> CODEC = new StreamCodec<>() {
        @Override
        public SunstoneRevealPayload decode(RegistryFriendlyByteBuf buf) {
            List<RevealSite> sites = RevealPayloadParts.readSites(buf);
            List<RevealScan.MobReading> readings = RevealPayloadParts.readReadings(buf);
            List<RevealScan.ItemWorth> worths = RevealPayloadParts.readWorths(buf);
            List<Integer> scannable = RevealPayloadParts.readIds(buf);
            int discoveryDigest = buf.readInt();
            // A count byte of -2 reads no entries and 9 reads four, matching the encoder, which
            // never writes a count above 4.
            int n = Math.min(MAX_SPECTERS, Math.max(0, buf.readByte()));
            List<PhantomStalker.SpecterState> specters = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Each entry is id byte, phase byte, progress float, bearing float; this puts
                // progress before bearing, the reverse of StalkerEventPayload.
                int id = Mth.clamp(buf.readByte(), 0, 127);
                // Phase is held to 0..3 and progress to 0..1, while bearing passes through
                // unclamped.
                int phase = Mth.clamp(buf.readByte(), 0, 3);
                float progress = Mth.clamp(buf.readFloat(), 0f, 1f);
                float bearing = buf.readFloat();
                specters.add(new PhantomStalker.SpecterState(id, phase, progress, bearing));
            }
            boolean stalkerSafe = buf.readBoolean();
            return new SunstoneRevealPayload(sites, readings, worths, scannable, discoveryDigest, specters, stalkerSafe);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SunstoneRevealPayload payload) {
            RevealPayloadParts.writeSites(buf, payload.sites());
            RevealPayloadParts.writeReadings(buf, payload.readings());
            RevealPayloadParts.writeWorths(buf, payload.worths());
            RevealPayloadParts.writeIds(buf, payload.scannable());
            buf.writeInt(payload.discoveryDigest());
            // Specters past the fourth are dropped: a list of 6 writes a count of 4 and only its
            // first four entries.
            int n = Math.min(MAX_SPECTERS, payload.specters().size());
            buf.writeByte(n);
            for (int i = 0; i < n; i++) {
                PhantomStalker.SpecterState s = payload.specters().get(i);
                buf.writeByte(s.id());
                buf.writeByte(s.phase());
                buf.writeFloat(s.progress());
                buf.writeFloat(s.bearing());
            }
            buf.writeBoolean(payload.stalkerSafe());
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
