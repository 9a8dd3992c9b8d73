/*
 * Client-only render state that stores a zone's radius and its entity id in public fields.
 */
package com.melvinia.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BlightZoneRenderState extends EntityRenderState {
    public float radius;
    public int entityId;
}
