/*
 * Defines the glyph item, one instance per SigilForce, whose stacks carry an ink potency
 * component. stampInk writes the potency and the visuals that follow from its tier. shown,
 * inkTint, isEmpowered and the tooltip read that component back through InkPotencyManager. of maps
 * a force back to its item through a lazily filled cache. The tooltip adds the glyph text and ink
 * tier. While SigilItem.ctrlHeld is true it also adds per-force deed pages; otherwise it adds a
 * hint.
 */
package com.melvinia.item;

import com.melvinia.component.ModComponents;
import com.melvinia.core.Kinds;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.sigil.InkPalette;
import com.melvinia.sigil.SigilForce;
import com.melvinia.value.GlyphWrites;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.TooltipDisplay;

public class GlyphItem extends Item {

    /**
     * The force this item stands for. It is set at construction and serves as the key in BY_FORCE.
     */
    private final SigilForce force;

    public GlyphItem(Item.Properties properties, SigilForce force) {
        super(properties);
        this.force = force;
    }

    /**
     * Builds a display stack stamped with the potency InkPotencyManager gives for tier 3.
     */
    public static ItemStack shown(Item item) {
        ItemStack stack = new ItemStack(item);
        stampInk(stack, InkPotencyManager.potency(3));
        return stack;
    }

    /**
     * Stores the potency, then derives visuals from its tier. Any tier above 0 forces the
     * enchantment glint, and tier 3 also sets custom model data holding the single float 1.0.
     */
    public static void stampInk(ItemStack stack, int potency) {
        stack.set(ModComponents.GLYPH_POTENCY, potency);
        int tier = InkPotencyManager.tierOf(potency);
        if (tier > 0) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        if (tier == 3) stack.set(DataComponents.CUSTOM_MODEL_DATA,
            new CustomModelData(List.of(1.0F), List.of(), List.of(), List.of()));
    }

    public static int inkTint(ItemStack stack) {
        Integer potency = stack.get(ModComponents.GLYPH_POTENCY);
        // A stack without a potency component is tinted as tier 0.
        if (potency == null) return InkPalette.tint(0);
        return InkPalette.tint(InkPotencyManager.tierOf(potency));
    }

    public SigilForce getForce() {
        return force;
    }

    public static boolean isEmpowered(ItemStack stack) {
        Integer potency = stack.get(ModComponents.GLYPH_POTENCY);
        return potency != null && InkPotencyManager.isEmpowered(potency);
    }

    public static SigilForce forceOf(ItemStack stack) {
        // Returns null for empty stacks and for non-glyph items; appendDeeds relies on this to
        // skip the deed pages.
        return !stack.isEmpty() && stack.getItem() instanceof GlyphItem g ? g.getForce() : null;
    }

    /**
     * Cache from force to item, filled by of. If several glyph items share a force, the last one
     * met in registry iteration wins.
     */
    private static final Map<SigilForce, Item> BY_FORCE = new EnumMap<>(SigilForce.class);

