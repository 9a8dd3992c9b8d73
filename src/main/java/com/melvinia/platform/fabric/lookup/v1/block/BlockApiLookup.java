package com.melvinia.platform.fabric.lookup.v1.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Cross-loader block API lookup. {@code BlockApiLookup.get(id, apiClass, ContextClass)} returns a
 * lookup keyed by a block-entity type; providers are registered with
 * {@link #registerForBlockEntity} and queried with {@link #find}.
 */
public final class BlockApiLookup<A, C> {
    /**
     * One lookup exists per id and is shared by every caller; the concurrent map lets get and
     * registration run from any thread.
     */
    private static final Map<Identifier, BlockApiLookup<?, ?>> LOOKUPS = new ConcurrentHashMap<>();

    private final Map<BlockEntityType<?>, BlockEntityApiProvider<A, C, ?>> providers = new ConcurrentHashMap<>();

    private BlockApiLookup() {
    }

    @SuppressWarnings("unchecked")
    public static <A, C> BlockApiLookup<A, C> get(Identifier id, Class<A> apiClass, Class<C> contextClass) {
        // The id alone selects the lookup. The class arguments are not stored or checked, so
        // callers sharing an id must agree on A and C.
        return (BlockApiLookup<A, C>) LOOKUPS.computeIfAbsent(id, key -> new BlockApiLookup<A, C>());
    }

    /** Registers a provider for the given block-entity types. */
    @SafeVarargs
    public final <E extends BlockEntity> void registerForBlockEntity(
            BlockEntityApiProvider<A, C, E> provider, BlockEntityType<? extends E>... types) {
        for (BlockEntityType<? extends E> type : types) {
            // A later registration for the same type replaces the earlier provider.
            providers.put(type, provider);
        }
    }

    /** Finds the API for the block at {@code pos}, or {@code null} if none is registered. */
    @Nullable
    public A find(Level level, BlockPos pos, C context) {
        return find(level, pos, null, null, context);
    }

    /**
     * Finds the API for the block at {@code pos}. The {@code state} is ignored in favor of the
     * block entity; the block entity may be supplied or resolved from the level.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public A find(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        // A supplied block entity is used as given, and the level is queried only when it is null.
        // The state is never read.
        BlockEntity entity = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        if (entity == null) {
            return null;
        }
        BlockEntityApiProvider<A, C, ?> provider = providers.get(entity.getType());
        // This cast holds because registration accepts only types whose entities are an E for that
        // provider.
        return provider == null ? null : ((BlockEntityApiProvider<A, C, BlockEntity>) provider).find(entity, context);
    }

    /** Resolves an API for a block entity. */
    @FunctionalInterface
    public interface BlockEntityApiProvider<A, C, E extends BlockEntity> {
        @Nullable
        A find(E blockEntity, C context);
    }
}
