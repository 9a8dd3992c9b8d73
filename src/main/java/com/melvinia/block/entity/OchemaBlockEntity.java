package com.melvinia.block.entity;

import com.melvinia.block.OchemaBlock;
import com.melvinia.component.ModComponents;
import com.melvinia.screen.OchemaScreenHandler;
import com.melvinia.transport.BullaManager;
import com.melvinia.transport.NumenBarServer;
import com.melvinia.transport.NumenLedger;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.util.Beat;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds Numen and nine item slots. On each of its beats it can send one stored item as a bubble
 * along its first ITEM edge, and pull one item along its first PULL edge. Each bubble costs
 * COST_PER_BULLA.
 */
public class OchemaBlockEntity extends ReservoirBlockEntity implements WorldlyContainer {
    public static final int SLOTS = 9;

    /** The most Numen the tank holds. */
    public static final double NUMEN_CAPACITY = 10000.0;

    /** Steps of the tank gauge. */
    public static final int GAUGE_TEXELS = 7;

    /** Layers of the basin model. */
    public static final int BASIN_LAYERS = 3;

    /** The packed gauge/basin value last sent to clients. Starting at a value
     *  this block can never report forces the first tick to sync. */
    private int syncedLevel = -1;

    /** Numen spent per bubble sent or pulled. */
    public static final double COST_PER_BULLA = 100.0;

    /**
     * The gauge level the client should render: from {@code 0} to
     * {@link #GAUGE_TEXELS}, at least {@code 1} whenever anything is stored,
     * reaching the top only when the tank is full.
     */
    public int gaugeLevel() {
        return steps(GAUGE_TEXELS);
    }

    /** The basin's current fill in layers — the same ceiling division as
     *  {@link #gaugeLevel()}, over the layers instead. */
    public int basinLayers() {
        return steps(BASIN_LAYERS);
    }

    /**
     * Ceiling division, so any positive amount shows at least one step. For example, with max 7, 1
     * Numen gives ceil(0.0007) = 1 and 5000 gives ceil(3.5) = 4. The min keeps an overfilled tank
     * at max.
     */
    private int steps(int max) {
        if (stored <= 0) return 0;
        return Math.min(max, (int) Math.ceil(stored / NUMEN_CAPACITY * max));
    }

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    /** How far around the pull target item entities are picked up. */
    private static final double GROUND_REACH = 1.0;

