/*
 * Carries one Stalker event as a fixed 10-byte body: the event kind, a specter number, a bearing
 * and a progress value. The hand-written codec writes kind and specter as one byte each and both
 * floats as 4 bytes each. On read it clamps every field except bearing into its range, so a
 * decoded record never holds an out-of-range kind, specter or progress.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public record StalkerEventPayload(int kind, int specter, float bearing, float progress) implements CustomPacketPayload {
    /**
     * Event codes for kind; decode clamps kind into 0..3, which is exactly the span of these four
     * codes.
     */
    public static final int SPAWN = 0;
    public static final int RELOCATE = 1;
    public static final int ULTRA = 2;
    public static final int STRIKE = 3;

    public static final CustomPacketPayload.Type<StalkerEventPayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "stalker_event"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StalkerEventPayload> CODEC = new StreamCodec<>() {
        @Override
        public StalkerEventPayload decode(RegistryFriendlyByteBuf buf) {
            int kind = Mth.clamp(buf.readByte(), 0, 3);
            // The byte is read back signed, so specter round-trips only within 0..127; bearing on
            // the next line is taken as read, with no range applied.
            int specter = Mth.clamp(buf.readByte(), 0, 127);
            float bearing = buf.readFloat();
            // Progress is held to 0..1, so 1.5 arrives as 1.0 and -0.2 as 0.0.
            float progress = Mth.clamp(buf.readFloat(), 0f, 1f);
            return new StalkerEventPayload(kind, specter, bearing, progress);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, StalkerEventPayload payload) {
            buf.writeByte(payload.kind);
            buf.writeByte(payload.specter);
            buf.writeFloat(payload.bearing);
            buf.writeFloat(payload.progress);
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
