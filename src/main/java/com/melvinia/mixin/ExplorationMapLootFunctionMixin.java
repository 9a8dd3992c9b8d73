/*
 * Lets loot previews skip explorer map generation: while RiftLootPreviewResolver reports that
 * explorer maps are skipped, the exploration map loot function returns its input stack instead of
 * running.
 */
package com.melvinia.mixin;

import com.melvinia.network.RiftLootPreviewResolver;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.ExplorationMapFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ExplorationMapFunction.class)
public abstract class ExplorationMapLootFunctionMixin {

    @Inject(
            method = "run(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/storage/loot/LootContext;)Lnet/minecraft/world/item/ItemStack;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void melvinia$blankForPreview(ItemStack stack, LootContext context, CallbackInfoReturnable<ItemStack> cir) {
        // Setting the return value cancels the method at its head, so no structure search or map
        // data is produced and the incoming stack passes through as is.
        if (RiftLootPreviewResolver.skipsExplorerMaps()) {
            cir.setReturnValue(stack);
        }
    }
}
