/*
 * A cauldron filled with slaked lime that soaks rotten flesh and leather, with the soaking state
 * kept in a block entity at each position. registerBehaviors adds entries to four vanilla cauldron
 * dispatchers and to LIME_BEHAVIOR, so it has to run before players interact; until then the lime
 * dispatcher has no entries. Held items are soaked through LIME_BEHAVIOR, and tossed items are
 * soaked in entityInside. An empty-handed use collects finished work, and the block entity's tick
 * runs only on the server.
 */
package com.melvinia.block;

import com.melvinia.block.entity.LimeCauldronBlockEntity;
import com.melvinia.block.entity.ModBlockEntities;
import com.melvinia.item.ModItems;
import com.melvinia.util.AdvancementHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.core.cauldron.CauldronInteractions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class LimeCauldronBlock extends LayeredCauldronBlock implements EntityBlock {
    /**
     * The constructor passes this same instance to the superclass, so entries added later in
     * registerBehaviors still apply to every lime cauldron.
     */
    public static final CauldronInteraction.Dispatcher LIME_BEHAVIOR = new CauldronInteraction.Dispatcher();

    public LimeCauldronBlock(BlockBehaviour.Properties properties) {
        // Precipitation.NONE means this cauldron is not set up to fill from rain or snow.
        super(Biome.Precipitation.NONE, LIME_BEHAVIOR, properties);
    }

    /** Registers the cauldron interactions on the vanilla dispatchers and on the lime cauldron's own. */
    public static void registerBehaviors() {
        // Emptying a bucket of empowered water into any cauldron leaves a full water cauldron.
        CauldronInteraction bucketPickup = (state, level, pos, player, hand, stack) -> {
            // The world changes only on the server, but the client also returns SUCCESS, so both
            // sides treat the use as handled.
            if (!level.isClientSide()) {
                player.awardStat(Stats.FILL_CAULDRON);
                player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
                // LEVEL 3 is the highest fill level, so the bucket always leaves a full water
                // cauldron, whatever the cauldron held before.
                level.setBlockAndUpdate(pos, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
                level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1f, 1f);
                level.gameEvent(null, GameEvent.FLUID_PLACE, pos);
            }
            return InteractionResult.SUCCESS;
        };
        // One lambda serves the empty, water, lava and powder snow dispatchers. LIME_BEHAVIOR is
        // not in this list, so the bucket has no entry on a lime cauldron.
        for (CauldronInteraction.Dispatcher dispatcher :
                List.of(CauldronInteractions.EMPTY, CauldronInteractions.WATER,
                        CauldronInteractions.LAVA, CauldronInteractions.POWDER_SNOW)) {
            dispatcher.put(ModItems.EMPOWERED_WATER_BUCKET, bucketPickup);
        }

        // Slaking lime: quicklime in a full water cauldron turns it into a lime cauldron.
        CauldronInteractions.WATER.put(ModItems.QUICKLIME, (state, level, pos, player, hand, stack) -> {
            // A partly filled water cauldron, for example at level 2, refuses the quicklime and
            // keeps the stack, so only a full cauldron can be slaked.
            if (state.getValue(LEVEL) < 3) {
                return InteractionResult.TRY_WITH_EMPTY_HAND;
            }
            if (!level.isClientSide()) {
                // One quicklime is used per conversion, and the new lime cauldron also starts full
                // at level 3.
                stack.consume(1, player);
                level.setBlockAndUpdate(pos, ModBlocks.LIME_CAULDRON.defaultBlockState()
                        .setValue(LayeredCauldronBlock.LEVEL, 3));
                if (player instanceof ServerPlayer serverPlayer) {
                    // Only a ServerPlayer can receive the "slaked" criterion of "book/lime_bath".
                    AdvancementHelper.grant(serverPlayer, "book/lime_bath", "slaked");
                }
                level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1f, 0.75f);
                level.playSound(null, pos, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.7f, 1.15f);
                if (level instanceof ServerLevel serverLevel) {
                    // The particles are centred on the block and start just above its top face, at
                    // y + 1.05.
                    double x = pos.getX() + 0.5;
                    double y = pos.getY() + 1.05;
                    double z = pos.getZ() + 0.5;
                    serverLevel.sendParticles(ParticleTypes.CLOUD, x, y, z, 16, 0.22, 0.1, 0.22, 0.05);
                    serverLevel.sendParticles(ParticleTypes.WHITE_ASH, x, y + 0.2, z, 30, 0.2, 0.3, 0.2, 0.02);
                    serverLevel.sendParticles(ParticleTypes.SPLASH, x, y - 0.1, z, 24, 0.25, 0.05, 0.25, 0.0);
                }
            }
            return InteractionResult.SUCCESS;
        });

        // Held rotten flesh or leather soaks one piece per right-click.
        CauldronInteraction soak = (state, level, pos, player, hand, stack) -> {
            // On the client, or if the block entity is missing, this returns SUCCESS without using
            // up the item.
            if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof LimeCauldronBlockEntity cauldron)) {
                return InteractionResult.SUCCESS;
            }
            // startSoak decides whether the item is accepted. Only an accepted item uses up one
            // from the hand; a refusal plays a low bass note with a few smoke puffs instead.
            if (cauldron.startSoak(stack.getItem())) {
                stack.consume(1, player);
                level.playSound(null, pos, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 0.5f,
                        1f + level.getRandom().nextFloat() * 0.2f);
            } else {
                level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.7f, 0.55f);
                if (level instanceof ServerLevel serverLevel) {
                    serverLevel.sendParticles(ParticleTypes.SMOKE,
                            pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 3, 0.12, 0.04, 0.12, 0.01);
                }
            }
            return InteractionResult.SUCCESS;
        };
        // Both items share the same soak lambda, so what happens to each depends on what startSoak
        // does with it.
        LIME_BEHAVIOR.put(Items.ROTTEN_FLESH, soak);
        LIME_BEHAVIOR.put(Items.LEATHER, soak);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // A non-empty main hand returns PASS, so collecting only happens with an empty hand.
        if (!player.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof LimeCauldronBlockEntity cauldron) {
            // PASS is returned when collectFinished reports that nothing was collected.
            return cauldron.collectFinished(player) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier effectApplier, boolean movingEntity) {
        // Damage and soaking are decided only on the server.
        if (level.isClientSide()) {
            return;
        }
        // Living entities in the lime take magic damage once a second.
        if (entity instanceof LivingEntity living && isEntityInsideContent(state, pos, living)
                && level.getGameTime() % 20 == 0 && living.hurtOrSimulate(level.damageSources().magic(), 1f)) {
            // The test uses world game time, so every entity inside is hit on the same tick. Sound
            // and ash appear only when hurtOrSimulate reports that the damage happened.
            level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.25f, 1.7f);
            if (level instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.WHITE_ASH,
                        living.getX(), living.getY() + 0.4, living.getZ(), 6, 0.15, 0.2, 0.15, 0.01);
            }
        }
        // Tossed rotten flesh or leather soaks too.
        if (entity instanceof ItemEntity itemEntity && !itemEntity.isRemoved()) {
            ItemStack stack = itemEntity.getItem();
            if (!stack.is(Items.ROTTEN_FLESH) && !stack.is(Items.LEATHER)) {
                return;
            }
            // The entity must be within the liquid height, not merely inside the block space, and
            // a lime block entity must be present.
            if (!isEntityInsideContent(state, pos, entity)
                    || !(level.getBlockEntity(pos) instanceof LimeCauldronBlockEntity cauldron)) {
                return;
            }
            int soaked = 0;
            // Items are fed one at a time until the stack runs out or startSoak refuses. If a
            // stack of 5 leather has three accepted, 2 remain.
            while (!stack.isEmpty() && cauldron.startSoak(stack.getItem())) {
                stack.shrink(1);
                soaked++;
            }
            if (soaked > 0) {
                if (stack.isEmpty()) {
                    itemEntity.discard();
                } else {
                    // The shrunk stack is set back on the entity as a copy; a stack used up
                    // entirely removes the entity instead.
                    itemEntity.setItem(stack.copy());
                }
                level.playSound(null, pos, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 0.5f,
                        1f + level.getRandom().nextFloat() * 0.2f);
            }
        }
    }

    /** Whether the entity is within the cauldron's contents. */
    private boolean isEntityInsideContent(BlockState state, BlockPos pos, Entity entity) {
        // The entity counts as inside when its feet are below the content surface and its top is
        // above a quarter block over the base.
        return entity.getY() < pos.getY() + getContentHeight(state)
                && entity.getBoundingBox().maxY > pos.getY() + 0.25;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Without a lime block entity the count is 0, which means the idle smoke rate.
        int working = level.getBlockEntity(pos) instanceof LimeCauldronBlockEntity cauldron
                ? cauldron.getSoakingCount() : 0;
        // The surface rises 3/16 per level: level 1 gives 9/16 + 0.03, and level 3 gives 15/16 +
        // 0.03.
        double surface = pos.getY() + (6.0 + 3.0 * state.getValue(LEVEL)) / 16.0 + 0.03;
        // Smoke appears on 1 in 3 ticks while something is soaking, and on 1 in 9 when idle.
        if (random.nextInt(working > 0 ? 3 : 9) == 0) {
            // X and z fall between 0.32 and 0.68 of the block, keeping the wisps near the middle
            // of the surface.
            level.addParticle(ParticleTypes.WHITE_SMOKE,
                    pos.getX() + 0.32 + random.nextDouble() * 0.36,
                    surface,
                    pos.getZ() + 0.32 + random.nextDouble() * 0.36,
                    0.0, 0.012 + random.nextDouble() * 0.02, 0.0);
        }
    }

    @Override
    public void handlePrecipitation(BlockState state, Level level, BlockPos pos,
                                    Biome.Precipitation precipitation) {
        // The cauldron holds slaked lime, not rainwater: no precipitation change.
    }

    @Override
    protected void receiveStalactiteDrip(BlockState state, Level level, BlockPos pos, Fluid fluid) {
    }

    /**
     * Because no fluid is accepted, stalactite drips never reach receiveStalactiteDrip, whose body
     * is empty.
     */
    @Override
    protected boolean canReceiveStalactiteDrip(Fluid fluid) {
        return false;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LimeCauldronBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the server gets a ticker, and only for the lime cauldron type; otherwise null means
        // no ticking.
        if (!level.isClientSide() && type == ModBlockEntities.LIME_CAULDRON) {
            return (tickLevel, pos, tickState, be) -> LimeCauldronBlockEntity.tick(tickLevel, pos, tickState,
                    (LimeCauldronBlockEntity) be);
        }
        return null;
    }
}
