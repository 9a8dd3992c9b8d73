/*
 * Mixin invoker exposing Display's two interpolation-duration setters; cast a Display entity to
 * this interface to call them.
 */
package com.melvinia.mixin;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker interface to access setters on {@link Display} entities.
 */
@Mixin(Display.class)
public interface DisplayInvoker {

    /**
     * Duration goes straight to Display's own setter, unchecked here.
     */
    @Invoker("setTransformationInterpolationDuration")
    void melvinia$setTransformationInterpolationDuration(int duration);

    @Invoker("setPosRotInterpolationDuration")
    void melvinia$setPosRotInterpolationDuration(int duration);
}
