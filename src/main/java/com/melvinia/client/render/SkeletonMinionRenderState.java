/*
 * Carries a skeleton's render data plus five chain values in public mutable fields, so renderer
 * code can write them directly and chain code can read them through the shared interface.
 */
package com.melvinia.client.render;

import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SkeletonMinionRenderState extends SkeletonRenderState implements MinionChainsRenderState {
    // Chain rendering data
    public float chainWidth;
    public float chainHeight;
    public float chainTime;
    public int chainEntityId;
    public int chainLight;

    /**
     * Each accessor returns its field unchanged; a field never set keeps the Java default of 0 or
     * 0.0.
     */
    @Override public float chainWidth() { return chainWidth; }
    @Override public float chainHeight() { return chainHeight; }
    @Override public float chainTime() { return chainTime; }
    @Override public int chainEntityId() { return chainEntityId; }
    @Override public int chainLight() { return chainLight; }
}
