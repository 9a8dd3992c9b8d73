/*
 * Mixin accessor interface that reads the private model field of a baked item override through
 * melvinia$model; Mixin generates the getter when it applies the interface.
 */
package com.melvinia.mixin.client;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the model a baked override resolves to.
 */
@Mixin(ItemOverrides.BakedOverride.class)
public interface BakedOverrideAccessor {

    @Accessor("model")
    BakedModel melvinia$model();
}
