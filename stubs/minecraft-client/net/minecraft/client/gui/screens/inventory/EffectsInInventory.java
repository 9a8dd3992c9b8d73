// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;

// The list of the player's active effects beside an inventory screen: each one's name, one under another.
public class EffectsInInventory {
    // Drawn from (x, y), the screen's right edge; 33 units an effect.
    public void extractRenderState(GuiGraphicsExtractor graphics, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        for (MobEffectInstance effect : minecraft.player.getActiveEffects()) {
            graphics.text(minecraft.font, getEffectName(effect), x + 28, y + 6, 0xFFFFFFFF);
            y += 33;
        }
    }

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
