// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

// Collects a frame of GUI: shapes draw nothing, text is noted in the state, the pose stack and scissors work.
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final GuiRenderState state;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private List<FormattedCharSequence> tooltip;
    private int tooltipX, tooltipY;

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState state, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.state = state;
    }

    public Matrix3x2fStack pose() { return pose; }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public void nextStratum() { state.nextStratum(); }

    // Scissor rectangles are kept in screen space and nest by intersection.
    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle r = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformAxisAligned(pose);
        ScreenRectangle top = scissors.peek();
        if (top != null) {
            r = top.intersection(r);
            if (r == null) r = new ScreenRectangle(0, 0, 0, 0);
        }
        scissors.push(r);
    }

    public void disableScissor() { scissors.pop(); }

    public ScreenRectangle peekScissorStack() { return scissors.peek(); }

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {}

    public void outline(int x, int y, int width, int height, int color) {}

    /**
     * Colour and shadow are dropped, and only the string and its transformed start point are kept,
     * whereas the game's version lays out and draws the glyphs.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        state.text.add(text);
        state.textAt.add(pose.transformPosition(x, y, new Vector2f()));
    }

    public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, codepoint) -> { sb.appendCodePoint(codepoint); return true; });
        text(font, sb.toString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight, int color) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {}

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {}

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {}

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight, int u, int v, int x,
            int y, int width, int height) {}

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {}

    /**
     * Items, decorations and entities record nothing here, whereas the game queues the item model
     * or entity for drawing.
     */
    public void item(ItemStack stack, int x, int y) {}

    public void item(ItemStack stack, int x, int y, int seed) {}

    public void fakeItem(ItemStack stack, int x, int y) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf overrideCameraAngle, int x0, int y0, int x1, int y1) {}

    public void submitGuiElementRenderState(GuiElementRenderState element) { state.submitGuiElement(element); }

    public void submitPictureInPictureRenderState(PictureInPictureRenderState picture) {
        state.submitPicturesInPictureState(picture);
    }

    public void setTooltipForNextFrame(Font font, Component line, int x, int y) {
        setComponentTooltipForNextFrame(font, List.of(line), x, y);
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        setComponentTooltipForNextFrame(font, Screen.getTooltipFromItem(minecraft, stack), x, y);
    }

    /**
     * The image component is ignored here, whereas the game adds it to the tooltip below the text
     * lines.
     */
    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        setComponentTooltipForNextFrame(font, lines, x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        tooltip = lines.stream().map(Component::getVisualOrderText).toList();
        tooltipX = x;
        tooltipY = y;
    }

    // The tooltip's lines, each a ClientTextTooltip, one under another beside the pointer (left of it when the
    // widest line would leave the screen).
    public void extractDeferredElements() {
        // The stored tooltip is never cleared after extraction, so it comes back every later frame
        // until it is replaced, whereas the game drops it once drawn.
        if (tooltip == null) return;
        Font font = minecraft.font;
        List<ClientTextTooltip> lines = tooltip.stream().map(ClientTextTooltip::new).toList();
        int width = lines.stream().mapToInt(l -> l.getWidth(font)).max().orElse(0);
        int x = tooltipX + 12 + width > guiWidth() ? tooltipX - 16 - width : tooltipX + 12;
        int y = tooltipY - 12;
        for (ClientTextTooltip line : lines) {
            line.extractText(this, font, x, y);
            y += line.getHeight(font);
        }
    }
}
