/*
 * Appends a summary of the local player's grimoire attribute modifiers to the name shown for the
 * grimoire buff in the inventory effect list. The hook runs after the vanilla getEffectName has
 * built its result. It scans every registered attribute on the player, formats each modifier whose
 * id path starts with "grimoire_" as an amount followed by the attribute name, and joins them. The
 * vanilla name is left unchanged for other effects, when there is no client player, or when no
 * modifier matches.
 */
package com.melvinia.mixin.client;

import com.melvinia.effect.ModEffects;
import com.melvinia.util.AttributeFormat;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectsInInventory;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EffectsInInventory.class)
public class GrimoireBuffLabelMixin {
    @Inject(method = "getEffectName", at = @At("RETURN"), cancellable = true)
    private void melvinia$nameGrimoireBuff(MobEffectInstance instance, CallbackInfoReturnable<Component> cir) {
        if (!instance.is(ModEffects.GRIMOIRE_BUFF)) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        String details = null;
        // Modifiers are matched by id prefix, not by the effect instance, so every grimoire_
        // modifier on the player is listed, one piece per modifier and in registry order. For
        // example, two matches give "A, B".
        for (Holder.Reference<Attribute> attribute : BuiltInRegistries.ATTRIBUTE.listElements().toList()) {
            AttributeInstance attributeInstance = player.getAttribute(attribute);
            // Attributes the player does not have return null here and are skipped.
            if (attributeInstance == null) continue;
            for (AttributeModifier modifier : attributeInstance.getModifiers()) {
                if (!modifier.id().getPath().startsWith("grimoire_")) continue;
                Identifier key = attribute.key().identifier();
                String piece = AttributeFormat.formatValue(key, modifier.amount()) + " " + AttributeFormat.getDisplayName(key);
                details = details == null ? piece : details + ", " + piece;
            }
        }
        // With no matching modifier the vanilla name is kept as it is, so no bare colon is added.
        if (details == null) return;
        // The vanilla name comes first, then a white ": ", then the joined details in light
        // purple.
        cir.setReturnValue(Component.empty()
                .append(cir.getReturnValue())
                .append(Component.literal(": ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(details).withStyle(ChatFormatting.LIGHT_PURPLE)));
    }
}
