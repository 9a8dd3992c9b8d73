/*
 * Defines an eaten essence whose effect is applied in finishUsingItem. getUseDuration and
 * getUseAnimation control how long the eating lasts and how it looks. Purity amount and duration
 * are fixed per instance by the constructors.
 */
package com.melvinia.item;

import com.melvinia.data.PlayerTaintData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * Pure Essence as an edible item. Finishing it credits the server player with
 * its purity value (if any), plays a burp and consumes one item.
 */
public class ConsumableEssenceItem extends Item {

    /** Purity credited for one item (0 credits nothing). */
    private final int purityValue;
    /** Use duration in ticks. */
    private final int consumeTimeTicks;

    public ConsumableEssenceItem(Properties properties, int purityValue) {
        // The two-argument form sets the use time to 16 ticks, under one second at the standard 20
        // ticks per second.
        this(properties, purityValue, 16);
    }

    public ConsumableEssenceItem(Properties properties, int purityValue, int consumeTimeTicks) {
        super(properties);
        this.purityValue = purityValue;
        this.consumeTimeTicks = consumeTimeTicks;
    }



    // ---- Tooltip ----
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipLines, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();

        tooltipLines(stack, context, tooltipDisplay, lines, flag);

        lines.forEach(tooltipLines);
    }

    private void tooltipLines(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.melvinia.infusion_material").withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, tooltipDisplay, lines::add, flag);
    }

    // ---- Drinking ----

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        // PASS is returned on both sides, and this method starts no use itself.
        return InteractionResult.PASS;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only a server player gets the effects; on the client, or for any other entity, the stack
        // is returned unchanged.
        if (entity instanceof ServerPlayer sp) {
            // A value of 0 or below skips the purity call entirely.
            if (purityValue > 0) {
                PlayerTaintData.addPurity(sp, purityValue);
            }
            // A null player argument makes the sound audible to everyone nearby, the eater
            // included. The pitch is 1.0 plus up to 0.4, e.g. nextFloat 0.5 gives 1.2.
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.PLAYER_BURP, SoundSource.PLAYERS,
                    0.5F, 1.0F + level.getRandom().nextFloat() * 0.4F);
            // The same stack, one smaller, is returned and stays in the hand.
            stack.consume(1, entity);
        }
        return stack;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // The value is read per instance, so essences registered with different times eat at
        // different speeds.
        return consumeTimeTicks;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.EAT;
    }

}
