package com.melvinia.mixin.client;

import com.melvinia.util.AttributeFormat;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to customize attribute tooltip display for MelviNia attributes.
 * Completely bypasses vanilla tooltip formatting for custom attributes.
 */
@Mixin(ItemAttributeModifiers.Display.Default.class)
public class ItemStackTooltipMixin {

    /**
     * Intercepts the apply method to customize MelviNia attribute tooltips.
     * For melvinia namespace attributes, we bypass vanilla and use our custom formatting.
     */
    @Inject(method = "apply", at = @At("HEAD"), cancellable = true)
    private void melvinia$customAttributeTooltip(Consumer<Component> textConsumer, Player player, Holder<Attribute> attribute, AttributeModifier modifier, CallbackInfo ci) {
        // Both checks must pass before cancelling; returning early leaves vanilla formatting in
        // place for unregistered attributes and for other namespaces.
        Identifier attributeId = attribute.unwrapKey().map(ResourceKey::identifier).orElse(null);
        if (attributeId == null) return;
        if (!attributeId.getNamespace().equals("melvinia")) return;

        // Cancel vanilla tooltip processing
        ci.cancel();

        double value = modifier.amount();
        AttributeModifier.Operation operation = modifier.operation();

        boolean isInverted = AttributeFormat.isInvertedAttribute(attributeId);
        // For inverted attributes a positive amount is the harmful direction, so +0.5 counts as
        // negative and shows red while -0.5 shows blue.
        boolean isNegative = isInverted ? value > 0 : value < 0;

        String formattedValue = AttributeFormat.formatValue(attributeId, value, isNegative, operation);
        String displayName = AttributeFormat.getDisplayName(attributeId);

        // Build component: space + formattedValue + space + displayName
        MutableComponent text = Component.literal(" ").append(Component.literal(formattedValue + " ")).append(Component.literal(displayName));

        // Apply color
        if (isNegative) {
            text = text.withStyle(ChatFormatting.RED);
        } else {
            text = text.withStyle(ChatFormatting.BLUE);
        }

        // Vanilla was cancelled, so this single line replaces its tooltip line rather than adding
        // a second one.
        textConsumer.accept(text);
    }
}
