/*
 * On the client, while a player uses an item that is a RevealingItem, replaces the body rotation
 * passed to tickHeadTurn with the entity's own yaw, so the body faces where the player looks.
 */
package com.melvinia.mixin.client;

import com.melvinia.reveal.RevealingItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

// While a player uses a revealing item, the body turns to the player's yaw.
@Mixin(LivingEntity.class)
public abstract class SunstoneBodyTurnMixin {
    @ModifyArg(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;tickHeadTurn(F)V"),
        index = 0)
    private float melvinia$faceTheRaisedStone(float bodyRot) {
        // Mixin code runs inside LivingEntity, so casting this through Object reaches the real
        // entity.
        var self = (LivingEntity) (Object) this;
        // Server-side ticks, non-players and players using other items all keep the original body
        // rotation.
        if (self.level().isClientSide() && self instanceof Player
                && self.isUsingItem()
                && self.getUseItem().getItem() instanceof RevealingItem) {
            return self.getYRot();
        }
        return bodyRot;
    }
}
