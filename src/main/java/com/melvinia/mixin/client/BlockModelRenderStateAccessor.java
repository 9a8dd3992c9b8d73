/*
 * Gives read access to four private fields of a block model's render state: its model parts, tint
 * layers, transformation and special renderer. Each getter may return null, as annotated.
 */
package com.melvinia.mixin.client;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.special.SpecialModelRenderer;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockModelRenderState.class)
public interface BlockModelRenderStateAccessor {
    @Accessor("modelParts")
    @Nullable List<BlockStateModelPart> melvinia$modelParts();

    @Accessor("tintLayers")
    @Nullable IntList melvinia$tintLayers();

    /**
     * Returned as the read-only Matrix4fc view of the stored transformation.
     */
    @Accessor("transformation")
    @Nullable Matrix4fc melvinia$transformation();

    @Accessor("specialRenderer")
    @Nullable SpecialModelRenderer<?> melvinia$specialRenderer();
}
