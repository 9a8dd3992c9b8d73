// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;

// The client's side of actions: menu clicks happen locally at once and go to the server as packets.
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public GameType getPlayerMode() { return localPlayerMode; }

    // The game mode the server set for this client's player.
    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
        if (minecraft.player != null) mode.updatePlayerAbilities(minecraft.player.getAbilities());
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId) return;
        int stateId = menu.getStateId();
        menu.clicked(slot, button, input, player);
        connection.send(new ServerboundContainerClickPacket(containerId, stateId, slot, button, input));
    }

    // A right click in the air: the server is told, and the item is used on the client's side at once.
    public InteractionResult useItem(Player player, InteractionHand hand) {
        connection.send(new ServerboundUseItemPacket(hand));
        ItemStack stack = player.getItemInHand(hand);
        if (localPlayerMode == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        return stack.use(player.level(), player, hand);
    }

    // The server is told (its player then releases the item too), and the item is released on the client's side.
    public void releaseUsingItem(Player player) {
        connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM));
        player.releaseUsingItem();
    }
}
