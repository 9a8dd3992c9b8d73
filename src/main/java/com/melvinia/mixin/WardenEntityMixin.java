/*
 * Cancels Entity.discard for any Warden carrying the "rift_mob" tag, so discard does not remove
 * such wardens; every other entity, including untagged wardens, is discarded normally.
 */
package com.melvinia.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public class WardenEntityMixin {

    @Inject(method = "discard", at = @At("HEAD"), cancellable = true)
    private void preventRiftWardenDiscard(CallbackInfo ci) {
        Entity self = (Entity)(Object)this;
        if (self instanceof Warden) {
            if (self.entityTags().contains("rift_mob")) {
                ci.cancel();
            }
        }
    }
}
