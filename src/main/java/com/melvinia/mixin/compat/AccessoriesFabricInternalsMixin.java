/*
 * Mixin into the Accessories tooltip code that edits the attribute modifier multimap in place at
 * the start of addAttributeTooltips, so the rest of that method never sees the matched modifiers.
 * Matching pairs are first gathered into a separate multimap and then removed from the original.
 */
package com.melvinia.mixin.compat;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import io.wispforest.accessories.fabric.AccessoriesFabricInternals;

import java.util.function.Consumer;

import net.minecraft.class_10712;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_6880;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap is off because the target class and method come from the Accessories library, whose names
 * need no game-mapping translation.
 */
@Mixin(value = AccessoriesFabricInternals.class, remap = false)
public class AccessoriesFabricInternalsMixin {
    // Removes this mod's own attribute modifiers before the accessory tooltip lists them.
    @Inject(method = "addAttributeTooltips", at = @At("HEAD"))
    private void melvinia$filterModifiersFromTooltip(
            @Nullable class_1657 player,
            class_1799 stack,
            Multimap<class_6880<class_1320>, class_1322> multimap,
            Consumer<class_2561> tooltipAddCallback,
            class_10712 display,
            class_1792.class_9635 context,
            class_1836 flag,
            CallbackInfo ci
    ) {
        // Matches are collected here rather than removed inside the loop, because changing the
        // multimap while iterating its entries view is not allowed.
        final var filtered = HashMultimap.<class_6880<class_1320>, class_1322>create();

        for (var entry : multimap.entries()) {
            var modifier = entry.getValue();

            // Only an exact, case-sensitive match on "melvinia" is dropped; modifiers from
            // every other namespace stay listed.
            if (modifier.comp_2447().method_12836().equals("melvinia")) {
                filtered.put(entry.getKey(), modifier);
            }
        }

        // Each removal drops a single key-value pair, so if one attribute holds two modifiers and
        // only one matches, the other stays listed under that attribute.
        for (var entry : filtered.entries()) {
            multimap.remove(entry.getKey(), entry.getValue());
        }
    }
}
