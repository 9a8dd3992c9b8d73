/*
 * Rolls classes onto the items a server player holds by passing each non-empty inventory, armor
 * and offhand stack to ClassRoller and checking roll advancements. A scan runs on any tick where
 * the inventory change counter differs from the last value seen, and otherwise on every third
 * unchanged tick as a fallback. Opening a menu also rolls every occupied slot of the new
 * container, without the advancement check.
 */
package com.melvinia.mixin;

import com.melvinia.data.ClassRoller;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public class ServerPlayerEntityMixin {

    /**
     * The starting value of -1 differs from the counter value on the first tick, so that tick runs
     * a scan.
     */
    @Unique
    private int melvinia$lastChangeCount = -1;
    @Unique
    private int melvinia$backupCounter = 0;

    @Inject(method = "tick", at = @At("HEAD"))
    private void melvinia$onTick(CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        int current = player.getInventory().getTimesChanged();

        if (current != melvinia$lastChangeCount) {
            melvinia$lastChangeCount = current;
            // Resetting the fallback counter makes the three-tick fallback count from the most
            // recent scan.
            melvinia$backupCounter = 0;
            melvinia$processPlayerInventory(player);
        } else {
            // Fallback: rescan every 3 ticks even without inventory changes
            melvinia$backupCounter++;
            // Three unchanged ticks in a row trigger a rescan. For example, with no changes on
            // ticks 1, 2 and 3, the scan runs on tick 3.
            if (melvinia$backupCounter >= 3) {
                melvinia$backupCounter = 0;
                melvinia$processPlayerInventory(player);
            }
        }
    }

    @Unique
    private void melvinia$processPlayerInventory(ServerPlayer player) {
        // Covers the non-equipment inventory first, then the four armor slots, then the offhand.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            melvinia$process(stack, player);
        }
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            melvinia$process(player.getItemBySlot(slot), player);
        }
        melvinia$process(player.getItemBySlot(EquipmentSlot.OFFHAND), player);
    }

    @Unique
    private static void melvinia$process(ItemStack stack, ServerPlayer player) {
        // Empty stacks are skipped before any rolling or advancement check.
        if (stack.isEmpty()) return;
        ClassRoller.rollClass(stack, player, ClassRoller.RollSource.INVENTORY);
        ClassRoller.checkRollAdvancements(stack, player);
    }

    @Inject(method = "openMenu(Lnet/minecraft/world/MenuProvider;)Ljava/util/OptionalInt;", at = @At("TAIL"))
    private void melvinia$onOpenScreen(MenuProvider menuProvider, CallbackInfoReturnable<OptionalInt> cir) {
        // An empty OptionalInt means no menu was opened, so containerMenu is not a new container
        // and is left alone.
        if (cir.getReturnValue().isEmpty()) return;

        ServerPlayer player = (ServerPlayer) (Object) this;
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null) {
            menu.slots.forEach(slot -> {
                if (!slot.hasItem()) return;
                // Only the class roll runs here; advancements are checked later by the inventory
                // scan.
                ClassRoller.rollClass(slot.getItem(), player, ClassRoller.RollSource.INVENTORY);
            });
        }
    }
}
