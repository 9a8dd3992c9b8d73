// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;

public class EffectsInInventory {
    // The effect's name with its level in roman-style words, as the inventory lists it.
    public Component getEffectName(MobEffectInstance effect) {
        MutableComponent name = Component.translatable(
                effect.getEffect().unwrapKey().map(k -> k.identifier().toLanguageKey("effect")).orElse("effect.unknown"));
        int amplifier = effect.getAmplifier();
        if (amplifier >= 1 && amplifier <= 9)
            name.append(" ").append(Component.translatable("enchantment.level." + (amplifier + 1)));
        return name;
    }
}
