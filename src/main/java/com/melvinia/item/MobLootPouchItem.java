/*
 * Stores mob loot as item stacks in the MOB_LOOT component. Using the pouch on the server hands a
 * copy of every stored stack to the player, plays the bundle sound, consumes one pouch and reports
 * how many stacks were given. The tooltip shows either the contents count or an empty notice,
 * followed by an open hint, and the pouch glints only while it holds loot.
 */
package com.melvinia.item;

import com.melvinia.component.MobLootData;
import com.melvinia.component.ModComponents;
import com.melvinia.util.PlayerGive;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class MobLootPouchItem extends Item {

    public MobLootPouchItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);

        // The client returns at once. Item transfer and consumption happen only in the server-side
        // call.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        MobLootData data = stack.get(ModComponents.MOB_LOOT);
        // An empty or componentless pouch is not consumed and returns PASS.
        if (data == null || data.isEmpty()) {
            player.sendOverlayMessage(Component.literal("This pouch is empty.")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.PASS;
        }

        // Give all items
        int given = 0;
        for (ItemStack item : data.items()) {
            // Each stored stack is copied before it is given away.
            ItemStack copy = item.copy();
            // The cast to ServerPlayer holds because client-side calls returned above.
            PlayerGive.giveOrHover((ServerPlayer) player, copy);
            // This counts stacks, not items. Three stacks of 64 report "3 stacks".
            given++;
        }

        // A null player argument sends the sound to everyone nearby, including the user.
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.PLAYERS, 0.8f, 1.0f);

        // Consume the pouch
        stack.consume(1, player);

        // The message is built after the pouch is consumed. It uses the count gathered in the
        // loop.
        player.sendOverlayMessage(Component.literal("Opened Mob Loot Pouch! (" + given + " stacks)")
                .withStyle(ChatFormatting.GREEN));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay display, Consumer<Component> consumer,
                                TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, context, display, lines, flag);
        lines.forEach(consumer);
    }

    private void tooltipLines(ItemStack stack, Item.TooltipContext context,
                              TooltipDisplay display, List<Component> lines,
                              TooltipFlag tooltipType) {
        MobLootData data = stack.get(ModComponents.MOB_LOOT);
        if (data != null && !data.isEmpty()) {
            // data.itemCount() is passed as the argument of the translated line.
            lines.add(Component.translatable("tooltip.melvinia.pouch_contains", data.itemCount())
                    .withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.translatable("tooltip.melvinia.pouch_empty")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        lines.add(Component.translatable("tooltip.melvinia.pouch_open")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        // The base item's lines come after the contents and open-hint lines.
        super.appendHoverText(stack, context, display, lines::add, tooltipType);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        MobLootData data = stack.get(ModComponents.MOB_LOOT);
        // Glint depends only on stored loot. The base foil rule is not consulted.
        return data != null && !data.isEmpty();
    }
}
