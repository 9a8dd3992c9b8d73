/*
 * Grants a set number of experience points on use and shows one fixed translated tooltip line. The
 * amount and the tooltip key both come in through the constructor, so one class serves several
 * bottles registered with different values. Points and the pickup sound are given on the server
 * only, while one item is consumed on both sides.
 */
package com.melvinia.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** A bottle holding a fixed amount of experience, given to the player on use. */
public class ExperienceBottleItem extends Item {
    /**
     * Raw experience points, not levels: giveExperiencePoints adds them to the player's progress,
     * so the same amount moves a low-level player further than a high-level one.
     */
    private final int xp;
    /**
     * Translation key of the single gray tooltip line; the stack is never read, so every stack of
     * this item shows the same text.
     */
    private final String tooltipKey;

    public ExperienceBottleItem(Properties props, int xp, String tooltipKey) {
        super(props);
        this.xp = xp;
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                TooltipDisplay display, Consumer<Component> out,
                                TooltipFlag flag) {
        out.accept(Component.translatable(tooltipKey).withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide()) {
            player.giveExperiencePoints(xp);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5F, 1.0F);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
