package com.melvinia.network;

import com.melvinia.cauldron.CauldronDropTable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The item-drop table plus the spend floor/budget caps — carried as one. */
public record CauldronDropSyncPayload(List<CauldronDropTable.Drop> drops, int minDropCost, int budgetCap) implements CustomPacketPayload {
    public static final Type<CauldronDropSyncPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "cauldron_drop_sync"));

    /**
     * Snapshot of the current table and both caps, taken to send to a client.
     */
    public static CauldronDropSyncPayload current() {
        return new CauldronDropSyncPayload(CauldronDropTable.drops(), CauldronDropTable.minDropCost(),
                CauldronDropTable.budgetCap());
    }

    /**
     * Replaces the receiving side's table and caps in one call, so drops and caps never arrive
     * separately.
     */
    public void apply() { CauldronDropTable.applySynced(drops, minDropCost, budgetCap); }

    public static final StreamCodec<RegistryFriendlyByteBuf, CauldronDropSyncPayload> CODEC = new StreamCodec<>() {
        @Override
        public CauldronDropSyncPayload decode(RegistryFriendlyByteBuf buf) {
            int n = Wire.count(buf);
            List<CauldronDropTable.Drop> drops = new ArrayList<>(n);
            // Each drop is its item id string followed by its VarInt cost, in list order. The item
            // id uses the default string limit.
            for (int i = 0; i < n; i++) drops.add(new CauldronDropTable.Drop(buf.readUtf(), buf.readVarInt()));
            // Java evaluates these arguments left to right, so minDropCost is read before
            // budgetCap, matching encode.
            return new CauldronDropSyncPayload(drops, buf.readVarInt(), buf.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, CauldronDropSyncPayload pl) {
            buf.writeVarInt(pl.drops().size());
            for (CauldronDropTable.Drop d : pl.drops()) { buf.writeUtf(d.itemId()); buf.writeVarInt(d.cost()); }
            buf.writeVarInt(pl.minDropCost());
            buf.writeVarInt(pl.budgetCap());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
