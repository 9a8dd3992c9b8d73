package com.melvinia.reveal;

import com.melvinia.item.LoreLines;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A held item that reveals its {@link RevealTier} while it is raised (in use).
 * Holding {@code Shift} while reading the tooltip swaps the description for stats.
 */
public interface RevealingItem {

    /** Maximum use duration of a raised reveal item. */
    int RAISE_MAX_USE_TICKS = 72000;

    /** The reveal tier this item provides. */
    RevealTier revealTier();

    /**
     * The reveal tier {@code entity} is raising, or {@code null} when no reveal item
     * is in use.
     */
    @Nullable
    static RevealTier raisedTier(LivingEntity entity) {
        // A null entity, or one not using any item, yields null, so callers can pass any entity.
        if (entity == null || !entity.isUsingItem()) return null;
        // An item in use that is not a RevealingItem also yields null.
        return entity.getUseItem().getItem() instanceof RevealingItem r ? r.revealTier() : null;
    }

    /** Append the reveal tooltip body with no item-specific lines. */
    static void revealTooltip(RevealTier tier, List<Component> tip) {
        revealTooltip(tier, tip, List.of(), List.of());
    }

    /**
     * Append the reveal tooltip body: without {@code Shift} the use description and
     * {@code itemLines}; with {@code Shift} the item lines, {@code itemStats} and the
     * tier's stats.
     */
    static void revealTooltip(RevealTier tier, List<Component> tip, List<Component> itemLines,
            List<Component> itemStats) {
        // Without Shift the tooltip shows the use text, the floored local radius, the item lines
        // and a Shift hint, then stops.
        if (!Clarity.shiftDown.getAsBoolean()) {
            wrapped(tip, Component.translatable("tooltip.melvinia.sunstone.use"), ChatFormatting.GRAY);
            // The radius is floored for display, e.g. 12.7 shows as 12.
            wrapped(tip, Component.translatable("tooltip.melvinia.sunstone.use2", Mth.floor(tier.localRadius())),
                    ChatFormatting.GRAY);
            for (Component line : itemLines) wrapped(tip, line, ChatFormatting.GRAY);
            tip.add(Component.translatable("tooltip.melvinia.sunstone.shift").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        for (Component line : itemLines) wrapped(tip, line, ChatFormatting.GRAY);
        for (Component line : itemStats) wrapped(tip, line, ChatFormatting.GRAY);

        // Raise cost, normal and focused.
        int normalCost = Clarity.raiseCost(tier);
        int focusedCost = Clarity.raiseCost(tier, true);
        wrapped(tip, Component.translatable("tooltip.melvinia.sunstone.auras", Mth.floor(tier.localRadius())),
                ChatFormatting.GRAY);
        // The flag is true only for POWERED_SUNSTONE; an empty list drops both the ore header and
        // the names.
        List<OreSightTable.Shown> ores = OreSightTable.shown(tier == RevealTier.POWERED_SUNSTONE);
        if (!ores.isEmpty()) {
            wrapped(tip, Component.translatable("tooltip.melvinia.sunstone.ores", tier.oreRadius()),
                    ChatFormatting.GRAY);
            StringBuilder names = new StringBuilder();
            for (OreSightTable.Shown o : ores) {
                if (names.length() > 0) names.append(", ");
                String n = o.name();
                // Only the first character is upper-cased; the rest of the name is kept as given.
                names.append(Character.toUpperCase(n.charAt(0))).append(n.substring(1));
            }
            // The joined names are wrapped as one literal string, not a translation key.
            for (String line : LoreLines.wrap(names.toString())) {
                tip.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
            }
        }
        wrapped(tip, Component.translatable("tooltip.melvinia.sunstone.sites", tier.trailRadius()),
                ChatFormatting.GRAY);
        // SUNSTONE shows the twins line; every other tier shows true sight.
        wrapped(tip, Component.translatable(tier == RevealTier.SUNSTONE
                ? "tooltip.melvinia.sunstone.twins"
                : "tooltip.melvinia.sunstone.true_sight"), ChatFormatting.GRAY);
        wrapped(tip, Component.translatable("tooltip.melvinia.sunstone.cost", normalCost, focusedCost),
                ChatFormatting.GRAY);
        wrapped(tip, Component.translatable("tooltip.melvinia.sunstone.charge_sun"), ChatFormatting.GRAY);
        wrapped(tip, Component.translatable("tooltip.melvinia.sunstone.charge"), ChatFormatting.GRAY);
    }

    private static void wrapped(List<Component> tip, Component description, ChatFormatting style) {
        // getString flattens the translated text, so the style is reapplied to each wrapped
        // literal line.
        for (String line : LoreLines.wrap(description.getString())) {
            tip.add(Component.literal(line).withStyle(style));
        }
    }

    /** Right-click: start raising the item; {@link #raisedTier} reports it while in use. */
    static InteractionResult raise(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        // CONSUME keeps the use started; raisedTier then reports the tier for as long as
        // isUsingItem holds.
        return InteractionResult.CONSUME;
    }
}
