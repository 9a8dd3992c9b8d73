/*
 * Backs the rift altar screen: one essence slot, the player's 36 inventory slots, and 29 integer
 * data slots that carry rift status, level costs, start eligibility and per-player stats to the
 * client. The server builds the menu with the altar's container and data, and the client rebuilds
 * it from the `Data` open packet, seeding the fields it has. A wrapping `ContainerData` computes
 * most values on the server from the selected level, the essence slot and the viewing player, and
 * the client falls back to the last synced numbers. Button ids from the screen change the selected
 * level, start, cancel or continue a rift, claim fragment rewards or toggle lightning.
 */
package com.melvinia.screen;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.block.entity.RiftAltarBlockEntity;
import com.melvinia.data.PlayerRiftData;
import com.melvinia.item.ModItems;
import com.melvinia.rift.RiftLevelData;
import com.melvinia.util.PropertyWords;

import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Menu slot 0 is the essence slot, slots 1-27 are the main inventory and slots 28-36 are the
 * hotbar, in the order the constructor adds them.
 */
public class RiftAltarScreenHandler extends AbstractContainerMenu {

    public static final int ESSENCE_SLOT = 0;

    // GUI constants
    public static final int BG_WIDTH = 176;
    public static final int BG_HEIGHT = 192;
    public static final int ESSENCE_SLOT_X = 122;
    public static final int ESSENCE_SLOT_Y = 23;
    public static final int INVENTORY_X = 7;
    public static final int INVENTORY_Y = 110;
    public static final int HOTBAR_Y = 168;

    /**
     * Holds a single stack; on the client it is a fresh one-slot container that menu syncing
     * fills.
     */
    private final Container inventory;
    private final ContainerData propertyDelegate;
    private final RiftAltarBlockEntity blockEntity;
    /**
     * The level the viewer is aiming at. It is kept outside the data array so button clicks can
     * change it, and it reaches the client through data index 10.
     */
    private int selectedLevel;
    /**
     * Stored so per-player stats can be looked up through the server's player list, not through
     * whichever player happens to be ticking.
     */
    private final UUID playerId;

