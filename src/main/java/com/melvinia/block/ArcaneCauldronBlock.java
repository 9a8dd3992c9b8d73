/*
 * Heats up when fire, a lit campfire, lava or magma sits directly below it, then acts on entities
 * inside: players are bounced upward on a one-second cooldown and dropped items are turned into
 * other items. onPlace starts a 20-tick polling chain in tick that stops once heat is found and
 * BUBBLING is set; at that moment tick also pops a one-time guide book for each eligible player
 * within 16 blocks. While bubbling, entityInside makes each item wait half a second, then turns
 * rotten flesh or leather into vellum, sends stacks CauldronSystem accepts through
 * processEntireStack and throws the rest back out. Three static UUID-keyed collections are shared
 * by every cauldron.
 */
package com.melvinia.block;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.cauldron.CauldronSystem;
import com.melvinia.item.ModItems;
import com.melvinia.util.AdvancementHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ArcaneCauldronBlock extends Block {

    /**
     * Gates both entityInside and animateTick; tick only keeps polling for heat while this is
     * false.
     */
    public static final BooleanProperty BUBBLING = BooleanProperty.create("bubbling");

    /**
     * Interior volume in sixteenths of a block (x and z 2 to 14, y 4 to 16), returned as the
     * interaction shape so clicks land inside the bowl.
     */
    private static final VoxelShape RAYCAST_SHAPE = Block.box(2, 4, 2, 14, 16, 14);

    /**
     * ONLY_FIRST keeps what is in the full cube but not in the union, so the interior is hollowed
     * out and the three low boxes (height 0 to 3) carve the base away except for short L-shaped
     * legs at the four corners.
     */
    protected static final VoxelShape OUTLINE_SHAPE = Shapes.join(
            Shapes.block(),
            Shapes.or(
                    Block.box(0, 0, 4, 16, 3, 12),
                    Block.box(4, 0, 0, 12, 3, 16),
                    Block.box(2, 0, 2, 14, 3, 14),
                    RAYCAST_SHAPE
            ),
            BooleanOp.ONLY_FIRST
    );

    /**
     * UUIDs of item entities currently being converted, so a second entityInside call for the same
     * entity returns early; every branch that adds to it removes the entry in a finally block.
     */
    private static final Set<UUID> processingItems = new HashSet<>();

    /**
     * Wall-clock time in milliseconds of each item entity's first contact with a bubbling
     * cauldron.
     */
    private static final Map<UUID, Long> pendingItems = new HashMap<>();

    /**
     * Wall-clock time of each player's last launch, read against PLAYER_LAUNCH_COOLDOWN_MS.
     */
    private static final Map<UUID, Long> launchedPlayers = new HashMap<>();

    private static final long PROCESS_DELAY_MS = 500L;

    private static final long PLAYER_LAUNCH_COOLDOWN_MS = 1000L;

    /**
     * Starting at zero makes the first entityInside call on a bubbling cauldron run a cleanup.
     */
    private static long lastCleanupTimeMs = 0L;

    private static final long CLEANUP_INTERVAL_MS = 10000L;

    /**
     * Entries older than this are pruned, so an item that left without being processed and returns
     * later starts its 500 ms wait again.
     */
    private static final long STALE_THRESHOLD_MS = 10000L;

    public ArcaneCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New cauldrons start cold and only begin bubbling once tick finds heat.
        registerDefaultState(this.stateDefinition.any().setValue(BUBBLING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BUBBLING);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return OUTLINE_SHAPE;
    }

    @Override
    public VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return RAYCAST_SHAPE;
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Polling is server-side only, and a state already placed as bubbling needs no check.
        if (!level.isClientSide() && !state.getValue(BUBBLING)) {
            level.scheduleTick(pos, this, 20);
        }
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Once BUBBLING is set no further tick is scheduled, so the polling chain ends here.
        if (!state.getValue(BUBBLING)) {
            if (hasHeatSource(level, pos.below())) {
                level.setBlockAndUpdate(pos, state.setValue(BUBBLING, true));
                level.playSound(null, pos, SoundEvents.LAVA_AMBIENT, SoundSource.BLOCKS, 0.5f, 1.2f);
                for (net.minecraft.world.entity.player.Player serverPlayer : level.players()) {
                    // The 16-block check uses block positions, and only ServerPlayer instances can
                    // be passed to tryPopBook.
                    if (serverPlayer.blockPosition().closerThan(pos, 16) && serverPlayer instanceof ServerPlayer sp) {
                        tryPopBook(level, pos, sp);
                    }
                }
            } else {
                // No heat yet, so check again 20 ticks later.
                level.scheduleTick(pos, this, 20);
            }
        }
    }

    /**
     * removeIf on the entry sets removes matching keys from the maps themselves; processingItems
     * is not pruned here.
     */
    private static void cleanupStaleMaps(long currentTimeMs) {
        pendingItems.entrySet().removeIf(entry -> currentTimeMs - entry.getValue() > STALE_THRESHOLD_MS);
        launchedPlayers.entrySet().removeIf(entry -> currentTimeMs - entry.getValue() > STALE_THRESHOLD_MS);
    }

    /**
     * Only the single block directly below is inspected; any other block returns false.
     */
    private boolean hasHeatSource(Level level, BlockPos sourcePos) {
        BlockState source = level.getBlockState(sourcePos);
        var sourceBlock = source.getBlock();

        if (sourceBlock == Blocks.FIRE || sourceBlock == Blocks.SOUL_FIRE) {
            return true;
        }

        if (sourceBlock == Blocks.CAMPFIRE || sourceBlock == Blocks.SOUL_CAMPFIRE) {
            // A campfire counts only while its LIT property is true, unlike fire, lava and magma,
            // which always count.
            return source.getValue(CampfireBlock.LIT);
        }

        if (sourceBlock == Blocks.LAVA || sourceBlock == Blocks.MAGMA_BLOCK) {
            return true;
        }

        return false;
    }

    /**
     * The per-player flag lives on the player object behind PlayerDataAccessor and is set before
     * the book spawns, so each player triggers at most one book across all cauldrons.
     */
    private void tryPopBook(ServerLevel level, BlockPos cauldronPos, ServerPlayer player) {
        PlayerDataAccessor accessor = (PlayerDataAccessor) player;

        if (accessor.melvinia$hasReceivedCauldronGuide()) {
            return;
        }

        accessor.melvinia$setReceivedCauldronGuide(true);
        popBookFromCauldron(level, cauldronPos);
    }

    private void popBookFromCauldron(ServerLevel level, BlockPos cauldronPos) {
        ItemStack book = new ItemStack(ModItems.ARCANE_CAULDRON_GUIDE);
        book.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("It seems someone forgot this inside...").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC))));

        ItemEntity bookEntity = new ItemEntity(
                level,
                cauldronPos.getX() + 0.5,
                cauldronPos.getY() + 0.8,
                cauldronPos.getZ() + 0.5,
                book
        );

        // Horizontal jitter lies between -0.05 and 0.05, with a fixed upward speed of 0.35 that
        // tosses the book out of the bowl.
        bookEntity.setDeltaMovement(
                (level.getRandom().nextDouble() - 0.5) * 0.1,
                0.35,
                (level.getRandom().nextDouble() - 0.5) * 0.1
        );
        // A 20-tick pickup delay keeps the book from being collected while still in flight.
        bookEntity.setPickUpDelay(20);

        level.addFreshEntity(bookEntity);

        level.playSound(null, cauldronPos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 1.0f, 0.5f);
        level.playSound(null, cauldronPos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.7f, 1.4f);

        // Ten separate one-particle bursts, each spread by 0.2, 0.1 and 0.2 around the rim centre.
        for (int i = 0; i < 10; i++) {
            level.sendParticles(
                    ParticleTypes.ENCHANT,
                    cauldronPos.getX() + 0.5,
                    cauldronPos.getY() + 1.0,
                    cauldronPos.getZ() + 0.5,
                    1,
                    0.2, 0.1, 0.2,
                    0.05
            );
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Client-side visuals only, with x and z kept between 0.2 and 0.8 inside the block; every
        // call adds a bubble pop, about one in five adds a witch particle, and about one in twenty
        // plays a faint pop sound.
        if (state.getValue(BUBBLING)) {
            double x = pos.getX() + 0.2 + random.nextDouble() * 0.6;
            double y = pos.getY() + 0.9;
            double z = pos.getZ() + 0.2 + random.nextDouble() * 0.6;

            level.addParticle(ParticleTypes.BUBBLE_POP, x, y, z, 0, 0.05, 0);

            if (random.nextInt(5) == 0) {
                level.addParticle(ParticleTypes.WITCH, x, y + 0.1, z, 0, 0.02, 0);
            }

            if (random.nextInt(20) == 0) {
                level.playLocalSound(x, y, z, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.BLOCKS, 0.2f, 0.9f + random.nextFloat() * 0.2f, false);
            }
        }
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean isPrecise) {
        // All state changes and drops happen on the server.
        if (level.isClientSide()) {
            return;
        }

        if (!state.getValue(BUBBLING)) {
            return;
        }

        ServerLevel serverLevel = (ServerLevel) level;
        // Delays use real time in milliseconds rather than game ticks.
        long currentTimeMs = System.currentTimeMillis();

        // Cleanup runs at most once every ten seconds across all cauldrons, triggered only by
        // entity contact with a bubbling cauldron.
        if (currentTimeMs - lastCleanupTimeMs >= CLEANUP_INTERVAL_MS) {
            cleanupStaleMaps(currentTimeMs);
            lastCleanupTimeMs = currentTimeMs;
        }

        if (entity instanceof Player player) {
            UUID playerId = player.getUUID();

            Long lastLaunch = launchedPlayers.get(playerId);
            // With a launch at 1000 ms, contact at 1800 ms is skipped (800 is under 1000) and
            // contact at 2000 ms launches again.
            if (lastLaunch != null && currentTimeMs - lastLaunch < PLAYER_LAUNCH_COOLDOWN_MS) {
                return;
            }

            // Horizontal velocity is kept and the vertical velocity is replaced by 0.54.
            player.setDeltaMovement(player.getDeltaMovement().x, 0.54, player.getDeltaMovement().z);
            player.syncVelocity = true;

            level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.6f, 0.6f);

            launchedPlayers.put(playerId, currentTimeMs);
        }
        else if (entity instanceof ItemEntity itemEntity) {
            if (itemEntity.isRemoved()) {
                return;
            }

            UUID itemId = itemEntity.getUUID();

            // Skips an entity that is already mid-conversion.
            if (processingItems.contains(itemId)) {
                return;
            }

            ItemStack stack = itemEntity.getItem();
            // Rotten flesh and leather both become vellum, one for one.
            boolean isVellum = stack.is(Items.ROTTEN_FLESH) || stack.is(Items.LEATHER);

            // First contact only records the time and splashes; later contacts return until 500 ms
            // have passed, e.g. first at t, skipped at t+300, processed at t+500 or later.
            if (pendingItems.containsKey(itemId)) {
                long pendingTime = pendingItems.get(itemId);
                if (currentTimeMs - pendingTime < PROCESS_DELAY_MS) {
                    return;
                }
            } else {
                pendingItems.put(itemId, currentTimeMs);
                level.playSound(null, pos, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 0.5f, 1.0f + level.getRandom().nextFloat() * 0.2f);
                return;
            }

            if (isVellum) {
                // The try/finally clears both maps even if spawning throws, so the UUID is never
                // left marked.
                processingItems.add(itemId);
                try {
                    int count = stack.getCount();
                    // Output is split by vellum's default max stack size; if that were 16, a count
                    // of 40 would drop as 16, 16 and 8.
                    int maxStackSize = ModItems.VELLUM.getDefaultMaxStackSize();
                    itemEntity.discard();
                    
                    int remaining = count;
                    while (remaining > 0) {
                        int dropAmount = Math.min(remaining, maxStackSize);
                        ItemStack vellumStack = new ItemStack(ModItems.VELLUM, dropAmount);
                        spawnDrop(serverLevel, pos, vellumStack);
                        remaining -= dropAmount;
                    }
                    
                    level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 1.0f, 0.8f + level.getRandom().nextFloat() * 0.4f);
                } finally {
                    processingItems.remove(itemId);
                    pendingItems.remove(itemId);
                }
                return;
            }

            // Items the system cannot process are ejected as a copy in a new entity. The new
            // entity has its own UUID, so if it falls back in it goes through the 500 ms wait
            // again.
            boolean canDissolve = CauldronSystem.canProcess(stack);
            if (!canDissolve) {
                processingItems.add(itemId);
                try {
                    level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.6f, 0.6f);

                    // Copied before discard so the ejected stack does not depend on the removed
                    // entity's item.
                    ItemStack launchedStack = stack.copy();
                    itemEntity.discard();
                    spawnDrop(serverLevel, pos, launchedStack);
                } finally {
                    processingItems.remove(itemId);
                    pendingItems.remove(itemId);
                }
                return;
            }

            processingItems.add(itemId);
            try {
                processEntireStack(serverLevel, itemEntity, pos);
            } finally {
                processingItems.remove(itemId);
                pendingItems.remove(itemId);
            }
        }
    }

    /**
     * Calls CauldronSystem.processItem once per item in the stack, always passing the same whole
     * stack, and sums the results per Item. For example, a stack of 3 whose call returns 2 of X
     * each time yields 6 of X, split into stacks of at most X's default max size.
     */
    private void processEntireStack(ServerLevel level, ItemEntity itemEntity, BlockPos pos) {
        ItemStack stack = itemEntity.getItem();
        int count = stack.getCount();

        Map<Item, Integer> allDrops = new HashMap<>();

        for (int i = 0; i < count; i++) {
            List<ItemStack> drops = CauldronSystem.processItem(stack);
            // A null result counts as no drops for that item.
            if (drops != null) {
                for (ItemStack drop : drops) {
                    allDrops.merge(drop.getItem(), drop.getCount(), Integer::sum);
                }
            }
        }

        // When nothing is produced the entity stays; the caller's finally clears its pending
        // entry, so the next contact restarts the wait and splash.
        if (allDrops.isEmpty()) {
            return;
        }

        // If the entity was removed while drops were computed, nothing is spawned.
        if (itemEntity.isRemoved()) {
            return;
        }

        for (Map.Entry<Item, Integer> entry : allDrops.entrySet()) {
            Item dropItem = entry.getKey();
            int totalCount = entry.getValue();
            int maxStackSize = dropItem.getDefaultMaxStackSize();

            int remaining = totalCount;
            while (remaining > 0) {
                int stackSize = Math.min(remaining, maxStackSize);
                ItemStack dropStack = new ItemStack(dropItem, stackSize);
                spawnDrop(level, pos, dropStack);
                remaining -= stackSize;
            }
        }

        // The input entity is discarded only after all outputs exist.
        itemEntity.discard();

        // Find nearest player within 16 blocks
        ServerPlayer nearestPlayer = null;
        double nearestDistSq = Double.MAX_VALUE;
        for (net.minecraft.world.entity.player.Player p : level.players()) {
            double distSq = p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            if (distSq < nearestDistSq && distSq < 256.0) { // 16 blocks squared = 256
                nearestDistSq = distSq;
                if (p instanceof ServerPlayer sp) {
                    nearestPlayer = sp;
                }
            }
        }
        if (nearestPlayer != null) {
            // The advancement goes to the closest player within 16 blocks, who is not necessarily
            // the one who threw the item.
            AdvancementHelper.grant(nearestPlayer, "first_dissolve", "first_dissolve");
        }

        level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 1.0f, 0.8f + level.getRandom().nextFloat() * 0.4f);
        level.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.5f, 1.2f + level.getRandom().nextFloat() * 0.3f);

        // Particles scale with stack size but are capped at 20, so a stack of 64 shows 20.
        for (int i = 0; i < Math.min(count, 20); i++) {
            double offsetX = level.getRandom().nextDouble() * 0.4;
            double offsetZ = level.getRandom().nextDouble() * 0.4;
            double x = pos.getX() + 0.3 + offsetX;
            double y = pos.getY() + 1.0;
            double z = pos.getZ() + 0.3 + offsetZ;
            level.sendParticles(ParticleTypes.ENCHANT, x, y, z, 1, 0, 0.1, 0, 0.05);
        }
    }

    /**
     * Places the drop at a random point on a circle of radius 0.4 around the block centre, one
     * block up, and pushes it outward at 0.08 times its offset, a horizontal speed of 0.032, with
     * an upward speed of 0.15.
     */
    private void spawnDrop(ServerLevel level, BlockPos pos, ItemStack stack) {
        double angle = level.getRandom().nextDouble() * Math.PI * 2;
        double radius = 0.4;
        double x = Math.cos(angle) * radius;
        double z = Math.sin(angle) * radius;

        ItemEntity dropEntity = new ItemEntity(
                level,
                pos.getX() + 0.5 + x,
                pos.getY() + 1.0,
                pos.getZ() + 0.5 + z,
                stack
        );

        dropEntity.setDeltaMovement(x * 0.08, 0.15, z * 0.08);
        // A 10-tick pickup delay stops the drop from being grabbed the instant it spawns.
        dropEntity.setPickUpDelay(10);
        level.addFreshEntity(dropEntity);
    }
}
