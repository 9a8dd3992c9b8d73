/*
 * Client-only render state that adds no fields to the base entity render state.
 */
package com.melvinia.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class PlagueAuraRenderState extends EntityRenderState {
}