    /**
     * Payload of the open-screen packet, carrying enough state for the client to draw the first
     * frame before data slots sync.
     */
    public record Data(BlockPos pos,
                       int riftActive, int currentLevel, int currentWave, int totalWaves,
                       int timerTicks, int mobsAlive, int bossAlive,
                       int selectedLevel, int maxUnlocked, int highestCleared, int riftSuspended) {
        /**
         * Encode and decode must read and write the fields in the same order: the position first,
         * then eleven ints. Reordering one side alone would shift every later field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> PACKET_CODEC = new StreamCodec<>() {
            @Override
            public Data decode(RegistryFriendlyByteBuf buf) {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                int riftActive = buf.readInt();
                int currentLevel = buf.readInt();
                int currentWave = buf.readInt();
                int totalWaves = buf.readInt();
                int timerTicks = buf.readInt();
                int mobsAlive = buf.readInt();
                int bossAlive = buf.readInt();
                int selectedLevel = buf.readInt();
                int maxUnlocked = buf.readInt();
                int highestCleared = buf.readInt();
                int riftSuspended = buf.readInt();
                return new Data(pos, riftActive, currentLevel, currentWave, totalWaves, timerTicks, mobsAlive, bossAlive, selectedLevel, maxUnlocked, highestCleared, riftSuspended);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, Data data) {
                BlockPos.STREAM_CODEC.encode(buf, data.pos());
                buf.writeInt(data.riftActive());
                buf.writeInt(data.currentLevel());
                buf.writeInt(data.currentWave());
                buf.writeInt(data.totalWaves());
                buf.writeInt(data.timerTicks());
                buf.writeInt(data.mobsAlive());
                buf.writeInt(data.bossAlive());
                buf.writeInt(data.selectedLevel());
                buf.writeInt(data.maxUnlocked());
                buf.writeInt(data.highestCleared());
                buf.writeInt(data.riftSuspended());
            }
        };
    }

    // Client constructor
    public RiftAltarScreenHandler(int syncId, Inventory playerInventory, Data data) {
        // A one-slot placeholder container stands in for the altar inventory, and the seeded
        // delegate supplies the numbers until the server's data updates arrive.
        this(syncId, playerInventory, new SimpleContainer(1), createClientPropertyDelegate(data), data.pos());
    }

    /**
     * Copies each packet field to the data index the getters read, so the getters return real
     * values right after opening.
     */
    private static ContainerData createClientPropertyDelegate(Data data) {
        // 29 slots, seeded from the open packet; the rest stay 0 until synced
        SimpleContainerData delegate = new SimpleContainerData(29);
        delegate.set(0, data.riftActive());
        delegate.set(1, data.currentLevel());
        delegate.set(2, data.currentWave());
        delegate.set(3, data.totalWaves());
        delegate.set(4, data.timerTicks());
        delegate.set(5, data.mobsAlive());
        delegate.set(6, data.bossAlive());
        // 7-9: cost fields (computed, not stored)
        delegate.set(10, data.selectedLevel());
        // 11: canStart (computed)
        delegate.set(12, data.maxUnlocked());
        // 13: errorCode (computed, not stored)
        delegate.set(14, data.highestCleared());
        // 26: riftSuspended
        delegate.set(26, data.riftSuspended());
        return delegate;
    }

    // Common constructor
    public RiftAltarScreenHandler(int syncId, Inventory playerInventory,
                                  Container inventory, ContainerData propertyDelegate, BlockPos pos) {
        // The block entity may be missing, for example on a client that has no altar at `pos`.
        // Every later use checks for null.
        super(ModScreenHandlers.RIFT_ALTAR, syncId);
        this.inventory = inventory;
        this.playerId = playerInventory.player.getUUID();
        if (playerInventory.player.level().getBlockEntity(pos) instanceof RiftAltarBlockEntity be) {
            this.blockEntity = be;
        } else {
            this.blockEntity = null;
        }

        // Read selectedLevel from the delegate, clamped to the unlocked range
        int rawSelected = propertyDelegate.get(10);
        int maxUnlocked = propertyDelegate.get(12);
        // Example: raw 0 with maxUnlocked 5 gives 1, raw 9 with maxUnlocked 5 gives 5, and with
        // maxUnlocked 0 only the lower bound of 1 applies.
        this.selectedLevel = maxUnlocked > 0
                ? Math.max(1, Math.min(rawSelected, maxUnlocked))
                : Math.max(1, rawSelected);

        // On the server, addDataSlots polls this wrapper and sends changed values. On the client,
        // incoming values go through set() into the inner delegate, and get() then reads them back
        // because resolvePlayer finds no server level.
        this.propertyDelegate = new ContainerData() {
            @Nullable
            private ServerPlayer resolvePlayer() {
                // Returns a player only on the server side, and only while that player is still
                // online.
                if (blockEntity != null && blockEntity.getLevel() instanceof ServerLevel serverLevel) {
                    return serverLevel.getServer().getPlayerList().getPlayer(playerId);
                }
                return null;
            }

            // The stat index doubles as the fallback slot, so the client shows whatever the server
            // last computed for that index.
            private int playerStat(int index, ToIntFunction<ServerPlayer> computed) {
                ServerPlayer player = resolvePlayer();
                return player != null ? computed.applyAsInt(player) : propertyDelegate.get(index);
            }

            @Override
            public int get(int index) {
                return switch (index) {
                    // Indices 7-9 are derived from selectedLevel on both sides, so the costs
                    // follow the synced level without being synced themselves.
                    case 7 -> RiftLevelData.getXpCost(selectedLevel);
                    case 8 -> RiftLevelData.getEssenceCount(selectedLevel);
                    case 9 -> RiftLevelData.getEssenceTypeIndex(selectedLevel);
                    case 10 -> selectedLevel;
                    // Returns 1 only when an altar exists, no rift is running, and the essence
                    // slot holds the item type the level needs in at least the needed count.
                    // Example: needing 4 and holding 3 of the right type gives 0.
                    case 11 -> {
                        if (blockEntity == null || blockEntity.isRiftActive()) yield 0;
                        int requiredCount = RiftLevelData.getEssenceCount(selectedLevel);
                        int essenceTypeIdx = RiftLevelData.getEssenceTypeIndex(selectedLevel);
                        ItemStack stack = inventory.getItem(ESSENCE_SLOT);
                        Item requiredItem = RiftAltarBlockEntity.getEssenceItemForDisplay(essenceTypeIdx);
                        if (stack.isEmpty() || !stack.is(requiredItem) || stack.getCount() < requiredCount) {
                            yield 0;
                        }
                        yield 1;
                    }
                    case 12 -> {
                        ServerPlayer player = resolvePlayer();
                        // The live unlock level is preferred on the server; the client uses the
                        // value synced into index 12.
                        yield player != null ? PlayerRiftData.getMaxUnlockedLevel(player) : propertyDelegate.get(index);
                    }
                    // The error code is computed per viewer on the server (the client's block
                    // entity never holds it); the client reads the synced value.
                    case 13 -> playerStat(13, player -> blockEntity.errorCodeFor(playerId));
                    case 14 -> playerStat(14, PlayerRiftData::getHighestCleared);
                    // Indices 15-18 and 25 are judged against judgedLevel(), so during a rift they
                    // describe the running level instead of the selected one.
                    case 15 -> playerStat(15, player -> PlayerRiftData.hasAttempted(player, judgedLevel()) ? 1 : 0);
                    case 16 -> playerStat(16, player -> PlayerRiftData.hasCleared(player, judgedLevel()) ? 1 : 0);
                    case 17 -> playerStat(17, player -> PlayerRiftData.getLevelCompletionCount(player, judgedLevel()));
                    case 18 -> playerStat(18, player -> PlayerRiftData.getFastestTime(player, judgedLevel()));
                    case 19 -> playerStat(19, PlayerRiftData::getTotalCompleted);
                    case 20 -> playerStat(20, PlayerRiftData::getTotalFailed);
                    case 21 -> playerStat(21, PlayerRiftData::getTotalCancelled);
                    case 22 -> playerStat(22, PlayerRiftData::getTotalBossKills);
                    // The kill total is split into a low word here and a high word at index 28, so
                    // a large count survives syncing; getStatMobsKilled joins them back.
                    case 23 -> playerStat(23, player -> PropertyWords.low(PlayerRiftData.getTotalMobsKilled(player)));
                    case 24 -> playerStat(24, PlayerRiftData::getTotalDeaths);
                    case 25 -> playerStat(25, player -> ((PlayerDataAccessor) player).melvinia$hasClaimedRiftFragments(judgedLevel()) ? 1 : 0);
                    case 28 -> playerStat(28, player -> PropertyWords.high(PlayerRiftData.getTotalMobsKilled(player)));
                    // Indices 0-6, 26, 27 and any unlisted index pass straight through to the
                    // underlying delegate.
                    default -> propertyDelegate.get(index);
                };
            }

            @Override
            public void set(int index, int value) {
                if (index == 10) {
                    // Lets the synced selected level land in the field that the cost and
                    // eligibility cases read.
                    selectedLevel = value;
                } else {
                    propertyDelegate.set(index, value);
                }
            }

            @Override
            public int getCount() {
                // The size comes from the inner delegate: 29 on the client. If the server's
                // delegate differs, the sent range differs too.
                return propertyDelegate.getCount();
            }
        };

        // Fails early if the container has fewer than the one slot this menu reads.
        checkContainerSize(inventory, 1);
        inventory.startOpen(playerInventory.player);
        this.addDataSlots(this.propertyDelegate);

        // Essence slot
        this.addSlot(new Slot(inventory, ESSENCE_SLOT, ESSENCE_SLOT_X, ESSENCE_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Essence can be swapped only while no rift runs, so the cost paid at start cannot
                // be changed mid-rift.
                return isValidEssence(stack) && !isRiftActive();
            }

            @Override
            public boolean mayPickup(Player player) {
                return true;
            }

            @Override
            public void setByPlayer(ItemStack stack) {
                super.setByPlayer(stack);
                // Each change path notifies the altar so its own state tracks the slot contents.
                if (blockEntity != null) blockEntity.onInventoryChanged();
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                super.onTake(player, stack);
                if (blockEntity != null) blockEntity.onInventoryChanged();
            }

            @Override
            public void setChanged() {
                super.setChanged();
                if (blockEntity != null) blockEntity.onInventoryChanged();
            }
        });

        // Player inventory (3 rows x 9)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Offset by 9 because player inventory indices 0-8 are the hotbar, which is added
                // after these rows.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9,
                        INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
            }
        }

        // Hotbar
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInventory, col,
                    INVENTORY_X + col * 18, HOTBAR_Y));
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Buttons act only on the server, with a real altar; client clicks do nothing here.
        if (blockEntity == null) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;

        if (id == 0) {
            // Start rift
            return blockEntity.startRift(serverPlayer, selectedLevel);
        } else if (id == 1) {
            // Cancel rift
            if (!serverPlayer.getUUID().equals(blockEntity.getOwnerPlayerId())) return false;
            blockEntity.cancelRift();
            return true;
        } else if (id == 3) {
            // Continue next level (owner only)
            if (!serverPlayer.getUUID().equals(blockEntity.getOwnerPlayerId())) return false;
            blockEntity.continueRift();
            return true;
        } else if (id == 200) {
            // Decrement target level
            if (selectedLevel > 1) selectedLevel--;
            return true;
        } else if (id == 201) {
            // Increment target level
            int maxUnlocked = propertyDelegate.get(12);
            // Capped at the unlocked level read through index 12, which on the server is the live
            // value.
            if (selectedLevel < maxUnlocked) selectedLevel++;
            return true;
        } else if (id >= 301 && id < 479) {
            // Set the target level directly (from the level browser)
            selectedLevel = Math.min(id - 300, propertyDelegate.get(12));
            return true;
        } else if (id == 2) {
            // Claim the Rift Fragment reward for the level being viewed - the
            // in-progress level during a rift, otherwise the selected level
            int judged = judgedLevel();
            PlayerDataAccessor access = (PlayerDataAccessor) serverPlayer;
            // Gate on the displayed completion flag
            boolean displayCleared = hasLevelCleared();
            // The claimed flag is set before the reward is given, and an already claimed level
            // does nothing. The click still returns true either way.
            if (displayCleared && !access.melvinia$hasClaimedRiftFragments(judged)) {
                access.melvinia$setClaimedRiftFragments(judged);
                RiftAltarBlockEntity.giveFragmentReward(serverPlayer, judged);
                serverPlayer.level().playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.2f);
            }
            return true;
        } else if (id == 4) {
            // Toggle cosmetic lightning
            blockEntity.toggleCosmeticLightning();
            return true;
        }
        return false;
    }

    // Whether cosmetic lightning is enabled (data slot 27).
    public boolean isLightningEnabled() {
        // Index 27 is not computed here and passes through from the underlying delegate.
        return this.propertyDelegate.get(27) != 0;
    }

    public boolean isRiftActive() {
        return this.propertyDelegate.get(0) != 0;
    }

    public int getCurrentLevel() {
        return this.propertyDelegate.get(1);
    }

    // The level the reward/last-cleared views judge by: the in-progress level
    // during a rift, else the selected level.
    private int judgedLevel() {
        // Uses the synced active flag and current level, so server and client pick the same level.
        return isRiftActive() ? getCurrentLevel() : selectedLevel;
    }

    public boolean isRiftSuspended() {
        return this.propertyDelegate.get(26) != 0;
    }

    // Owner = the player whose rift this altar hosts (continue/cancel privileges).
    public boolean isViewerOwner() {
        // Works on either side when the altar is present; with no block entity, no one is treated
        // as owner.
        return blockEntity != null && playerId.equals(blockEntity.getOwnerPlayerId());
    }

    public int getXpCost() {
        return this.propertyDelegate.get(7);
    }

    public int getEssenceCost() {
        return this.propertyDelegate.get(8);
    }

    public int getEssenceType() {
        return this.propertyDelegate.get(9);
    }

    public int getSelectedLevel() {
        // Read through the delegate rather than the field, which returns the same value because
        // index 10 maps to selectedLevel.
        return this.propertyDelegate.get(10);
    }

    public boolean canStart() {
        // The client reads the value it computes locally from its own copy of the essence slot.
        return this.propertyDelegate.get(11) != 0;
    }

    public int getMaxUnlockedLevel() {
        return this.propertyDelegate.get(12);
    }

    public int getErrorCode() {
        return this.propertyDelegate.get(13);
    }

    public int getHighestCleared() {
        return this.propertyDelegate.get(14);
    }

    public boolean hasAttemptedLevel() {
        return this.propertyDelegate.get(15) != 0;
    }

    public boolean hasLevelCleared() {
        return this.propertyDelegate.get(16) != 0;
    }

    public boolean hasClaimedFragments() {
        return this.propertyDelegate.get(25) != 0;
    }

    public int getLevelCompletionCount() {
        return this.propertyDelegate.get(17);
    }

    public int getLevelFastestTime() {
        return this.propertyDelegate.get(18);
    }

    public String getFormattedFastestTime() {
        int ticks = getLevelFastestTime();
        // A negative stored time is shown as a placeholder, for example when no run has been
        // recorded.
        if (ticks < 0) return "--:--";
        // Ticks run at 20 per second. Example: 2530 ticks is 126 seconds, shown as "2m 06s"; 300
        // ticks shows as "15s".
        int totalSeconds = ticks / 20;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        if (minutes > 0) {
            return String.format("%dm %02ds", minutes, seconds);
        }
        return String.format("%ds", seconds);
    }

    public int getStatCompleted() {
        return this.propertyDelegate.get(19);
    }

    public int getStatFailed() {
        return this.propertyDelegate.get(20);
    }

    public int getStatCancelled() {
        return this.propertyDelegate.get(21);
    }

    public int getStatBossKills() {
        return this.propertyDelegate.get(22);
    }

    public int getStatMobsKilled() {
        // Joined from two words: low in slot 23, high in slot 28.
        return PropertyWords.join(this.propertyDelegate, 23, 28);
    }

    public int getStatDeaths() {
        return this.propertyDelegate.get(24);
    }

    private static boolean isValidEssence(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Item item = stack.getItem();
        // Any of the three essence tiers is allowed here; whether the tier matches the level is
        // checked separately when computing canStart.
        return item == ModItems.PURE_ESSENCE
                || item == ModItems.GREATER_PURE_ESSENCE
                || item == ModItems.PERFECT_PURE_ESSENCE;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Returns a copy of the moved stack, or EMPTY so the caller's shift-click loop stops.
        ItemStack newStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);

        if (slot.hasItem()) {
            ItemStack originalStack = slot.getItem();
            newStack = originalStack.copy();

            if (slotIndex == ESSENCE_SLOT) {
                // Moves essence out to slots 1-36, filling from the hotbar end first.
                if (!this.moveItemStackTo(originalStack, 1, 37, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (this.slots.get(ESSENCE_SLOT).mayPlace(originalStack)) {
                if (!this.moveItemStackTo(originalStack, ESSENCE_SLOT, ESSENCE_SLOT + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else {
                return ItemStack.EMPTY;
            }

            // Empties the source slot when everything moved, otherwise marks it changed so the
            // remainder is saved and synced.
            if (originalStack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }

        return newStack;
    }

    @Override
    public boolean stillValid(Player player) {
        // Defers to the container, so the menu stays open only as long as the altar's inventory
        // allows.
        return this.inventory.stillValid(player);
    }
}
