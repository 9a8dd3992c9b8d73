/*
 * Client screen for the glyph shelf: it draws a T-shaped wooden panel with a 12×4 grid of cells
 * tinted by ink row, and the player inventory below it, all at fixed offsets from leftPos and
 * topPos. Cells are read from the menu as slot row*12+col, so the first 48 menu slots must be the
 * grid in row-major order. Glyph bitmaps come from ScribesDeskScreen.strokes(). A side button
 * sends OpenDeskPayload to switch to the desk, stashing the cursor position for that screen to
 * restore.
 */
package com.melvinia.screen;

import com.melvinia.block.ModBlocks;
import com.melvinia.client.render.GuiQuads;
import com.melvinia.network.OpenDeskPayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.sigil.InkPalette;
import com.melvinia.sigil.SigilForce;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Glyph shelf: a 4×12 grid, one row per ink tier and one column per force.
 * Each empty cell shows a faint, slowly breathing ghost of its force's glyph
 * until a copy sits in the cell.
 */
public class ScribesShelfScreen extends AbstractContainerScreen<ScribesShelfScreenHandler> {

    /**
     * Used opaque for the letterheads and as the RGB of the ghost glyphs.
     */
    private static final int PALE = 0xFFB59FAE;
    /**
     * Indexed by grid row 0-3, so the palette needs at least four entries.
     */
    private static final int[] INK_COLORS = InkPalette.swatches(); // crude / glow / numen / arcane

    /**
     * The grid covers 216×72 from this origin (12 columns by 4 rows of 18px), and the tooltip hit
     * test uses the same numbers.
     */
    private static final int GRID_X = 8, GRID_Y = 18; // 12x4
    // Two-block split: the top panel holds the shelf grid, the bottom the
    // player inventory.
    private static final int TOP_H = 96;
    /**
     * 170px wide and 31px in from each side of the 232px image, which leaves 4px margins around
     * the 162px of inventory slots.
     */
    private static final int B2_X0 = 31, B2_X1 = 201; // block-2 span (inventory-sized)

    public ScribesShelfScreen(ScribesShelfScreenHandler handler, Inventory playerInv, Component title) {
        // 232×184 is 96 for the shelf block plus 88 for the inventory block.
        super(handler, playerInv, title, 232, 184);
    }

