/*
 * Cancels campfire particle spawning at its head when the block directly above is an Arcane
 * Cauldron, so vanilla's particle code never runs for that campfire.
 */
package com.melvinia.mixin.client;

import com.melvinia.block.ArcaneCauldronBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CampfireBlock.class)
public class CampfireSmokeSuppressionMixin {

    @Inject(method = "makeParticles", at = @At("HEAD"), cancellable = true)
    private static void melvinia$suppressSmokeUnderCauldron(
            Level level, BlockPos pos, boolean makeSignal, boolean signalFire, CallbackInfo ci) {
        // Only the single block above is checked; a cauldron two blocks up does not suppress
        // anything.
        if (level.getBlockState(pos.above()).getBlock() instanceof ArcaneCauldronBlock) {
            ci.cancel();
        }
    }
}
