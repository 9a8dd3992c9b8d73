package com.melvinia.mixin.compat;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import io.wispforest.accessories.neoforge.AccessoriesInternalsImpl;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides this mod's own attribute modifiers (namespace {@code melvinia}) from the attribute
 * tooltip Accessories builds: at HEAD they are collected and then removed from the multimap
 * passed to {@code addAttributeTooltips}.
 */
@Mixin(value = AccessoriesInternalsImpl.class, remap = false)
public class AccessoriesInternalsImplMixin {
    /**
     * Runs at HEAD, so the tooltip builder only ever sees the multimap after this removal. The
     * multimap is changed in place, so the caller's own reference loses these entries too.
     */
    @Inject(method = "addAttributeTooltips", at = @At("HEAD"))
    private static void melvinia$filterModifiersFromTooltip(@Nullable Player player, ItemStack stack, Multimap<Holder<Attribute>, AttributeModifier> oldAttributes, Consumer<Component> consumer, Item.TooltipContext context, TooltipFlag type, CallbackInfo callback) {
        // Matches are gathered into a separate multimap first because removing from oldAttributes
        // while iterating its entries() view would break that iteration.
        HashMultimap<Holder<Attribute>, AttributeModifier> filteredModifiers = HashMultimap.create();
        for (Map.Entry<Holder<Attribute>, AttributeModifier> entry : oldAttributes.entries()) {
            AttributeModifier modifier = entry.getValue();
            // Only the namespace is compared, so every modifier id under melvinia is hidden,
            // whatever its path.
            if (modifier.id().getNamespace().equals("melvinia")) {
                filteredModifiers.put(entry.getKey(), modifier);
            }
        }
        for (Map.Entry<Holder<Attribute>, AttributeModifier> entry : filteredModifiers.entries()) {
            // remove(key, value) drops just that attribute/modifier pair and leaves other entries
            // under the same attribute.
            oldAttributes.remove(entry.getKey(), entry.getValue());
        }
    }
}
