package com.melvinia.mixin.platform;

import com.melvinia.platform.fabric.entity.event.v1.ServerLivingEntityEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fires the Fabric {@code ServerLivingEntityEvents.AFTER_DEATH} event for player deaths.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerFabricEventsMixin {

    /**
     * TAIL injects only before the method's final return, so a path that returns early from die
     * never fires the event.
     */
    @Inject(at = @At("TAIL"), method = "die")
    private void melvinia$afterDeath(DamageSource damageSource, CallbackInfo ci) {
        // The double cast is needed because the mixin class is not a ServerPlayer subtype at
        // compile time.
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath((ServerPlayer) (Object) this, damageSource);
    }
}
