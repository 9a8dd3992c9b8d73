/*
 * Makes every thrown egg that hits something drop an eggshell item at the egg's position, in
 * addition to whatever vanilla does on impact.
 */
package com.melvinia.mixin;

import com.melvinia.item.ModItems;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThrownEgg.class)
public abstract class EggEntityMixin {

    @Inject(method = "onHit", at = @At("HEAD"))
    private void melvinia$dropEggshell(HitResult hitResult, CallbackInfo ci) {
        ThrownEgg self = (ThrownEgg) (Object) this;
        Level level = self.level();
        // Only the server spawns the drop; injecting at the head means it happens before vanilla
        // processes the hit, whether or not chicks hatch.
        if (!level.isClientSide()) {
            level.addFreshEntity(new ItemEntity(level, self.getX(), self.getY(), self.getZ(), new ItemStack(ModItems.EGGSHELL)));
        }
    }
}
