/*
 * When an unbaked cuboid item model is baked, the QuadCollection stored into a local inside bake
 * is replaced with the result of TiltedFaceNormals.pin. That call is given this model's identifier
 * together with the baked quads.
 */
package com.melvinia.mixin.client;

import com.melvinia.client.render.TiltedFaceNormals;

import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Passes the baked quads of a model through TiltedFaceNormals.
@Mixin(CuboidItemModelWrapper.Unbaked.class)
public abstract class TiltedItemFacesMixin {
    @Shadow @Final private Identifier model;

    /**
     * The target is matched by type: the handler receives the QuadCollection being stored and
     * returns the value that is stored in its place.
     */
    @ModifyVariable(
        method = "bake",
        at = @At(value = "STORE"))
    private QuadCollection melvinia$faceLight(QuadCollection quads) {
        return TiltedFaceNormals.pin(model, quads);
    }
}
