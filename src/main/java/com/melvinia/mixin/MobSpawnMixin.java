/*
 * Stops hostile mobs from spawning naturally inside Rift suppression zones. It injects at the head
 * of Mob.checkSpawnRules and forces a false result when the mob's X/Z position lies in a
 * suppressed area of the level's dimension.
 */
package com.melvinia.mixin;

import com.melvinia.rift.RiftSpawnSuppression;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks natural hostile spawns inside active Rift suppression zones.
 */
@Mixin(Mob.class)
public class MobSpawnMixin {

    @Inject(method = "checkSpawnRules(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/EntitySpawnReason;)Z", at = @At("HEAD"), cancellable = true)
    private void melvinia$suppressNearRift(LevelAccessor level, EntitySpawnReason reason,
                                               CallbackInfoReturnable<Boolean> cir) {
        // Nothing to check while no Rift zone is active.
        if (!RiftSpawnSuppression.hasActiveZones()) {
            return;
        }
        // Only natural spawns get blocked; every other spawn reason passes through.
        if (reason != EntitySpawnReason.NATURAL) {
            return;
        }
        // Casting through Object turns the mixin's this into the Mob it is applied to, and
        // non-Monster mobs are left to the vanilla rules.
        Mob self = (Mob) (Object) this;
        if (!(self instanceof Monster)) {
            return;
        }
        // Only a ServerLevel provides the dimension key needed for the lookup. Setting the return
        // value cancels checkSpawnRules, so the spawn is refused.
        if (level instanceof ServerLevel serverLevel
                && RiftSpawnSuppression.isSuppressed(self.getX(), self.getZ(), serverLevel.dimension())) {
            cir.setReturnValue(false);
        }
    }
}
