/*
 * Draws the athanor menu on the client: a background texture, a fuel flame, a smelting arrow, a
 * vertical heat gauge with an overheat flare and checkpoint marks, and hover tooltips for the
 * gauge, its marks and the empty input slot. Live values come from the AthanorScreenHandler
 * getters. containerTick keeps the last two heat samples so that extractBackground can blend the
 * gauge between ticks using the frame's partial tick. extractRenderState lets the base class draw
 * the background and slots first, then queues the heat tooltip and the input hint. Output slots
 * show counts taken from synced data, not from the stack's own count.
 */
package com.melvinia.screen;

import com.melvinia.block.entity.AthanorBlockEntity;
import com.melvinia.client.render.GhostItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class AthanorScreen extends AbstractContainerScreen<AthanorScreenHandler> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "melvinia", "textures/gui/container/athanor.png");
    private static final Identifier LIT_PROGRESS_TEXTURE = Identifier.fromNamespaceAndPath(
            "melvinia", "textures/gui/sprites/container/athanor/lit_progress.png");
    private static final Identifier BURN_PROGRESS_SPRITE =
            Identifier.withDefaultNamespace("container/furnace/burn_progress");

    // The heat gauge.
    private static final int HEAT_BAR_X = 34;
    private static final int HEAT_BAR_Y = 17;
    private static final int HEAT_BAR_WIDTH = 6;
    private static final int HEAT_BAR_HEIGHT = 52;
    /**
     * Height of the band above the gauge that the overheat flare may fill; once heat passes
     * 200000, the frame and the gauge hover area both grow upward by this many rows.
     */
    private static final int OVER_BAR_HEIGHT = 7;

    /**
     * Only passed to GhostItems.draw as a hint in the empty input slot; it is never placed in any
     * slot here.
     */
    private static final ItemStack PLACEHOLDER_ITEM = new ItemStack(Items.DIAMOND_SWORD);

    public AthanorScreen(AthanorScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // Centres the title, e.g. a 176-pixel image and a 40-pixel title give x = 68.
        titleLabelX = (imageWidth - font.width(title)) / 2;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphicsExtractor, int i, int j, float f) {
        super.extractBackground(guiGraphicsExtractor, i, j, f);
        // Top-left corner of the centred image; every element below is offset from it.
        int left = (width - imageWidth) / 2;
        int top = (height - imageHeight) / 2;
        guiGraphicsExtractor.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, left, top, 0.0F, 0.0F, imageWidth,
                imageHeight, 256, 256);

        // Fraction of the way to the next game tick; without a client instance it is 0, which
        // shows heatBefore.
        float partial = minecraft != null ? minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false) : 0.0f;
        // Before the first containerTick both samples are -1, so seed them with the current heat
        // rather than blending up from -1.
        if (heatNow < 0) heatBefore = heatNow = menu.getHeat();
        // Blended heat, e.g. before 1000, now 3000, partial 0.25 gives 1500.
        drawHeatBar(guiGraphicsExtractor, left + HEAT_BAR_X, top + HEAT_BAR_Y,
                heatBefore + (heatNow - heatBefore) * partial, partial);

        if (menu.hasPendingHeat()) {
            // burn runs 0..13; only the bottom burn+1 rows of the 14-row flame texture are copied,
            // ending at top+49. With burn 6, texture rows 7..13 land at top+43..top+49.
            int burn = menu.getBurnProgress();
            guiGraphicsExtractor.blit(RenderPipelines.GUI_TEXTURED, LIT_PROGRESS_TEXTURE, left + 56,
                    top + 49 - burn, 0, 13 - burn, 14, burn + 1, 14, 14);
        }

        int progress = menu.getSmeltProgress();
        // progress runs 0..24; the 24x16 sprite is cropped to progress+1 columns, so 12 shows 13
        // columns.
        if (progress > 0) {
            guiGraphicsExtractor.blitSprite(RenderPipelines.GUI_TEXTURED, BURN_PROGRESS_SPRITE, 24, 16, 0, 0,
                    left + 79, top + 34, progress + 1, 16);
        }

        if (!menu.hasInput()) {
            GhostItems.draw(guiGraphicsExtractor, PLACEHOLDER_ITEM, left + 56, top + 17,
                    0.150f, 0.120f, 0.150f, 0.150f);
        }
    }

    @Override
    public void extractSlot(GuiGraphicsExtractor guiGraphics, Slot slot, int mouseX, int mouseY) {
        // Menu slots 0-3 belong to the machine; container slot 2 is the lesser output (menu slot
        // 3) and container slot 3 the pure output (menu slot 2).
        if (slot.index < 4) {
            if (slot.getContainerSlot() == 2) {
                int n = menu.getLesserOutputCount();
                ItemStack stack = slot.getItem();
                if (!stack.isEmpty() && n > 1) {
                    int originalCount = stack.getCount();
                    // The count is overwritten only for the base draw, so it prints the synced n;
                    // the original count is put back before returning, so the real stack keeps its
                    // size. A count of 0 or 1 falls through to the normal draw.
                    stack.setCount(n);
                    super.extractSlot(guiGraphics, slot, mouseX, mouseY);
                    stack.setCount(originalCount);
                    return;
                }
            } else if (slot.getContainerSlot() == 3) {
                int n = menu.getPureOutputCount();
                ItemStack stack = slot.getItem();
                if (!stack.isEmpty() && n > 1) {
                    int originalCount = stack.getCount();
                    stack.setCount(n);
                    super.extractSlot(guiGraphics, slot, mouseX, mouseY);
                    stack.setCount(originalCount);
                    return;
                }
            }
        }
        super.extractSlot(guiGraphics, slot, mouseX, mouseY);
    }

    /**
     * Heat at the previous and latest client tick; -1 means not yet sampled.
     */
    private int heatBefore = -1;
    private int heatNow = -1;

    @Override
    protected void containerTick() {
        super.containerTick();
        // heatNow must move into heatBefore before it is refreshed; on the first tick both receive
        // the current heat.
        heatBefore = heatNow < 0 ? menu.getHeat() : heatNow;
        heatNow = menu.getHeat();
    }

    /**
     * Mark length in pixels; marks sit left of the gauge with a 2-pixel gap, and the tooltip hit
     * box is sized from this and MARK_THICK.
     */
    private static final int MARK_LEN = 10;

    private static final int MARK_THICK = 3;

    /** One milestone mark on the heat gauge. */
    private record Checkpoint(float fraction, int color, String name, String needs) {}

    /**
     * Fractions of the 200000 HU gauge limit: 50000, 100000 and 200000 HU. The tooltip hit test
     * tries them in this order and stops at the first hit.
     */
    private static final Checkpoint[] CHECKPOINTS = {
            new Checkpoint(0.25f, 0xFFB8C4D0, "Calcination floor",
                    "Calcination will not start below this."),
            new Checkpoint(0.5f, 0xFFFFC24A, "Hot fuel",
                    "Only Lava, Blaze Rods and Astral Shards light above this."),
            new Checkpoint(1.0f, 0xFFFF5A3C, "Overheat",
                    "Only a hot fuel forced into a full tank reaches this.\nFuel can't be consumed when overheated.\nHeat above the Overheat mark drains unless fuel is burning.")
    };

    /** Vertical heat gauge with a flickering overheat flare above it and checkpoint marks to its left. */
    private void drawHeatBar(GuiGraphicsExtractor gui, int x, int y, float heat, float partial) {
        // 200000 HU fills the bar; heat between that and 300000 scales the flare.
        int maxHeat = 200000;
        int overMax = 300000;
        float over = Math.max(0, heat - maxHeat);
        // When overheated, the frame extends OVER_BAR_HEIGHT rows up to enclose the flare.
        int topY = y - (over > 0 ? OVER_BAR_HEIGHT : 0);
        gui.fill(x - 1, topY - 1, x + HEAT_BAR_WIDTH + 1, y + HEAT_BAR_HEIGHT + 1, 0xFF0A0A0F);
        gui.fill(x, y, x + HEAT_BAR_WIDTH, y + HEAT_BAR_HEIGHT, 0xFF1A1512);
        // Fill height in pixels, which may be fractional: heat 100000 gives 26. Any positive heat
        // is raised to at least one pixel.
        float fill = HEAT_BAR_HEIGHT * Mth.clamp(heat / maxHeat, 0.0f, 1.0f);
        if (fill < 1.0f && heat > 0) fill = 1.0f;
        int solid = (int) fill;
        float crest = y + HEAT_BAR_HEIGHT - fill;
        // Rows are painted bottom-up, one past solid to catch a partial top row: with fill 26.5,
        // crest is y+25.5 and row 25 is drawn from y+25.5 to y+26.
        for (int i = 0; i <= solid && i < HEAT_BAR_HEIGHT; i++) {
            int row = HEAT_BAR_HEIGHT - 1 - i;
            float rowTop = Math.max(y + row, crest);
            // Skips a row lying wholly above the crest, as happens for the extra row when fill is
            // a whole number.
            if (rowTop >= y + row + 1) continue;
            RaceInk.rect(gui, x, rowTop, x + HEAT_BAR_WIDTH, y + row + 1, 0xFF000000 | heatColor(row));
        }
        // Blends the crest row's gradient colour toward 0xFFF4D8 with weight 0.55 and alpha 0.85;
        // the row index is clamped at 0.
        if (fill >= 1.0f) {
            // Soft gradient crest over the flat fill's top row.
            RaceInk.rect(gui, x, crest, x + HEAT_BAR_WIDTH, crest + 1,
                    RaceInk.argb(0.85f, RaceInk.mix(heatColor(Math.max(0, (int) crest - y)), 0xFFF4D8, 0.55f)));
        }
        if (over > 0) {
            // Flickering flare above the bar, taller the further the heat runs past the limit.
            int flare = Math.max(1, (int) (OVER_BAR_HEIGHT * Mth.clamp(over / (overMax - maxHeat), 0.0f, 1.0f)));
            long time = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0;
            // Sine over game time plus partial tick, ranging 0.48..1.0.
            float flicker = 0.74f + 0.26f * (float) Math.sin((time + partial) * 0.35);
            for (int i = 0; i < flare; i++) {
                int row = y - 1 - i;
                // Alpha and red stay full while green and blue dim with the flicker; every flare
                // row in a frame gets the same colour.
                int c = 0xFFFF0000 | (int) (0xFF * flicker) << 8 | (int) (0xE8 * flicker);
                gui.fill(x, row, x + HEAT_BAR_WIDTH, row + 1, c);
            }
        }
        // Faint light left edge.
        gui.fill(x, topY, x + 1, y + HEAT_BAR_HEIGHT, 0x15FFFFFF);
        drawCheckpoints(gui, x, y);
    }

    private static int heatColor(int rowFromTop) {
        // Smoothstep over row position: row 0 gives p 0 and row 51 gives p 1, blending channel
        // values 255,200,74 at the top to 197,64,22 at the bottom.
        float p = rowFromTop / (float) (HEAT_BAR_HEIGHT - 1);
        float h = p * p * (3.0f - 2.0f * p);
        return ((int) Mth.lerp(h, 255, 197) << 16)
                | ((int) Mth.lerp(h, 200, 64) << 8)
                | (int) Mth.lerp(h, 74, 22);
    }

    private static void drawCheckpoints(GuiGraphicsExtractor gui, int barX, int barY) {
        for (Checkpoint checkpoint : CHECKPOINTS) {
            int tickY = markY(barY, checkpoint);
            int tickEnd = barX - MARK_LEN - 2;
            // Dark backing one pixel larger on each side, then the coloured mark MARK_THICK rows
            // tall ending just above tickY.
            gui.fill(tickEnd - 1, tickY - MARK_THICK - 1, barX, tickY + 1, 0xFF0A0A0F);
            gui.fill(tickEnd, tickY - MARK_THICK, barX - 1, tickY, checkpoint.color());
        }
    }

    /** Bottom row of a checkpoint's mark on the gauge. */
    private static int markY(int barY, Checkpoint checkpoint) {
        // E.g. fraction 0.25 gives barY+38, 0.5 gives barY+25, and 1.0 gives barY-1, one row above
        // the bar.
        return barY + HEAT_BAR_HEIGHT
                - Math.round(HEAT_BAR_HEIGHT * checkpoint.fraction()) - 1;
    }

    private static final int WRAP_PIXELS = 190;

    /**
     * Greedy wrap on single spaces: a word starts a new line when adding it would exceed
     * WRAP_PIXELS. A word wider than that still gets a line to itself, and empty text yields an
     * empty list.
     */
    private List<String> wrap(String text) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.width(candidate) > WRAP_PIXELS) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /** Speed multiplier at the given heat, as a label. */
    private static String speedLabel(int heat) {
        return speedFactor(heat) + " speed";
    }

    private static String speedFactor(int heat) {
        // Converts the entity's permille value to a multiplier with two decimals, e.g. 1500 gives
        // "1.50x"; Locale.ROOT keeps the dot separator.
        return String.format(Locale.ROOT, "%.2fx", AthanorBlockEntity.speedPermilleAt(heat) / 1000.0f);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        super.extractLabels(guiGraphics, mouseX, mouseY);
    }

    /** Hint tooltip over the input slot while it is empty. */
    private void drawInputHint(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        if (menu.hasInput()) return;
        // Same 16x16 area as the input slot and its ghost item.
        int slotX = (width - imageWidth) / 2 + 56;
        int slotY = (height - imageHeight) / 2 + 17;
        if (mouseX < slotX || mouseX >= slotX + 16 || mouseY < slotY || mouseY >= slotY + 16) return;
        gui.setComponentTooltipForNextFrame(font, List.of(
                Component.literal("Class gear melts down to essence").withStyle(ChatFormatting.GRAY),
                Component.literal("Creature drops burn to Soul Ash").withStyle(ChatFormatting.GRAY)),
                mouseX, mouseY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // Runs after super, so both tooltips are queued after the slots are drawn.
        drawHeatTooltip(guiGraphics, mouseX, mouseY);
        drawInputHint(guiGraphics, mouseX, mouseY);
    }

    private void drawHeatTooltip(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        int barX = (width - imageWidth) / 2 + HEAT_BAR_X;
        int barY = (height - imageHeight) / 2 + HEAT_BAR_Y;
        int heat = menu.getHeat();

        for (Checkpoint checkpoint : CHECKPOINTS) {
            int tickY = markY(barY, checkpoint);
            // Hit box spans barX-14..barX-1 horizontally and tickY-6..tickY+3 vertically.
            if (mouseX < barX - MARK_LEN - 4 || mouseX > barX - 1
                    || mouseY < tickY - MARK_THICK - 3 || mouseY > tickY + MARK_THICK) continue;
            int hu = Math.round(checkpoint.fraction() * 200000.0f);
            // The Overheat mark reports the speed at 200000 rising to the speed at 300000; other
            // marks report a single speed.
            String index = checkpoint.fraction() >= 1.0f ? speedFactor(hu) + " rising to "
                    + speedLabel(300000) : speedLabel(hu);
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(checkpoint.name()).withStyle(ChatFormatting.GOLD));
            lines.add(Component.literal(hu + " HU, " + index).withStyle(ChatFormatting.WHITE));
            // needs text is split on newlines into paragraphs, and each paragraph is wrapped on
            // its own.
            for (String paragraph : checkpoint.needs().split("\n")) {
                for (String line : wrap(paragraph)) {
                    lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
                }
            }
            gui.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
            return;
        }

        // Matches the frame growth in drawHeatBar, but tests raw synced heat instead of the
        // blended value.
        int gaugeTop = barY - (heat > 200000 ? OVER_BAR_HEIGHT : 0);
        // The hit area includes the one-pixel frame on every side.
        if (mouseX < barX - 1 || mouseX > barX + HEAT_BAR_WIDTH + 1
                || mouseY < gaugeTop - 1 || mouseY > barY + HEAT_BAR_HEIGHT + 1) return;

        List<Component> lines = new ArrayList<>();
        int limit = 200000;
        lines.add(Component.literal("Heat").withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal(heat + " / " + limit + " HU").withStyle(ChatFormatting.WHITE));
        lines.add(Component.literal("Working at " + speedLabel(heat)).withStyle(ChatFormatting.GRAY));
        int boost = menu.getShardBoost();
        // getShardBoost never returns less than 1, so the line appears only for a real boost.
        if (boost > 1) {
            lines.add(Component.literal("Shard boost x" + boost).withStyle(ChatFormatting.GOLD));
        }
        if (heat > limit) {
            for (String line : wrap("Overheated. Heat above the line drains unless fuel is burning.")) {
                lines.add(Component.literal(line).withStyle(ChatFormatting.RED));
            }
        } else {
            lines.add(Component.literal("Hotter works faster").withStyle(ChatFormatting.DARK_GRAY));
        }
        gui.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }
}
