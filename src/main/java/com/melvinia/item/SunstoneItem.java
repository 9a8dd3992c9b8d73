/*
 * Lets a player raise the sunstone like a spyglass, spending and tracking its light through
 * Clarity for the item's reveal tier. Raising is checked against the level's game time and paid
 * before the use starts. Each use tick feeds Clarity and, while still in use on a server,
 * PhantomStalker. Stopping, by release or by the use time running out, flushes Clarity with the
 * ticks left.
 */
package com.melvinia.item;

import com.melvinia.reveal.Clarity;
import com.melvinia.reveal.PhantomStalker;
import com.melvinia.reveal.RevealTier;
import com.melvinia.reveal.RevealingItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * A sunstone. Hold use to look through it like a spyglass; its light (clarity) is spent while
 * raised and shown in the durability bar.
 */
public class SunstoneItem extends LoreItem implements RevealingItem {

    /**
     * Fixed at construction and passed to every Clarity call, so cost, maximum and bar all follow
     * it.
     */
    private final RevealTier tier;

    public SunstoneItem(Properties properties, RevealTier tier, String lore) {
        super(properties, lore);
        this.tier = tier;
    }

    @Override
    public RevealTier revealTier() {
        return tier;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A refused raise plays a low-pitched hit and returns FAIL, so nothing is paid and no use
        // begins.
        if (!Clarity.canRaise(player, stack, revealTier(), level.getGameTime())) {
            player.playSound(SoundEvents.AMETHYST_BLOCK_HIT, 0.6f, 0.6f);
            return InteractionResult.FAIL;
        }
        Clarity.payRaise(level, player, stack, revealTier());
        player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.6f);
        return RevealingItem.raise(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The use ran its full duration, so zero ticks remain to flush.
        Clarity.flushOnStop(level, entity, stack, revealTier(), 0);
        return stack;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // timeLeft is the unused part of the 72,000-tick duration, letting Clarity settle a
        // partial use.
        Clarity.flushOnStop(level, entity, stack, revealTier(), timeLeft);
        if (entity instanceof Player player) {
            player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.1f);
        }
        return false;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72,000 ticks is an hour at 20 ticks per second, so in practice the use lasts until the
        // player lets go.
        return 72_000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.SPYGLASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        List<Component> mark = new ArrayList<>();
        tooltipLines(stack, context, display, mark, flag);
        mark.forEach(lines);
    }

    private void tooltipLines(ItemStack stack, TooltipContext context, TooltipDisplay display,
                              List<Component> lines, TooltipFlag flag) {
        // Lore from LoreItem comes first, then the gold line with displayed and maximum clarity,
        // any haunted warning, and the tier's reveal lines last.
        super.appendHoverText(stack, context, display, lines::add, flag);
        lines.add(Component.translatable("tooltip.melvinia.sunstone.light",
                Clarity.displayedValue(stack, revealTier()), Clarity.max(revealTier())).withStyle(ChatFormatting.GOLD));
        if (Clarity.isHaunted(stack)) {
            // The haunted warning, soft-wrapped.
            for (String line : LoreLines.wrap(Component.translatable(
                    "tooltip.melvinia.sunstone.haunted",
                    Math.round(0.3F * 100)).getString())) {
                lines.add(Component.literal(line).withStyle(ChatFormatting.DARK_PURPLE));
            }
        }
        RevealingItem.revealTooltip(tier, lines);
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        // Clarity is ticked before the isUsingItem check, so it runs even on a tick where use has
        // ended; the stalker tick needs both active use and a server level.
        Clarity.usageTick(level, entity, stack, revealTier(), remainingUseDuration);
        if (!entity.isUsingItem()) {
            return;
        }
        if (level instanceof ServerLevel server) {
            PhantomStalker.tickRaised(server, entity, remainingUseDuration);
        }
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return Clarity.barVisible(stack, revealTier());
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        return Clarity.barStep(stack, revealTier());
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return Clarity.barColor(stack, revealTier());
    }
}
