/*
 * Client-only render state for a beam, holding a start position, three offset components, an
 * entity id, a dark flag and a summon energy value.
 */
package com.melvinia.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ChainLightningBeamRenderState extends EntityRenderState {
    /**
     * Defaults to the origin rather than null, so a read before assignment still gets a vector.
     */
    public Vec3 startPos = Vec3.ZERO;
    public float offsetX;
    public float offsetY;
    public float offsetZ;
    public int entityId;
    public boolean dark;
    public float summonEnergy;
}
