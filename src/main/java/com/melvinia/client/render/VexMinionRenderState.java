/*
 * Adds the same five chain values to the vanilla vex render state, so one object serves both vex
 * rendering and chain rendering.
 */
package com.melvinia.client.render;

import net.minecraft.client.renderer.entity.state.VexRenderState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class VexMinionRenderState extends VexRenderState implements MinionChainsRenderState {
    public float chainWidth;
    public float chainHeight;
    public float chainTime;
    public int chainEntityId;
    public int chainLight;

    /**
     * These accessors only mirror the public fields, which stay mutable and hold whatever was last
     * written.
     */
    @Override public float chainWidth() { return chainWidth; }
    @Override public float chainHeight() { return chainHeight; }
    @Override public float chainTime() { return chainTime; }
    @Override public int chainEntityId() { return chainEntityId; }
    @Override public int chainLight() { return chainLight; }
}
