// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.OptionalInt;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

// The server's player: a connection to its client, a game mode, and the menus it opens. Its own client is sent its
// teleports, game mode and effects as they happen, and its attributes, health, food and experience after a tick that changed them.
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final ContainerSynchronizer synchronizer = ContainerSynchronizer.sending(p -> { if (connection != null) connection.send(p); });
    private int containerCounter;
    private float lastSentHealth = -1.0E8F;
    private int lastSentFood = -99999999;
    private float lastSentSaturation = -1.0F;
    private int lastSentExpLevel = -1;
    private int lastSentExpTotal = -1;
    private float lastSentExpProgress = -1.0F;
    // On each of its menus: a changed slot of its own inventory fires the inventory_changed criteria.
    private final ContainerListener containerListener = (menu, slot, stack) -> {
        if (menu.getSlot(slot).container == getInventory()) CriteriaTriggers.INVENTORY_CHANGED.trigger(this, getInventory());
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.inventoryMenu.addSlotListener(containerListener);
        this.inventoryMenu.setSynchronizer(synchronizer);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    @Override
    public boolean isCreative() {
        return gameMode.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    // The client is told, so its own game mode (creative inventory, abilities) follows.
    public boolean setGameMode(GameType gameType) {
        if (!gameMode.changeGameModeForPlayer(gameType)) return false;
        // The game also sends the new abilities to the client after a mode change; this stub sends
        // only the game-event packet.
        if (connection != null) connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE, gameType.getId()));
        return true;
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        if (connection != null) connection.send(new ClientboundPlayerPositionPacket(getId(), position()));
    }

    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        // Any restricting game mode makes every action restricted here; the game instead lets an
        // adventure-mode player act when the held item may break the block.
        return gameType.isBlockPlacingRestricted() || !level.mayInteract(this, pos);
    }

    @Override
    public void tick() {
        if (!containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
        super.tick();
        if (connection == null) return;
        Collection<AttributeInstance> attributes = getAttributes().getAttributesToSync();
        if (!attributes.isEmpty()) connection.send(new ClientboundUpdateAttributesPacket(getId(), attributes));
        attributes.clear();
        var food = getFoodData();
        if (getHealth() != lastSentHealth || food.getFoodLevel() != lastSentFood || food.getSaturationLevel() != lastSentSaturation) {
            lastSentHealth = getHealth();
            lastSentFood = food.getFoodLevel();
            lastSentSaturation = food.getSaturationLevel();
            connection.send(new ClientboundSetHealthPacket(lastSentHealth, lastSentFood, lastSentSaturation));
        }
        if (experienceLevel != lastSentExpLevel || totalExperience != lastSentExpTotal || experienceProgress != lastSentExpProgress) {
            lastSentExpLevel = experienceLevel;
            lastSentExpTotal = totalExperience;
            lastSentExpProgress = experienceProgress;
            connection.send(new ClientboundSetExperiencePacket(experienceProgress, totalExperience, experienceLevel));
        }
    }

    @Override
    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        // Only the client is told of the added effect here; the game's ServerPlayer also runs the
        // entity's own effect handling through super and fires the effects_changed criteria, and
        // this stub does neither, here or in onEffectUpdated.
        if (connection != null) connection.send(new ClientboundUpdateMobEffectPacket(getId(), effect));
    }

    @Override
    protected void onEffectUpdated(MobEffectInstance effect, boolean doRefreshAttributes, Entity source) {
        if (connection != null) connection.send(new ClientboundUpdateMobEffectPacket(getId(), effect));
    }

    @Override
    protected void onEffectsRemoved(Collection<MobEffectInstance> effects) {
        super.onEffectsRemoved(effects);
        if (connection != null) for (MobEffectInstance effect : effects) connection.send(new ClientboundRemoveMobEffectPacket(getId(), effect.getEffect()));
    }

    @Override
    public void die(DamageSource source) {
        // Only the Player death runs; the game's ServerPlayer also sends the death message and
        // updates statistics and scoreboard criteria.
        super.die(source);
    }

    // Makes the menu (CONTRACT seam 5), tells the client to open it with the provider's extra data
    // and starts sending the menu's changes.
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        if (connection != null) connection.send(ClientboundOpenScreenPacket.of(menu, provider, registryAccess()));
        menu.addSlotListener(containerListener);
        menu.setSynchronizer(synchronizer);
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        if (connection != null) connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // After a respawn: what carries over from the old body (all of it when keepEverything).
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        // The game also keeps inventory and experience when the keepInventory rule is on or the
        // old body was a spectator, and always carries the ender chest over; this stub checks only
        // keepEverything.
        if (keepEverything) {
            getInventory().replaceWith(old.getInventory());
            experienceLevel = old.experienceLevel;
            totalExperience = old.totalExperience;
            experienceProgress = old.experienceProgress;
            setHealth(old.getHealth());
        }
        gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
        for (String tag : old.entityTags()) addTag(tag);
    }
}
