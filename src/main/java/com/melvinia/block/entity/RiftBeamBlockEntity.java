/*
 * Holds one BeamType for a beam block, saved under the key BeamType by its enum name. The update
 * packet and the update tag both carry the full saved data, so a client's copy loads the type
 * through the same loadAdditional whenever the server sends a block update here.
 */
package com.melvinia.block.entity;

import com.melvinia.rift.BeamType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Holds the beam's type; RiftBeamManager sets it and sends a block update, which carries it to clients. */
public class RiftBeamBlockEntity extends BlockEntity {

    /** Replaced by setBeamType as soon as the manager places the beam. */
    private BeamType beamType = BeamType.WRATH;

    public RiftBeamBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RIFT_BEAM, pos, state);
    }

    public BeamType getBeamType() {
        return beamType;
    }

    public void setBeamType(BeamType type) {
        // setChanged only marks the data for saving; it sends nothing to clients by itself.
        beamType = type;
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Saved by enum name, so a name no longer in BeamType falls through loadAdditional's match
        // and leaves the type unchanged.
        output.putString("BeamType", beamType.name());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // An unknown name keeps the current type.
        String name = input.getStringOr("BeamType", beamType.name());
        // A missing key defaults to the current name, which matches itself, so beamType stays as
        // it was.
        for (BeamType type : BeamType.values()) {
            if (type.name().equals(name)) beamType = type;
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Carries the tag from getUpdateTag to clients when the block is updated.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }
}