    @Override
    protected void init() {
        super.init();
        // Moves the vanilla title and inventory labels off-screen rather than drawing them.
        this.titleLabelY = -1000;
        this.inventoryLabelY = -1000;
        // Button left of the panel that switches back to the desk screen.
        var deskButton = new InfusionVisuals.BeveledButton(
                this.leftPos - 21, this.topPos + 7, 20, 20, Component.empty(),
                b -> {
                    // Async switch: stash the mouse position and let the desk
                    // screen restore it in init.
                    ScribesDeskScreen.keepMouse = new double[]{
                            this.minecraft.mouseHandler.xpos(), this.minecraft.mouseHandler.ypos(),
                            System.currentTimeMillis()};
                    ClientPlayNetworking.send(new OpenDeskPayload());
                }, InfusionVisuals.BeveledButton.Style.DESK);
        deskButton.setTooltip(Tooltip.create(Component.literal("Scribe's Desk")));
        addRenderableWidget(deskButton);
        // Restores a stashed cursor position, as the desk screen does in its init.
        ScribesDeskScreen.restoreMouse(this.minecraft);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(ctx, mouseX, mouseY, partialTick);
        int x = this.leftPos, y = this.topPos;
        // Two blocks: the shelf block spans the top, the inventory block below.
        int wall = 0xFF2A2018;
        ctx.fill(x, y, x + this.imageWidth, y + TOP_H, wall);
        // The bottom block is narrower (31 to 201) and starts at TOP_H; the light top/left and
        // dark bottom/right edges below give both blocks a raised bevel.
        ctx.fill(x + B2_X0, y + TOP_H, x + B2_X1, y + this.imageHeight, wall);
        int hi = 0xFF54402C, lo = 0xFF140D07;
        ctx.fill(x, y, x + this.imageWidth, y + 1, hi);
        ctx.fill(x, y, x + 1, y + TOP_H, hi);
        ctx.fill(x + B2_X0, y + TOP_H, x + B2_X0 + 1, y + this.imageHeight, hi);
        ctx.fill(x + this.imageWidth - 1, y, x + this.imageWidth, y + TOP_H, lo);
        ctx.fill(x + B2_X1 - 1, y + TOP_H, x + B2_X1, y + this.imageHeight, lo);
        // The top block's lower edge is shaded only where the inventory block does not join it, at
        // 0-31 and 201-232.
        ctx.fill(x, y + TOP_H - 1, x + B2_X0, y + TOP_H, lo);
        ctx.fill(x + B2_X1, y + TOP_H - 1, x + this.imageWidth, y + TOP_H, lo);
        ctx.fill(x + B2_X0, y + this.imageHeight - 1, x + B2_X1, y + this.imageHeight, lo);
        // Dark outer frame around both blocks.
        int notch = 0xFF080502;
        // The frame sits 1px outside both blocks and steps in at TOP_H to follow the T shape.
        ctx.fill(x - 1, y - 1, x + this.imageWidth + 1, y, notch);
        ctx.fill(x - 1, y - 1, x, y + TOP_H + 1, notch);
        ctx.fill(x + this.imageWidth, y - 1, x + this.imageWidth + 1, y + TOP_H + 1, notch);
        ctx.fill(x - 1, y + TOP_H, x + B2_X0, y + TOP_H + 1, notch);
        ctx.fill(x + B2_X1, y + TOP_H, x + this.imageWidth + 1, y + TOP_H + 1, notch);
        ctx.fill(x + B2_X0 - 1, y + TOP_H, x + B2_X0, y + this.imageHeight + 1, notch);
        ctx.fill(x + B2_X1, y + TOP_H, x + B2_X1 + 1, y + this.imageHeight + 1, notch);
        ctx.fill(x + B2_X0 - 1, y + this.imageHeight, x + B2_X1 + 1, y + this.imageHeight + 1, notch);
        // Falls back to tick 0 when there is no level, which freezes the ghost pulse.
        long time = this.minecraft != null && this.minecraft.level != null ? this.minecraft.level.getGameTime() : 0L;
        int[][][] strokes = ScribesDeskScreen.strokes();

        // Force letterheads along the top of every stack.
        for (int col = 0; col < 12; col++) {
            // Half-scale glyphs are 8px wide, so the +5 offset centres each one in its 18px
            // column, and y = GRID_Y - 11 ends the glyph 3px above the grid.
            drawGlyph(ctx, strokes, col, x + GRID_X + 1 + col * 18 + 4, y + GRID_Y - 11, 0.5F, PALE);
        }
        for (int row = 0; row < 4; row++) {
            // The vial at x=2 is 5×10px, the same box the row tooltip checks in
            // extractRenderState.
            miniVial(ctx, x + GRID_X - 6, y + GRID_Y + 4 + row * 18, INK_COLORS[row]);
        }

        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 12; col++) {
                int cx = x + GRID_X + col * 18, cy = y + GRID_Y + row * 18;
                ScribesDeskScreen.slotBg(ctx, cx, cy, 0xFF473525);
                // A faint 0x16-alpha wash of the row's ink; hovering adds a second wash of 0x14
                // white.
                ctx.fill(cx + 1, cy + 1, cx + 17, cy + 17, 0x16000000 | (INK_COLORS[row] & 0x00FFFFFF));
                if (mouseX >= cx && mouseX < cx + 18 && mouseY >= cy && mouseY < cy + 18) {
                    ctx.fill(cx + 1, cy + 1, cx + 17, cy + 17, 0x14FFFFFF);
                }
                boolean empty = this.menu.slots.get(row * 12 + col).getItem().isEmpty();
                if (empty) { // ghost of the cell's force glyph, alpha breathing with time
                    // Alpha is 40 + sin(...)*12 truncated, so 28 to 52. Column and row phase
                    // offsets keep neighbouring cells out of step, and 0.08 per tick gives a
                    // period of about 78 ticks.
                    drawGlyph(ctx, strokes, col, cx + 2, cy + 2, 0.875F,
                            (40 + (int) (Math.sin(time * 0.08 + col * 0.9 + row * 1.7) * 12)) << 24 | (PALE & 0x00FFFFFF));
                }
            }

