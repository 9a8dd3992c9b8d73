/*
 * Snapshots one rite for the client: its stage, when the stage began and how long it lasts, two
 * lists of block positions, a byte of filled-slot flags and a seed. The stage values are byte
 * constants. The static beats and beatPhase turn a progress value into a beat count and the
 * position within the current beat. CODEC writes and reads the fields in declaration order, with
 * each position list sent as a count followed by its positions.
 */
package com.melvinia.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client snapshot of one rite: the current stage and its timing, the
 * block positions involved, which slots are filled, and a seed.
 */
public record RitePayload(
        byte stage,
        long phaseStart,           // game time the current stage began
        int phaseLength,           // ticks the current stage takes
        List<BlockPos> corners,
        List<BlockPos> from,
        byte filled,               // bit i set = slot i filled
        int seed
) implements CustomPacketPayload {

    /**
     * The stage field holds one of these values, and NONE uses STAGE_NONE.
     */
    public static final byte STAGE_NONE = 0;
    public static final byte STAGE_GUIDING = 1;
    public static final byte STAGE_SETTLING = 2;
    public static final byte STAGE_INSCRIBING = 3;
    public static final byte STAGE_STANDING = 4;
    public static final byte STAGE_RITE = 5;
    public static final byte STAGE_DISSOLVING = 6;

    public static final int LIFT_STAGGER = 6;

    /** Beat count for a progress value clamped to [0, 1]: 8c + (40/3)c³. */
    public static double beats(float t) {
        // Progress is clamped first, so t = -0.2 counts as 0 and t = 1.5 counts as 1.
        float c = Math.max(0f, Math.min(1f, t));
        // Grows from 0 at c = 0 to 8 + 40/3 ≈ 21.33 at c = 1, and the cubic term makes the beats
        // come faster toward the end. For example, c = 0.5 gives 4 + 1.667 ≈ 5.667.
        return 8.0 * c + 40.0 / 3.0 * c * c * c;
    }

    /** The fractional part of {@link #beats}. */
    public static double beatPhase(float t) {
        double b = beats(t);
        // Because beats is never negative, the result lies in [0, 1). For example, c = 0.5 gives
        // 5.667 − 5 ≈ 0.667.
        return b - Math.floor(b);
    }

    /**
     * Only bits 0 to 7 are distinct. The byte is sign-extended when promoted to int, so bits 8 to
     * 31 read the same as bit 7.
     */
    public boolean isFilled(int bit) {
        return (filled & (1 << bit)) != 0;
    }

    public static final Type<RitePayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "rite"));

    /**
     * A shared empty snapshot with no stage, no positions and no filled slots.
     */
    public static final RitePayload NONE =
            new RitePayload(STAGE_NONE, 0, 0, List.of(), List.of(), (byte) 0, 0);

    public static final StreamCodec<RegistryFriendlyByteBuf, RitePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public RitePayload decode(RegistryFriendlyByteBuf buf) {
                    // Reads must follow the exact order of encode below. Any reordering on one
                    // side alone would shift every later field.
                    byte stage = buf.readByte();
                    long phaseStart = buf.readLong();
                    // phaseLength goes over the wire as a VarInt, while phaseStart is a full long.
                    int phaseLength = buf.readVarInt();
                    List<BlockPos> corners = readPositions(buf);
                    List<BlockPos> from = readPositions(buf);
                    byte filled = buf.readByte();
                    int seed = buf.readInt();
                    return new RitePayload(stage, phaseStart, phaseLength,
                            corners, from, filled, seed);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RitePayload p) {
                    buf.writeByte(p.stage());
                    buf.writeLong(p.phaseStart());
                    buf.writeVarInt(p.phaseLength());
                    writePositions(buf, p.corners());
                    writePositions(buf, p.from());
                    buf.writeByte(p.filled());
                    buf.writeInt(p.seed());
                }

                private List<BlockPos> readPositions(RegistryFriendlyByteBuf buf) {
                    // The count is read through Wire.count where writePositions wrote a VarInt
                    // size.
                    int count = Wire.count(buf);
                    List<BlockPos> positions = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        positions.add(buf.readBlockPos());
                    }
                    return positions;
                }

                private void writePositions(RegistryFriendlyByteBuf buf, List<BlockPos> positions) {
                    buf.writeVarInt(positions.size());
                    for (BlockPos pos : positions) {
                        buf.writeBlockPos(pos);
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
