package com.melvinia.mixin;

import com.melvinia.data.ClassRoller;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rolls a newly-crafted item's class when it is shift-clicked out of the
 * player inventory's crafting output slot ([quickMoveStack] on slot 0).
 */
@Mixin(InventoryMenu.class)
public class PlayerScreenHandlerMixin {

    /**
     * HEAD runs before vanilla moves the result out, so the stack is still in slot 0, the crafting
     * output.
     */
    @Inject(method = "quickMoveStack", at = @At("HEAD"))
    private void melvinia$onQuickMoveCraft(Player player, int slot, CallbackInfoReturnable<ItemStack> cir) {
        // Only the server rolls; a client-side call leaves the item alone.
        if (slot == 0 && player instanceof ServerPlayer serverPlayer) {
            // Grab the crafted item while it's still in the output slot
            Slot outputSlot = ((InventoryMenu) (Object) this).slots.get(0);
            
            // An empty output slot rolls nothing, and the vanilla move then goes ahead as usual.
            if (outputSlot.hasItem()) {
                ItemStack crafted = outputSlot.getItem();
                // Roll the class onto the item while it is still in the output slot.
                ClassRoller.rollClass(crafted, serverPlayer, ClassRoller.RollSource.CRAFT);
            }
        }
    }
}
