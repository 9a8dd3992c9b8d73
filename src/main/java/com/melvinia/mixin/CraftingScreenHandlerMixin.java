/*
 * Gives the item in a crafting table's result slot a rolled class when a server-side player
 * shift-clicks that slot, by hooking the start of quick-move so the roll happens before vanilla
 * moves the stack out.
 */
package com.melvinia.mixin;

import com.melvinia.data.ClassRoller;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CraftingMenu.class)
public class CraftingScreenHandlerMixin {

    @Inject(method = "quickMoveStack", at = @At("HEAD"))
    private void melvinia$onQuickMoveCraft(Player player, int invSlot, CallbackInfoReturnable<ItemStack> cir) {
        // Slot 0 of this menu is the craft result, so quick-moves from grid or inventory slots are
        // ignored.
        if (invSlot != 0) return;
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        CraftingMenu self = (CraftingMenu) (Object) this;
        Slot outputSlot = self.slots.get(0);
        if (!outputSlot.hasItem()) return;

        ClassRoller.rollClass(outputSlot.getItem(), serverPlayer, ClassRoller.RollSource.CRAFT);
    }
}
