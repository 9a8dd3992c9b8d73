// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;

// The player this client controls; its game mode decides creative/spectator.
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, String name) {
        super(level, name);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public boolean isCreative() { return minecraft.gameMode != null && minecraft.gameMode.getPlayerMode().isCreative(); }

    @Override
    public boolean isSpectator() {
        return minecraft.gameMode != null && minecraft.gameMode.getPlayerMode() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    // Tells the server, then closes on this side.
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    public void setExperienceValues(float progress, int total, int level) {
        experienceProgress = progress;
        totalExperience = total;
        experienceLevel = level;
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        // Only a menu screen is cleared here, unlike the game's clientSideCloseContainer, which
        // sets the screen to null whatever is open.
        if (minecraft.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.MenuAccess<?>) minecraft.gui.setScreen(null);
    }
}
