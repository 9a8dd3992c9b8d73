// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.Event;

/** Posted when data is synced to one player (login) or, with a null player, to all (after a reload). */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;
    private final Set<RecipeType<?>> recipeTypes = new LinkedHashSet<>();

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Asks for the recipes of these types to be sent to the client(s). */
    public void sendRecipes(Iterable<? extends RecipeType<?>> types) {
        types.forEach(recipeTypes::add);
    }

    public Set<RecipeType<?>> getRecipeTypesToSync() {
        return recipeTypes;
    }
}
