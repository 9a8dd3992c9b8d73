/*
 * Client screen for the arcane furnace menu. It draws the background, a flame that shrinks as fuel
 * burns, a progress arrow, and, while the input is empty, a faded diamond sword placeholder with a
 * hint tooltip. All progress and count values are read from the ArcaneFurnaceScreenHandler each
 * frame, so the screen keeps no state beyond fixed texture ids. The two output slots are drawn
 * with counts reported by the menu instead of the stack's own count.
 */
package com.melvinia.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ArcaneFurnaceScreen extends AbstractContainerScreen<ArcaneFurnaceScreenHandler> {

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/container/arcane_furnace.png");
    private static final Identifier LIT_PROGRESS_TEXTURE = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/sprites/container/arcane_furnace/lit_progress.png");
    private static final Identifier BURN_PROGRESS_SPRITE = Identifier.withDefaultNamespace("container/furnace/burn_progress");

    /**
     * This shared stack is only passed to the faded renderer and is not placed in any slot.
     */
    private static final ItemStack PLACEHOLDER_ITEM = new ItemStack(Items.DIAMOND_SWORD);

    public ArcaneFurnaceScreen(ArcaneFurnaceScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // Centres the title horizontally within the image width.
        this.titleLabelX = (this.imageWidth - this.font.width(this.title)) / 2;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractBackground(context, mouseX, mouseY, delta);

        // Top-left corner of the centred GUI image; every sprite offset below is relative to it.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // The 256x256 arguments give the texture sheet size, so only the imageWidth by imageHeight
        // region from its top-left corner is drawn.
        context.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED,
            TEXTURE, x, y, 0F, 0F, this.imageWidth, this.imageHeight, 256, 256);

        if (this.menu.isBurning()) {
            // The flame fills from the bottom: with litProgress 6 the draw starts at texture row
            // 14-6-1 = 7 and at screen y+43, covering 7 rows, and the +1 keeps one row visible at
            // 0.
            int litProgress = this.menu.getBurnProgress();
            context.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED,
                LIT_PROGRESS_TEXTURE, x + 56, y + 36 + 14 - litProgress - 1, 0F, 14 - litProgress - 1, 14, litProgress + 1, 14, 14);
        }

        int smeltProgress = this.menu.getSmeltProgress();
        // The arrow is the 24x16 sprite cropped to smeltProgress+1 pixels wide; at 0 no arrow is
        // drawn.
        if (smeltProgress > 0) {
            context.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED,
                BURN_PROGRESS_SPRITE, 24, 16, 0, 0, x + 79, y + 34, smeltProgress + 1, 16);
        }

        if (!this.menu.hasInput()) {
            // Opacity 0.15 gives a wash alpha of round(0.85*255) = 217 laid over the sword.
            FadedItemRenderer.drawFadedItem(context, PLACEHOLDER_ITEM, x + 56, y + 17, 0.15f);
        }
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor context, Slot slot, int mouseX, int mouseY) {
        // Only menu slots with index below 4 get the count override; all other slots go straight
        // to the default draw.
        if (slot.index < 4) {
            if (slot.getContainerSlot() == 2) {
                int realCount = this.menu.getLesserOutputCount();
                ItemStack stack = slot.getItem();
                // The menu's count is written into the live slot stack only for the default draw
                // and then put back, so a stack of 1 with getLesserOutputCount 5 shows 5 and still
                // holds 1 afterwards.
                if (!stack.isEmpty() && realCount > 1) {
                    int originalCount = stack.getCount();
                    stack.setCount(realCount);
                    super.extractSlot(context, slot, mouseX, mouseY);
                    stack.setCount(originalCount);
                    return;
                }
            }

            // Container slot 3 gets the same swap, using the pure output count.
            if (slot.getContainerSlot() == 3) {
                int realCount = this.menu.getPureOutputCount();
                ItemStack stack = slot.getItem();
                if (!stack.isEmpty() && realCount > 1) {
                    int originalCount = stack.getCount();
                    stack.setCount(realCount);
                    super.extractSlot(context, slot, mouseX, mouseY);
                    stack.setCount(originalCount);
                    return;
                }
            }
        }

        // Other slots, empty outputs and counts of 1 or less fall through to the unchanged draw.
        super.extractSlot(context, slot, mouseX, mouseY);
    }


    @Override
    protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        super.extractLabels(context, mouseX, mouseY);

        if (!this.menu.hasInput()) {
            int slotX = 56;
            int slotY = 17;
            // mouseX and mouseY are screen coordinates, so the image origin is subtracted before
            // comparing them with the 16x16 box at (56,17) where the placeholder is drawn.
            int relMouseX = mouseX - (this.width - this.imageWidth) / 2;
            int relMouseY = mouseY - (this.height - this.imageHeight) / 2;

            if (relMouseX >= slotX && relMouseX < slotX + 16 && relMouseY >= slotY && relMouseY < slotY + 16) {
                // The tooltip itself is placed at the original screen coordinates.
                context.setTooltipForNextFrame(this.font, Component.literal("Insert a class item").withStyle(ChatFormatting.GRAY), mouseX, mouseY);
            }
        }
    }
}