    public OchemaBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.OCHEMA, pos, state);
    }

    /** Bit s set while a bubble carrying this Ochema's slot s is in flight. */
    private int promisedSlots() {
        // Always 0 on the client; the real mask only exists on the server and reaches the screen
        // through the menu's data sync.
        if (!(level instanceof ServerLevel serverLevel)) return 0;
        int mask = 0;
        for (BullaManager.Bulla promised : BullaManager.touching(serverLevel, worldPosition)) {
            // Only bubbles from this position count. The range check keeps the shift inside the 9
            // low bits.
            if (worldPosition.equals(promised.source)
                    && promised.sourceSlot >= 0 && promised.sourceSlot < SLOTS)
                mask |= 1 << promised.sourceSlot;
        }
        return mask;
    }

    public MenuProvider screenFactory() {
        /* Two values synced to the client: index 0 the stored Numen, index 1
           the mask of slots whose items are in flight. */
        ContainerData data = new ContainerData() {
            @Override
            public int get(int index) {
                // Any index other than 1 reads the stored Numen, truncated to a whole number.
                return index == 1 ? promisedSlots() : (int) stored;
            }

            // Writes are ignored because both values are worked out on each read.
            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                // Must match the indices handled by get: 0 and 1.
                return 2;
            }
        };
        return new SimpleMenuProvider(
                (id, inv, player) -> new OchemaScreenHandler(id, inv, this, data),
                Component.translatable("block.melvinia.ochema")
        );
    }

    /**
     * Sending and pulling each check their own beat, so both can happen in the same tick.
     */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, OchemaBlockEntity entity) {
        NumenBarServer.report(level, pos);
        sendBulla(level, pos, entity);
        pullItems(level, pos, entity);
        // After the transfer ticks, so the gauge shows this tick's result.
        entity.syncGauge(level, pos, state);
    }

    /** Sends a block update to clients whenever the gauge or basin step
     *  changes; nothing is sent while both stay the same. */
    private void syncGauge(ServerLevel level, BlockPos pos, BlockState state) {
        // Basin layers range 0..3, so a factor of 4 keeps the packing unique.
        int step = gaugeLevel() * 4 + basinLayers();
        // Only changes cause an update packet, so a steady tank costs no traffic.
        if (step == syncedLevel) return;
        syncedLevel = step;
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
    }

    private static void sendBulla(ServerLevel level, BlockPos pos, OchemaBlockEntity entity) {
        // The cheap checks come first. Nothing is spent unless Numen covers one bubble and at
        // least one slot holds an item.
        if (!Beat.OCHEMA.due(level, pos)) return;
        if (entity.stored < COST_PER_BULLA) return;
        if (entity.firstFilledSlot() < 0) return;

        NumenLedger ledger = NumenLedger.of(level);
        NumenLedger.Edge output = null;
        // Only the first ITEM edge with a block target is used; any later ones are ignored.
        for (NumenLedger.Edge edge : ledger.edgesFrom(pos)) {
            if (edge.kind == NumenLedger.Kind.ITEM && edge.blockTarget != null) {
                output = edge;
                break;
            }
        }
        if (output == null) return;

        BlockPos target = output.blockTarget;
        // -1 when no stored stack can land at the target.
        int slot = BullaManager.firstThatCanLand(level, target, entity.items);
        if (slot < 0) return;
        // Slots whose item is already in flight from this Ochema are passed over.
        while (slot >= 0 && BullaManager.inTravel(level, pos, slot)) {
            slot = BullaManager.firstThatCanLand(level, target, entity.items, slot + 1);
        }
        if (slot < 0) return;

        // The cost is paid only once a slot is found, so an attempt that fails costs nothing.
        entity.stored -= COST_PER_BULLA;
        entity.setChanged();

        // The edge's last known end point is aimed at when present, otherwise the target block's
        // centre.
        Vec3 targetCenter = output.lastKnownEnd != null ? output.lastKnownEnd : Vec3.atCenterOf(target);
        BullaManager.of(level).promise(level, OchemaBlock.mouthOf(pos), targetCenter, pos, slot, null,
                target, entity.items.get(slot));

        // The bound player gets the advancement only while online; unbound, the nearest player
        // within 16 blocks gets it, if any.
        ServerPlayer player = entity.binder != null
                ? level.getServer().getPlayerList().getPlayer(entity.binder)
                : level.getNearestPlayer((double) pos.getX() + 0.5, (double) pos.getY() + 0.5,
                        (double) pos.getZ() + 0.5, 16.0, false) instanceof ServerPlayer p ? p : null;
        if (player != null) AdvancementHelper.grant(player, "book/bubble_sent", "sent");
    }

    /* ===== intake ===== */

    private static final int[] EVERY_SLOT = new int[SLOTS];

    static {
        // The same array is returned for every face on every call, so callers must not write to
        // it.
        for (int i = 0; i < SLOTS; i++) EVERY_SLOT[i] = i;
    }

    @Override
    public int[] getSlotsForFace(Direction face) {
        return EVERY_SLOT; // from any face
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction face) {
        return true;
    }

    /**
     * On the client, taking is always allowed.
     */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction face) {
        // A slot whose item is in flight can't be taken out.
        return !(level instanceof ServerLevel serverLevel)
                || !BullaManager.inTravel(serverLevel, worldPosition, slot);
    }

    private int firstFilledSlot() {
        for (int i = 0; i < SLOTS; i++) if (!items.get(i).isEmpty()) return i;
        return -1;
    }

    /* ===== Reservoir ===== */

    @Override
    public double stored() {
        return stored;
    }

    @Override
    public double capacity() {
        return NUMEN_CAPACITY;
    }

    /* ===== Container ===== */

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        return firstFilledSlot() < 0;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Marked changed only when something was actually removed.
        ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
        if (!stack.isEmpty()) setChanged();
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = ContainerHelper.takeItem(items, slot);
        if (!stack.isEmpty()) setChanged();
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    /** The player this Ochema is bound to; null until bound. */
    private UUID binder;

    /**
     * Binding again replaces the previous player.
     */
    public void boundBy(Player player) {
        binder = player.getUUID();
        setChanged();
    }

    /* ===== persistence ===== */

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putDouble("stored", stored);
        ContainerHelper.saveAllItems(output, items);
        // Written only when bound; loading reads a missing entry as unbound.
        if (binder != null) output.store("binder", UUIDUtil.CODEC, binder);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        stored = input.getDoubleOr("stored", 0.0);
        // Cleared first because loadAllItems only fills slots present in the data, so stale stacks
        // would otherwise survive.
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        binder = input.read("binder", UUIDUtil.CODEC).orElse(null);
    }

    /* Only the stored Numen is synced to clients; the gauge is drawn from it. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Items are not sent to clients; only the Numen amount is.
        CompoundTag tag = new CompoundTag();
        tag.putDouble("stored", stored);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /* ===== item components ===== */

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // An empty tank adds no component to the dropped item.
        if (stored > 0) builder.set(ModComponents.NUMEN_HELD, stored);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        Double held = components.get(ModComponents.NUMEN_HELD);
        // Clamped into 0..capacity: a held value of 12000 becomes 10000, and -5 becomes 0.
        if (held != null) stored = Math.max(0.0, Math.min(capacity(), held));
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        // "Items" is the key saveAllItems writes, so neither the Numen nor the stacks stay in the
        // item's block-entity data.
        output.discard("stored");
        output.discard("Items");
    }

    /** Every bubble in flight from this Ochema bursts when it is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Bursting happens before the super call, while the bubbles from this position can still
        // be found.
        if (level instanceof ServerLevel serverLevel) {
            for (BullaManager.Bulla promise : BullaManager.from(serverLevel, pos))
                BullaManager.of(serverLevel).burstPromise(serverLevel, promise);
        }
        super.preRemoveSideEffects(pos, state);
    }

    /* ===== pulling ===== */

    private static void pullItems(ServerLevel level, BlockPos pos, OchemaBlockEntity ochema) {
        // Same gating as sending, but on its own beat.
        if (!Beat.OCHEMA_PULL.due(level, pos)) return;
        if (ochema.stored < COST_PER_BULLA) return;

        NumenLedger ledger = NumenLedger.of(level);
        BlockPos source = null;
        for (NumenLedger.Edge edge : ledger.edgesFrom(pos)) {
            if (edge.kind == NumenLedger.Kind.PULL && edge.blockTarget != null) {
                source = edge.blockTarget;
                break;
            }
        }
        if (source == null) return;

        // Only look into a chunk that is already fully loaded; never load one.
        if (level.getChunk(source.getX() >> 4, source.getZ() >> 4,
                ChunkStatus.FULL, false) == null) return;

        Container container = HopperBlockEntity.getContainerAt(level, source);
        if (container == null) {
            // No container there: pull item entities lying around the target instead.
            pullFromGround(level, pos, ochema, source);
            return;
        }

        // This is the side of the source facing the Ochema, used as the face items leave through.
        // Ochema 3 blocks above the source gives (0, 3, 0), which is UP.
        Direction outside = Direction.getApproximateNearest(pos.getX() - source.getX(),
                pos.getY() - source.getY(), pos.getZ() - source.getZ());

        int slot = -1;
        // Picks the first slot that can be taken, is not already in flight and fits here; -1 when
        // none qualifies.
        for (int candidate = 0; candidate < container.getContainerSize(); candidate++) {
            if (!BullaManager.canTake(container, candidate, outside)) continue;
            // A slot whose item is already in flight is never promised again.
            if (BullaManager.inTravel(level, source, candidate)) continue;
            if (!ochema.hasRoomFor(container.getItem(candidate))) continue;
            slot = candidate;
            break;
        }
        if (slot < 0) return; // nothing on the face can be taken

        // As with sending, Numen is spent only after a slot is chosen.
        ochema.stored -= COST_PER_BULLA;
        ochema.setChanged();

        Vec3 target = Vec3.atCenterOf(source);
        BullaManager.of(level).promise(level, target, OchemaBlock.mouthOf(pos), source, slot,
                outside, pos, container.getItem(slot));
    }

    /** Whether this stack would find a slot: an empty one, or a matching stack
     *  below the smaller of the item's and the container's stack limit. */
    private boolean hasRoomFor(ItemStack stack) {
        // An empty stack never counts as fitting, so it is never pulled.
        if (stack.isEmpty()) return false;
        for (int i = 0; i < items.size(); i++) {
            ItemStack slot = items.get(i);
            if (slot.isEmpty()) return true;
            // A matching stack is full at the lower of its item limit and this container's limit.
            // For example, an item limited to 16 is full at 16.
            if (slot.getCount() < Math.min(slot.getMaxStackSize(), getMaxStackSize())
                    && ItemStack.isSameItemSameComponents(slot, stack)) return true;
        }
        return false;
    }

    private static void pullFromGround(ServerLevel level, BlockPos pos, OchemaBlockEntity ochema,
            BlockPos source) {
        // Inflating by 1 searches a 3×3×3 block box centred on the source block.
        for (ItemEntity ground : level.getEntitiesOfClass(ItemEntity.class, new AABB(source).inflate(GROUND_REACH),
                ent -> ent.isAlive() && !ent.getItem().isEmpty())) {
            // An item entity already being carried is recognised by its UUID and skipped.
            if (BullaManager.inTravel(level, ground.getUUID())) continue;
            // Only what fits is worth a bubble.
            if (!ochema.hasRoomFor(ground.getItem())) continue;
            // The first item that fits is paid for and taken, and the rest wait for later beats.
            ochema.stored -= COST_PER_BULLA;
            ochema.setChanged();
            BullaManager.of(level).promiseFromGround(level, ground.position(),
                    OchemaBlock.mouthOf(pos), source, ground.getUUID(), pos, ground.getItem());
            return; // one pull per beat
        }
    }
}
