/*
 * Widens the loot-table tool check so that an EmpoweredShearsItem passes any MatchTool condition
 * that plain shears would pass. Only a failed check is reconsidered: the condition's predicate is
 * tested against a fresh shears stack. A missing tool, any other item, or an absent predicate
 * keeps the result false.
 */
package com.melvinia.mixin;

import com.melvinia.item.EmpoweredShearsItem;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.MatchTool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(MatchTool.class)
public abstract class MatchToolShearMixin {
    @ModifyReturnValue(method = "test(Lnet/minecraft/world/level/storage/loot/LootContext;)Z", at = @At("RETURN"))
    private boolean melvinia$empoweredShearsActAsShears(boolean returnValue, LootContext context) {
        if (returnValue) {
            return true;
        }

        ItemInstance tool = context.getOptional(LootContextParams.TOOL);
        if (tool != null && tool.typeHolder().value() instanceof EmpoweredShearsItem) {
            var predicate = ((MatchTool) (Object) this).predicate();
            return predicate.isPresent() && predicate.get().test(new ItemStack(Items.SHEARS));
        }

        return false;
    }
}
