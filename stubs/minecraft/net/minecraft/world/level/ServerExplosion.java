// Stand-in for Minecraft 26.x (common side): an explosion that hurts entities and, unless it keeps blocks, breaks the
// blocks in range that its power overcomes.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion implements Explosion {
    /** Power lost per block the blast travels. */
    private static final double FALLOFF = 0.75;

    private final ServerLevel level;
    private final Entity source;
    private final DamageSource damage;
    private final ExplosionDamageCalculator calc;
    private final Vec3 center;
    private final float radius;
    private final Explosion.BlockInteraction blockInteraction;

    public ServerExplosion(ServerLevel level, Entity source, DamageSource damage, ExplosionDamageCalculator calc, Vec3 center, float radius,
                           Explosion.BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damage = damage != null ? damage : Explosion.getDefaultDamageSource(level, source);
        this.calc = calc;
        this.center = center;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    @Override public Vec3 center() { return center; }
    @Override public float radius() { return radius; }

    /**
     * Entities only take damage here and get no knockback, which the game's explosion also
     * applies.
     */
    public void explode() {
        List<BlockPos> blocks = blockInteraction == Explosion.BlockInteraction.KEEP ? List.of() : calculateExplodedPositions();
        double r = radius * 2;
        // A null excluded entity means the source itself can be hit, whereas the game leaves the
        // source out of this search.
        for (Entity e : level.getEntities((Entity) null, new AABB(center.subtract(r, r, r), center.add(r, r, r)), e -> true)) {
            if (!calc.shouldDamageEntity(this, e)) continue;
            float amount = calc.getEntityDamageAmount(this, e);
            if (amount > 0) e.hurtServer(level, damage, amount);
        }
        for (BlockPos pos : blocks) interactWithBlock(pos);
    }

    /**
     * The blocks whose blast resistance the power left at their centre overcomes. The power falls off with the
     * distance alone: there are no rays, so blocks do not shield one another.
     */
    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> out = new ArrayList<>();
        int reach = Mth.ceil(radius / FALLOFF);
        BlockPos at = BlockPos.containing(center);
        for (int dx = -reach; dx <= reach; dx++)
            for (int dy = -reach; dy <= reach; dy++)
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = at.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    // The power is fixed, whereas the game's rays start at a random 0.7 to 1.3
                    // times the radius.
                    double power = radius - FALLOFF * Math.sqrt(Vec3.atCenterOf(pos).distanceToSqr(center));
                    // The calculator is never asked for block resistance or whether a block may
                    // explode, as it is in the game; the block's own resistance is used directly.
                    if (power > (state.getBlock().getExplosionResistance() + 0.3F) * 0.3F) out.add(pos);
                }
        return out;
    }

    /** Drops the block's loot (when it drops any from a blast), removes it and tells it that it was exploded. */
    private void interactWithBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        Block block = state.getBlock();
        if (block.dropFromExplosion(this)) {
            LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, level.getBlockEntity(pos))
                .withOptionalParameter(LootContextParams.THIS_ENTITY, source);
            if (blockInteraction == Explosion.BlockInteraction.DESTROY_WITH_DECAY) params.withParameter(LootContextParams.EXPLOSION_RADIUS, radius);
            state.getDrops(params).forEach(stack -> Block.popResource(level, pos, stack));
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        block.wasExploded(level, pos, this);
    }
}
