/*
 * Holds a numen reservoir whose capacity and emit range come from the tier of the block hosting
 * it. Each server tick reports the position to NumenBarServer. Once a second, a Lapillus stone may
 * also grant an advancement to its keeper or to a nearby player. The stored amount and the keeper
 * are saved with the block but stripped from the client update tag. The stored amount also moves
 * onto the dropped item as a data component and is clamped back into range when the item is placed
 * again.
 */
package com.melvinia.block.entity;

import com.melvinia.block.NumenStoneBlock;
import com.melvinia.component.ModComponents;
import com.melvinia.transport.NumenBarServer;
import com.melvinia.transport.StoneTier;
import com.melvinia.util.AdvancementHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class NumenStoneBlockEntity extends ReservoirBlockEntity {

    public float veinGlow = 0f;
    public int lastFlowDirection = 1;

    /**
     * The stored amount a Lapillus must reach before serverTick grants the advancement.
     */
    private static final double PATH_STORED = 200.0;
    /**
     * Set by keptBy, saved with the block, and kept off both the update tag and the item data.
     */
    private UUID keeper;

    public NumenStoneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NUMEN_STONE, pos, state);
    }

    /**
     * Falls back to LAPILLUS if the state's block is not a NumenStoneBlock.
     */
    public StoneTier tier() {
        return getBlockState().getBlock() instanceof NumenStoneBlock b ? b.tier() : StoneTier.LAPILLUS;
    }

    @Override public double stored() { return stored; }
    @Override public double capacity() { return tier().capacity(); }
    @Override public double emitRange() { return tier().emitRange(); }

    /**
     * Worked example: at game time 40, 40 % 20 == 0, so a Lapillus holding 250 (250 ≥ 200) grants
     * the advancement. At time 41 nothing is granted.
     */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, NumenStoneBlockEntity be) {
        NumenBarServer.report(level, pos);

        // Once a second, a Lapillus holding enough numen grants the advancement to its keeper,
        // or to the nearest player within 16 blocks if it has none.
        if (level.getGameTime() % 20L == 0 && be.stored >= PATH_STORED
                && be.tier() == StoneTier.LAPILLUS) {
            // With a keeper set, only that player is considered. If they are offline, getPlayer
            // returns null and nobody is granted, with no fallback to the nearest player.
            ServerPlayer p = be.keeper != null
                    ? level.getServer().getPlayerList().getPlayer(be.keeper)
                    : level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            16.0, false) instanceof ServerPlayer sp ? sp : null;
            if (p != null) AdvancementHelper.grant(p, "book/numen_stored", "stored");
        }
    }

    public void keptBy(Player p) {
        keeper = p.getUUID();
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putDouble("stored", stored);
        if (keeper != null) out.store("keeper", UUIDUtil.CODEC, keeper);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing key loads as 0.0, and a missing keeper loads as null.
        stored = in.getDoubleOr("stored", 0.0);
        keeper = in.read("keeper", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from the full save and then drops stored and keeper, so clients receive neither
        // value through this tag.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.remove("stored");
        tag.remove("keeper");
        return tag;
    }

    /* ===== Item persistence — the stored numen travels with the item ===== */

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // An empty stone (stored 0) produces no component, so its item carries no held amount.
        if (stored > 0) components.set(ModComponents.NUMEN_HELD, stored);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        Double held = components.get(ModComponents.NUMEN_HELD);
        // Clamped to the current tier's capacity: held 500 with capacity 300 becomes 300, and a
        // negative value becomes 0.
        if (held != null) stored = Math.max(0, Math.min(capacity(), held));
    }

    @Override
    public void removeComponentsFromTag(ValueOutput tag) {
        // Both keys are removed from item data, so a placed stone keeps only its stored amount,
        // taken from the component.
        tag.discard("stored");
        tag.discard("keeper");
    }
}