        // Inventory backgrounds start 4px inside block 2, at y 107, with the hotbar row at 161.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                ScribesDeskScreen.slotBg(ctx, x + B2_X0 + 4 + col * 18, y + 107 + row * 18, 0xFF473525);
        for (int col = 0; col < 9; col++)
            ScribesDeskScreen.slotBg(ctx, x + B2_X0 + 4 + col * 18, y + 161, 0xFF473525);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(ctx, mouseX, mouseY, partialTick);
        // Desk button icon at 75% scale.
        ctx.pose().pushMatrix();
        // A 12px icon (16 × 0.75) at leftPos-17 sits centred in the 20px button that init placed
        // at leftPos-21.
        ctx.pose().translate(this.leftPos - 17, this.topPos + 11);
        ctx.pose().scale(0.75F, 0.75F);
        ctx.item(new ItemStack(ModBlocks.SCRIBES_DESK.asItem()), 0, 0);
        ctx.pose().popMatrix();

        int lx = mouseX - this.leftPos, ly = mouseY - this.topPos;
        for (int row = 0; row < 4; row++) {
            // Same box as the mini vial drawn at GRID_X - 6; the names follow the INK_COLORS row
            // order.
            if (lx >= 2 && lx < 8 && ly >= GRID_Y + 4 + row * 18 && ly < GRID_Y + 14 + row * 18) {
                String[] inks = {"Crude Ink", "Glow Ink", "Numen", "Arcane"};
                ctx.setTooltipForNextFrame(this.font, Component.literal(inks[row] + " row"), mouseX, mouseY);
            }
        }
        if (lx >= GRID_X && lx < GRID_X + 216 && ly >= GRID_Y && ly < GRID_Y + 72) {
            // Example: lx=45 and ly=40 give row (40-18)/18 = 1 and column (45-8)/18 = 2, so slot
            // 14, which is force 2 in the Glow tier.
            int slot = (ly - GRID_Y) / 18 * 12 + (lx - GRID_X) / 18;
            if (this.menu.slots.get(slot).getItem().isEmpty()) {
                int force = slot % 12;
                int tier = slot / 12;
                String name = SigilForce.values()[force].id();
                String[] inks = {"Crude", "Glow", "Numen", "Arcane"};
                // The first line capitalises the first letter of the force id, and the second
                // names the row's ink.
                ctx.setComponentTooltipForNextFrame(this.font, List.of(
                        Component.literal(Character.toUpperCase(name.charAt(0)) + name.substring(1)),
                        Component.literal(inks[tier] + " Ink glyphs").withStyle(ChatFormatting.GRAY)),
                        mouseX, mouseY);
            }
        }
    }

    /**
     * A 5×10 vial made of a 3px cork row, a 2px neck and a 5×7 outlined body whose four inner
     * bottom rows are filled with the opaque ink colour.
     */
    private void miniVial(GuiGraphicsExtractor ctx, int x, int y, int ink) {
        ctx.fill(x + 1, y, x + 4, y + 1, 0xFF8B6C42);
        ctx.fill(x + 1, y + 1, x + 4, y + 3, 0xFF96A2B0);
        ctx.outline(x, y + 3, 5, 7, 0xFF96A2B0);
        ctx.fill(x + 1, y + 5, x + 4, y + 9, 0xFF000000 | (ink & 0x00FFFFFF));
    }

    /**
     * Draws strokes[force] as a 16×16 bitmap in which each nonzero cell becomes a 1px quad in
     * local space, so scale sets the size on screen (0.5 gives 8px, 0.875 gives 14px). The quads
     * are batched and submitted inside the push/pop pair.
     */
    private void drawGlyph(GuiGraphicsExtractor ctx, int[][][] strokes, int force, int x, int y, float scale, int color) {
        ctx.pose().pushMatrix();
        ctx.pose().translate(x, y);
        ctx.pose().scale(scale, scale);
        GuiQuads q = GuiQuads.colored(ctx);
        for (int py = 0; py < 16; py++)
            for (int px = 0; px < 16; px++)
                if (strokes[force][py][px] != 0) q.rect(px, py, px + 1, py + 1, color);
        q.submit();
        ctx.pose().popMatrix();
    }

}