    public static Item of(SigilForce force) {
        if (force == null) return null;
        // The cache is filled on the first call with a non-null force. While no glyph item is
        // registered the map stays empty, so every call rescans the item registry.
        if (BY_FORCE.isEmpty()) {
            for (Item item : BuiltInRegistries.ITEM) {
                if (item instanceof GlyphItem g) BY_FORCE.put(g.getForce(), item);
            }
        }
        return BY_FORCE.get(force);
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
        lines.add(Component.translatable("tooltip.melvinia.glyph")
            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        lines.add(Component.translatable("tooltip.melvinia.glyph.2")
            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        // Stacks without potency skip the ink and potency lines. Tier 0, and any tier outside 1 to
        // 3, is named Crude.
        Integer potency = stack.get(ModComponents.GLYPH_POTENCY);
        if (potency != null) {
            String ink = switch (InkPotencyManager.tierOf(potency)) {
                case 1 -> "Glow";
                case 2 -> "Numen";
                case 3 -> "Arcane";
                default -> "Crude";
            };
            lines.add(Component.literal("Ink: " + ink).withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("tooltip.melvinia.glyph_potency", potency).withStyle(ChatFormatting.GRAY));
        }
        // Deed text goes in before the base Item lines, so super's lines always come last.
        appendDeeds(stack, lines);
        super.appendHoverText(stack, context, display, lines::add, flag);
    }

    private static void appendDeeds(ItemStack stack, List<Component> lines) {
        SigilForce f = forceOf(stack);
        if (f == null) return;
        if (!SigilItem.ctrlHeld()) {
            lines.add(Component.translatable("tooltip.melvinia.glyph.hint")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return;
        }
        // Records where the deed lines begin, so SmallLines.markFrom gets only the lines added by
        // appendDeedPages.
        int mark = lines.size();
        appendDeedPages(stack, f, lines);
        SmallLines.markFrom(lines, mark);
    }

    private static void appendDeedPages(ItemStack stack, SigilForce f,
                                        List<Component> lines) {
        // DARKNESS and MATTER show fixed text pages and return early. Only the other forces
        // compute deeds from ink potency.
        if (f == SigilForce.DARKNESS) {
            lines.add(Component.translatable("tooltip.melvinia.glyph.darkness")
                .withStyle(ChatFormatting.GOLD));
            for (int i = 1; i <= 7; i++)
                lines.add(Component.translatable("tooltip.melvinia.glyph.darkness." + i)
                    .withStyle(ChatFormatting.GRAY));
            seatedLines(lines);
            return;
        }
        if (f == SigilForce.MATTER) {
            double k = GlyphWrites.singleEffectScale();
            lines.add(Component.translatable("tooltip.melvinia.glyph.matter")
                .withStyle(ChatFormatting.GOLD));
            for (int i = 1; i <= 10; i++) {
                Object[] args = i == 4 ? new Object[]{plain(k)}
                    : i == 6 ? new Object[]{plain(k * 100D / 50.0)} : new Object[0];
                lines.add(Component.translatable("tooltip.melvinia.glyph.matter." + i, args)
                    .withStyle(ChatFormatting.GRAY));
            }
            seatedLines(lines);
            return;
        }
        Integer potency = stack.get(ModComponents.GLYPH_POTENCY);
        // Without a potency component, the tier-0 potency is used, so the pages can still list
        // deeds.
        int ink = potency != null ? potency : InkPotencyManager.potency(0);
        record Page(String heading, Kinds.Id kind) {
        }
        for (Page p : new Page[]{
            new Page("tooltip.melvinia.glyph.on_mob", Kinds.Id.SUMMON_MOB),
            new Page("tooltip.melvinia.glyph.on_item", Kinds.Id.SUMMON_ITEM),
            new Page("tooltip.melvinia.glyph.on_drain", Kinds.Id.DRAIN)}) {
            GlyphWrites.Totals t = new GlyphWrites.Totals();
            // Totals are gathered only when GlyphWrites.acts allows this kind for the force. An
            // empty deed list from speak is shown as a single nothing line under the heading.
            if (GlyphWrites.acts(p.kind(), f)) GlyphWrites.gather(p.kind(), f, ink, 2.0, t);
            List<Component> deeds = SigilItem.speak(p.kind(), t);
            lines.add(Component.translatable(p.heading()).withStyle(ChatFormatting.GOLD));
            if (deeds.isEmpty())
                lines.add(Component.literal(" ")
                    .append(Component.translatable("tooltip.melvinia.ritual_sigil.glyph_nothing"))
                    .withStyle(ChatFormatting.DARK_GRAY));
            lines.addAll(deeds);
        }
        seatedLines(lines);
    }

    private static void seatedLines(List<Component> lines) {
        lines.add(Component.translatable("tooltip.melvinia.glyph.seated")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        lines.add(Component.translatable("tooltip.melvinia.glyph.seated_active")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    private static String plain(double v) {
        // Whole numbers print without a fraction (3.0 gives "3"). Other values are rounded to two
        // places with trailing zeros dropped (1.256 gives "1.26", 1.5 gives "1.5"). Locale.ROOT
        // keeps the '.' separator that BigDecimal needs to parse the string.
        if (v == Math.rint(v)) return String.valueOf((long) v);
        return new BigDecimal(String.format(Locale.ROOT, "%.2f", v))
            .stripTrailingZeros().toPlainString();
    }
}
