/*
 * Shows the stylus's current mode, read from the stack through StylusMode.of, in both its display
 * name and its tooltip, and forwards open-air right-clicks to StylusGestures on the server. The
 * name and the first tooltip line take the mode's label and color, and the remaining hint lines
 * differ between break mode and the other modes.
 */
package com.melvinia.item;

import com.melvinia.transport.StylusGestures;
import com.melvinia.transport.StylusMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The stylus: links and breaks threads depending on its current mode, which shows in its name.
 */
public class StylusItem extends Item {

    public StylusItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        StylusMode mode = StylusMode.of(stack);
        // Only the parenthesised mode suffix is tinted; the translated base name keeps its default
        // style.
        return Component.translatable(getDescriptionId())
                .append(Component.literal(" (" + mode.label + ")").withColor(mode.color));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // Lines are built in a local list first, then handed to the consumer in the order they
        // were added.
        List<Component> mark = new ArrayList<>();
        tooltipLines(stack, context, display, mark, flag);
        mark.forEach(lines);
    }

    // The first line names the current mode in the mode's own color.
    private void tooltipLines(ItemStack stack, TooltipContext context, TooltipDisplay display,
                              List<Component> lines, TooltipFlag flag) {
        StylusMode mode = StylusMode.of(stack);
        lines.add(Component.literal(mode.label + " mode").withColor(mode.color));
        // Break mode gets a single hint; every other mode gets the two-step link instructions,
        // input before output.
        if (mode == StylusMode.BREAK) {
            lines.add(Component.literal("Click a thread to break it").withColor(0x8A80A8));
        } else {
            lines.add(Component.literal("1. First click links the input").withColor(0x8A80A8));
            lines.add(Component.literal("2. Second click links the output").withColor(0x8A80A8));
        }
        // Added after either branch, so the mode-switch hint always ends the tooltip.
        lines.add(Component.literal("Shift scroll changes the mode").withColor(0x8A80A8));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // A right-click in open air is handled on the server only.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer) {
            StylusGestures.airClick(server, serverPlayer);
        }
        // SUCCESS is returned on both sides, even when the server check fails and no gesture is
        // sent.
        return InteractionResult.SUCCESS;
    }
}
