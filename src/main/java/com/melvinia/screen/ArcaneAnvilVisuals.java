package com.melvinia.screen;

import com.melvinia.client.render.GhostItems;
import com.melvinia.item.ModItems;
import com.melvinia.util.ModifierColorUtil;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shared drawing for the Arcane Anvil screen and the screens that borrow its look: the vanilla
 * panel and slots, the dark enchanting-table boxes the affix rows sit in, slot ghosts, roll
 * colours, the chaos runes and the Apply button.
 */
public final class ArcaneAnvilVisuals {

    private ArcaneAnvilVisuals() {}

    /** Runes the chaos swirl is written in. */
    public static final char[] CHAOS_GLYPHS = {
            'ᚠ', 'ᚢ', 'ᚦ', 'ᚨ', 'ᚱ', 'ᚲ', 'ᚷ', 'ᚹ', 'ᚺ', 'ᚾ', 'ᛁ', 'ᛃ', 'ᛇ', 'ᛈ', 'ᛉ', 'ᛊ', 'ᛏ', 'ᛒ', 'ᛖ', 'ᛗ', 'ᛚ', 'ᛜ', 'ᛞ', 'ᛟ'
    };

    /** Marks that open a mystery affix line. */
    public static final String[] CHAOS_SYMBOLS = {"✦", "✧", "☽", "☾", "✶", "✴", "❖", "⚝"};

    private static final String OBFUSCATED = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** Placeholders ghosted in the empty input slots: a piece of gear, and a gem. */
    private static final ItemStack ITEM_GHOST = new ItemStack(Items.DIAMOND_SWORD);
    private static final ItemStack MATERIAL_GHOST = new ItemStack(ModItems.LUCKY_GEM);

    /** {@code length} random letters and digits, for text that must not be read. */
    public static String generateObfuscatedText(Random random, int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) out.append(OBFUSCATED.charAt(random.nextInt(OBFUSCATED.length())));
        return out.toString();
    }

    /** The roll colour every screen uses, so an affix reads the same everywhere. */
    public static int getRollQualityColor(double rollPercent, boolean negative) {
        return ModifierColorUtil.getRollQualityColor(rollPercent, negative);
    }

    /** The vanilla container panel: light grey with a white top-left and a grey bottom-right rim. */
    public static void drawVanillaBackground(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x + 1, y, x + w - 1, y + h, 0xFF000000);
        g.fill(x, y + 1, x + w, y + h - 1, 0xFF000000);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFC6C6C6);
        g.fill(x + 1, y + 1, x + w - 2, y + 3, 0xFFFFFFFF);
        g.fill(x + 1, y + 1, x + 3, y + h - 2, 0xFFFFFFFF);
        g.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, 0xFF555555);
        g.fill(x + w - 3, y + 3, x + w - 1, y + h - 1, 0xFF555555);
    }

    /** One 18x18 slot at (x, y): dark top-left, white bottom-right, grey well. */
    public static void drawSlotBackground(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x, y, x + 18, y + 18, 0xFF373737);
        g.fill(x + 1, y + 1, x + 18, y + 18, 0xFFFFFFFF);
        g.fill(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B);
    }

    /** The player's 27 + 9 slots of a screen whose panel starts at (x, y), laid out from (8, 84). */
    public static void drawPlayerInventorySlots(GuiGraphicsExtractor g, int x, int y) {
        RiftAltarVisuals.drawPlayerInventorySlots(g, x + 8 - 1, y + 84 - 1);
    }

    /** A dark recessed box like the enchanting table's option rows. */
    public static void drawEnchantingSlotBackground(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF1E1A24);
        g.fill(x, y, x + w, y + 1, 0xFF0C0A10);
        g.fill(x, y, x + 1, y + h, 0xFF0C0A10);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF4A4356);
        g.fill(x + w - 1, y, x + w, y + h, 0xFF4A4356);
    }

    public static void drawItemSlotGhost(GuiGraphicsExtractor g, int x, int y) {
        GhostItems.draw(g, ITEM_GHOST, x, y, 0.150f, 0.120f, 0.150f, 0.150f);
    }

    public static void drawMaterialSlotGhost(GuiGraphicsExtractor g, int x, int y) {
        GhostItems.draw(g, MATERIAL_GHOST, x, y, 0.150f, 0.120f, 0.150f, 0.150f);
    }

    /** The result the applied operation would give, breathing faintly in the output slot. */
    public static void drawGhostPreviewItem(GuiGraphicsExtractor g, ItemStack stack, int x, int y, float time) {
        float alpha = 0.35f + 0.15f * (float) Math.sin(time * 2.0f);
        GhostItems.draw(g, stack, x, y, 0.6f, 0.55f, 0.7f, alpha);
    }

    /** The anvil's Apply key: a stone plate that lifts when hovered and greys out while inactive. */
    public static class ApplyButton extends Button {

        public ApplyButton(int x, int y, int w, int h, Component message, OnPress onPress) {
            super(x, y, w, h, message, onPress, Button.DEFAULT_NARRATION);
        }

        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            boolean lit = active && isHovered();
            g.fill(x, y, x + w, y + h, active ? 0xFF0C0A10 : 0xFF151515);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, !active ? 0xFF252525 : lit ? 0xFF4A3A66 : 0xFF30263F);
            if (active) g.fill(x + 1, y + 1, x + w - 1, y + 2, lit ? 0xFF8E7AB8 : 0xFF5E4F78);
            var font = Minecraft.getInstance().font;
            String text = getMessage().getString();
            g.text(font, text, x + (w - font.width(text)) / 2, y + (h - 8) / 2,
                    !active ? 0xFF505050 : lit ? 0xFFFFFFFF : 0xFFE0D8F0, false);
        }
    }
}
