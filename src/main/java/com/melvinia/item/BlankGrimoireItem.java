/*
 * Handles an unsealed grimoire whose roll lives in the BLANK_GRIMOIRE data component. A new stack
 * has no such component; inventoryTick fills it once on the server from GrimoireRoll.seal, and
 * wants reads the stored force id back. The tooltip depends on wants through GlyphItem.of. display
 * returns a stack with the component already set, so inventoryTick never rolls for such stacks.
 */
package com.melvinia.item;

import com.melvinia.component.ModComponents;
import com.melvinia.sigil.GrimoireRoll;
import com.melvinia.sigil.SigilForce;
import com.melvinia.value.TuningTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/**
 * Blank Grimoire — the unsealed form of a sigil. Its roll is stored in the
 * {@link ModComponents#BLANK_GRIMOIRE} data, which is filled in on the first inventory tick.
 */
public class BlankGrimoireItem extends Item {

    public BlankGrimoireItem(Properties properties) {
        super(properties);
    }

    /** The power a blank grimoire would seal into, or null if it hasn't rolled. */
    public static SigilForce wants(ItemStack stack) {
        var data = stack.get(ModComponents.BLANK_GRIMOIRE);
        // A stack without the component yet answers null; otherwise the stored id is mapped back
        // to a force through SigilForce.byId.
        return data == null ? null : SigilForce.byId(data.force());
    }

    /** A display-only roll for the given force, or null when its pool is empty. */
    public static ItemStack display(SigilForce force) {
        var pool = GrimoireRoll.pool(force);
        // An empty pool has no entry to show, so the caller gets null instead of a stack.
        if (pool.isEmpty()) return null;
        ItemStack stack = new ItemStack(ModItems.BLANK_GRIMOIRE);
        // Stores only the pool's first entry, with band 0 and within 0F, so this stack previews
        // one attribute and is not a rolled result.
        stack.set(ModComponents.BLANK_GRIMOIRE,
                new ModComponents.BlankGrimoireData(force.id(), List.of(pool.get(0)), 0, 0F));
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipLines, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();

        tooltipLines(stack, context, tooltipDisplay, lines, flag);

        lines.forEach(tooltipLines);
    }

    private void tooltipLines(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.melvinia.blank_grimoire")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        // For an unrolled stack, wants passes null here; the needs line appears only when
        // GlyphItem.of returns an item.
        Item glyph = GlyphItem.of(wants(stack));
        if (glyph != null) {
            // The literal 8 and the glyph's translated name fill the two arguments of the needs
            // string.
            lines.add(Component.translatable("tooltip.melvinia.blank_grimoire.needs",
                    8, Component.translatable(glyph.getDescriptionId()))
                    .withStyle(ChatFormatting.GOLD));
        }
        // 80.0 is the fallback handed to the lookup. The cap line is shown only for a positive
        // value, rounded to a whole number, e.g. 79.6 becomes 80.
        double cap = TuningTable.SIGIL.get("grimoire_grade_cap", 80.0);
        if (cap > 0) {
            lines.add(Component.translatable("tooltip.melvinia.blank_grimoire.cap",
                    (int) Math.round(cap)).withStyle(ChatFormatting.GRAY));
        }
        super.appendHoverText(stack, context, tooltipDisplay, lines::add, flag);
    }

    // ---- Lazy seal: the roll happens on the first server-side inventory tick ----

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // Once the component exists, every later tick returns here, so a stack is rolled at most
        // once.
        if (level.isClientSide() || stack.get(ModComponents.BLANK_GRIMOIRE) != null) return;
        GrimoireRoll.Sealed sealed = GrimoireRoll.seal(level.getRandom());
        // A null seal leaves the stack without the component, so the roll is tried again on the
        // next tick.
        if (sealed == null) return;
        stack.set(ModComponents.BLANK_GRIMOIRE, new ModComponents.BlankGrimoireData(
                sealed.force().id(), sealed.attributes(), sealed.band(), sealed.within()));
    }

    // ---- Glint: never shown ----

    @Override
    public boolean isFoil(ItemStack stack) {
        // Returns false even for enchanted stacks.
        return false;
    }
}
