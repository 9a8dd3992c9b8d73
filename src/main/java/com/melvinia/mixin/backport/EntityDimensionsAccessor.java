/*
 * A Mixin @Accessor interface that gives getter and setter pairs for Entity's dimensions and
 * eyeHeight fields, so code can read or overwrite them directly.
 */
package com.melvinia.mixin.backport;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface EntityDimensionsAccessor {
    @Accessor("dimensions")
    EntityDimensions melvinia$dimensions();

    @Accessor("dimensions")
    void melvinia$setDimensions(EntityDimensions dimensions);

    @Accessor("eyeHeight")
    float melvinia$eyeHeight();

    @Accessor("eyeHeight")
    void melvinia$setEyeHeight(float eyeHeight);
}
