// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

// A one-line text field: typed characters go in at the cursor; keys use SDL scancodes.
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true, editable = true, textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public void insertText(String text) {
        if (!editable) return;
        int room = maxLength - value.length();
        if (room <= 0) return;
        String add = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public int getCursorPosition() { return cursor; }
    public void setCursorPosition(int pos) { cursor = Math.clamp(pos, 0, value.length()); }
    /**
     * select is ignored and no selection exists in this stub, whereas the game's version extends
     * the highlight when it is true.
     */
    public void moveCursorToEnd(boolean select) { cursor = value.length(); }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setTextColor(int color) { textColor = color; }
    public void setTextShadow(boolean shadow) { textShadow = shadow; }
    /**
     * The hint is thrown away here, whereas the game's EditBox shows it while the field is empty
     * and unfocused.
     */
    public void setHint(Component hint) { }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !visible) return false;
        switch (event.key()) {
            case 42 -> { // Backspace
                if (editable && cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case 76 -> { // Delete
                if (editable && cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
            }
            case 80 -> cursor = Math.max(0, cursor - 1);
            case 79 -> cursor = Math.min(value.length(), cursor + 1);
            case 74 -> cursor = 0;
            case 77 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Only control characters and DEL are refused here, whereas the game's check also refuses
        // the section sign.
        if (!isFocused() || !visible || !editable || event.codepoint() < 32 || event.codepoint() == 127) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
        int rel = (int) event.x() - getX() - (bordered ? 4 : 0);
        cursor = font.plainSubstrByWidth(value, Math.max(0, rel)).length();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, 0xFFA0A0A0);
        graphics.text(font, value, getX() + (bordered ? 4 : 0), getY() + (height - 8) / 2, textColor, textShadow);
    }
}
