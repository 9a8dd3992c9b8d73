package com.melvinia.entity.minion.goal;

import java.util.EnumSet;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Keeps an allied summon trailing its owner: it starts closing in beyond a
 * set distance, stops when close, and teleports near the owner when too far.
 */
public class MinionFollowOwnerGoal extends Goal {

    /**
     * These are squared to match distanceToSqr. Starting at 10 blocks but stopping at 3 keeps the
     * goal from flickering on and off at one boundary.
     */
    private static final double START_DISTANCE_SQ = 100.0;   // 10 blocks:  begin closing in
    private static final double STOP_DISTANCE_SQ = 9.0;      // 3 blocks:   close enough
    private static final double TELEPORT_DISTANCE_SQ = 576.0; // 24 blocks:  yank it over

    private final Mob minion;
    private final Supplier<LivingEntity> ownerGetter;
    private final double speed;
    /** Whether the summon flies straight at the owner instead of pathing. */
    private final boolean directFlight;

    /**
     * The owner is captured in canUse and cleared in stop. tick relies on it being non-null in
     * between.
     */
    private LivingEntity owner;
    private int updateCountdownTicks;
    private float oldWaterPathfindingPenalty;

    public MinionFollowOwnerGoal(Mob minion, Supplier<LivingEntity> ownerGetter, double speed,
                                 boolean directFlight) {
        this.minion = minion;
        this.ownerGetter = ownerGetter;
        this.speed = speed;
        this.directFlight = directFlight;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity owner = this.ownerGetter.get();
        if (owner == null || owner.isSpectator()) return false;
        // Never follows an owner in a different level.
        if (this.minion.level() != owner.level()) return false;
        if (this.minion.distanceToSqr(owner) < START_DISTANCE_SQ) return false;
        this.owner = owner;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // The supplier is not re-read here. A changed owner only takes effect when the goal next
        // starts.
        if (this.owner == null || !this.owner.isAlive()) return false;
        if (this.minion.level() != this.owner.level()) return false;
        return this.minion.distanceToSqr(this.owner) > STOP_DISTANCE_SQ;
    }

    @Override
    public void start() {
        this.updateCountdownTicks = 0;
        // Saved so stop can restore it. start and stop must stay paired or the water penalty stays
        // at zero.
        this.oldWaterPathfindingPenalty = this.minion.getPathfindingMalus(PathType.WATER);
        // Let it wade toward its owner instead of stopping at the shore.
        this.minion.setPathfindingMalus(PathType.WATER, 0.0F);
    }

    @Override
    public void stop() {
        this.owner = null;
        this.minion.getNavigation().stop();
        this.minion.setPathfindingMalus(PathType.WATER, this.oldWaterPathfindingPenalty);
    }

    @Override
    public void tick() {
        // Measured every tick, but the teleport only happens on a countdown tick.
        boolean tooFar = this.minion.distanceToSqr(this.owner) >= TELEPORT_DISTANCE_SQ;

        if (!tooFar) {
            this.minion.getLookControl().setLookAt(this.owner, 10.0F, this.minion.getMaxHeadXRot());
        }

        // start sets the countdown to 0, so the first tick acts at once. After that, pathing or
        // teleporting happens only once per delay.
        if (--this.updateCountdownTicks > 0) return;
        this.updateCountdownTicks = this.adjustedTickDelay(10);

        if (tooFar) {
            // Too far away: teleport next to the owner.
            tryTeleportNear(this.owner.blockPosition());
        } else if (this.directFlight) {
            // Directly-flying summons set their flight target straight at the owner.
            this.minion.getMoveControl().setWantedPosition(this.owner.getX(), this.owner.getEyeY(), this.owner.getZ(), this.speed);
        } else {
            this.minion.getNavigation().moveTo(this.owner, this.speed);
        }
    }

    /**
     * Looks for a free spot near the owner and warps to it. Summons that
     * don't fly directly need a walkable spot there.
     */
    private void tryTeleportNear(BlockPos origin) {
        // If all 10 tries fail, the minion stays put until the next countdown.
        for (int attempt = 0; attempt < 10; attempt++) {
            int dx = this.minion.getRandom().nextIntBetweenInclusive(-3, 3);
            int dy = this.minion.getRandom().nextIntBetweenInclusive(-1, 1);
            int dz = this.minion.getRandom().nextIntBetweenInclusive(-3, 3);
            // Never land directly on the owner.
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) continue;
            if (this.tryTeleportTo(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz)) {
                return;
            }
        }
    }

    private boolean tryTeleportTo(int x, int y, int z) {
        if (!this.canTeleportTo(new BlockPos(x, y, z))) return false;
        // The +0.5 centres the minion on the block.
        this.minion.snapTo(x + 0.5, y, z + 0.5, this.minion.getYRot(), this.minion.getXRot());
        this.minion.getNavigation().stop();
        return true;
    }

    private boolean canTeleportTo(BlockPos pos) {
        if (!this.directFlight) {
            // Walkers need a walkable spot that isn't on top of leaves.
            if (WalkNodeEvaluator.getPathTypeStatic(this.minion, pos) != PathType.WALKABLE) return false;
            if (this.minion.level().getBlockState(pos.below()).getBlock() instanceof LeavesBlock) return false;
        }

        // Both kinds alike must fit: nothing in its body where they'd land.
        BlockPos offset = pos.subtract(this.minion.blockPosition());
        // The box is shifted by whole blocks from its current block, so this tests the fit at the
        // target cell.
        return this.minion.level().noCollision(this.minion, this.minion.getBoundingBox().move(offset));
    }
}
