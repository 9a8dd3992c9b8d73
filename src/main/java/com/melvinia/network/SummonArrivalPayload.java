/*
 * Announces a summon arrival to nearby players. One static builder fills the record from an
 * entity's id, position and bounding box, and the other from a block square's packed position with
 * a fixed small footprint. Both hand the record to a private send, which delivers it to each
 * player in the level whose squared distance to the point is under REACH squared. The custom codec
 * shifts the entity id by one and clamps width and height on read.
 */
package com.melvinia.network;

import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A summon arrival, either at an entity (by id) or on a block square, sent from the server to every player within
 * {@link #REACH} blocks.
 */
public record SummonArrivalPayload(int entityId, boolean inSquare, long square,
        double x, double y, double z, float width, float height) implements CustomPacketPayload {
    /**
     * Radius in blocks; send compares squared distances against 96 * 96 = 9216, so no square root
     * is taken per player.
     */
    public static final double REACH = 96.0;

    public static final CustomPacketPayload.Type<SummonArrivalPayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "summon_arrival"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SummonArrivalPayload> CODEC = new StreamCodec<>() {
        @Override
        public SummonArrivalPayload decode(RegistryFriendlyByteBuf buf) {
            int entityId = buf.readVarInt() - 1;
            boolean inSquare = buf.readBoolean();
            long square = buf.readLong();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            // A width of 20 arrives as 16 and -3 as 0; height is bounded the same way.
            float width = Math.max(0f, Math.min(buf.readFloat(), 16f));
            float height = Math.max(0f, Math.min(buf.readFloat(), 16f));
            return new SummonArrivalPayload(entityId, inSquare, square, x, y, z, width, height);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SummonArrivalPayload p) {
            // Shifting by one makes the -1 used for square arrivals write as varint 0, one byte,
            // instead of the five bytes a negative varint takes.
            buf.writeVarInt(p.entityId() + 1);
            buf.writeBoolean(p.inSquare());
            buf.writeLong(p.square());
            buf.writeDouble(p.x());
            buf.writeDouble(p.y());
            buf.writeDouble(p.z());
            buf.writeFloat(p.width());
            buf.writeFloat(p.height());
        }
    };

    /** Arrival at an entity, sized by its bounding box. */
    public static void send(ServerLevel level, Entity caster) {
        // inSquare false marks an entity arrival, and square is left at 0 with no meaning.
        send(level, new SummonArrivalPayload(caster.getId(), false, 0, caster.getX(), caster.getY(), caster.getZ(),
                caster.getBbWidth(), caster.getBbHeight()));
    }

    /** Arrival on a block square. */
    public static void sendSquare(ServerLevel level, BlockPos square) {
        // Centres x and z on the block while y stays at its bottom face: a square at 10, 64, -3
        // gives 10.5, 64.0, -2.5.
        send(level, new SummonArrivalPayload(-1, true, square.asLong(),
                square.getX() + 0.5, square.getY(), square.getZ() + 0.5, 0.5f, 0.35f));
    }

    private static void send(ServerLevel level, SummonArrivalPayload payload) {
        // Only players in the given level are considered, measured from the payload's own x, y, z,
        // which for a square is the block centre.
        for (ServerPlayer player : level.getPlayers(p -> p.distanceToSqr(payload.x(), payload.y(), payload.z()) < REACH * REACH)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
