/*
 * Stops Wardens tagged rift_mob from digging back underground by refreshing their dig cooldown
 * memory at the start of every server AI step.
 */
package com.melvinia.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Warden.class)
public class RiftWardenDigMixin {

    @Inject(method = "customServerAiStep", at = @At("HEAD"))
    private void melvinia$neverDigInARift(ServerLevel level, CallbackInfo ci) {
        Warden self = (Warden) (Object) this;

        if (self.entityTags().contains("rift_mob")) {
            // The 20 × 60 = 1200-tick expiry is rewritten on every step, so the cooldown never
            // runs out while the tag remains.
            self.getBrain().setMemoryWithExpiry(MemoryModuleType.DIG_COOLDOWN, Unit.INSTANCE, 20 * 60);
        }
    }

}
