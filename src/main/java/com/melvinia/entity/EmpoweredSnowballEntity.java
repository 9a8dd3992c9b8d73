/*
 * Snowball thrown as the empowered item that, after the normal snowball hit handling, knocks the
 * struck entity away from the thrower. The push runs only while an owner is known, using the
 * horizontal direction from owner to target.
 */
package com.melvinia.entity;

import com.melvinia.item.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class EmpoweredSnowballEntity extends Snowball {
    public EmpoweredSnowballEntity(EntityType<? extends Snowball> type, Level level) { super(type, level); }

    public EmpoweredSnowballEntity(Level level, LivingEntity shooter) {
        super(level, shooter, new ItemStack(ModItems.EMPOWERED_SNOWBALL));
    }

    @Override
    protected Item getDefaultItem() { return ModItems.EMPOWERED_SNOWBALL; }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // The base snowball hit handling runs first, before the extra knockback.
        super.onHitEntity(result);
        Entity target = result.getEntity();
        if (this.getOwner() != null) {
            Vec3 dir = target.position().subtract(this.getOwner().position()).normalize();
            // The direction is normalised in 3D, but only x and z are used, scaled by 0.8, with a
            // fixed 0.3 upward lift.
            target.push(dir.x * 0.8, 0.3D, dir.z * 0.8);
            // Server players move on their own client, so the flag is set to send the new velocity
            // to them.
            if (target instanceof ServerPlayer sp) sp.syncVelocity = true;
        }
    }
}
