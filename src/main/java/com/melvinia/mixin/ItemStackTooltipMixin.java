/*
 * Intercepts method_70731 at its head and, for attributes in the melvinia namespace, cancels the
 * original and emits its own line instead: the attribute id picks the sign direction,
 * AttributeFormat supplies the value text and name, and the line is coloured by direction before
 * reaching the consumer.
 */
package com.melvinia.mixin;

import com.melvinia.util.AttributeFormat;

import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_9285$class_11193$class_11194")
public class ItemStackTooltipMixin {

    @Inject(method = "method_70731", at = @At("HEAD"), cancellable = true)
    private void melvinia$customAttributeTooltip(
        Consumer<class_2561> textConsumer, class_1657 player,
        class_6880<class_1320> attribute, class_1322 modifier,
        CallbackInfo ci) {

        class_2960 attributeId = attribute.method_40230().map(key -> key.method_29177()).orElse(null);
        // Attributes without a registry key yield no id and keep the original behaviour.
        if (attributeId == null) return;
        if (!attributeId.method_12836().equals("melvinia")) return;

        // Cancelling only after the namespace check leaves all other attributes untouched.
        ci.cancel();

        double value = modifier.comp_2449();
        class_1322.class_1323 operation = modifier.comp_2450();

        // Determine if negative: for inverted attributes a positive value is the bad direction
        boolean isInverted = AttributeFormat.isInvertedAttribute(attributeId);
        // Example: value 0.5 counts as negative for an inverted attribute but not otherwise; zero
        // is never negative.
        boolean isNegative = isInverted ? (value > 0) : (value < 0);

        String formattedValue = AttributeFormat.formatValue(attributeId, value, isNegative, operation);
        String displayName = AttributeFormat.getDisplayName(attributeId);

        class_5250 text = class_2561.method_43470(" ")
            .method_10852(class_2561.method_43470(formattedValue + " "))
            .method_10852(class_2561.method_43470(displayName));

        // Colour follows isNegative rather than the raw sign of the value.
        if (isNegative) {
            text = text.method_27692(class_124.field_1061);
        } else {
            text = text.method_27692(class_124.field_1078);
        }

        textConsumer.accept(text);
    }
}
