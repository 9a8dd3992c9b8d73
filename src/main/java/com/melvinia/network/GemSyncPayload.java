/*
 * Carries the gem registry between sides. current() copies the registry's gem, block and essence
 * snapshots and its block multiplier into a payload, and the codec writes three counted lists
 * followed by the multiplier. apply() hands the decoded values to GemData.applySynced. Each list
 * is a VarInt count followed by that many entries, with strings as UTF and integers as VarInts,
 * and the multiplier is a trailing 8-byte double. Encode and decode must keep the same field order
 * in every list, because nothing on the wire marks where a field starts.
 */
package com.melvinia.network;

import com.melvinia.data.GemData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Syncs the gem registry (gems, blocks, essences and the block multiplier) from server → client.
public record GemSyncPayload(List<GemData.GemEntry> gems,
                              List<GemData.BlockEntry> blocks,
                              List<GemData.EssenceEntry> essences,
                              double blockMultiplier) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GemSyncPayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "gem_sync"));

    /// Build a payload from the current registry.
    public static GemSyncPayload current() {
        // The four values come from separate snapshot calls, so the payload holds whatever GemData
        // returns at each of those calls.
        return new GemSyncPayload(
                GemData.snapshotGems(),
                GemData.snapshotBlocks(),
                GemData.snapshotEssences(),
                GemData.snapshotBlockMultiplier());
    }

    /// Push the synced data into GemData.
    public void apply() {
        // The decoded lists and multiplier are passed on exactly as read, with no checks in this
        // payload.
        GemData.applySynced(gems, blocks, essences, blockMultiplier);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, GemSyncPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public GemSyncPayload decode(RegistryFriendlyByteBuf buf) {
                    List<GemData.GemEntry> gems = new ArrayList<>();
                    int gemCount = buf.readVarInt();
                    for (int i = 0; i < gemCount; i++) {
                        // Java evaluates constructor arguments left to right, so these reads run
                        // in the order the encoder wrote the fields.
                        gems.add(new GemData.GemEntry(
                                buf.readUtf(),      // namespace
                                buf.readUtf(),      // path
                                buf.readVarInt(),   // power
                                buf.readVarInt(),   // boostChance
                                buf.readVarInt(),   // selectionWeight
                                buf.readUtf()));    // displayName
                    }

                    // Block entries carry only strings: the block's own namespace and path, then
                    // the namespace and path of the gem it refers to, then its display name.
                    List<GemData.BlockEntry> blocks = new ArrayList<>();
                    int blockCount = buf.readVarInt();
                    for (int i = 0; i < blockCount; i++) {
                        blocks.add(new GemData.BlockEntry(
                                buf.readUtf(),      // namespace
                                buf.readUtf(),      // path
                                buf.readUtf(),      // gemNamespace
                                buf.readUtf(),      // gemPath
                                buf.readUtf()));    // displayName
                    }

                    List<GemData.EssenceEntry> essences = new ArrayList<>();
                    int essenceCount = buf.readVarInt();
                    for (int i = 0; i < essenceCount; i++) {
                        // Essence fields are ordered path, power, displayName, boostChance, which
                        // differs from the gem layout; the encoder below keeps this same order.
                        essences.add(new GemData.EssenceEntry(
                                buf.readUtf(),      // path
                                buf.readVarInt(),   // power
                                buf.readUtf(),      // displayName
                                buf.readVarInt())); // boostChance
                    }

                    // The multiplier is read last because the encoder writes it after all three
                    // lists.
                    double blockMultiplier = buf.readDouble();

                    return new GemSyncPayload(gems, blocks, essences, blockMultiplier);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, GemSyncPayload payload) {
                    // An empty list writes only a zero count; decode then builds an empty list and
                    // moves on to the next section.
                    buf.writeVarInt(payload.gems().size());
                    for (GemData.GemEntry gem : payload.gems()) {
                        buf.writeUtf(gem.namespace());
                        buf.writeUtf(gem.path());
                        buf.writeVarInt(gem.power());
                        buf.writeVarInt(gem.boostChance());
                        buf.writeVarInt(gem.selectionWeight());
                        buf.writeUtf(gem.displayName());
                    }

                    buf.writeVarInt(payload.blocks().size());
                    for (GemData.BlockEntry block : payload.blocks()) {
                        buf.writeUtf(block.namespace());
                        buf.writeUtf(block.path());
                        buf.writeUtf(block.gemNamespace());
                        buf.writeUtf(block.gemPath());
                        buf.writeUtf(block.displayName());
                    }

                    buf.writeVarInt(payload.essences().size());
                    for (GemData.EssenceEntry essence : payload.essences()) {
                        buf.writeUtf(essence.path());
                        buf.writeVarInt(essence.power());
                        buf.writeUtf(essence.displayName());
                        buf.writeVarInt(essence.boostChance());
                    }

                    buf.writeDouble(payload.blockMultiplier());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
