package com.melvinia.mixin.client;

import com.melvinia.component.ModComponents;
import com.melvinia.config.SettingsManager;
import com.melvinia.data.SetBonusHelper;
import com.melvinia.util.AffixMark;
import com.melvinia.util.AttributeFormat;
import com.melvinia.util.ModifierColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds class-affected attributes and infusion level star display to item tooltips.
 * Shows static modifiers with vanilla-style formatting and infusion modifiers below.
 */
@Mixin(ItemStack.class)
public class ItemStackClientMixin {

    /**
     * A plain RGB value with no alpha, applied through Style.withColor.
     */
    @Unique
    private static final int COLOR_STAR = 0xDAA520;  // Gold for stars

    /**
     * Injected at RETURN so the vanilla lines already exist. The returned list is copied into a
     * mutable list, edited, and set as the new return value.
     */
    @Inject(method = "getTooltipLines", at = @At("RETURN"), cancellable = true)
    private void melvinia$addClassTooltip(Item.TooltipContext context, @Nullable Player player,
                                               TooltipFlag type, CallbackInfoReturnable<List<Component>> cir) {
        // Set before any formatting call so this tooltip uses the current decimal setting. This
        // runs even when the item has no class data.
        AttributeFormat.setContextDecimals(SettingsManager.getTooltipDecimals());

        ItemStack self = (ItemStack) (Object) this;
        ModComponents.ClassData classData = self.get(ModComponents.CLASS_DATA.get());
        // Items without class data keep the vanilla tooltip unchanged, blank lines included.
        if (classData == null) {
            return;
        }

        List<Component> tooltip = new ArrayList<>(cir.getReturnValue());
        cir.setReturnValue(tooltip);

        // Remove any blank lines preceding attribute slot headers (e.g. "In Head:", "In Offhand:")
        melvinia$removeAttributeSectionGap(tooltip);

        ModComponents.ItemInfusionData infusionData = self.get(ModComponents.ITEM_INFUSION.get());

        // Show static modifiers and set bonus — inserted after the vanilla attribute list, before NBT data
        if (classData.hasStaticModifiers() || classData.setBonus()) {
            // Each insert uses insertPos++, so the set line and static lines stay in order after
            // the vanilla attributes.
            int insertPos = findStaticModifierInsertPosition(tooltip);

            // Calculate set bonus multiplier ONCE before loop
            double setMultiplier = 1.0;
            // With no player, pieceCount stays 1 and the multiplier stays 1.0. With a player but
            // no matching pieces, it becomes 0.
            int pieceCount = 1;
            if (classData.setBonus() && player != null) {
                Map<String, Integer> setCounts = SetBonusHelper.countSetPieces(player);
                pieceCount = setCounts.getOrDefault(classData.classId(), 0);
                setMultiplier = SetBonusHelper.getMultiplier(pieceCount);
            }

            int bonusPercent = 0;
            if (classData.setBonus()) {
                // The percent is derived from pieceCount even when no multiplier was computed, for
                // example with a null player.
                bonusPercent = SetBonusHelper.getBonusPercent(pieceCount);
                // Show set bonus indicator
                String setLine = classData.displayName() + " Set: " + pieceCount;
                // Produces a line such as "<display name> Set: 3".
                tooltip.add(insertPos++, Component.literal(setLine).withStyle(ChatFormatting.BLUE));
            }

            if (classData.hasStaticModifiers()) {
                for (ModComponents.AttributeModifierData mod : classData.staticModifiers()) {
                    Component staticLine = formatStaticModifierVanillaStyle(mod, setMultiplier, bonusPercent);
                    if (staticLine != null) {
                        tooltip.add(insertPos++, staticLine);
                    }
                }
            }
        }

        // Add infusion modifiers at the end
        if (classData.hasModifiers()) {
            // A blank separator, then the infusion block, appended at the very end, after any NBT
            // lines.
            tooltip.add(Component.empty());

            // If infused, show infusion level
            if (infusionData != null && infusionData.level() > 0) {
                // The level is clamped to the max. Level 4 without the unlock shows ★★★, and level
                // 2 of 3 shows ★★☆.
                int maxLevel = infusionData.isLevel4Unlocked() ? 4 : 3;
                int currentLevel = Math.min(infusionData.level(), maxLevel);
                String stars = "★".repeat(currentLevel) + "☆".repeat(maxLevel - currentLevel);
                tooltip.add(Component.literal("⚒ Infusion: " + stars)
                        .setStyle(Style.EMPTY.withColor(COLOR_STAR)));
            }

            // Show modifiers with star display
            for (int i = 0; i < classData.modifiers().size(); i++) {
                ModComponents.AttributeModifierData modifier = classData.modifiers().get(i);
                // Stars are looked up by modifier index, so the infusion data must follow the same
                // order as modifiers().
                int starCount = (infusionData != null) ? infusionData.getStars(i) : 0;
                Component modifierText = formatModifier(modifier, starCount);
                // A null means the attribute could not be resolved. That modifier is left out
                // instead of printing a broken line.
                if (modifierText != null) {
                    tooltip.add(modifierText);
                }
            }
        }
    }

