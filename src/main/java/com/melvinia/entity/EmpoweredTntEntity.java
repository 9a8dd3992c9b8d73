package com.melvinia.entity;

import com.melvinia.block.ModBlocks;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

/** Primed empowered TNT: vanilla's fuse and motion, twice vanilla's blast. */
public class EmpoweredTntEntity extends PrimedTnt {
    /** Vanilla primed TNT explodes with a power of 4. */
    private static final float POWER = 8.0F;
    @Nullable
    private LivingEntity igniter;

    public EmpoweredTntEntity(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
        // The renderer draws the entity as this block.
        setBlockState(ModBlocks.EMPOWERED_TNT.defaultBlockState());
    }

    public EmpoweredTntEntity(Level level, double x, double y, double z, @Nullable LivingEntity igniter) {
        this(ModEntities.EMPOWERED_TNT, level);
        setPos(x, y, z);
        // The same small random hop and 80-tick fuse as vanilla primed TNT.
        double angle = level.getRandom().nextDouble() * (Math.PI * 2);
        setDeltaMovement(-Math.sin(angle) * 0.02, 0.2, -Math.cos(angle) * 0.02);
        setFuse(80);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.igniter = igniter;
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        return igniter;
    }

    @Override
    public void tick() {
        // Goes off in the tick where vanilla's fuse would run out, with this entity's own blast in
        // place of vanilla's.
        if (getFuse() <= 1) {
            discard();
            if (!level().isClientSide()) {
                level().explode(this, Explosion.getDefaultDamageSource(level(), this), null,
                        getX(), getY(0.0625), getZ(), POWER, false, Level.ExplosionInteraction.TNT);
            }
            return;
        }
        super.tick();
    }
}
