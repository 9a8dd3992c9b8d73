/*
 * Hooks the return of LootTable.getRandomItems, so each list of stacks a table generates goes to
 * LootRolls.rollAll, along with its loot context, before the caller receives it.
 */
package com.melvinia.mixin;

import com.melvinia.data.LootRolls;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Class rolls on every generated loot list (chests and mob drops), once per roll of a table.
 */
@Mixin(LootTable.class)
public abstract class LootTableDropsMixin {

    @Inject(method = "getRandomItems(Lnet/minecraft/world/level/storage/loot/LootContext;)Ljava/util/List;", at = @At("RETURN"))
    private void melvinia$rollClasses(LootContext context, CallbackInfoReturnable<List<ItemStack>> cir) {
        // The return value is passed on, not replaced, so anything LootRolls adds or changes must
        // be done to this same list in place.
        LootRolls.rollAll(context, cir.getReturnValue());
    }
}
