package com.melvinia.transport;

import com.melvinia.MelviNia;
import com.melvinia.item.ModItems;
import com.melvinia.util.AdvancementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Dipping held receptacles into a Numen reservoir.
 *
 * A Glass Bottle draws one vial unit out of the reservoir and becomes a Numen Vial; a
 * Numen Vial pours its unit in and becomes a Glass Bottle. Either direction consumes the
 * receptacle only when the full unit moved; a partial move is undone. A Test Vial floods
 * the reservoir with TEST_FLOOD and is not consumed.
 */
public final class NumenDip {

    /** The capacity of one vial. */
    public static final int VIAL_UNIT = 1000;

    /** The amount a Test Vial inserts. */
    private static final double TEST_FLOOD = 1_000_000;

    private NumenDip() {
    }

    /** Whether this held item is a dip receptacle. */
    public static boolean isDipItem(ItemStack stack) {
        // dip does nothing for any item other than these three.
        return stack.is(Items.GLASS_BOTTLE) || stack.is(ModItems.NUMEN_VIAL) || stack.is(ModItems.TEST_VIAL);
    }

    /**
     * Resolve one dip of {@code stack} into {@code reservoir}. The bottle path is
     * extract-then-refund and the vial path insert-then-withdraw, so a shortfall is
     * undone. Consumes the receptacle only on success. Server side only.
     */
    public static void dip(ServerLevel level, Player player, ItemStack stack,
            NumenPort.Reservoir reservoir, BlockPos pos) {
        if (stack.is(Items.GLASS_BOTTLE)) {
            // A reservoir holding less than one unit, such as 999.5, is left untouched.
            if (reservoir.stored() < VIAL_UNIT) return;
            // Draw first, commit second — a partial extract is refunded.
            double taken = reservoir.extract(VIAL_UNIT);
            if (taken < VIAL_UNIT) {
                // Refund what came out; the log fires only if the refund fell short.
                double kept = taken > 0 ? reservoir.refund(taken) : 0;
                if (kept < taken) {
                    MelviNia.LOGGER.error(
                            "[numen] vial fill took {} Numen but could return only {}", taken, kept);
                }
                return;
            }
            // The bottle is consumed only after the full unit was taken.
            stack.shrink(1);
            player.getInventory().placeItemBackInInventory(
                    new ItemStack(ModItems.NUMEN_VIAL), Prediction.SERVER_ONLY);
            // The advancement is granted only when the player is a ServerPlayer.
            if (player instanceof ServerPlayer server) {
                AdvancementHelper.grant(server, "book/vial_filled", "filled");
            }
            level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 0.8f, 1.3f);
        } else if (stack.is(ModItems.NUMEN_VIAL)) {
            // For example, with capacity 5000 and 4200 stored, 800 is free and the pour is
            // refused.
            if (reservoir.capacity() - reservoir.stored() < VIAL_UNIT) return;
            // Pour first, then withdraw what actually went in if the unit didn't fit.
            double accepted = reservoir.insert(VIAL_UNIT);
            if (accepted < VIAL_UNIT) {
                // The partial pour is undone by extracting it again, which can return less than
                // went in.
                double undone = accepted > 0 ? reservoir.extract(accepted) : 0;
                if (undone < accepted) {
                    MelviNia.LOGGER.error(
                            "[numen] vial pour went in partly and could not be undone: {} in, {} returned",
                            accepted, undone);
                }
                return;
            }
            stack.shrink(1);
            player.getInventory().placeItemBackInInventory(
                    new ItemStack(Items.GLASS_BOTTLE), Prediction.SERVER_ONLY);
            level.playSound(null, pos, SoundEvents.BOTTLE_EMPTY, SoundSource.BLOCKS, 0.8f, 1.1f);
        } else if (stack.is(ModItems.TEST_VIAL)) {
            // The accepted amount is ignored and the stack is never shrunk, so one Test Vial can
            // be reused.
            reservoir.insert(TEST_FLOOD);
            level.playSound(null, pos, SoundEvents.BOTTLE_EMPTY, SoundSource.BLOCKS, 1.0f, 0.7f);
        }
    }
}
