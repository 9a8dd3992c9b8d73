package com.melvinia.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * One gem click's screen effect: the state queries the screen reads and the render hooks it calls.
 */
public interface GemRun {

    /** Whether the run is animating. */
    boolean isRunning();

    /** Whether the run has reached its closing phase. */
    boolean isClosing(float partialTick);

    /** Whether a closing run clears the whole field. */
    boolean clearsField();

    /** Eased 0..1 progress of the run's band. */
    float slideProgress(float partialTick);

    /** 0..1 strength of the new-row preview. */
    float newRowAlpha(float partialTick);

     /**
     * Hand the run the generated result line once the screen has formatted it. The default ignores it.
     */
    default void setNewLine(Font font, List<AffixMarkRender.Piece> newLine, String roll, int rollColor) {}

    /**
     * Whether the picked row is being rewritten by the run (via {@link #setNewLine}).
     */
    default boolean rewritesPicked() { return false; }

    /** Paint the ripple field. */
    void renderField(GuiGraphicsExtractor g, float partialTick);

    /** Paint the gem-slot halo. */
    void renderHalo(GuiGraphicsExtractor g, float partialTick);

    /** Paint the picked row. */
    void renderPicked(GuiGraphicsExtractor g, Font font, float partialTick);

    /** Paint the overlay over the gem slot. */
    void renderOver(GuiGraphicsExtractor g, Font font, float partialTick);
}
