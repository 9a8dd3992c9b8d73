/*
 * Makes a placeable block item that, when clicked without sneaking, is held up with the spyglass
 * animation while spending Clarity, a charge the Clarity helper tracks on the stack. A raise
 * starts in use or useOn: each checks Clarity.canRaise against the world's game time, pays the
 * raise through Clarity.payRaise, plays a chime and starts using the item. While the item is held
 * up, onUseTick advances Clarity and, on the server, the PhantomStalker. Stopping, by release or
 * by reaching the end of the use time, goes through Clarity.flushOnStop. The tooltip and the item
 * bar read the same stack state for this item's tier.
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
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * A placeable Sunstone that can also be raised like a spyglass to reveal,
 * spending Clarity while it is held up.
 */
public class PoweredSunstoneItem extends LoreBlockItem implements RevealingItem {
    /**
     * Fixed at construction and returned by revealTier. It is passed to every Clarity call here,
     * selects the maximum shown in the tooltip, and goes to RevealingItem.revealTooltip.
     */
    private final RevealTier tier;

    public PoweredSunstoneItem(Block block, Properties settings, RevealTier tier, String description) {
        super(block, settings, description);
        this.tier = tier;
    }

    @Override
    public RevealTier revealTier() {
        return tier;
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        ItemStack held = user.getItemInHand(hand);
        // When canRaise refuses, a low-pitched amethyst hit plays and FAIL is returned before
        // payRaise, so nothing is spent. Otherwise the cost is paid before RevealingItem.raise
        // starts the use.
        if (!Clarity.canRaise(user, held, revealTier(), world.getGameTime())) {
            user.playSound(SoundEvents.AMETHYST_BLOCK_HIT, 0.6F, 0.5F);
            return InteractionResult.FAIL;
        }
        Clarity.payRaise(world, user, held, revealTier());
        playRaiseSound(user);
        return RevealingItem.raise(world, user, hand);
    }

    /** Clicking a block raises the stone; sneak-clicking places it. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player user = context.getPlayer();
        // With no player, or when the player sneaks, the click skips raising and goes to the block
        // item's placement in super.useOn.
        if (user != null && !user.isShiftKeyDown()) {
            ItemStack held = context.getItemInHand();
            if (!Clarity.canRaise(user, held, revealTier(), context.getLevel().getGameTime())) {
                user.playSound(SoundEvents.AMETHYST_BLOCK_HIT, 0.6F, 0.5F);
                return InteractionResult.FAIL;
            }
            Clarity.payRaise(context.getLevel(), user, held, revealTier());
            playRaiseSound(user);
            // The use starts here directly instead of through RevealingItem.raise, and CONSUME is
            // returned, so super.useOn and its placement do not run for this click.
            user.startUsingItem(context.getHand());
            return InteractionResult.CONSUME;
        }
        return super.useOn(context);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level world, LivingEntity entity) {
        // This runs when the whole use duration has elapsed, so zero ticks remain; the stack is
        // returned as is.
        Clarity.flushOnStop(world, entity, stack, revealTier(), 0);
        return stack;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level world, LivingEntity entity, int remaining) {
        // The ticks still left at release are passed on, so Clarity is flushed with how far the
        // raise got short of getUseDuration.
        Clarity.flushOnStop(world, entity, stack, revealTier(), remaining);
        if (entity instanceof Player player) {
            player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 0.9F);
        }
        return false;
    }

    /** Practically unlimited use time. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // The remaining count passed to onUseTick and releaseUsing starts from this value;
        // finishUsingItem is reached only when it counts down to zero.
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.SPYGLASS;
    }

    private static void playRaiseSound(Player user) {
        user.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.2F);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> textConsumer, TooltipFlag type) {
        // Lines are gathered in a list because the helpers below take a List; they are then passed
        // to the consumer in the same order.
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, context, display, lines, type);
        lines.forEach(textConsumer);
    }

    /** Builds the tooltip lines. */
    private void tooltipLines(ItemStack stack, TooltipContext context, TooltipDisplay display,
                              List<Component> lines, TooltipFlag type) {
        // The parent tooltip is added first, so the lore description stays above the Light line.
        super.appendHoverText(stack, context, display, lines::add, type);

        // Current Light over its maximum
        int light = Clarity.displayedValue(stack, revealTier());
        int ceiling = Clarity.max(revealTier());
        lines.add(Component.translatable("tooltip.melvinia.sunstone.light",
                        light, ceiling)
                .withStyle(ChatFormatting.GOLD));

        // Math.round(30.000002F) yields 30, the integer given to the haunted text. The resulting
        // string is split by LoreLines.wrap and each piece is added as its own purple literal
        // line.
        if (Clarity.isHaunted(stack)) {
            for (String owned : com.melvinia.item.LoreLines.wrap(
                    Component.translatable("tooltip.melvinia.sunstone.haunted",
                            Math.round(30.000002F)).getString())) {
                lines.add(Component.literal(owned).withStyle(ChatFormatting.DARK_PURPLE));
            }
        }

        // The use and placed hint lines are handed to RevealingItem.revealTooltip together with
        // the tier, and that helper decides how they are added.
        RevealingItem.revealTooltip(tier, lines,
                List.of(Component.translatable("tooltip.melvinia.powered_sunstone.use")
                        .withStyle(ChatFormatting.GRAY)),
                List.of(Component.translatable("tooltip.melvinia.powered_sunstone.placed")
                        .withStyle(ChatFormatting.GRAY)));
    }

    /** Ticks Clarity while raised, and on the server lets the Phantom Stalker follow the holder. */
    @Override
    public void onUseTick(Level world, LivingEntity entity, ItemStack stack, int remaining) {
        // Clarity is ticked on both client and server; only the PhantomStalker step is limited to
        // a ServerLevel.
        Clarity.usageTick(world, entity, stack, revealTier(), remaining);
        if (world instanceof ServerLevel serverWorld) {
            PhantomStalker.tickRaised(serverWorld, entity, remaining);
        }
    }

    // --- The Clarity bar ---

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // All three bar methods delegate to Clarity with this item's tier, so the bar's
        // visibility, width and colour come from the stack's Clarity state.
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
