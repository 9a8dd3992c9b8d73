/*
 * Client-only render state carrying an effect type byte, a variant, a scale, a yaw, a start delay
 * and an entity id, all zero until set.
 */
package com.melvinia.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class CombatFxRenderState extends EntityRenderState {
    public byte fxType;
    public int variant;
    public float fxScale;
    public float yRot;
    public int startDelay;
    public int entityId;
}
