/*
 * Builds a Rift Key's tooltip from the RIFT_KEY_LEVEL, RIFT_KEY_WAVE and RIFT_KEY_CHEST_LOOT stack
 * components; appendHoverText collects lines into a list through tooltipLines and then forwards
 * them. Wave and bonus lines are nested under the level check, so they appear only when a level is
 * set, while the claim hint is added for every key.
 */
package com.melvinia.item;

import com.melvinia.component.MobLootData;
import com.melvinia.component.ModComponents;
import com.melvinia.rift.RiftLevelData;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A Rift Key's hover text is derived from its components: the rift level with
 * its era, the wave progress (cleared/total and the reward percentage) or
 * completion, and the bonus-chest item count.
 */
public class RiftKeyItem extends Item {

    public RiftKeyItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay tooltipDisplay,
            java.util.function.Consumer<Component> tooltipAdder,
            TooltipFlag flag) {
        var list = new java.util.ArrayList<Component>();
        tooltipLines(stack, context, tooltipDisplay, list, flag);
        // Lines reach the consumer in the order tooltipLines added them.
        list.forEach(tooltipAdder);
    }

    private void tooltipLines(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay tooltipDisplay,
            java.util.List<Component> tooltipAdder,
            TooltipFlag flag) {
        // Without a level component, only the claim hint and any base lines are shown.
        Integer level = stack.get(ModComponents.RIFT_KEY_LEVEL);
        if (level != null) {
            RiftLevelData.Era era = RiftLevelData.getEra(level);
            // Both switches list all three eras with no default branch.
            ChatFormatting eraColor = switch (era) {
                case PURE -> ChatFormatting.GREEN;
                case GREATER -> ChatFormatting.LIGHT_PURPLE;
                case PERFECT -> ChatFormatting.GOLD;
            };
            // The era name is a fixed English word passed as a translation argument, not a
            // translated key.
            String eraName = switch (era) {
                case PURE -> "Pure";
                case GREATER -> "Greater";
                case PERFECT -> "Perfect";
            };
            tooltipAdder.add(Component
                    .translatable("tooltip.melvinia.rift_level", level, eraName)
                    .withStyle(eraColor));

            ModComponents.RiftKeyWaveData waves = stack.get(ModComponents.RIFT_KEY_WAVE);
            if (waves != null) {
                // A completed key shows only the completion line, replacing both the wave progress
                // and reward lines.
                if (waves.isComplete()) {
                    tooltipAdder.add(Component
                            .translatable("tooltip.melvinia.rift_complete")
                            .withStyle(ChatFormatting.GREEN));
                } else {
                    tooltipAdder.add(Component
                            .translatable("tooltip.melvinia.rift_wave",
                                    waves.wavesCleared(), waves.totalWaves())
                            .withStyle(ChatFormatting.GRAY));
                    // The multiplier becomes a rounded percentage: 0.75 gives 75, and 0.333 gives
                    // 33.
                    int pct = (int) Math.round(waves.getRewardMultiplier() * 100);
                    tooltipAdder.add(Component
                            .translatable("tooltip.melvinia.rift_reward", pct)
                            .withStyle(ChatFormatting.YELLOW));
                }
            }

            MobLootData cargo = stack.get(ModComponents.RIFT_KEY_CHEST_LOOT);
            // The bonus line needs chest loot that is both present and non-empty.
            if (cargo != null && !cargo.isEmpty()) {
                tooltipAdder.add(Component
                        .translatable("tooltip.melvinia.rift_bonus", cargo.itemCount())
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        tooltipAdder.add(Component
                .translatable("tooltip.melvinia.rift_claim")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));

        // The base Item lines follow the key's own lines.
        super.appendHoverText(stack, context, tooltipDisplay, tooltipAdder::add, flag);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Every Rift Key always shows the enchantment glint, whatever its components.
        return true;
    }
}