    /**
     * Removes a blank line that immediately precedes each attribute slot section header.
     * Headers are identified by the translation key {@code item.modifiers.*} rendered by vanilla.
     * Iterates backwards so index adjustments do not affect earlier entries.
     */
    @Unique
    private void melvinia$removeAttributeSectionGap(List<Component> tooltip) {
        // Stops at 1 because i - 1 is read. After a removal the header shifts down and is checked
        // again, so every consecutive blank line before it goes.
        for (int i = tooltip.size() - 1; i >= 1; i--) {
            if (melvinia$isAttributeSlotHeader(tooltip.get(i))
                    && tooltip.get(i - 1).getString().isEmpty()) {
                tooltip.remove(i - 1);
            }
        }
    }

    @Unique
    private boolean melvinia$isAttributeSlotHeader(Component line) {
        // Matches by translation key rather than rendered text, so this works in any language.
        return line.getContents() instanceof TranslatableContents translatable
                && translatable.getKey().startsWith("item.modifiers.");
    }

    /**
     * Finds where to insert static modifiers in the tooltip.
     * Returns position right after the vanilla attributes section (before NBT data like "minecraft:custom_data: 1 tag").
     */
    @Unique
    private int findStaticModifierInsertPosition(List<Component> tooltip) {
        // Track the last line that looks like a vanilla attribute (starts with space + has +/- value)
        int lastAttributeLine = -1;

        // Pure string heuristics. Any line starting with a space and containing +/- and a digit
        // counts as an attribute. The first NBT-like line ends the search.
        for (int i = 0; i < tooltip.size(); i++) {
            String line = tooltip.get(i).getString();

            // Vanilla attribute lines start with space and contain +/- and attribute name
            // Examples: " +5 Attack Damage", " +10% Movement Speed"
            if (line.startsWith(" ") && (line.contains("+") || line.contains("-")) &&
                line.matches(".*[\\d].*")) {
                lastAttributeLine = i;
            }

            // NBT data lines look like "namespace:path" or start with "minecraft:"
            if (line.contains(":") && !line.contains("+") && !line.contains("-") &&
                (line.startsWith("minecraft:") || line.matches("^[a-z0-9_]+:[a-z0-9_]+$"))) {
                // Found NBT section - insert before it
                return i;
            }
        }

        // If we found vanilla attributes but no NBT section, insert after them
        if (lastAttributeLine >= 0) {
            // No NBT line was found, so insert directly below the last attribute-looking line.
            return lastAttributeLine + 1;
        }

        // Fallback: insert at end
        return tooltip.size();
    }

