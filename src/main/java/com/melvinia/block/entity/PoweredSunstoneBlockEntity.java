package com.melvinia.block.entity;

import com.melvinia.component.ModComponents;
import com.melvinia.network.SunstoneBeaconPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.reveal.Clarity;
import com.melvinia.reveal.RevealScan;
import com.melvinia.reveal.RevealTier;
import com.melvinia.transport.NumenBarServer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Powered Sunstone — server-side emitter.
 *
 * Every {@link #PUSH_INTERVAL_TICKS} ticks the Sunstone finds the players
 * within {@link #TIER}'s local radius and sends each of them one
 * {@link SunstoneBeaconPayload} with the reveal scan taken around the block's
 * position, followed by their Numen bars ({@link NumenBarServer#sendRevealBars}).
 */
public class PoweredSunstoneBlockEntity extends BlockEntity {

    /** The tier this entity radiates; its local radius sets the reach. */
    public static final RevealTier TIER = RevealTier.POWERED_SUNSTONE;

    /** Ticks between two pushes: once per second. */
    private static final int PUSH_INTERVAL_TICKS = 20;

    /** The light held by this Sunstone, if any. */
    @Nullable
    private Clarity.Light light;

    /**
     * The same key is discarded in removeComponentsFromTag, so both places must use it.
     */
    private static final String NBT_LIGHT = "Light";

    public PoweredSunstoneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.POWERED_SUNSTONE, pos, state);
    }

    /* The light travels with the block item when the block is broken and
       placed again. */
    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        // Overwritten even when the component is absent, which leaves no light.
        light = components.get(ModComponents.SUNSTONE_CLARITY);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        if (light != null) builder.set(ModComponents.SUNSTONE_CLARITY, light);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Nothing is written when there is no light; loading reads a missing entry back as null.
        output.storeNullable(NBT_LIGHT, Clarity.Light.CODEC, light);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        light = input.read(NBT_LIGHT, Clarity.Light.CODEC).orElse(null);
    }

    /** The light is carried by the item component, so it is kept out of the
     *  item's block-entity data. */
    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        output.discard(NBT_LIGHT);
    }

    public static void serverTick(
        Level level,
        BlockPos pos,
        BlockState state,
        PoweredSunstoneBlockEntity sunstone
    ) {
        if (!(level instanceof ServerLevel serverLevel)) return;

        // The push cadence is spread over positions rather than all Sunstones
        // pushing on the same tick.
        long phase = Math.floorMod(pos.hashCode(), PUSH_INTERVAL_TICKS);
        if (Math.floorMod(level.getGameTime(), PUSH_INTERVAL_TICKS) != phase) return;

        Vec3 center = Vec3.atCenterOf(pos);
        double radius = TIER.localRadius();
        // Squared distances avoid a square root per player.
        double rangeSq = radius * radius;

        List<ServerPlayer> readers = serverLevel.getPlayers(
                player -> !player.isSpectator() && player.distanceToSqr(center) <= rangeSq
        );
        if (readers.isEmpty()) return; // No one nearby — no network traffic.

        // Scanned once per push and shared by every nearby player.
        var energies = RevealScan.readEnergies(serverLevel, center, radius);
        SunstoneBeaconPayload beacon = new SunstoneBeaconPayload(pos, (float) radius, List.of(), energies);
        for (ServerPlayer player : readers) {
            ServerPlayNetworking.send(player, beacon);
            // The radius is truncated for the bars, so 24.5 becomes 24.
            NumenBarServer.sendRevealBars(player, (int) radius);
        }
    }
}
