package com.melvinia.network;

import com.melvinia.numen.Numen;
import com.melvinia.practice.PracticeEngine;
import com.melvinia.value.SummonCost;
import com.melvinia.value.ValueTables;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

/**
 * Server → client snapshot of the summonable mobs: per entity the charge cost,
 * the Numen drain cap and regen rate, and whether <strong>this</strong> player
 * may call it ({@link SummonCost#callable} and the player's summon unlock),
 * plus whether rites are unlocked for the player.
 */
public record RitualMobCostsPayload(
        List<Entry> mobs,
        boolean rites
) implements CustomPacketPayload {

    /** @param drainCap the creature's Numen value rounded up, 0 if it has none.
     *  @param regenPerSec the creature's Numen value times the Numen regen rate. */
    public record Entry(
            String entityId,
            int cost,
            int drainCap,
            float regenPerSec,
            boolean unlocked
    ) {}

    public static final Type<RitualMobCostsPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "ritual_mob_costs"));

    /** Builds the snapshot of listed entity types with a summon cost, sorted by
     *  cost and then id.
     * @param player the viewing player, for the unlock checks. */
    public static RitualMobCostsPayload collect(ServerPlayer player) {
        List<Entry> list = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Types that are unlisted or have no summon cost never appear in the snapshot.
            if (!SummonCost.listed(type)) continue;
            OptionalDouble cost = SummonCost.ofMob(type);
            if (cost.isEmpty()) continue;
            OptionalDouble life = Numen.ofCreature(type);
            // Numen caps are whole, so round up
            int drainCap = life.isPresent() ? (int) Math.ceil(life.getAsDouble()) : 0;
            // A creature without Numen gets a regen of 0. For example, a Numen of 2.5 gives a
            // drain cap of 3 and a regen of 2.5 times the Numen regen rate.
            float regen = (float) (life.orElse(0.0)
                    * ValueTables.numenRegenPerSecond());
            // The cost is rounded up as well, so 4.2 becomes 5. The entry is unlocked only if the
            // type is callable and this player has unlocked it.
            list.add(new Entry(
                    BuiltInRegistries.ENTITY_TYPE.getKey(type).toString(),
                    (int) Math.ceil(cost.getAsDouble()),
                    drainCap, regen,
                    SummonCost.callable(type)
                            && PracticeEngine.isSummonUnlocked(player, type)));
        }
        // Ascending cost, with ties broken by entity id, so the same data always gives the same
        // order.
        list.sort(Comparator.comparingInt(Entry::cost)
                .thenComparing(Entry::entityId));
        // The rites flag is for this player only.
        return new RitualMobCostsPayload(list, PracticeEngine.ritesUnlocked(player));
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, RitualMobCostsPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public RitualMobCostsPayload decode(RegistryFriendlyByteBuf buf) {
                    // Each entry reads its fields in encode order. The rites flag comes after the
                    // whole list.
                    int count = Wire.count(buf);
                    List<Entry> mobs = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        mobs.add(new Entry(buf.readUtf(), buf.readVarInt(), buf.readVarInt(),
                                buf.readFloat(), buf.readBoolean()));
                    }
                    return new RitualMobCostsPayload(mobs, buf.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RitualMobCostsPayload p) {
                    buf.writeVarInt(p.mobs().size());
                    for (Entry m : p.mobs()) {
                        buf.writeUtf(m.entityId());
                        buf.writeVarInt(m.cost());
                        buf.writeVarInt(m.drainCap());
                        buf.writeFloat(m.regenPerSec());
                        buf.writeBoolean(m.unlocked());
                    }
                    buf.writeBoolean(p.rites());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
