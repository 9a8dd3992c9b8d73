/*
 * A Mixin @Invoker interface that exposes Display's setTransformation and setBillboardConstraints;
 * callers cast a Display to this interface to call them.
 */
package com.melvinia.mixin;

import com.mojang.math.Transformation;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface DisplayAccessor {
    @Invoker("setTransformation")
    void invokeSetTransformation(Transformation transformation);

    @Invoker("setBillboardConstraints")
    void invokeSetBillboardConstraints(Display.BillboardConstraints constraints);
}