    /** Static modifiers rendered in vanilla attribute style — color by sign, inverted-stat awareness, and set-bonus annotation for eligible positive values. */
    @Unique
    private Component formatStaticModifierVanillaStyle(ModComponents.AttributeModifierData mod, double setMultiplier, int bonusPercent) {
        Optional<Holder<Attribute>> attributeOpt = mod.getAttribute();
        if (attributeOpt.isEmpty()) {
            return null;
        }

        // Apply set bonus multiplier if eligible and positive
        double value = mod.value();
        // Negative modifiers never get the set bonus. The multiplier applies only above 1.0, for
        // example 4 × 1.25 = 5.0.
        boolean isEligibleForSetBonus = mod.setBonusEligible() && !mod.isNegative();
        if (isEligibleForSetBonus && setMultiplier > 1.0) {
            value = mod.value() * setMultiplier;
        }

        // Check if this attribute is "inverted" (negative value is actually good)
        boolean isInverted = AttributeFormat.isInvertedAttribute(mod.attributeId());

        // For inverted attributes: negative = good (blue), positive = bad (red)
        // For normal attributes: positive = good (blue), negative = bad (red)
        boolean isNegative = isInverted ? (value > 0) : (value < 0);

        // Format value with shared utility
        String formattedValue = AttributeFormat.formatValue(mod.attributeId(), value, isNegative, mod.operation());
        // From here, isNegative means "bad for the player", not "below zero". It drives both the
        // sign formatting and the red/blue choice.
        String displayName = AttributeFormat.getDisplayName(mod.attributeId());

        // Vanilla colors: blue for good, red for bad
        ChatFormatting color = isNegative ? ChatFormatting.RED : ChatFormatting.BLUE;

        // Build the base line
        MutableComponent result = Component.literal(formattedValue + " ").withStyle(color)
                .append(Component.literal(displayName).withStyle(color));

        // The annotation depends only on eligibility and bonusPercent, not on whether the
        // multiplier was actually applied.
        if (isEligibleForSetBonus && bonusPercent > 0) {
            result.append(Component.literal(" (+" + bonusPercent + "% Set Bonus)").withStyle(ChatFormatting.BLUE));
        }

        return result;
    }

    /** Formats an infusion modifier with quality color, origin tag, and star count. */
    @Unique
    private Component formatModifier(ModComponents.AttributeModifierData modifier, int starCount) {
        Optional<Holder<Attribute>> attributeOpt = modifier.getAttribute();
        if (attributeOpt.isEmpty()) {
            return null;
        }

        double value = modifier.value();
        // Uses the stored negative flag directly. The inverted-attribute check used for static
        // lines does not apply here.
        boolean isNegative = modifier.isNegative();

        // Quality color based on roll percentage
        int qualityColor = ModifierColorUtil.getRollQualityColor(modifier.rollPercent(), isNegative);

        // Format value
        String formattedValue = AttributeFormat.formatValue(modifier.attributeId(), value, isNegative, modifier.operation());
        String displayName = AttributeFormat.getDisplayName(modifier.attributeId());

        // Build the modifier line (quality color indicates roll power, not value)
        MutableComponent line = Component.literal(" " + formattedValue + " ")
                .setStyle(Style.EMPTY.withColor(qualityColor));

        // Add origin indicator if there is one (uses shared AffixMark utility)
        Component originMark = AffixMark.markText(modifier.origin());
        // A null mark means the modifier has no origin. When present, the mark sits between the
        // value and the name.
        if (originMark != null) {
            line.append(originMark);
        }

        // Use gray for attribute name (matches vanilla style)
        line.append(Component.literal(displayName).withStyle(ChatFormatting.GRAY));

        // Add stars (gold color)
        if (starCount > 0) {
            // One star per count, so 2 gives " ★★". A count of 0 adds nothing.
            String stars = " " + "★".repeat(starCount);
            line.append(Component.literal(stars).setStyle(Style.EMPTY.withColor(COLOR_STAR)));
        }

        return line;
    }
}
