package com.melvinia.mixin;

import com.melvinia.rift.RiftArenaCache;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public class RiftArenaBlockChangeMixin {

    // Every block change (break, placement, any other setBlock) keeps the arenas of active rifts in
    // step. Without an active rift this costs one check.
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("RETURN"))
    private void melvinia$updateRiftArenas(BlockPos pos, BlockState state, int flags, int recursionLeft,
                                           CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() && RiftArenaCache.hasActiveCaches()) {
            RiftArenaCache.onBlockChanged((Level) (Object) this, pos, state);
        }
    }

}
