package com.melvinia;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector2f;

/** The client player's hands: the mouse, keys and frames of the stand-in client (GUI units). */
final class Ui {
    private Ui() {}

    static Minecraft mc() { return Minecraft.getInstance(); }

    /** Renders one frame and returns every string it drew. */
    static List<String> frame() {
        mc().gameRenderer.render(mc().getDeltaTracker(), true);
        return List.copyOf(mc().gameRenderer.guiRenderState().text);
    }

    /** What one frame drew, joined (some screens draw titles letter by letter). */
    static String shown() { return String.join("", frame()); }

    /** Where the last frame drew this string (its first appearance). */
    static Vector2f at(String text) {
        var state = mc().gameRenderer.guiRenderState();
        int i = state.text.indexOf(text);
        for (int j = 0; i < 0 && j + text.length() <= state.text.size(); j++) // or drawn letter by letter
            if (String.join("", state.text.subList(j, j + text.length())).equals(text)) i = j;
        if (i < 0) throw new AssertionError("not drawn: " + text + " in " + state.text);
        return state.textAt.get(i);
    }

    /** Draws a frame, then clicks on this string where it was drawn. */
    static void clickText(String text) {
        frame();
        Vector2f p = at(text);
        click(p.x + 2, p.y + 3, 1);
    }

    /** Draws a frame, then clicks the key drawn on the same line as the label (a settings row's switch). */
    static void clickBeside(String label, String key) {
        frame();
        var state = mc().gameRenderer.guiRenderState();
        float y = at(label).y;
        for (int i = 0; i < state.text.size(); i++)
            if (state.text.get(i).equals(key) && Math.abs(state.textAt.get(i).y - y) <= 4) {
                click(state.textAt.get(i).x + 2, state.textAt.get(i).y + 3, 1);
                return;
            }
        throw new AssertionError("no " + key + " beside " + label);
    }

    /** A press and release at GUI (x, y); SDL buttons: 1 primary, 3 secondary. */
    static void click(double x, double y, int button) {
        int s = mc().getWindow().getGuiScale();
        mc().mouseHandler.onMove(0, x * s, y * s);
        mc().mouseHandler.onButton(0, new MouseButtonInfo(button, 0), 1);
        mc().mouseHandler.onButton(0, new MouseButtonInfo(button, 0), 0);
    }

    static void click(AbstractWidget w) { click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 1); }

    /** The open screen's widget showing this label. */
    static AbstractWidget widget(String label) {
        return mc().gui.screen().children().stream().filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(label))
                .map(c -> (AbstractWidget) c).findFirst().orElseThrow(() -> new AssertionError("no widget " + label));
    }

    /** A click on menu slot {@code index} of the open container screen, shift held if asked. */
    static void slot(int index, boolean shift) {
        var screen = (AbstractContainerScreen<?>) mc().gui.screen();
        var slot = screen.getMenu().slots.get(index);
        if (shift) mc().keyboardHandler.keyPress(0, 1, new KeyEvent(225, 0, 0));
        click(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 1);
        if (shift) mc().keyboardHandler.keyPress(0, 0, new KeyEvent(225, 0, 0));
    }

    /** A key press and release (SDL scancodes: 41 Escape, 40 Return, 42 Backspace). */
    static void key(int key) {
        mc().keyboardHandler.keyPress(0, 1, new KeyEvent(key, 0, 0));
        mc().keyboardHandler.keyPress(0, 0, new KeyEvent(key, 0, 0));
    }

    /** Types the text into the open screen, one character at a time. */
    static void type(String text) {
        text.chars().forEach(c -> mc().keyboardHandler.charTyped(0, new net.minecraft.client.input.CharacterEvent(c, 0)));
    }

    /** A right click on the block at pos with an empty hand, as the server's game mode takes it. */
    static InteractionResult use(ServerPlayer player, BlockPos pos) {
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
