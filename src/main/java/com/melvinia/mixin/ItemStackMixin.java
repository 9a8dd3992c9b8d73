/*
 * Extends ItemStack so that stacks carrying the CLASS_DATA component grant extra attribute
 * modifiers, show a class-colored name and gain extra tooltip lines. Stacks built through the
 * holder, count and patch constructor are passed to RedStar.settle and then
 * BakedDurability.settle. When the game walks a stack's modifiers for a slot, a slot check gates
 * two lists: the sigil-driven class modifiers and the static modifiers. Each modifier gets an id
 * built from its slot and list index. The tooltip hook reads the same two lists plus
 * ITEM_INFUSION. It inserts the set and static lines among the vanilla attribute lines and appends
 * the class modifier block at the end, showing the same SigilSocket.valueOf figure that the
 * modifier hook applies.
 */
package com.melvinia.mixin;

import com.melvinia.compat.AccessoriesCompat;
import com.melvinia.compat.CuriosCompat;
import com.melvinia.component.ModComponents;
import com.melvinia.config.SettingsManager;
import com.melvinia.data.BakedDurability;
import com.melvinia.data.RedStar;
import com.melvinia.data.SetBonusHelper;
import com.melvinia.sigil.InkPalette;
import com.melvinia.sigil.SigilSocket;
import com.melvinia.util.AffixMark;
import com.melvinia.util.AttributeFormat;
import com.melvinia.util.Icons;
import com.melvinia.util.ItemTypeHelper;
import com.melvinia.util.ModifierColorUtil;
import com.melvinia.util.StarMarks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public class ItemStackMixin {

    /**
     * Gold used for the infusion line and for the per-modifier infusion stars.
     */
    @Unique
    private static final int COLOR_STAR = 0xDAA520;

    /**
     * Runs at the end of the constructor, so the item, count and component patch are already set
     * when the two settle calls inspect the stack.
     */
    @Inject(method = "<init>(Lnet/minecraft/core/Holder;ILnet/minecraft/core/component/DataComponentPatch;)V", at = @At("TAIL"))
    private void melvinia$settleRedStar(CallbackInfo ci) {
        // At runtime this is the target ItemStack; Class.cast gives that type without a cast Java
        // wouldn't accept from this class's declared type.
        ItemStack self = ItemStack.class.cast(this);
        RedStar.settle(self);
        BakedDurability.settle(self);
    }

    /**
     * Runs after vanilla has emitted its own modifiers for this slot and feeds the same consumer,
     * so the class modifiers are added alongside the item's normal ones.
     */
    @Inject(method = "forEachModifier(Lnet/minecraft/world/entity/EquipmentSlot;Ljava/util/function/BiConsumer;)V",
            at = @At("TAIL"))
    private void melvinia$applyCustomModifiers(EquipmentSlot slot,
                                                   BiConsumer<Holder<Attribute>, AttributeModifier> attributeModifierConsumer,
                                                   CallbackInfo ci) {
        ItemStack stack = ItemStack.class.cast(this);
        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        
        if (classData == null) {
            return;
        }
        
        // Without this gate the modifiers would be reported for every slot the game asks about, so
        // for example a helmet would also add them while held in the hand.
        if (!isValidSlotForItem(stack, slot)) {
            return;
        }

        if (classData.hasModifiers()) {
            // The index i goes into both the id and SigilSocket.valueOf, so it must follow list
            // order. For example, entry 0 on attack_damage in the main hand gets the path
            // class_<classId>_mainhand_0_attack_damage, which differs from an entry on the same
            // attribute at index 1 or in another slot.
            for (int i = 0; i < classData.modifiers().size(); i++) {
                ModComponents.AttributeModifierData modData = classData.modifiers().get(i);

                var attributeHolder = modData.getAttribute();

                // Entries whose attribute doesn't resolve are skipped, but the index still
                // advances, so later entries keep their ids and sigil positions.
                if (!attributeHolder.isEmpty()) {
                    Holder<Attribute> attrHolder = attributeHolder.get();

                    // Sigil: apply the PRODUCED value, same source as the tooltip "→".
                    Identifier modifierId = Identifier.fromNamespaceAndPath(
                            "melvinia",
                            "class_" + classData.classId() + "_" + slot.getName() + "_" + i + "_" + modData.attributeId().getPath()
                    );

                    // No level is passed here, whereas the tooltip passes the player's level when
                    // there is one.
                    AttributeModifier modifier = new AttributeModifier(
                            modifierId,
                            SigilSocket.valueOf(stack, i, modData, null),
                            modData.operation()
                    );

                    attributeModifierConsumer.accept(attrHolder, modifier);
                }
            }
        }
        // Static modifiers use the same id scheme with a static_ prefix, so their ids can't
        // collide with class modifiers at the same index.
        if (classData.hasStaticModifiers()) {
            for (int i = 0; i < classData.staticModifiers().size(); i++) {
                ModComponents.AttributeModifierData modData = classData.staticModifiers().get(i);
                var attributeHolder = modData.getAttribute();
                if (!attributeHolder.isEmpty()) {
                    Holder<Attribute> attrHolder = attributeHolder.get();
                    Identifier modifierId = Identifier.fromNamespaceAndPath(
                            "melvinia",
                            "static_" + classData.classId() + "_" + slot.getName() + "_" + i + "_" + modData.attributeId().getPath()
                    );
                    // Applied at the stored value, with no sigil lookup.
                    AttributeModifier modifier = new AttributeModifier(
                            modifierId,
                            modData.value(),
                            modData.operation()
                    );
                    attributeModifierConsumer.accept(attrHolder, modifier);
                }
            }
        }
    }
    
    /**
     * The checks run in order and the first matching kind decides. Armor is valid only in its own
     * slot, shields and vanilla-equippable items in either hand, accessories in no vanilla slot,
     * and anything else only in the main hand. For example, an item that falls through every check
     * contributes its modifiers in the main hand but not in the off hand.
     */
    @Unique
    private boolean isValidSlotForItem(ItemStack stack, EquipmentSlot slot) {
        Item item = stack.getItem();
        
        EquipmentSlot itemSlot = ItemTypeHelper.armorSlot(item);
        
        if (itemSlot != null) {
            return itemSlot == slot;
        }
        
        if (item instanceof ShieldItem) {
            return slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
        }
        
        if (ItemTypeHelper.isVanillaEquippable(item)) {
            return slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
        }
        
        if (isAccessory(stack)) {
            // Class modifiers are not applied through vanilla slots for accessories.
            return false;
        }
        
        return slot == EquipmentSlot.MAINHAND;
    }
    
    @Unique
    private boolean isAccessory(ItemStack stack) {
        // isLoaded is checked first, so each compat query runs only when that mod is present;
        // either mod claiming the stack is enough.
        if (AccessoriesCompat.isLoaded() && AccessoriesCompat.isAccessory(stack)) {
            return true;
        }
        if (CuriosCompat.isLoaded() && CuriosCompat.isAccessory(stack)) {
            return true;
        }
        return false;
    }
    
    /**
     * Wraps the name vanilla already computed; cancellable is required for setReturnValue.
     */
    @Inject(method = "getHoverName", at = @At("RETURN"), cancellable = true)
    private void melvinia$modifyName(CallbackInfoReturnable<Component> cir) {
        ItemStack stack = ItemStack.class.cast(this);
        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        
        if (classData == null) {
            return;
        }
        
        boolean hasPrefix = classData.hasNamePrefix();
        boolean hasSuffix = classData.hasNameSuffix();
        
        // With neither a prefix nor a suffix, the vanilla name is returned untouched even though
        // class data is present.
        if (!hasPrefix && !hasSuffix) {
            return;
        }
        
        Component originalName = cir.getReturnValue();
        int color = classData.color();
        
        // setStyle replaces the name's top-level style, so its own color and formatting give way
        // to the class color.
        Style colorStyle = Style.EMPTY.withColor(color);
        // Parts are joined with single spaces: prefix Keen, name Iron Sword and suffix of Embers
        // give Keen Iron Sword of Embers, all in the class color.
        MutableComponent result = Component.empty();
        
        // Add prefix in class color
        if (hasPrefix) {
            result.append(Component.literal(classData.namePrefix() + " ").setStyle(colorStyle));
        }

        // Add original item name in class color
        result.append(originalName.copy().setStyle(colorStyle));
        
        // Add suffix in class color
        if (hasSuffix) {
            result.append(Component.literal(" " + classData.nameSuffix()).setStyle(colorStyle));
        }
        
        cir.setReturnValue(result);
    }

    /**
     * Runs after vanilla built the list; cancellable lets the hook swap in a mutable copy.
     */
    @Inject(method = "getTooltipLines", at = @At("RETURN"), cancellable = true)
    private void melvinia$addClassTooltip(Item.TooltipContext context, @Nullable Player player,
                                              TooltipFlag tooltipFlag,
                                              CallbackInfoReturnable<List<Component>> cir) {
        // This is set before the class-data check, so every tooltip build refreshes the decimals
        // setting, including for stacks without class data.
        AttributeFormat.setContextDecimals(SettingsManager.getTooltipDecimals());

        ItemStack stack = ItemStack.class.cast(this);
        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);

        if (classData == null) {
            return;
        }

        List<Component> tooltip = cir.getReturnValue();

        // The returned list may not allow changes. Anything other than an ArrayList is copied, and
        // the copy becomes the return value, so the inserts and removals below reach the caller.
        if (!(tooltip instanceof ArrayList)) {
            tooltip = new ArrayList<>(tooltip);
            cir.setReturnValue(tooltip);
        }

        // Drop the blank line that precedes each attribute slot header.
        melvinia$removeAttributeSectionGap(tooltip);
        // May be null; later steps treat null as zero stars and no infusion line.
        ModComponents.ItemInfusionData infusionData = stack.get(ModComponents.ITEM_INFUSION);
        
        // This block inserts lines inside the vanilla attribute area, whereas the class modifier
        // block further down is appended at the end.
        if (classData.hasStaticModifiers() || classData.setBonus()) {
            int insertIndex = findStaticModifierInsertPosition(tooltip);

            double staticMultiplier = 1.0;
            int setCount = 1;
            // Without a player the count stays 1 and the multiplier 1.0; with a player, a class
            // missing from the count map yields 0.
            if (classData.setBonus() && player != null) {
                setCount = SetBonusHelper.countSetPieces(player).getOrDefault(classData.classId(), 0);
                staticMultiplier = SetBonusHelper.getMultiplier(setCount);
            }
            // The percent comes from the same count, including the default of 1 when no player is
            // known.
            int bonusPercent = classData.setBonus() ? SetBonusHelper.getBonusPercent(setCount) : 0;
            if (classData.setBonus()) {
                String classSet = classData.displayName() + " Set: " + setCount;
                // Post-incrementing keeps the lines in order: starting at 5, the set line goes to
                // 5, the first static line to 6 and the next to 7.
                tooltip.add(insertIndex++, Component.literal(classSet).withStyle(ChatFormatting.BLUE));
            }
            if (classData.hasStaticModifiers()) for (ModComponents.AttributeModifierData modData : classData.staticModifiers()) {
                Component formattedModifier = formatStaticModifierVanillaStyle(
                        modData, staticMultiplier, bonusPercent
                );

                if (formattedModifier != null) {
                    // A null result means an unresolved attribute; it is skipped without using up
                    // an insert position.
                    tooltip.add(insertIndex++, formattedModifier);
                }
            }
        }

        if (classData.hasModifiers()) {
            // A blank separator comes first, then the infusion line and the modifier lines are
            // appended at the end of the list.
            tooltip.add(Component.empty());

            // Infusion line: hammer icon followed by the level stars

            if (infusionData != null && infusionData.level() > 0) {
                // Level 4 counts only once unlocked. A locked level 4 shows 3 of 3 stars with the
                // plain hammer; an unlocked one shows 4 of 4 with the gold hammer.
                int infusionMax = infusionData.isLevel4Unlocked() ? 4 : 3;
                int shown = Math.min(infusionData.level(), infusionMax);
                boolean lv4 = shown >= 4;

                Component infusionLine = Icons.line(lv4 ? Icons.Icon.HAMMER_GOLD : Icons.Icon.HAMMER, "Infusion: ")
                        .setStyle(Style.EMPTY.withColor(COLOR_STAR))
                        .append(StarMarks.levelStars(shown, infusionMax, infusionData.hasRedStar()));

                tooltip.add(infusionLine);
            }

            for (int i = 0; i < classData.modifiers().size(); i++) {
                ModComponents.AttributeModifierData modData = classData.modifiers().get(i);

                // Stars and red state are looked up by the modifier's index, the same index used
                // for sigil values; with no infusion data there are zero stars and no red.
                int starCount = infusionData != null ? infusionData.getStars(i) : 0;
                boolean isRed = infusionData != null && infusionData.isRed(i);

                // The player's level reaches SigilSocket.valueOf; without a player it receives
                // null.
                Component formattedModifier = formatModifier(modData, i, starCount, isRed,
                        stack, player == null ? null : player.level());

                if (formattedModifier != null) {
                    tooltip.add(formattedModifier);
                }
            }
        }
    }

    /** Remove the empty line immediately before each attribute-slot section header. */
    @Unique
    private void melvinia$removeAttributeSectionGap(List<Component> tooltip) {
        // Walks backwards down to index 1, so a header at index 0 is never checked. After a
        // removal the header shifts to i - 1, which the next pass re-checks, so a run of blanks
        // goes entirely: [A, blank, blank, H] becomes [A, H].
        for (int i = tooltip.size() - 1; i >= 1; i--) {
            if (melvinia$isAttributeSlotHeader(tooltip.get(i))
                    && tooltip.get(i - 1).getString().isEmpty()) {
                tooltip.remove(i - 1);
            }
        }
    }

    /**
     * Attribute slot headers are matched by their translation key prefix {@code "item.modifiers."},
     * not by their displayed wording.
     */
    @Unique
    private boolean melvinia$isAttributeSlotHeader(Component line) {
        // Only translatable contents qualify; a literal line with the same text never matches.
        return line.getContents() instanceof TranslatableContents contents
                && contents.getKey().startsWith("item.modifiers.");
    }

    /**
     * Scans top to bottom. The first line that looks like a namespaced id wins at once, and
     * statics go just before it; failing that, they go after the last attribute-looking line; with
     * neither, at the end. For example, [name, " +7 Attack Damage", "minecraft:diamond_sword"]
     * returns 2, and without the id line it also returns 2.
     */
    @Unique
    private int findStaticModifierInsertPosition(List<Component> tooltip) {
        int lastAttributeIndex = -1;
        
        for (int i = 0; i < tooltip.size(); i++) {
            Component line = tooltip.get(i);
            String text = line.getString();

            // Vanilla attribute line starts with space AND contains +/- with a DIGIT
            if (text.startsWith(" ") && (text.contains("+") || text.contains("-")) && text.matches(".*[\\d].*")) {
                lastAttributeIndex = i;
            }
            
            // Detect start of modifier section (block ids have colons but no +/-)
            if (text.contains(":") && !text.contains("+") && !text.contains("-") && 
                (text.startsWith("minecraft:") || text.matches("^[a-z0-9_]+:[a-z0-9_]+$"))) {
                // An id line needs no + or - and must either start with minecraft: or be a whole
                // lowercase namespace:path of letters, digits and underscores; an earlier
                // attribute match doesn't prevent this early return.
                return i;
            }
        }
        
        // With no id line, statics go right after the last attribute line, keeping them inside the
        // attribute block.
        if (lastAttributeIndex >= 0) {
            return lastAttributeIndex + 1;
        }
        
        return tooltip.size();
    }

    @Unique
    private Component formatStaticModifierVanillaStyle(ModComponents.AttributeModifierData modData, double staticMultiplier, int displayBonusPercent) {
        // Null tells the caller to skip this line.
        if (modData.getAttribute().isEmpty()) return null;

        double value = modData.value();
        boolean negative = modData.isNegative();

        // Negative entries never get the set bonus, and the multiplier only scales values when
        // above 1.0: with 1.25, a stored 2.0 is shown as 2.5.
        boolean applySetBonus = modData.setBonusEligible() && !negative;
        if (applySetBonus && staticMultiplier > 1.0) value *= staticMultiplier;

        // For inverted attributes a positive value counts as bad, otherwise a negative one does;
        // isBad drives both the red or blue color and formatValue.
        boolean isBad = AttributeFormat.isInvertedAttribute(modData.attributeId()) ? value > 0.0 : value < 0.0;
        String valueStr = AttributeFormat.formatValue(modData.attributeId(), value, isBad, modData.operation());
        String name = AttributeFormat.getDisplayName(modData.attributeId());

        ChatFormatting color = isBad ? ChatFormatting.RED : ChatFormatting.BLUE;
        MutableComponent result = Component.literal(valueStr + " ").withStyle(color)
                .append(Component.literal(name).withStyle(color));

        // The suffix needs eligibility and a positive percent, whether or not the multiplier
        // exceeded 1.0.
        if (applySetBonus && displayBonusPercent > 0) result.append(Component.literal(" (+" + displayBonusPercent + "% Set Bonus)").withStyle(ChatFormatting.BLUE));
        return result;
    }

    /**
     * The & 0xFFFFFF keeps only the low 24 RGB bits of the swatch, dropping any alpha byte.
     */
    @Unique
    private static final int COLOR_SIGIL = InkPalette.swatch(3) & 0xFFFFFF;
    /**
     * Grey used for the charge numbers inside the sigil tail.
     */
    @Unique
    private static final int COLOR_SIGIL_DIM = 0x8A8A8A;

    /**
     * Builds one line in this order: a leading space and the rolled value in roll-quality color,
     * an optional arrow with the sigil value, an optional origin mark, the gray attribute name,
     * optional infusion stars and an optional sigil charge tail. Returns null for an unresolved
     * attribute.
     */
    @Unique
    private Component formatModifier(ModComponents.AttributeModifierData modData, int modifierIndex, int starCount, boolean isRed, ItemStack stack, @Nullable Level level) {
        if (modData.getAttribute().isEmpty()) return null;

        double value = modData.value();
        boolean negative = modData.isNegative();
        double rollPercent = modData.rollPercent();

        // Color reflects the roll quality.
        int color = ModifierColorUtil.getRollQualityColor(rollPercent, negative);

        // Unlike the static path, this passes on the data's negative flag rather than testing the
        // sign of the value.
        String valueStr = AttributeFormat.formatValue(modData.attributeId(), value, negative, modData.operation());
        String name = AttributeFormat.getDisplayName(modData.attributeId());

        MutableComponent result = Component.literal(" " + valueStr + " ").setStyle(Style.EMPTY.withColor(color));

        // Sigil: show what's actually applied just for clarity
        boolean fed = SigilSocket.feeds(stack, modifierIndex, modData);
        // feeds gates both the arrow and the charge tail, so the tail never appears without the
        // arrow.
        if (fed) {
            double produced = SigilSocket.valueOf(stack, modifierIndex, modData, level);
            // Formatted with the same attribute, operation and negative flag as the rolled value,
            // so the two read alike.
            String producedStr = AttributeFormat.formatValue(modData.attributeId(), produced, negative, modData.operation());
            // arrow: produced value in the sigil color
            result.append(Component.literal("→ " + producedStr + " ").setStyle(Style.EMPTY.withColor(COLOR_SIGIL)));
        }

        // Origin mark of the modifier, if it has one.
        Component mark = AffixMark.markText(modData.origin());
        if (mark != null) result.append(mark);

        result.append(Component.literal(name).withStyle(ChatFormatting.GRAY));

        if (starCount > 0) // infusion stars for this modifier
            result.append(Component.literal(" ").setStyle(Style.EMPTY.withColor(COLOR_STAR)))
                    .append(StarMarks.stars(starCount, isRed, COLOR_STAR));
        
        // sigil charge tail (if enabled)
        if (fed && SettingsManager.isSigilTailShown()) {
            // Fetched only when the modifier is fed and the setting allows it; the tail reads
            // charge / max, for example (Sigil 3 / 10).
            ModComponents.SocketData socket = SigilSocket.of(stack);
            
            result.append(Component.literal("  (Sigil ").setStyle(Style.EMPTY.withColor(COLOR_SIGIL)));
            
            result.append(Component.literal(socket.charge() + " / " + socket.chargeMax())
                    .setStyle(Style.EMPTY.withColor(COLOR_SIGIL_DIM)));
            
            result.append(Component.literal(")").setStyle(Style.EMPTY.withColor(COLOR_SIGIL)));
        }
        
        return result;
    }
}
