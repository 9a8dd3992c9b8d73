/*
 * Generated setter for the maxValue field of RangedAttribute, so an attribute's upper clamp can be
 * changed after it is constructed.
 */
package com.melvinia.mixin;

import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RangedAttribute.class)
public interface ClampedEntityAttributeAccessor {

	@Mutable
	@Accessor("maxValue")
	void setMaxValue(double maxValue);
}
