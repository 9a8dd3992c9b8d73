/*
 * Defines the guide book item. A sneaking use on the server binds the guidebook to the player
 * through PlayerDataAccessor and pushes a HandbookSyncPayload. A normal use opens the book screen
 * on the client. The tooltip is four fixed translated lines.
 */
package com.melvinia.item;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.client.book.BookOpener;
import com.melvinia.network.HandbookSyncPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class GuideBookItem extends Item {

    public GuideBookItem(Properties props) {
        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                TooltipDisplay display, Consumer<Component> out,
                                TooltipFlag flag) {
        List<Component> baseLines = new ArrayList<>();
        tooltipLines(stack, context, display, baseLines, flag);
        baseLines.forEach(out);
    }

    private void tooltipLines(ItemStack stack, TooltipContext context,
                                TooltipDisplay display, List<Component> lines,
                                TooltipFlag flag) {
        // Two descriptive lines come first, then two italic usage lines; none depend on the stack.
        lines.add(Component.translatable("tooltip.melvinia.guidebook.what")
            .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.melvinia.guidebook.what2")
            .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.melvinia.guidebook.use")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        lines.add(Component.translatable("tooltip.melvinia.guidebook.use2")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack item = player.getItemInHand(hand);

        // Sneaking never opens the book on either side.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide() && player instanceof ServerPlayer server) {
                // A player object without PlayerDataAccessor gets no change, message or sync, yet
                // the use still returns SUCCESS.
                if (server instanceof PlayerDataAccessor data) {
                    // Binding happens once per player, and only the first bind consumes a book.
                    // Later sneaking uses leave the stack alone and only report that the book is
                    // already bound.
                    if (!data.melvinia$isGuidebookBound()) {
                        data.melvinia$setGuidebookBound(true);
                        item.consume(1, player);
                        server.sendSystemMessage(Component.translatable(
                            "message.melvinia.guidebook_bound"));
                    } else {
                        server.sendSystemMessage(Component.translatable(
                            "message.melvinia.guidebook_already_bound"));
                    }
                    // The payload is sent on both branches, so the client's copy of all five
                    // handbook fields, including the bound flag, is refreshed after every sneaking
                    // use.
                    ServerPlayNetworking.send(server,
                            new HandbookSyncPayload(
                                    data.melvinia$isDissolutionUnlocked(),
                                    data.melvinia$isClassBrowserUnlocked(),
                                    data.melvinia$getDissolutionUsesToday(),
                                    data.melvinia$getDissolutionLastDay(),
                                    data.melvinia$isGuidebookBound()));
                }
            }
            return InteractionResult.SUCCESS;
        }

        // The screen opens only on the client. For a normal use the server does nothing, and both
        // sides return SUCCESS.
        if (level.isClientSide()) {
            BookOpener.guidebook();
        }
        return InteractionResult.SUCCESS;
    }
}
