/*
 * Consumes one tome to teach its reader the rites, recorded in the player's practice data. All
 * work happens on the server: the client only reports success, while the server checks readRites,
 * then shrinks the stack, plays a page-turn sound, shows an overlay message and grants an
 * advancement.
 */
package com.melvinia.item;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.util.AdvancementHelper;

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
import net.minecraft.world.level.Level;

/**
 * A book of rites. Reading it records the rites in the player's practice data and uses up the book.
 */
public class TomeOfRitesItem extends LoreItem {

    public TomeOfRitesItem(Properties properties) {
        super(properties, "Written back into a ruined book",
                "Read it to learn summoning and draining", true);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // readRites decides the outcome; a false result leads to the gray "known" message and FAIL
        // with the stack untouched.
        if (!((PlayerDataAccessor) serverPlayer).melvinia$getPracticeData().readRites()) {
            // Already known: the book is not consumed.
            serverPlayer.sendOverlayMessage(Component.translatable(
                    "message.melvinia.tome_of_rites.known").withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        stack.shrink(1);
        // A null player argument plays the sound to every nearby player, the reader included.
        level.playSound(null, serverPlayer.blockPosition(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 0.7F);
        serverPlayer.sendOverlayMessage(Component.translatable(
                "message.melvinia.tome_of_rites.read").withStyle(ChatFormatting.LIGHT_PURPLE));
        // Reached only on a first reading, after the book has been used up.
        AdvancementHelper.grant(serverPlayer, "book/rites_read", "rites_read");
        return InteractionResult.SUCCESS;
    }
}
