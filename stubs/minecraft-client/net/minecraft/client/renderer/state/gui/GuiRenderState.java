// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

// What a frame of GUI submitted, in order, grouped in strata; GuiRenderer consumes it.
public class GuiRenderState {
    public final List<List<GuiElementRenderState>> strata = new ArrayList<>();
    public final List<PictureInPictureRenderState> pictures = new ArrayList<>();
    // Every string drawn this frame, for whoever wants to read what a screen shows.
    public final List<String> text = new ArrayList<>();
    // Where each of those strings starts on the screen (GUI units, after the pose), in the same order.
    public final List<org.joml.Vector2f> textAt = new ArrayList<>();

    public GuiRenderState() {
        reset();
    }

    public void reset() {
        strata.clear();
        strata.add(new ArrayList<>());
        pictures.clear();
        text.clear();
        textAt.clear();
    }

    public void nextStratum() { strata.add(new ArrayList<>()); }

    public void submitGuiElement(GuiElementRenderState element) { strata.getLast().add(element); }

    public void addBlitToCurrentLayer(BlitRenderState blit) { submitGuiElement(blit); }

    public void submitPicturesInPictureState(PictureInPictureRenderState state) { pictures.add(state); }
}
