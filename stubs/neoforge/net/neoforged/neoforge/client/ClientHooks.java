// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client;

import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

// Called by the client stand-ins where the game posts NeoForge's client events (CONTRACT seam 3).
public final class ClientHooks {
    private ClientHooks() {}

    /**
     * Only the Post event fires here, whereas NeoForge also posts ClientTickEvent.Pre at the start
     * of each client tick.
     */
    public static void onClientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Only the Post event fires here, whereas NeoForge also posts RenderGuiEvent.Pre before the
     * GUI is drawn.
     */
    public static void onRenderGui(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
    }

    /** After the screen has drawn itself: Render.Foreground, then Render.Post. */
    public static void onScreenRender(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Foreground(screen, graphics, mouseX, mouseY, partial));
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partial));
    }

    /** Listeners add to {@code lines} in place. */
    public static void onItemTooltip(ItemStack stack, Item.TooltipContext context, TooltipFlag flag, List<Component> lines, Player player) {
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player, lines, flag, context));
    }

    public static void onLoggingIn(LocalPlayer player) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    public static void onLoggingOut(LocalPlayer player) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
    }

    // Added by the client stand-in: the level frame's custom geometry, and the end of a frame.
    public static void onSubmitCustomGeometry(LevelRenderState state, SubmitNodeCollector collector) {
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, collector));
    }

    public static void onRenderFramePost(DeltaTracker delta) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
    }
}
