/*
 * Defines a consumable grimoire that stores one or more attribute buffs as SigilData components. A
 * freshly written stack holds a GRIMOIRE_UNSET list until inventoryTick calls resolve. resolve
 * splits that list into a primary SIGIL_DATA entry and a GRIMOIRE_EXTRA list. use then applies
 * every stored attribute through GrimoireBuffTracker, scaled by potencyScale, and consumes one
 * book. getName and the tooltip read the same components, so they only show buffs once the stack
 * is resolved.
 */
package com.melvinia.item;

import com.melvinia.component.ModComponents;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.effect.GrimoireBuffTracker;
import com.melvinia.effect.ModEffects;
import com.melvinia.sigil.SigilAttributes;
import com.melvinia.util.AttributeFormat;
import com.melvinia.value.TuningTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class GrimoireItem extends Item {

    public GrimoireItem(Properties props) {
        super(props);
    }

    /**
     * Scales buffs by stored potency relative to the tier-3 ink potency, so 40 against 80 gives
     * 0.5. Missing data or a top value of zero or less gives 1.0, which also avoids dividing by
     * zero.
     */
    public static double potencyScale(ItemStack grimoire) {
        ModComponents.SigilData data = grimoire.get(ModComponents.SIGIL_DATA);
        double top = InkPotencyManager.potency(3);
        if (data == null || top <= 0) return 1.0;
        return data.potency() / top;
    }

    /**
     * Never returns null, so callers can loop over the result directly.
     */
    public static List<ModComponents.SigilData> extras(ItemStack grimoire) {
        List<ModComponents.SigilData> e = grimoire.get(ModComponents.GRIMOIRE_EXTRA);
        return e == null ? List.of() : e;
    }

    public static boolean resolve(ItemStack grimoire) {
        ModComponents.UnsetGrimoire pending = grimoire.get(ModComponents.GRIMOIRE_UNSET);
        // An absent or empty written list returns false; an empty list leaves the unset marker on
        // the stack.
        if (pending == null || pending.written().isEmpty()) return false;
        grimoire.remove(ModComponents.GRIMOIRE_UNSET);
        // Written [A, B, C] becomes SIGIL_DATA A and GRIMOIRE_EXTRA [B, C]. A single entry sets no
        // extras component.
        grimoire.set(ModComponents.SIGIL_DATA, pending.written().get(0));
        if (pending.written().size() > 1)
            grimoire.set(ModComponents.GRIMOIRE_EXTRA,
                List.copyOf(pending.written().subList(1, pending.written().size())));
        return true;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // Resolution runs only for server levels, so a stack stays unset until it is ticked in an
        // entity's inventory there.
        if (!level.isClientSide()) resolve(stack);
    }

    private static String buffValue(ModComponents.SigilData data, double scale) {
        Identifier id = SigilAttributes.resolve(data.attributeId());
        // An attribute id that SigilAttributes cannot resolve gives an empty string, and the
        // tooltip then shows only the attribute name.
        if (id == null) return "";
        Attribute attr = BuiltInRegistries.ATTRIBUTE.getValue(id);
        // An unregistered attribute uses 0.0 as its default value. A zero magnitude also gives an
        // empty string.
        double v = GrimoireBuffTracker.magnitudeFor(id, attr != null ? attr.getDefaultValue() : 0.0, scale);
        return v == 0.0 ? "" : AttributeFormat.formatValue(id, v);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack grimoire = player.getItemInHand(hand);
        String attributeId = SigilAttributes.attributeId(grimoire);
        // A grimoire with no attribute id passes, so other handlers can act.
        if (attributeId == null) return InteractionResult.PASS;

        if (!level.isClientSide() && player instanceof ServerPlayer server) {
            List<String> buffs = new ArrayList<>();
            buffs.add(attributeId);
            // The primary attribute comes first, followed by each extra in stored order. All are
            // applied at the same potency scale.
            for (ModComponents.SigilData extra : extras(grimoire)) buffs.add(extra.attributeId());
            // If the tracker rejects the buffs, the book is neither consumed nor put on cooldown.
            if (!GrimoireBuffTracker.applyAll(server, buffs, potencyScale(grimoire))) return InteractionResult.PASS;
            // 12000 ticks is ten minutes at 20 ticks per second. The effect is ambient, hides its
            // particles and shows its icon.
            server.addEffect(new MobEffectInstance(ModEffects.GRIMOIRE_BUFF, 12000, 0, true, false, true));

            level.playSound(null, server.getX(), server.getY(), server.getZ(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 1.0f);
            // One book is consumed, and the item gets a 20-tick cooldown keyed by its registry id.
            grimoire.consume(1, server);
            server.getCooldowns().addCooldown(BuiltInRegistries.ITEM.getKey(this), 20);
        }
        // SUCCESS is returned on both sides, so the client reports success before the server's
        // outcome is known.
        return InteractionResult.SUCCESS;
    }

    @Override
    public Component getName(ItemStack stack) {
        ModComponents.SigilData data = stack.get(ModComponents.SIGIL_DATA);
        if (data == null) return super.getName(stack);
        List<ModComponents.SigilData> extras = extras(stack);
        // Only the first extra appears in the name; any further extras show only in the tooltip.
        if (extras.isEmpty())
            return Component.translatable("item.melvinia.grimoire.named",
                super.getName(stack), SigilAttributes.text(data));
        return Component.translatable("item.melvinia.grimoire.named2",
            super.getName(stack), SigilAttributes.text(data), SigilAttributes.text(extras.get(0)));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                            TooltipDisplay display, Consumer<Component> out,
                            TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, context, display, lines, flag);
        lines.forEach(out);
    }

    private void tooltipLines(ItemStack stack, TooltipContext context,
                                TooltipDisplay display, List<Component> lines,
                                TooltipFlag flag) {
        // An unresolved grimoire shows only the pending line followed by the base lines.
        if (stack.get(ModComponents.GRIMOIRE_UNSET) != null) {
            lines.add(Component.translatable("tooltip.melvinia.grimoire_unset")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            super.appendHoverText(stack, context, display, lines::add, flag);
            return;
        }

        ModComponents.SigilData data = stack.get(ModComponents.SIGIL_DATA);
        if (data != null) {
            String value = buffValue(data, potencyScale(stack));
            String name = value.isEmpty()
                ? SigilAttributes.displayName(data)
                : value + " " + SigilAttributes.displayName(data);
            lines.add(Component.translatable("tooltip.melvinia.grimoire_charged", name)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            for (ModComponents.SigilData extra : extras(stack)) {
                String extraValue = buffValue(extra, potencyScale(stack));
                lines.add(Component.translatable("tooltip.melvinia.grimoire_charged",
                        extraValue.isEmpty() ? SigilAttributes.displayName(extra)
                            : extraValue + " " + SigilAttributes.displayName(extra))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            // The cap affects only the colour. Potency 80.4 against a cap of 80 prints as 80/80
            // but in gold, because it exceeds the cap by more than the 1e-6 tolerance.
            double cap = TuningTable.SIGIL.get("grimoire_grade_cap", 80.0);
            lines.add(Component.translatable("tooltip.melvinia.grimoire.potency",
                    (int) Math.round(data.potency()), (int) Math.round(cap))
                .withStyle(data.potency() > cap + 1e-6 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            lines.add(Component.translatable("tooltip.melvinia.grimoire_read")
                .withStyle(ChatFormatting.GRAY));
        }
        super.appendHoverText(stack, context, display, lines::add, flag);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The grimoire never glints, whatever components or enchantments the stack carries.
        return false;
    }
}
